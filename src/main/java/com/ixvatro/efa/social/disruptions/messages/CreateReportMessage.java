/*
 * Builds the JSON request for creating a report, holding its content, the user id and a References
 * array of type/data objects, and parses the server's reply into a CreateReportResponse. The reply
 * is first read completely into a string and then walked token by token. ReportId, Code and Error
 * are picked up whatever their letter case, and every other field is passed over.
 */
package com.ixvatro.efa.social.disruptions.messages;

import android.util.Log;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.efa.social.disruptions.data.CreateReportResponse;
import com.ixvatro.efa.social.disruptions.data.Reference;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateReportMessage {

	private static final String TAG = "CreateReportMessage";

	// Request Parameters
	public static final String CONTENT = "Content";
	public static final String NOTE = "Note";
	public static final String TYPE = "Type";
	public static final String VALUE = "Value";
	public static final String LINE = "Line";
	public static final String STOP = "Stop";
	public static final String DATA = "Data";
	private static final String REPORT_ID = "ReportId";
	private static final String USER_ID = "UserId";
	
	// Answer parameters
	private static final String CODE = "Code";
	private static final String ERROR = "Error";
	
    /**
     * Each Reference becomes one object holding only its Type and Data. An empty list gives an
     * empty References array rather than a missing key.
     */
    public static JSONObject createJson(String content, List<Reference> refList, String userId) throws JSONException {
        JSONObject json = new JSONObject();
        
        try {
        	JSONArray jsonArr = new JSONArray();
   
        	json.put(CONTENT, content);
        	json.put(USER_ID, userId);
    		
    		for (Reference ref : refList) {
    			JSONObject refJson = new JSONObject();
    			refJson.put(TYPE, ref.getType());
    			refJson.put(DATA, ref.getData());
    			jsonArr.put(refJson);
    		}
    		json.put("References", jsonArr);
    		
        } catch(JSONException e) {
        	Log.e(TAG, e.getMessage());
        	throw e;
		}
        return json;
    }
    
    public static CreateReportResponse parseResponse(InputStream in) throws IOException {
		JsonFactory fac = new JsonFactory();		
		CreateReportResponse response = new CreateReportResponse();	
		
        JsonParser jp = null;
        try {         
        	// The bytes become text using the platform's default charset before Jackson sees them.
        	String s = new String(HttpRequest.readStreamToArray(in));
        	
            jp = fac.createJsonParser(s);
            jp.nextToken();
            
            // Unlike the other parsers, this loop does not step onto the value after reading a
            // name, so it also visits value tokens, which carry the same current name. A matched
            // name has already moved past its value through nextValue, so each field is handled
            // only once.
            while(jp.nextToken() != JsonToken.END_OBJECT && jp.getCurrentToken() != null) {
            			
	    		String fieldname = jp.getCurrentName();
	    		
	    		// Tokens with no current name are skipped instead of being compared.
	    		if (fieldname != null) {
		    		if (REPORT_ID.toUpperCase().equals(fieldname.toUpperCase())) {
	    				jp.nextValue();
		    			response.setReportId(jp.getIntValue());	
		    		} else if (CODE.toUpperCase().equals(fieldname.toUpperCase())) {
		    			jp.nextValue();
		    			response.setErrorCode(jp.getIntValue());		    			
		    		} else if (ERROR.toUpperCase().equals(fieldname.toUpperCase())) {
	    				jp.nextValue();
		    			response.setErrorMessage(jp.getText());
		    		}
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
