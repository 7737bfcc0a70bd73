/*
 * Builds the request body for fetching reports and reads the server's reply into a
 * GetReportsResponse. createJson only wraps the user id, and parseResponse streams the reply with
 * Jackson's token parser instead of loading it into a tree. It walks nested loops from the
 * top-level object into the Reports array, then each report object, then each report's References
 * array. Top-level Code and Error fields are read as well. For example,
 * {"Reports":[{"Id":3,"References":[{"Type":"a","Data":"b"}]}],"Code":0} yields one Report with id
 * 3 holding one Reference, plus error code 0.
 */
package com.ixvatro.efa.social.disruptions.messages;

import android.util.Log;

import com.ixvatro.efa.social.disruptions.data.GetReportsResponse;
import com.ixvatro.efa.social.disruptions.data.Reference;
import com.ixvatro.efa.social.disruptions.data.Report;

import java.io.IOException;
import java.io.InputStream;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.json.JSONException;
import org.json.JSONObject;

public class GetReportsMessage {

	private static final String TAG = "GetReportsMessage";

	private static final String REPORTS = "Reports";
	public static final String CREATOR_NAME = "CreatorName";
	public static final String LIABILITY = "Liability";
	public static final String CREATOR = "Creator";
	public static final String CONTENT = "Content";

	private static final String REFERENCES = "References";
	public static final String DATA = "Data";
	public static final String TYPE = "Type";

	private static final String ID = "Id";
	private static final String USER_ID = "UserId";
	private static final String ERROR = "Error";
	private static final String CODE = "Code";
	
	/**
	 * The request holds only the user id under "UserId"; a JSONException is logged and rethrown to
	 * the caller.
	 */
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
	
	public static GetReportsResponse parseResponse(InputStream in) throws IOException {
		
		final JsonFactory f = new JsonFactory();
		JsonParser jp = null;
		final GetReportsResponse response = new GetReportsResponse();

		try {
			jp = f.createJsonParser(in);
			jp.nextToken(); // will return JsonToken.START_OBJECT
			// Each pass reads one top-level field; the null check ends the loop if the stream runs
			// out before the closing brace.
			while(jp.nextToken() != JsonToken.END_OBJECT && jp.getCurrentToken() != null) {
				final String fieldname = jp.getCurrentName();
				// move from field name to field value
				jp.nextToken();
				// Field names are matched by upper-casing both sides, so "reports" and "REPORTS"
				// are treated alike.
				if (fieldname.toUpperCase().equals(REPORTS.toUpperCase())) {
					// Each pass handles one report object; the inner nextToken steps from its
					// START_OBJECT to its first field name.
					while(jp.nextToken() != JsonToken.END_ARRAY) {
						final Report report = new Report();
						while(jp.nextToken() != JsonToken.END_OBJECT) {
							final String repfieldname = jp.getCurrentName();
							// move from field name to field value
							jp.nextToken();
							
							if(ID.toUpperCase().equals(repfieldname.toUpperCase())) {
								report.setId(jp.getIntValue());
							} else 
							if(CONTENT.toUpperCase().equals(repfieldname.toUpperCase())) {
								report.setContent(jp.getText());
							} else 
							if(LIABILITY.toUpperCase().equals(repfieldname.toUpperCase())) {
								report.setLiability(jp.getFloatValue());
							} else 
							if(CREATOR.toUpperCase().equals(repfieldname.toUpperCase())) {
								report.setCreator(jp.getBooleanValue());
							} else 
							if(REFERENCES.toUpperCase().equals(repfieldname.toUpperCase())) {
								// The References value is an array of objects; each one's Type and
								// Data are copied, and other keys are ignored.
								while(jp.nextToken() != JsonToken.END_ARRAY) {
									final Reference reference = new Reference();
									while(jp.nextToken() != JsonToken.END_OBJECT) {
										final String reffieldname = jp.getCurrentName();
										// move from field name to field value
										jp.nextToken();
										if(TYPE.toUpperCase().equals(reffieldname.toUpperCase())) {
											reference.setType(jp.getText());
										} else
										if(DATA.toUpperCase().equals(reffieldname.toUpperCase())) {
											reference.setData(jp.getText());
										}
									}
									report.getReferencesList().add(reference);
								}
							}
						}
						// A report is added only after its closing brace is read, so it is
						// complete when it enters the list.
						response.getReportList().add(report);
					}
				} else if (fieldname.toUpperCase().equals(CODE.toUpperCase())) {
					// Code and Error do not depend on Reports; if they are absent, the response
					// keeps its defaults.
					response.setErrorCode(jp.getIntValue());
				} else if (fieldname.toUpperCase().equals(ERROR.toUpperCase())) {
					response.setErrorMessage(jp.getText());
				}
			}
		} catch (JsonParseException e) {
			Log.e(TAG, e.getMessage());
			// Parse and I/O errors are logged and rethrown, and the finally block still closes the
			// parser.
			throw e;
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
			throw e;
		} finally {
			if (jp != null) {
				try {
					jp.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return response;
	
	}

}
