/*
 * Builds the request for the ratings of one report on behalf of a user and turns the reply into a
 * GetRatingsResponse. The parser walks the top-level object field by field. On Ratings it descends
 * into the array and builds one Rating per element object, appending each to the response's list,
 * while Code and Error fill the error fields. Field names at both levels are matched without
 * regard to letter case.
 */
package com.ixvatro.efa.social.disruptions.messages;

import android.util.Log;

import com.ixvatro.efa.social.disruptions.data.GetRatingsResponse;
import com.ixvatro.efa.social.disruptions.data.Rating;

import java.io.IOException;
import java.io.InputStream;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.json.JSONException;
import org.json.JSONObject;

public class GetRatingsMessage {
	
	private static final String TAG = "GetRatingsMessage";

	// Request Parameters
	private static final String REPORT_ID = "ReportId";
	private static final String USER_ID = "UserId";
	
	// Answer parameters
	public static final String ID = "Id";	
	public static final String VALUE = "Value";
	public static final String NOTE = "Note";
	public static final String CREATOR = "Creator";
	public static final String CREATOR_NAME = "CreatorName";
	public static final String RATINGS = "Ratings";
	public static final String CODE = "Code";
	public static final String ERROR = "Error";
	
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
	
	public static GetRatingsResponse parseResponse(InputStream in) throws IOException {
		JsonFactory fac = new JsonFactory();		
		GetRatingsResponse response = new GetRatingsResponse();	
		
        JsonParser jp = null;
        try {         
            jp = fac.createJsonParser(in);
            jp.nextToken();
            
            while(jp.nextToken() != JsonToken.END_OBJECT && jp.getCurrentToken() != null) {
            			
	    		String fieldname = jp.getCurrentName();
	    		jp.nextToken();
	    		
	    		if (fieldname.toUpperCase().equals(RATINGS.toUpperCase())) {
	    			
	    			// The outer nextToken has already moved onto the array's opening bracket, so
	    			// each pass here lands on an element's opening brace or on END_ARRAY. For an
	    			// empty array END_ARRAY comes first, which ends the loop at once and adds
	    			// nothing.
	    			while (jp.nextToken() != JsonToken.END_ARRAY) {
	    				Rating rating = new Rating();
	    				
	    				// Steps through names and values the same way as the top level: nextToken
	    				// yields the field name and the inner nextToken its value, so the fields
	    				// may come in any order.
	    				while(jp.nextToken() != JsonToken.END_OBJECT) {
	    					fieldname = jp.getCurrentName();
		    	    		jp.nextToken();
		    	    		
		    	    		if (ID.toUpperCase().equals(fieldname.toUpperCase())) {
		    	    			rating.setId(jp.getIntValue());
		    	    		} else if (VALUE.toUpperCase().equals(fieldname.toUpperCase())) {
		    	    			rating.setValue(jp.getFloatValue());
		    	    		} else if (NOTE.toUpperCase().equals(fieldname.toUpperCase())) {
		    	    			rating.setNote(jp.getText());		    	    			
		    	    		} else if (CREATOR.toUpperCase().equals(fieldname.toUpperCase())) {
		    	    			rating.setCreator(jp.getBooleanValue());
		    	    		} else if (CREATOR_NAME.toUpperCase().equals(fieldname.toUpperCase())) {
		    	    			rating.setCreatorName(jp.getText());
		    	    		}
	    				}
	    				// A rating is added only after its closing brace, so it holds every field
	    				// the element supplied. Fields the element lacks keep whatever a new
	    				// Rating starts with.
	    				response.getRatingList().add(rating);
	    			}
	    			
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
    				jp.close();
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
            }
        }		
		
		return response;
	}

}
