/*
 * Builds the request for a report's current liability value and reads the reply into a
 * GetUpdatedLiabilityResponse. createJson sends the report id and user id. parseResponse streams
 * the top-level object with Jackson and copies Liability, Code and Error. Field names are matched
 * without regard to case.
 */
package com.ixvatro.efa.social.disruptions.messages;

import android.util.Log;

import com.ixvatro.efa.social.disruptions.data.GetUpdatedLiabilityResponse;

import java.io.IOException;
import java.io.InputStream;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.json.JSONException;
import org.json.JSONObject;

public class GetUpdatedLiabilityMessage {

	private static final String TAG = "GetUpdatedLiabilityMessage";

	private static final String REPORT_ID = "ReportId";
	private static final String USER_ID = "UserId";
	private static final String LIABILITY = "Liability";
	private static final String CODE = "Code";
	private static final String ERROR = "Error";

	/**
	 * Both keys go into one object; if either put fails, the exception is logged and rethrown.
	 */
	public static JSONObject createJson(int reportId, String userId) throws JSONException {
		JSONObject json = new JSONObject();
		try {
			json.put(REPORT_ID, reportId);
			json.put(USER_ID, userId);
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
			throw e;
		}

		return json;
	}
	
	public static GetUpdatedLiabilityResponse parseResponse(InputStream in) throws IOException {
		final JsonFactory f = new JsonFactory();
		JsonParser jp = null;
		final GetUpdatedLiabilityResponse response = new GetUpdatedLiabilityResponse();

		try {
			jp = f.createJsonParser(in);
			jp.nextToken(); // will return JsonToken.START_OBJECT
			// The loop stops at the top-level closing brace, or when the parser returns null
			// because the input ended.
			while (jp.nextToken() != JsonToken.END_OBJECT && jp.getCurrentToken() != null) {
				final String fieldname = jp.getCurrentName();
				// move from field name to field value
				jp.nextToken();
				// Liability is read as a float. For example, {"Liability":0.75} sets 0.75 and
				// leaves the error fields unchanged.
				if (fieldname.toUpperCase().equals(LIABILITY.toUpperCase())) {
					response.setLiability(jp.getFloatValue());
				} else if (CODE.toUpperCase().equals(fieldname.toUpperCase())) {
					response.setErrorCode(jp.getIntValue());
				} else if (ERROR.toUpperCase().equals(fieldname.toUpperCase())) {
					response.setErrorMessage(jp.getText());
				}
			}
		} catch (JsonParseException e) {
			Log.e(TAG, e.getMessage());
			throw e;
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
			throw e;
		} finally {
			if (jp != null) {
				try {
					// The parser is closed whether parsing succeeded or not; a failure while
					// closing is only printed, so it never hides the real result.
					jp.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return response;
	}
}
