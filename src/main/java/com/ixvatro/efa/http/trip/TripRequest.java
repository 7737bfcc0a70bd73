/*
 * Builds a trip-calculation GET request for the active profile's server and parses the XML reply
 * into Trip objects. start() or a retry builds the URL with generateUrl(), marks the request
 * active and passes itself to HttpRequest.request as the listener. onResponseReceived parses the
 * stream with a TripResponseHandler that fills the shared trips list, stamps each trip with the
 * session ID, request ID and result index, and then forwards the event to the outer listener.
 * onAborted sends the request again, up to three times, while the request is still active, and
 * only then reports the abort.
 */
package com.ixvatro.efa.http.trip;

import android.util.Log;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.IHttpStateListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.StateManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;

public class TripRequest extends HttpGetRequest implements IHttpListener
{
	/**
	 * A value of zero or below adds calcOneDirection=1 instead of itdTime and itdDate.
	 */
	protected long calcTime = 0; //Date of calcTime, if 0, a date-independent request is send
	protected final String coordOutputFormat = AppConfig.getInstance().Map_Name;
	protected Odv destination = null;
	protected boolean isArrivalTime = false;
	private IHttpListener listener = null;// listener to send the result events to
	/**
	 * Defaults to 4; both constructors replace it with the configured value unless that value is
	 * -1.
	 */
	protected int numberOfTrips = 4;
	protected Odv origin = null;
	/**
	 * Counts requests sent again after an abort; onAborted stops retrying once it reaches 3.
	 */
	private int retries = 0;

	/**
	 * The handler fills this same list instance, and getTrips returns it.
	 */
	private final ArrayList<Trip> trips = new ArrayList<Trip>();

	private byte[] response; // raw response of the last request

	/**
	 * Kept so that abort() can also stop parsing that is in progress; it stays null until the
	 * first response arrives.
	 */
	private TripResponseHandler handler;

	public TripRequest()
	{
		int num = AppConfig.getInstance().TripCalculation_NumberOfTrips;
		if (num != -1)
			numberOfTrips = num;
	}

	public TripRequest(Odv origin, Odv destination, IHttpListener listener)
	{
		this.origin = origin;
		this.destination = destination;
		this.listener = listener;
		int num = AppConfig.getInstance().TripCalculation_NumberOfTrips;
		if (num != -1)
			numberOfTrips = num;
	}

	public byte[] getResponse()
	{
		return response;
	}

	@Override
	public void abort()
	{
		super.abort();
		if (handler != null)
		{
			handler.abort();
		}
	}

	/**
	 * Generates the URL to send this request
	 *
	 * @return URL as string
	 */
	@Override
	public String generateUrl()
	{
		final String efaKey = ProfileManager.getInstance().getActiveEfaKey();

		// The trip-specific base URL is preferred, with the general BaseUrl as a fallback.
		String urlString = AppConfig.getInstance().EfaConfigs.get(efaKey).TripRequest_BaseUrl;
		if (urlString == null)
			urlString = AppConfig.getInstance().EfaConfigs.get(efaKey).BaseUrl;

		// A base ending in "efa" becomes "efa/XML_TRIP_REQUEST2?".
		if (!urlString.endsWith("/"))
			urlString += "/";
		urlString += "XML_TRIP_REQUEST2?";

		// The IDs are fixed to "0" here; the real ones are read back from the parsed response and
		// set on each trip.
		urlString += "sessionID=" + "0";
		urlString += "&" + "requestID=" + "0";

		urlString += "&" + "calcNumberOfTrips=" + numberOfTrips;
		urlString += "&" + "coordListOutputFormat=STRING";
		urlString += "&" + "coordOutputFormat=" + coordOutputFormat;
		urlString += "&" + "coordOutputFormatTail=0";
		urlString += "&" + "useRealtime=1";
		urlString += "&" + "locationServerActive=1";
		// Each block below relies on this trailing "&" and leaves its own trailing "&" for the
		// next one.
		urlString += "&";

		if(calcTime > 0)
		{
			int itdTime = DateTimeHelper.getTimeAsInt(calcTime);
			String tmpTime = "" + itdTime;
			// Pads the time to four digits, for example 930 is sent as "0930" and 5 as "0005".
			while (tmpTime.length() < 4)
				tmpTime = "0" + tmpTime;
			urlString += "itdTime=" + tmpTime + "&";
			int itdDate = DateTimeHelper.getDateAsInt(calcTime);
			urlString += "itdDate=" + itdDate + "&";
		}
		else
			urlString += "calcOneDirection=1&";

		// Set only through setCalcTime, and appended even when calcTime is 0.
		if (this.isArrivalTime)
		urlString +="itdTripDateTimeDepArr=arr&";

		// origin
		urlString += origin.getParameterString("origin");
		urlString += "&";
		urlString += destination.getParameterString("destination");

		// append profile specific parameters
		String additionalParams = generateAdditionalParameterString();
		// Null or empty strings are skipped so that no dangling "&" is added.
		if (additionalParams != null && additionalParams.length() > 0)
		{
			urlString += "&";
			urlString += additionalParams;
		}

		// append permanent QS parameters
		String additionalPermanendQsParameters = AppConfig.getInstance().EfaConfigs
				.get(efaKey).TripRequest_AdditionalParameters;
		if (additionalPermanendQsParameters != null)
		{
			urlString += "&";
			urlString += additionalPermanendQsParameters;
		}

		return urlString;
	}

