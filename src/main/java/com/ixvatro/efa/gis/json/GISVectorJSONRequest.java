/*
 * Builds and runs an HTTP GET for GIS vector objects, either around one point with a radius or
 * inside a bounding box, then parses the JSON reply into GISObjects. Constructors record the
 * location and add three numbered type filters to the additional parameters. start builds the URL
 * from them, marks the request active and sends it. On the response, a GisVectorJSONHandler fills
 * foundMatches and reports each object back here, and this request relays it with its key to the
 * live listener. The final listener is called once parsing ends, if the handler was not aborted.
 */
package com.ixvatro.efa.gis.json;

import android.util.Log;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.gis.GISObject;

import java.util.ArrayList;
import java.util.HashMap;

public class GISVectorJSONRequest extends HttpGetRequest implements IHttpListener, LiveUpdateListener {

	public static final String URL_BASE = AppConfig.getInstance().Map_GIS_BaseUrl;

	private final ArrayList<GISObject> foundMatches = new ArrayList<GISObject>();
	private final IHttpListener listener;
	private GisVectorJSONHandler handler;
	/**
	 * Sent as the max parameter, so the server is given no practical cap on objects.
	 */
	private final int maxObjectNum = Integer.MAX_VALUE; 
	private String key;
	/**
	 * Filter counter, so numbering starts at 1 because addFilter increments before use.
	 */
	private int numberOfFilters = 0; 
	private byte[] response;
	
	private Odv odv = null;
	private int radius = 0;
	private Odv leftUpper = null;
	private Odv rightLower = null;

	
	public GISVectorJSONRequest(Odv odv, int areaSizeForMapRead,
			IHttpListener listener) {
		super(null);
		this.odv = odv;
		// The radius must be set before addFilter runs, because each filter copies its current
		// value into radius_n.
		this.radius = areaSizeForMapRead;
		this.listener = listener;
		HashMap<String, String> params = new HashMap<String, String>();
	    // A fresh map is installed first because addFilter writes straight into
	    // getAdditionalParameters().
	    setAdditionalParameters(params);		
		addFilter("STREETNAME");
		addFilter("POI_AREA");
		addFilter("GIS_AREA");
	}

	public GISVectorJSONRequest(Odv odv, int areaSizeForMapRead,
			String drawClassesLines, String drawClassesAreas,
			IHttpListener listener) {
		super(null);
		this.odv = odv;
		this.radius = areaSizeForMapRead;
		this.listener = listener;
		HashMap<String, String> params = new HashMap<String, String>();
	    setAdditionalParameters(params);
		addFilter("STREETNAME", drawClassesLines);
		addFilter("POI_AREA", drawClassesAreas);
		addFilter("GIS_AREA", drawClassesAreas);
	}

	public GISVectorJSONRequest(String key, Odv leftUpper, Odv rightLower,
			IHttpListener listener) {
		super(null);
		// The bounding-box constructors leave radius at 0, so every filter is sent with
		// radius_n=0.
		setKey(key);
		this.leftUpper = leftUpper;
		this.rightLower = rightLower;
		this.listener = listener;
		HashMap<String, String> params = new HashMap<String, String>();
	    setAdditionalParameters(params);		
		addFilter("STREETNAME");
		addFilter("POI_AREA");
		addFilter("GIS_AREA");
	}

	public GISVectorJSONRequest(String key, Odv leftUpper, Odv rightLower,
			String drawClassesLines, String drawClassesAreas,
			IHttpListener listener) {
		super(null);
		setKey(key);
		this.leftUpper = leftUpper;
		this.rightLower = rightLower;
		this.listener = listener;
		HashMap<String, String> params = new HashMap<String, String>();
	    setAdditionalParameters(params);
		addFilter("STREETNAME", drawClassesLines);
		addFilter("POI_AREA", drawClassesAreas);
		addFilter("GIS_AREA", drawClassesAreas);
	}

	public GISVectorJSONRequest(String key, double x1, double y1, double x2, double y2,
			IHttpListener listener) {
		this(key, new Odv(x1,y1), new Odv(x2,y2), listener);
	}

