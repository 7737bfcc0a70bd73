/*
 * Builds the JSON request that sets a user name for a user id, and parses the server's reply into
 * a CreateUserNameResponse. The request and the parser are independent of each other. The parser
 * walks the reply object one field at a time and keeps only Code and Error, compared in upper case
 * so that any letter case matches.
 */
package com.ixvatro.efa.social.disruptions.messages;

import android.util.Log;

import com.ixvatro.efa.social.disruptions.data.CreateUserNameResponse;

import java.io.IOException;
import java.io.InputStream;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateUserNameMessage {
	
	private static final String TAG = "CreateUserNameMessage";

	// Request Parameters
		private static final String USERNAME = "UserName";
		private static final String USER_ID = "UserId";
		
		// Answer parameters
		private static final String CODE = "Code";
		private static final String ERROR = "Error";
		
	    /**
	     * A null userName or userId leaves that key out of the object, since put with a null value
	     * removes the mapping.
	     */
	    public static JSONObject createJson(String userName, String userId) throws JSONException {
	        JSONObject json = new JSONObject();
	        
	        try {
	        	json.put(USERNAME, userName);
	        	json.put(USER_ID, userId);
	        } catch(JSONException e) {
	        	Log.e(TAG, e.getMessage());
	        	throw e;
	        }
	        
	        return json;
	    }
	    
	    public static CreateUserNameResponse parseResponse(InputStream in) throws IOException {
			JsonFactory fac = new JsonFactory();		
			CreateUserNameResponse response = new CreateUserNameResponse();	
			
	        JsonParser jp = null;
	        try {    	        	
	            jp = fac.createJsonParser(in);
	            // Consumes the opening brace; the loop then alternates between a field name and,
	            // after the inner nextToken, that field's value.
	            jp.nextToken();
	            
	            // The null check ends the loop if the input runs out before the closing brace.
	            while(jp.nextToken() != JsonToken.END_OBJECT && jp.getCurrentToken() != null) {
	            			
		    		String fieldname = jp.getCurrentName();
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
	    				jp.close();
	    			} catch (IOException e) {
	    				e.printStackTrace();
	    			}
	            }
	        }		
			
			return response;
		}

}
