/*
 * Sends an XML_ELEVATION_REQUEST for one path id and turns the XML reply into an ElevationData.
 * start builds the URL from the active profile's EFA config, marks the request active and sends it
 * with this object as the HTTP callback. onResponseReceived parses into the shared elevationData
 * and then hands this request, not the raw HttpRequest, to the caller's listener.
 */
package com.ixvatro.efa.http.elevation;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.profile.ProfileManager;

public class ElevationRequest extends HttpGetRequest implements IHttpListener{
	private IHttpListener listener;
	private ElevationRequestResponseHandler handler;
	
	/**
	 * Sent as imageWidth/imageHeight; the two scaled values below go out as
	 * imageWidthO/imageHeightO.
	 */
	int imageWidth = 345;
	int imageHeight = 400;
	int imageWidthScaled = 345;
	int imageHeightScaled = 42;
	
	String pathId = "-1";  
	
	/**
	 * One instance per request; each handler made in onResponseReceived writes into this same
	 * object.
	 */
	ElevationData elevationData = new ElevationData();
	
	
	
	public ElevationRequest(IHttpListener listener, String pathId){
		this.listener = listener;
		this.pathId = pathId;
	}
	
	
	@Override
	public String generateUrl(){
		StringBuffer retVal = new StringBuffer();	
		
		String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		String baseUrl = AppConfig.getInstance().EfaConfigs.get(efaKey).ElevationRequest_BaseUrl;
		if (baseUrl == null){
			baseUrl = AppConfig.getInstance().EfaConfigs.get(efaKey).BaseUrl;
		}
		String url = baseUrl;
		if (!url.endsWith("/")){
			url = url + "/";
		}
		
		retVal.append(url);
		retVal.append("XML_ELEVATION_REQUEST?");
		
		retVal.append("sessionID=0&requestID=0&itdLPxx_onlyContent=1&language=de&command=ElevationProfile%3A1&itdLPxx_currentPage=netPathElevationProfile");

		retVal.append("&imageFormat=PNG");
		retVal.append("&imageWidth=").append(imageWidth);
		retVal.append("&imageHeight=").append(imageHeight);
		retVal.append("&imageWidthO=").append(imageWidthScaled);
		retVal.append("&imageHeightO=").append(imageHeightScaled);
		retVal.append("&addYAxis=1");
		retVal.append("&pathId=").append(pathId);
		
		String permanentParameters = AppConfig.getInstance().EfaConfigs.get(efaKey).ElevationRequest_AdditionalParameters;
		if (permanentParameters != null){
			retVal.append("&").append(permanentParameters);
		}
		
		
		return retVal.toString();
	}
	
	
	@Override
	public String getBaseUrl() {
		String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		String baseUrl = AppConfig.getInstance().EfaConfigs.get(efaKey).ElevationRequest_BaseUrl;
		if (baseUrl == null){
			baseUrl = AppConfig.getInstance().EfaConfigs.get(efaKey).BaseUrl;
		}
		return baseUrl;

	}
	
	
	public void start() {
		String url = generateUrl();
		// onResponseReceived only parses while the request is active, so this must be set before
		// sending.
		setActive(true);
		HttpRequest.request(url, this);			
	}
	
	
	@Override
	public void onAborted(HttpRequest request) {
		if (listener != null){
			listener.onAborted(request);	
		}
	}
	
	@Override
	public void onContentUpdate(HttpRequest request){
	
	}
	
	@Override
	public void onResponseReceived(HttpRequest request) {
		// A response arriving after the request stopped being active is dropped, and the listener
		// is not called.
		if (this.isActive()){
		handler = new ElevationRequestResponseHandler(elevationData);
		
		byte[] response = HttpRequest.readStreamToArray(request.getInputStream() );
		HttpRequest.parseXmlResponse(response, handler);
		setReturnCode(request.getReturnCode());
		// The listener gets this request so it can call getElevationData and read the return code
		// copied just above.
		if (listener != null){listener.onResponseReceived(this);}
		}

		
	}


	public ElevationData getElevationData() {
		return elevationData;
	}

}