	public GISVectorJSONRequest(String key, double x1, double y1, double x2, double y2,
			String drawClassesLines, String drawClassesAreas,
			IHttpListener listener) {
		this(key, new Odv(x1,y1), new Odv(x2,y2), drawClassesLines, drawClassesAreas, listener);
	}
	
	@Override
	public void abort() {
		super.abort();
		// Aborting the handler as well means a reply already being parsed ends with the handler
		// inactive, and the listener is not called.
		if (handler != null) {
			handler.abort();
		}
	}
	
	public void addFilter(String filter) {
		numberOfFilters++;
		// Example: the first call adds type_1=STREETNAME and radius_1, and the second adds type_2
		// and radius_2.
		getAdditionalParameters().put("type_"+numberOfFilters, filter);
		getAdditionalParameters().put("radius_"+numberOfFilters, ""+radius); 
	}
	
	public void addFilter(String filter, String drawClasses) {
		numberOfFilters++;
		getAdditionalParameters().put("type_"+numberOfFilters, filter);
		getAdditionalParameters().put("radius_"+numberOfFilters, ""+radius); 
		getAdditionalParameters().put("inclDrawClasses_"+numberOfFilters, drawClasses);
	}


	@Override
	public String generateUrl() {
		String url = URL_BASE;
		
		if (!url.endsWith("/"))
			url += "/";
		
		url += "XSLT_COORD_REQUEST?";
		
		// The box is used when both corners are set; otherwise odv must be non-null. Each point is
		// sent as x, y and map name joined by %3A, the encoded colon.
		if ((leftUpper != null) && (rightLower != null)) { //Bbox request
			url += "boundingBox=1";
			url += "&boundingBoxLU=" + leftUpper.getCoordX() + "%3A" + leftUpper.getCoordY() + "%3A" + leftUpper.getMapName();
			url += "&boundingBoxRL=" + rightLower.getCoordX() + "%3A" + rightLower.getCoordY() + "%3A" + rightLower.getMapName();
		}
		else { //standard coord request 
			url += "coord=" + odv.getCoordX() + "%3A" + odv.getCoordY() + "%3A" + odv.getMapName() + "%3A";		
		}
		
		url += "&coordListOutputFormat=STRING";
		url += "&max="+maxObjectNum;
		url += "&inclFilter=1";
		// Appends the numbered filter parameters added by the constructors.
		url += "&" + generateAdditionalParameterString(); 
				
		return url;
	}
	
	public String getKey() {
		return key;
	}

	public Odv getOdv() {
		return odv;
	}
	
	@Override
	public void onAborted(HttpRequest request) {
	}

	@Override
	public void onContentUpdate(HttpRequest source) {
	}

	@Override
	public void onContentUpdate(Object source, Object content) {
		// Only objects coming from the handler are relayed, tagged with getKey(), which stays null
		// for point requests.
		if ((source instanceof GisVectorJSONHandler) && (getLiveListener() != null)) {
			getLiveListener().onContentUpdate(getKey(), content);
		}
	}

	@Override
	public void onResponseReceived(HttpRequest request) {
		if (isActive()) {
			// Keeping the handler in the field lets abort reach it while parsing runs.
			handler = new GisVectorJSONHandler(); 
			handler.setLiveListener(this);
			long begin = System.currentTimeMillis();
			handler.parseResponse(request.getInputStream(), foundMatches);  
			long delta = System.currentTimeMillis() - begin;
			Log.v("GIS Vector JSON","Parsing took "+delta+"ms.");

			if (handler.isActive()) {
				if (listener != null) {
					listener.onResponseReceived(this);
				}
			}
		}		
	}

	public byte[] getResponse() {
		return response;
	}

	public void setResponse(byte[] response) {
		this.response = response;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void start() {
		String url = generateUrl();
		// Active is set before sending because onResponseReceived drops replies while the request
		// is inactive.
		setActive(true);
		HttpRequest.request(url, this);
	}

}
