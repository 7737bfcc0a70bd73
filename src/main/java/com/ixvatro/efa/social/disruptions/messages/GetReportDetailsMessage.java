/*
 * Builds the request for one report's details and reads the reply into a GetReportDetailsResponse.
 * The parser visits every token of the top-level object. When a token's name matches Content,
 * Creator, CreatorName, Liability, Code or Error, it steps onto the value with nextValue and
 * stores it. For References it walks the array of type/data objects. Names are compared in upper
 * case, so letter case in the reply does not matter.
 */
package com.ixvatro.efa.social.disruptions.messages;

import android.util.Log;

import com.ixvatro.efa.social.disruptions.data.GetReportDetailsResponse;
import com.ixvatro.efa.social.disruptions.data.Reference;

import java.io.IOException;
import java.io.InputStream;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.json.JSONException;
import org.json.JSONObject;

public class GetReportDetailsMessage {
	
	private static final String TAG = "GetReportDetailsMessage";

	// Request Parameters
	private static final String REPORT_ID = "ReportId";
	private static final String USER_ID = "UserId";
	
	// Answer parameters
	public static final String CONTENT = "Content";
	public static final String LIABILITY = "Liability";
	public static final String REFERENCES = "References";
	public static final String TYPE = "Type";
	public static final String DATA = "Data";
	public static final String CREATOR = "Creator";
	public static final String CREATOR_NAME = "CreatorName";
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
	
	public static GetReportDetailsResponse parseResponse(InputStream in) throws IOException {
		JsonFactory fac = new JsonFactory();		
		GetReportDetailsResponse response = new GetReportDetailsResponse();	
		
        JsonParser jp = null;
        try {         
            jp = fac.createJsonParser(in);
            jp.nextToken();
            
            // The loop advances one token at a time without stepping onto the value itself. An
            // unmatched field is therefore seen twice: once as its name and once as its value,
            // both with the same current name. A matched field has already consumed its value
            // through nextValue.
            while(jp.nextToken() != JsonToken.END_OBJECT && jp.getCurrentToken() != null) {
            	String fieldname = jp.getCurrentName();
            	fieldname = jp.getCurrentName();
	    		
            	if (CONTENT.toUpperCase().equals(fieldname.toUpperCase())) {
	    			jp.nextValue();	    			
	    			response.setContent(jp.getText());
	    		} else if (fieldname.toUpperCase().equals(REFERENCES.toUpperCase())) {
	    			
	    			// references are read but not kept in the response
	    			jp.nextToken();
	    			// Each pass lands on an element's opening brace or on the closing bracket; the
	    			// inner loop then reads that element up to its closing brace.
	    			while (jp.nextToken() != JsonToken.END_ARRAY) {
	    				Reference reference = new Reference();
	    				
	    				// This loop moves one token at a time, so a field's name token and its
	    				// value token both arrive here with the same current name. The value token
	    				// comes second, so its text is the one the setter keeps.
	    				while(jp.nextToken() != JsonToken.END_OBJECT) {
	    	    			String refFieldName = jp.getCurrentName();
	    	    				    	    		
	    	    			if (TYPE.toUpperCase().equals(refFieldName.toUpperCase())) {
	    	    				reference.setType(jp.getText());
	    	    			} else if (DATA.toUpperCase().equals(refFieldName.toUpperCase())) {
	    	    				reference.setData(jp.getText());
	    	    			}	    				
	    				}
	    			}
	    			
	    		} else if (CREATOR.toUpperCase().equals(fieldname.toUpperCase())) {
	    			jp.nextValue();
	    			response.setCreator(jp.getBooleanValue());
	    		} else if (CREATOR_NAME.toUpperCase().equals(fieldname.toUpperCase())) {
	    			jp.nextValue();
	    			response.setCreatorName(jp.getText());
	    		} else if (LIABILITY.toUpperCase().equals(fieldname.toUpperCase())) {
	    			jp.nextValue();
	    			// Liability is read as a float, so an integer value such as 3 becomes 3.0.
	    			response.setLiability(jp.getFloatValue());
	    		} else if (fieldname.toUpperCase().equals(CODE.toUpperCase())) {
	    			jp.nextValue();
	    			response.setErrorCode(jp.getIntValue());	
	    		} else if (fieldname.toUpperCase().equals(ERROR.toUpperCase())) {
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
    				jp.close();
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
            }
        }		
		
		return response;
	}

}
