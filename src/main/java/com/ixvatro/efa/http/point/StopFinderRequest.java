/*
 * Looks up stops or places either by free text or by a coordinate pair, using
 * XML_STOPFINDER_REQUEST. start builds the URL from the active profile's EFA config and sends it
 * with this object as the HTTP callback. onResponseReceived parses the reply with a
 * StopFinderResponseHandler, which fills possibleMatches and reports each match to this request's
 * live listener as it is parsed. When parsing ends, every match gets the output map name and the
 * listener is told. Aborted transfers are sent again up to three times while the request is
 * active.
 */
package com.ixvatro.efa.http.point;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.profile.ProfileManager;

import java.net.URLEncoder;
import java.util.ArrayList;

public class StopFinderRequest extends HttpGetRequest implements IHttpListener, LiveUpdateListener {
	private String coordInputFormat;
	/**
	 * Starts as the configured map name. It is sent as coordOutputFormat and also stamped on every
	 * match after parsing.
	 */
	private String coordOutputFormat = AppConfig.getInstance().Map_Name;
	/**
	 * Integer.MAX_VALUE means no limit, so anyMaxSizeHitList is left out of the URL.
	 */
	private int maxNumberOfResults = Integer.MAX_VALUE;
	private boolean snapToObject;
	/**
	 * The same list is handed to every handler. The handler clears it when a document starts, so a
	 * later response replaces earlier matches.
	 */
	private final ArrayList<Odv> possibleMatches = new ArrayList<Odv>();

	private final IHttpListener listener;
	private StopFinderResponseHandler handler;
	private int retries = 0;
	private double x;
	private double y;
	/**
	 * Null selects the coordinate search in generateUrl; the text constructor leaves x, y and
	 * coordInputFormat unset.
	 */
	private final String text;
	
	public StopFinderRequest(double x, double y, String mapName, IHttpListener listener){
		super(null);
		text = null;
		this.x = x;
		this.y = y;
		this.coordInputFormat = mapName;
		this.listener = listener;	
	}
	
	public StopFinderRequest(double x, double y, String mapName, boolean snapToObject, IHttpListener listener){
		super(null);
		text = null;
		this.x = x;
		this.y = y;
		this.coordInputFormat = mapName;
		this.snapToObject = snapToObject;
		this.listener = listener;	
	}
	
	public StopFinderRequest(String text, IHttpListener listener){
		super(null);
		this.text = text;
		this.listener = listener;	
	}

	@Override
	public void abort(){
		super.abort();
		// Also sets the handler's abort flag, so its remaining SAX callbacks do nothing.
		if (handler != null){handler.abort();}
	}
	
	@Override
	public String generateUrl() {
		
		String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		String baseUrl = AppConfig.getInstance().EfaConfigs.get(efaKey).StopFinderRequest_BaseUrl;
		if (baseUrl == null){
			baseUrl = AppConfig.getInstance().EfaConfigs.get(efaKey).BaseUrl;	
		}
		String url = baseUrl;
		
		if (!url.endsWith("/")){
			url = url + "/";
		}

		url = url + "XML_STOPFINDER_REQUEST?";
		
		
		url = url + "coordOutputFormat=" + coordOutputFormat;
		url = url + "&";
		
		url = url + "locationServerActive=1&";
		url = url + "stateless=1&";
		
		if (maxNumberOfResults != Integer.MAX_VALUE){
			url = url + "anyMaxSizeHitList=" + maxNumberOfResults;
			url = url + "&";
		}
		
		if (text != null){
			try{
				String encoding = AppConfig.getInstance().EfaConfigs.get(efaKey).URLEncoding;
				url = url + "name_sf=" + URLEncoder.encode(text, encoding);
			}catch (Exception e){
				url = url + "name_sf=" + URLEncoder.encode(text);
			}
			url = url + "&";
			url = url + "type_sf=any";
			url = url + "&";
		}else{		
			url = url + "name_sf=" + x + ":" + y + ":" + coordInputFormat + ":";
			if (!snapToObject){
				url = url + "Point";
			}
			url = url + "&";
			url = url + "type_sf=coord";
			url = url + "&convertCoord2LocationServer=1&";
			if (AppConfig.getInstance().EfaConfigs.get(efaKey).StopFinderRequest_IncludeDoNotSearchForStopsParameter){
				url = url + "doNotSearchForStops_sf=1&";
			}
		}
		
		String permanentParameters = AppConfig.getInstance().EfaConfigs.get(efaKey).StopFinderRequest_AdditionalParameters;
		if (permanentParameters != null){
			url = url + permanentParameters;
		}
		
		
		return url;
	}
	
	public String getCoordOutputFormat() {return coordOutputFormat;}
	
	public int getMaxNumberOfResults(){return maxNumberOfResults;}
	
	public ArrayList<Odv> getPossibleMatches() {
		return possibleMatches;
	}
	
	


	@Override
	public void onAborted(HttpRequest request) {
		
		// retries is never reset, so one instance sends at most three extra times. After that, the
		// return code is copied and the listener gets onAborted with this request.
		if (this.isActive() && retries < 3){
			retries++;
			String url = generateUrl();
			setActive(true);
			HttpRequest.request(url, this);
		}else{
			setReturnCode(request.getReturnCode());
			if (listener != null){listener.onAborted(this);}	
		}
	}

	@Override
	public void onContentUpdate(HttpRequest request){
	
	}
	
	@Override
	public void onContentUpdate(Object source, Object newContent){
		// Only updates from the stop finder handler are passed on. The new Odv is not forwarded;
		// the listener reads getPossibleMatches instead.
		if (source instanceof StopFinderResponseHandler){
			if (listener != null){
				listener.onContentUpdate(this);
			}
		}
	}
	
	@Override
	public void onResponseReceived(HttpRequest request) {
		
		// The handler is built with this as its listener, but setListener then replaces that with
		// this request's live listener. This class's onContentUpdate(Object, Object) therefore
		// runs only if that live listener is this object.
		handler = new StopFinderResponseHandler(possibleMatches, this, this);
		handler.setListener(this.getLiveListener());
		try {
			parseXmlResponse(request.getInputStream(),handler);
		} catch (Exception e) {
			// parsing errors are ignored; the matches found so far are kept
		}
		
		// Runs after parsing ends, so matches reported live during parsing do not yet have this
		// map name.
		for (Odv odv : possibleMatches){
			odv.setMapName(coordOutputFormat);
		}
		
		if(listener != null){listener.onResponseReceived(this);}
	}

	public void setCoordOutputFormat(String mapName) {
		coordOutputFormat = mapName;
	}

	
	public void setMaxNumberOfResults(int maxNumberOfResults) {
		this.maxNumberOfResults = maxNumberOfResults;
	}

	
	/**
	 * Unlike ElevationRequest.start, this does not call setActive(true), and onAborted retries
	 * only when isActive() is true.
	 */
	public void start() {
		String url = generateUrl();
		HttpRequest.request(url, this);	
	}

	

}
