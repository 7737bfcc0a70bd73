package com.ixvatro.efa.http.trip;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.http.elevation.ElevationData;
import com.ixvatro.efa.http.elevation.ElevationRequestResponseHandler;
import com.ixvatro.efa.profile.ProfileManager;

import org.xml.sax.helpers.DefaultHandler;

/**
 * Requests the elevation profile of one trip from an earlier trip response, which is identified by
 * its session id, request id and 0-based index. The inherited onAborted retries call generateUrl,
 * so retries resend this elevation URL.
 */
public class TripRequestCommandElevationProfile extends TripRequest
{

	String sessionId;

	String requestId;
	int index;

	ElevationData elevationData = new ElevationData();

	/**
	 * Create a new trip request for elevation data
	 *
	 * @param sessionID
	 *        session id of the trip request
	 * @param requestId
	 *        request id of the trip request
	 * @param index
	 *        0-based index of the trip
	 */
	public TripRequestCommandElevationProfile(String sessionID,
											  String requestId, int index)
	{
		super();
		this.sessionId = sessionID;
		this.requestId = requestId;
		this.index = index;
	}

	/**
	 * Generates the URL of the elevation profile request for a given trip
	 *
	 * @return URL as String
	 */
	@Override
	public String generateUrl()
	{

		final String efaKey = ProfileManager.getInstance().getActiveEfaKey();

		String urlString = AppConfig.getInstance().EfaConfigs.get(efaKey).TripRequest_BaseUrl;
		if (urlString == null)
			urlString = AppConfig.getInstance().EfaConfigs.get(efaKey).BaseUrl;

		if (!urlString.endsWith("/"))
			urlString += "/";
		urlString += "XML_TRIP_REQUEST2?";
		urlString += "sessionID=" + this.sessionId;
		urlString += "&requestID=" + requestId;
		// %3A is an encoded ":". For example, index 0 is sent as "ElevationMultiTripProfile:1".
		urlString += "&command=ElevationMultiTripProfile%3A" + (index + 1); // Index is 0-based but server needs it 1-based

		urlString += "&imageFormat=PNG";
		urlString += "&imageWidth=345";
		urlString += "&imageHeight=400";
		urlString += "&imageWidth0=345";
		urlString += "&imageHeight0=42";
		urlString += "&addYAxis=1";

		// append profile specific parameters
		String additionalParams = generateAdditionalParameterString();
		if (additionalParams != null && additionalParams.length() > 0)
		{
			urlString += "&";
			urlString += additionalParams;
		}

		// append permanent QS parameters
		String additionalPermanendQsParameters = AppConfig.getInstance().EfaConfigs
				.get(efaKey).TripRequestCommandElevationProfile_AdditionalParameters;
		if (additionalPermanendQsParameters != null)
		{
			urlString += "&";
			urlString += additionalPermanendQsParameters;
		}
		return urlString;
	}

	/**
	 * Triggers that the result parameter is send to the server
	 */
	@Override
	public void start()
	{
		// Unlike the parent, this start sends no tracking events, and origin and destination are
		// not needed.
		String urlString = generateUrl();
		this.setActive(true);
		HttpRequest.request(urlString, this);
	}

	// Handle server response
	@Override
	public void onResponseReceived(HttpRequest sender)
	{

		// Responses that arrive after the request is no longer active are ignored.
		if (!this.isActive())
			return;
		DefaultHandler handler = new ElevationRequestResponseHandler(
				this.elevationData);
		byte[] response = HttpRequest.readStreamToArray(sender
				.getInputStream());
		HttpRequest.parseXmlResponse(response, handler);

		// Notify the listener
		this.setReturnCode(sender.getReturnCode());
		if (this.getListener() != null)
			this.getListener().onResponseReceived(this);
	}

	public ElevationData getElevationData()
	{
		return elevationData;
	}

	public void setElevationData(ElevationData elevationData)
	{
		this.elevationData = elevationData;
	}

}