	public long getCalcTime()
	{
		return this.calcTime;
	}

	public Odv getDestination()
	{
		return this.destination;
	}

	public void setDestination(Odv destination)
	{
		this.destination = destination;
	}

	public int getNumberOfTrips()
	{
		return this.numberOfTrips;
	}

	public Odv getOrigin()
	{
		return this.origin;
	}

	/**
	 * Sets the origin of the trip
	 *
	 * @param origin
	 *        origin of the trip
	 */
	public void setOrigin(Odv origin)
	{
		this.origin = origin;
	}

	public ArrayList<Trip> getTrips()
	{
		return this.trips;
	}

	public IHttpListener getListener()
	{
		return listener;
	}

	public void setListener(IHttpListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void onAborted(HttpRequest sender)
	{
		// retries is incremented before the listener is told, so the first retry is reported as 0
		// of 3 and the third as 2 of 3.
		if (this.isActive() && this.retries < 3)
		{
			this.retries++;
			String urlString = generateUrl();
			this.setActive(true);
			HttpRequest.request(urlString, this);

			if (listener instanceof IHttpStateListener)
			{
				IHttpStateListener l = (IHttpStateListener) listener;
				l.onRetry(sender, this.retries - 1, 3);
			}
		}
		else
		{
			// Reached when the request is inactive or three retries have already been used; the
			// failing sender's return code is passed on.
			this.setReturnCode(sender.getReturnCode());
			if (this.listener != null)
				this.listener.onAborted(this);
		}
	}

	@Override
	public void onContentUpdate(HttpRequest sender)
	{
		return;// ignore content update events, only send Trip-request received events (onResponseReceived)
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see com.ixvatro.common.http.IHttpListener#onResponseReceived(com.ixvatro.common.http.HttpRequest)
	 */
	@Override
	public void onResponseReceived(HttpRequest sender)
	{
		// An inactive request drops the response without notifying anyone.
		if (this.isActive())
		{
			// Non-aborted case
			this.handler = new TripResponseHandler(this.trips);
			this.handler.setLiveListener(getLiveListener());

			long start = System.currentTimeMillis();
			// The raw bytes are kept so that getResponse() can return them later.
			response = HttpRequest.readStreamToArray(sender.getInputStream());
			HttpRequest.parseXmlResponse(response, this.handler);

			// If parsing was aborted, stop here
			if(!handler.isActive())
			{
				// Aborted parsing leaves the trips unstamped and the listener unnotified.
				return;
			}

			Log.v("TripRequest", "Parsing took " + (System.currentTimeMillis() - start) + "ms.");

			// Assign some additional data to the Trip:
			for (int i = 0; i < this.trips.size(); i++)
			{
				// Result index is the trip's position in the list, e.g. the third trip gets 2.
				Trip t = this.trips.get(i);
				t.setSessionId(this.handler.getSessionID());
				t.setRequestId(this.handler.getRequestID());
				t.setResultIndex(i);
			}

			// Notify the listener
			this.setReturnCode(sender.getReturnCode());
			if (this.listener != null)
				this.listener.onResponseReceived(this);
		}
	}

	/**
	 * Time and direction are always set together; a time of 0 makes the request date-independent.
	 */
	public void setCalcTime(long time, boolean isArrivalTime)
	{
		this.calcTime = time;
		this.isArrivalTime = isArrivalTime;
	}

	public void setNumberOfTrips(int numberOfTrips)
	{
		this.numberOfTrips = numberOfTrips;
	}

	/**
	 * Triggers that the result parameter is send to the server
	 */
	public void start()
	{
		// origin and destination must be set; each is tracked as "name [type;id]".
		String urlString = generateUrl();
		StateManager.getInstance().trackEvent("TripRequest", "OriginType",
				origin.getType(), 1);
		String value = origin.getFullName() + " [" + origin.getType() + ";"
				+ origin.getID() + "]";
		StateManager.getInstance().trackEvent("TripRequest", "Origin", value,
				1);
		StateManager.getInstance().trackEvent("TripRequest",
				"DestinationType", destination.getType(), 1);
		value = destination.getFullName() + " [" + destination.getType() + ";"
				+ destination.getID() + "]";
		StateManager.getInstance().trackEvent("TripRequest", "Destination",
				value, 1);
		String params = ProfileManager.getInstance().getTripParameterString();
		StateManager.getInstance().trackEvent("TripRequest", "Settings",
				params, 1);
		// Must be set before sending, because responses that arrive while the request is inactive
		// are ignored.
		this.setActive(true);
		HttpRequest.request(urlString, this);
	}

	/**
	 * Output description of this request for debugging (not internationalized)
	 *
	 * @return calc time, origin, destination and additional parameters of this request
	 */
	public String toDescriptiveString()
	{
		// A calcTime of 0 is still formatted as a time.
		String result = "CalcTime: " + DateTimeHelper.getTimeStringHHMMSS(this.calcTime);
		result += " orig: " + getOrigin().getFullName();
		result += " dest: " + getDestination().getFullName();
		result += " parameters: " + getAdditionalParametersAsString();
		return result;
	}
}
