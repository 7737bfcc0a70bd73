/*
 * Builds the JSON request body for rating a report and reads the server's reply into a
 * CreateRatingResponse. createJson and parseResponse share only the field-name constants and keep
 * no state between calls. The parser streams the reply one token at a time and keeps just the Code
 * and Error fields, matched without regard to letter case.
 */
package com.ixvatro.efa.social.disruptions.messages;

import android.util.Log;

import com.ixvatro.efa.social.disruptions.data.CreateRatingResponse;

import java.io.IOException;
import java.io.InputStream;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateRatingMessage {
	
	private static final String TAG = "CreateRatingMessage";

	// Request Parameters
	private static final String REPORT_ID = "ReportId";
	private static final String USER_ID = "UserId";
	
	public static final String VALUE = "Value";
	public static final String NOTE = "Note";
	
	// Answer parameters
	private static final String CODE = "Code";
	private static final String ERROR = "Error";
	
	/**
	 * put widens the float to a double, and a NaN or infinite value makes put throw JSONException,
	 * which is logged here and then rethrown; a null note leaves the Note key out, because put
	 * with a null value removes the mapping.
	 */
	public static JSONObject createJson(float value, String note, int reportId, String userId) throws JSONException {
		JSONObject json = new JSONObject();
		try {
			json.put(VALUE, value);
			json.put(NOTE, note);
			json.put(REPORT_ID, reportId);
			json.put(USER_ID, userId);
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
			throw e;
		}
		
		return json;
	}
	
	public static CreateRatingResponse parseResponse(InputStream in) throws IOException {
		JsonFactory fac = new JsonFactory();		
		CreateRatingResponse response = new CreateRatingResponse();	
		
        JsonParser jp = null;
        try {         
            jp = fac.createJsonParser(in);
            // Steps past the opening brace, so that each pass of the loop starts on a field name
            // or on the closing brace.
            jp.nextToken();
            
            while(jp.nextToken() != JsonToken.END_OBJECT && jp.getCurrentToken() != null) {
            			
	    		String fieldname = jp.getCurrentName();
	    		// Moves from the field name onto its value, so that getIntValue and getText below
	    		// read the value token and not the name.
	    		jp.nextToken();
	    		
	    		if (CODE.toUpperCase().equals(fieldname.toUpperCase())) {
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
    				// A failure while closing is only printed, so it never replaces the result or
    				// the exception of the try block.
    				jp.close();
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
            }
        }		
		
		return response;
	}

}
