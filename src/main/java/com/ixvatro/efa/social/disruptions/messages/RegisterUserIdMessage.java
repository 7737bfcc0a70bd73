/*
 * Sends a user id for registration and reads the reply into a RegisterUserIdResponse. createJson
 * wraps the id under "UserId". parseResponse streams the top-level object with Jackson and keeps
 * only the Code and Error values, which it reads as the error code and error message.
 */
package com.ixvatro.efa.social.disruptions.messages;

import android.util.Log;

import com.ixvatro.efa.social.disruptions.data.RegisterUserIdResponse;

import java.io.IOException;
import java.io.InputStream;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterUserIdMessage {

	private static final String TAG = "RegisterUserIdMessage";

	private static final String USER_ID = "UserId";
	private static final String CODE = "Code";
	private static final String ERROR = "Error";

	public static JSONObject createJson(String userId) throws JSONException {
		JSONObject json = new JSONObject();
		try {
			json.put(USER_ID, userId);
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
			throw e;
		}

		return json;
	}
	
	public static RegisterUserIdResponse parseResponse(InputStream in) throws IOException {
		final JsonFactory f = new JsonFactory();
		JsonParser jp = null;
		final RegisterUserIdResponse response = new RegisterUserIdResponse();

		try {
			jp = f.createJsonParser(in);
			jp.nextToken(); // will return JsonToken.START_OBJECT
			// Each nextToken here lands on a field name; the value is read only for Code and
			// Error.
			while (jp.nextToken() != JsonToken.END_OBJECT && jp.getCurrentToken() != null) {
				final String fieldname = jp.getCurrentName();
				if (CODE.toUpperCase().equals(fieldname.toUpperCase())) {
					// nextValue moves from the field name to its value before it is read.
					jp.nextValue();
					response.setErrorCode(jp.getIntValue());
				} else if (ERROR.toUpperCase().equals(fieldname.toUpperCase())) {
					jp.nextValue();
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
					// The parser is closed in finally, so the stream is released on both success
					// and error.
					jp.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return response;
	}
}
