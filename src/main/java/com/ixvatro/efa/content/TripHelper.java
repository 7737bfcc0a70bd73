/*
 * Runs route requests between two Odv points, collects the returned trips and reports them to a
 * TripListenerListener. requestTrips starts a fresh search. Follow-ups for earlier or later trips,
 * excluded lines or relaxed settings rebuild a TripRequest from lastOrigin, lastDestination and
 * the previous request's parameters, so requestTrips must have run first. Trips arrive one by one
 * through onContentUpdate and are sorted and reported in onResponseReceived, which may instead
 * start the next relaxed request when nothing was found. Each finished response is stored per
 * route in private preferences for replay by loadLastTripResults, and a timer aborts requests that
 * take too long.
 */
package com.ixvatro.efa.content;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixvatro.common.hermes.Log;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.http.trip.TripRequest;
import com.ixvatro.efa.http.trip.TripResponseHandler;
import com.ixvatro.efa.profile.Connection;
import com.ixvatro.efa.profile.FavoriteConnection;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class TripHelper implements IHttpListener, LiveUpdateListener
{
	// interfaces
	public interface TripListenerListener
	{
		public void onNewTrip(Trip trip);
		public void onTripRequestFinished(int returnCode);
		public void onTripError(int returnCode);
	}

	/**
	 * Preference file with one entry per route. Each key is the origin and destination parameter
	 * strings joined by ";", and each value is the request timestamp, "####" and the raw response
	 * XML.
	 */
	private static final String LAST_TRIP_RESULTS_PREF_NAME  = "TripRequest.LastResults";
	
	// data
	private boolean isRequestRunning = false;
	private boolean lastIsArrival = false;
	/**
	 * Calc time reused by every retry; requestTrips replaces -1 with the current time.
	 */
	private long lastTimestamp;
	private Odv lastOrigin;
	private Odv lastDestination;
	private TripListenerListener listener = null;
	private TripRequest tripRequest = null;
	private Timer timeoutTimer;
	/**
	 * Trips of the current search in arrival order until onResponseReceived sorts them by realtime
	 * departure.
	 */
	private final ArrayList<Trip> trips = new ArrayList<Trip>();
	private final SharedPreferences lastTripResults;
	/**
	 * Fallback stage: null disables fallback; otherwise the stages run WalkDuration, MOTs,
	 * MobilityRestrictions in that order.
	 */
	private String settingsAlternativesMode = null;
	
	// construction
	public TripHelper(Context context, TripListenerListener listener)
	{
		this.listener = listener;
        this.lastTripResults = context.getSharedPreferences(LAST_TRIP_RESULTS_PREF_NAME, Context.MODE_PRIVATE);
	}


	// methods
	public boolean areMobilityOptionsEnabled()
	{
		// Reads the parameters of the last request. It returns true once any of the four
		// accessibility keys holds the string "true", so a key set to "false" does not count.
		HashMap<String, String> additionalParameters = this.tripRequest.getAdditionalParameters();
		Iterator<String> it = additionalParameters.keySet().iterator();
		while (it.hasNext())
		{
			String key = it.next();
			String value = additionalParameters.get(key);
			if ((key.equals("noSolidStairs")) || (key.equals("noEscalators")) || (key.equals("noElevators")) || (key.equals("wheelchair")))
				if (value.equals("true"))
					return true;
		}
		return false;
	}

	public boolean areMOTsExcluded()
	{
		// Any key with the exclMOT_ prefix counts, whatever its value.
		HashMap<String, String> additionalParameters = this.tripRequest.getAdditionalParameters();
		Iterator<String> it = additionalParameters.keySet().iterator();
		while (it.hasNext())
        {
            String key = it.next();
            if (key.startsWith("exclMOT_"))
            	return true;
        }
		return false;
	}

	public long getLastServerContact()
	{
		return this.tripRequest.getLastServerContact();
	}
	
	public String getLastTripParameters()
	{
		String result = "";
		if (this.tripRequest != null)
		{
			String url = this.tripRequest.generateUrl();
			// Keeps the query part including its leading "?".
			result = url.substring(url.indexOf("?"));
		}
		return result;
	}
	
	public long getLastTripResultStamp(Odv origin, Odv destination)
	{
		long result = -1;
		try
		{
			String key = origin.getParameterString("origin") + ";" + destination.getParameterString("destination");
			// A missing key yields "" and thus one column, so the result stays -1. Any stored
			// value that does not split into exactly two parts also gives -1.
			String[] cols = this.lastTripResults.getString(key, "").split("####");
			if (cols.length == 2)
				result = Long.parseLong(cols[0]);
		}
		catch (Exception e)
		{e.printStackTrace();}
        
		return result;
	}

	public TripListenerListener getListener()
	{
		return listener;
	}
	
	public boolean isLastResultStored(Odv origin, Odv destination)
	{
		if ((origin != null) && (destination != null))
		{
			String key = origin.getParameterString("origin") + ";" + destination.getParameterString("destination");
			return this.lastTripResults.contains(key);
		}
		
		return false;
	}
	
	public boolean isRequestRunning()
	{
		return this.isRequestRunning;
	}

	/**
	 * True only when trITMOTvalue100 parses to below 60. A missing value makes parseInt throw,
	 * which is caught and gives false, so after requestTripWithLongerWalks sets 60 this returns
	 * false.
	 */
	public boolean isShortWalkDurationSet()
	{
		HashMap<String, String> additionalParameters = this.tripRequest.getAdditionalParameters();
		try
        {
            String duration = additionalParameters.get("trITMOTvalue100");
            int min = Integer.parseInt(duration);
            if (min < 60)
            	return true;
        }
        catch (Exception e)
        {/* a missing or invalid value is ignored */}
		return false;
	}

	public void loadLastTripResults(final Odv origin, final Odv destination)
	{
		// Parsing runs on a new thread, so every listener callback of this replay arrives on that
		// thread, not the caller's.
		Thread t = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					String key = origin.getParameterString("origin") + ";" + destination.getParameterString("destination");
					String[] cols = TripHelper.this.lastTripResults.getString(key, "").split("####");

          	        // The handler's own list stays unused; its live listener is this helper, so
          	        // each parsed Trip goes through onContentUpdate into trips and on to the
          	        // listener.
          	        TripResponseHandler trh = new TripResponseHandler(new ArrayList<Trip>());
	                trh.setLiveListener(TripHelper.this);
        	        // encode with the configured XML encoding of the active system,
	                // fall back to the platform default
	                String efaKey = ProfileManager.getInstance().getStatePreference("Efa.ActiveSystem.Key");
        		    String encoding = AppConfig.getInstance().EfaConfigs.get(efaKey).XMLEncoding;
	    		    byte[] b;
    		    	try
        		    {b = cols[1].getBytes(encoding);}
		            catch (Exception e)
	    		    {b = cols[1].getBytes();}
    		        HttpRequest.parseXmlResponse(b, trh);
    		        
	                if (TripHelper.this.listener != null)
	                	TripHelper.this.listener.onTripRequestFinished(0);
        	    }
	        	catch (Exception ex)
	        	{
	        		ex.printStackTrace();
	        		if (TripHelper.this.listener != null)
	        			TripHelper.this.listener.onTripError(-4);
	        	}
			}
		});
		t.start();
	}

	/**
	 * Replays caller-supplied XML like loadLastTripResults, but on the calling thread and without
	 * a catch around the parse.
	 */
	public void fakeTripRequest(String xml)
	{
        TripResponseHandler trh = new TripResponseHandler(new ArrayList<Trip>());
        trh.setLiveListener(this);
        // encode with the configured XML encoding of the active system,
        // fall back to the platform default
        String efaKey = ProfileManager.getInstance().getStatePreference("Efa.ActiveSystem.Key");
	    String encoding = AppConfig.getInstance().EfaConfigs.get(efaKey).XMLEncoding;
	    byte[] b;
    	try
        {b = xml.getBytes(encoding);}
        catch (Exception e)
	    {b = xml.getBytes();}
	    HttpRequest.parseXmlResponse(b, trh);
	        
        if (this.listener != null)
        	this.listener.onTripRequestFinished(0);	        
	}

	public void onAborted(HttpRequest connection)
	{
		if ((connection == this.tripRequest) && (this.listener != null))
		{
			this.isRequestRunning = false;
			if (this.timeoutTimer != null)
				this.timeoutTimer.cancel();
			this.listener.onTripError(connection.getReturnCode());
		}
	}

	public void onContentUpdate(HttpRequest connection)
	{/* do nothing */}

	public void onContentUpdate(Object requestId, Object newObject)
	{
		// There is no request id check, so trips from a running request, a replay or
		// fakeTripRequest are all collected. The timer stops at the first trip, so only the wait
		// for that first trip is timed.
		if (newObject instanceof Trip)
		{
			// stop timeout timer
			if (this.timeoutTimer != null)
				this.timeoutTimer.cancel();
			
			// Trips are kept only while a listener is set.
			if (this.listener != null)
			{
				Trip trip = (Trip)newObject;
				this.trips.add(trip);
				this.listener.onNewTrip(trip);
			}
		}
	}
	
	public void onResponseReceived(HttpRequest connection)
	{
		if ((connection == this.tripRequest) && (this.listener != null))
		{
			this.isRequestRunning = false;
			if (this.timeoutTimer != null)
				this.timeoutTimer.cancel();

			// no trips found: retry with the next relaxed settings
			if ((this.settingsAlternativesMode != null) && (this.trips.size() == 0))
			{
				if (this.settingsAlternativesMode.equals("WalkDuration"))
				{
					if (areMOTsExcluded())
					{
						this.settingsAlternativesMode = "MOTs";
						requestTripWithAllMOTs();
						// Returning skips sorting, finishing and storing; the retry's own response
						// runs this method again.
						return;
					}
					else if (areMobilityOptionsEnabled())
					{
						this.settingsAlternativesMode = "MobilityRestrictions";
						requestTripWithoutMobilityOptions();
						return;
					}
				}
				else if (this.settingsAlternativesMode.equals("MOTs"))
				{
					if (areMobilityOptionsEnabled())
					{
						this.settingsAlternativesMode = "MobilityRestrictions";
						requestTripWithoutMobilityOptions();
						return;
					}
				}
			}

			// sort trips by realtime departure stamp and fire to the app
			Collections.sort(this.trips, new Comparator<Trip>()
			{
				// Sorts ascending by realtime departure, so trips.get(0) is the earliest
				// departure.
				public int compare(Trip o1, Trip o2) {return (int)(o1.getRealtimeDepartureStamp() - o2.getRealtimeDepartureStamp());}
			});
			this.listener.onTripRequestFinished(0);

			// store last trip results for that route
			updateLastTripResults(this.lastOrigin, this.lastDestination, connection);
		}
	}

	public String getSettingsAlternativesMode()
	{
		return this.settingsAlternativesMode;
	}

	protected void removeUnusedLastTripResults()
	{
		// Copied to an array so entries can be removed while walking the keys.
		Object[] keys = this.lastTripResults.getAll().keySet().toArray();
		for (int i=0; i<keys.length; i++)
		{
			String key = (String)keys[i];
			// Splits the key format origin;destination written by updateLastTripResults.
			String[] cols = key.split(";");
			String originParams = cols[0];
			String destParams = cols[1];
			
			boolean isStillUsed = false;
			ArrayList<Connection> conns = ProfileManager.getInstance().getLastTrips();
			for (Connection con : conns)
			{
				String o = con.getOrigin().getParameterString("origin");
				String d = con.getDestination().getParameterString("destination");
				if ((o.equals(originParams)) && (d.equals(destParams)))
				{
					isStillUsed = true;
					break;
				}
			}
			if (!isStillUsed)
			{
				ArrayList<FavoriteConnection> favCons = ProfileManager.getInstance().getFavoriteTrips();
				for (FavoriteConnection fcon : favCons)
				{
					String o = fcon.getOrigin().getParameterString("origin");
					String d = fcon.getDestination().getParameterString("destination");
					if ((o.equals(originParams)) && (d.equals(destParams)))
					{
						isStillUsed = true;
						break;
					}
				}
			}
			
			// An entry survives only while its route matches a recent trip or a favorite trip in
			// ProfileManager.
			if (!isStillUsed)
				this.lastTripResults.edit().remove(key).commit();
		}
	}
	
	public void requestEarlierTrips(int count)
	{
		if ((tripRequest == null) || (lastOrigin == null) || (lastDestination == null))
			throw new IllegalStateException("No normal trip request was calculated previously!");

		// Nothing happens when there are no trips. The list is not cleared here, so new trips are
		// appended, and no timeout timer is started.
		if (trips.size() != 0)
		{
			Trip firstTrip = this.trips.get(0);
			// add an offset of 1 minute
			long calcTime = firstTrip.getRealtimeArrivalStamp() - 1 * 60 * 1000;
			this.tripRequest = new TripRequest(lastOrigin, lastDestination, this);
			this.tripRequest.setNumberOfTrips(2);
			this.tripRequest.getAdditionalParameters().put("calcOneDirection", "1");
			ProfileManager.getInstance().addTripParameter(this.tripRequest.getAdditionalParameters(), null);
			this.tripRequest.setLiveListener(this);
			this.tripRequest.setCalcTime(calcTime, true);
			this.tripRequest.start();
		}
	}

	public void requestLaterTrips(int count)
	{
		if ((tripRequest == null) || (lastOrigin == null) || (lastDestination == null))
			throw new IllegalStateException("No normal trip request was calculated previously!");

		if (trips.size() != 0)
		{
			Trip firstTrip = this.trips.get(this.trips.size() - 1);
			// add an offset of 1 minute
			long calcTime = firstTrip.getRealtimeDepartureStamp() + 1 * 60 * 1000;
			this.tripRequest = new TripRequest(lastOrigin, lastDestination, this);
			this.tripRequest.setNumberOfTrips(2);
			this.tripRequest.getAdditionalParameters().put("calcOneDirection", "1");
			// Adds the profile's trip parameters to the new request's map.
			ProfileManager.getInstance().addTripParameter(this.tripRequest.getAdditionalParameters(), null);
			this.tripRequest.setLiveListener(this);
			this.tripRequest.setCalcTime(calcTime, false);
			this.tripRequest.start();
		}
	}
	
	public void requestTrips(Odv origin, Odv destination, long timestamp, boolean isArrival)
	{
		if (this.tripRequest != null)
			this.tripRequest.abort();

		settingsAlternativesMode = null;
		this.trips.clear();
		this.lastOrigin = origin;
		this.lastDestination = destination;
		this.lastTimestamp = timestamp;
		this.lastIsArrival = isArrival;

		// use current timestamp if no timestamp was specified
		if (this.lastTimestamp == -1)
		{
			Calendar now = Calendar.getInstance();
			this.lastTimestamp = now.getTimeInMillis();
		}
		
		this.tripRequest = new TripRequest(origin, destination, this);
		this.tripRequest.setLiveListener(this);
		this.tripRequest.setCalcTime(timestamp, isArrival);
		ProfileManager.getInstance().addTripParameter(this.tripRequest.getAdditionalParameters(), null);
		
		this.isRequestRunning = true;
		this.tripRequest.start();
		
		// start timeout timer
		startTimeoutTimer();
		
		// The URL is built only for this log line.
		if (AppConfig.getInstance().HERMES_Support_Enabled)
		{
			String url = this.tripRequest.generateUrl();
			Log.d("TripHelper", "fire a trip request: " + url);
		}
	}

	public void requestTripsAndTryDifferentSettings()
	{
		// The stage is set before the first request so that onResponseReceived can move on to the
		// next stage if this one finds nothing.
		settingsAlternativesMode = "WalkDuration";
		requestTripWithLongerWalks();
	}
	
	public void requestTripWithAllMOTs()
	{
		if ((tripRequest == null) || (lastOrigin == null) || (lastDestination == null))
			throw new IllegalStateException("No normal trip request was calculated previously!");

		if (this.tripRequest != null)
			this.tripRequest.abort();
		this.trips.clear();

		// remove all exclMOT_* parameters and redo the request
		HashMap<String, String> params = this.tripRequest.getAdditionalParameters();
		this.tripRequest = new TripRequest(lastOrigin, lastDestination, this);
		this.tripRequest.setLiveListener(this);
		this.tripRequest.setCalcTime(this.lastTimestamp, this.lastIsArrival);
		HashMap<String, String> newParams = new HashMap<String, String>();
		Iterator<String> it = params.keySet().iterator();
		while (it.hasNext())
		{
			String key = it.next();
			if (!key.startsWith("exclMOT_"))
				newParams.put(key, params.get(key));
		}
		this.tripRequest.setAdditionalParameters(newParams);
		
		this.isRequestRunning = true;
		this.tripRequest.start();
		
		// start timeout timer
		startTimeoutTimer();		
	}
	
	public void requestTripWithLongerWalks()
	{
		if ((tripRequest == null) || (lastOrigin == null) || (lastDestination == null))
			throw new IllegalStateException("No normal trip request was calculated previously!");

		if (this.tripRequest != null)
			this.tripRequest.abort();
		this.trips.clear();

		// set the walk duration parameter to 60 and redo the request
		HashMap<String, String> params = this.tripRequest.getAdditionalParameters();
		this.tripRequest = new TripRequest(lastOrigin, lastDestination, this);
		this.tripRequest.setLiveListener(this);
		this.tripRequest.setCalcTime(this.lastTimestamp, this.lastIsArrival);
		HashMap<String, String> newParams = new HashMap<String, String>();
		Iterator<String> it = params.keySet().iterator();
		while (it.hasNext())
		{
			String key = it.next();
			if (!key.equals("trITMOTvalue100"))
				newParams.put(key, params.get(key));
		}
		// Every other parameter is copied unchanged, and the walk duration is forced to "60".
		newParams.put("trITMOTvalue100", "60");
		this.tripRequest.setAdditionalParameters(newParams);
		
		this.isRequestRunning = true;
		this.tripRequest.start();
		
		// start timeout timer
		startTimeoutTimer();		
	}
	
	public void requestTripsWithoutLine(String lineName)
	{
		if ((tripRequest == null) || (lastOrigin == null) || (lastDestination == null))
			throw new IllegalStateException("No normal trip request was calculated previously!");

		if (this.tripRequest != null)
			this.tripRequest.abort();
		this.trips.clear();
		
		// Edits the previous request's map in place and hands the same map to the new request.
		// selLine and mustExcl are set only when absent, while mustExclLine is always overwritten;
		// for example, "S 1" becomes "S%201".
		HashMap<String, String> params = this.tripRequest.getAdditionalParameters();
		if (!params.containsKey("selLine"))
			params.put("selLine", "1");
		if (!params.containsKey("mustExcl"))
			params.put("mustExcl", "1");
		params.put("mustExclLine", lineName.replaceAll(" ", "%20"));

		this.tripRequest = new TripRequest(lastOrigin, lastDestination, this);
		this.tripRequest.setAdditionalParameters(params);
		this.tripRequest.setLiveListener(this);
		this.tripRequest.setCalcTime(this.lastTimestamp, this.lastIsArrival);
		
		this.isRequestRunning = true;
		this.tripRequest.start();
		
		// start timeout timer
		startTimeoutTimer();
	}
	
	public void requestTripWithoutMobilityOptions()
	{
		if ((tripRequest == null) || (lastOrigin == null) || (lastDestination == null))
			throw new IllegalStateException("No normal trip request was calculated previously!");

		if (this.tripRequest != null)
			this.tripRequest.abort();
		this.trips.clear();

		// remove all mobility option parameters and redo the request
		HashMap<String, String> params = this.tripRequest.getAdditionalParameters();
		this.tripRequest = new TripRequest(lastOrigin, lastDestination, this);
		this.tripRequest.setLiveListener(this);
		this.tripRequest.setCalcTime(this.lastTimestamp, this.lastIsArrival);
		HashMap<String, String> newParams = new HashMap<String, String>();
		Iterator<String> it = params.keySet().iterator();
		while (it.hasNext())
		{
			String key = it.next();
			// Drops the four accessibility keys whatever their values, so
			// areMobilityOptionsEnabled then returns false and the fallback chain ends.
			if ((!key.equals("noSolidStairs")) && (!key.equals("noEscalators")) && (!key.equals("noElevators")) && (!key.equals("wheelchair")))
				newParams.put(key, params.get(key));
		}
		this.tripRequest.setAdditionalParameters(newParams);
		
		this.isRequestRunning = true;
		this.tripRequest.start();
		
		// start timeout timer
		startTimeoutTimer();
	}
	
	public void setListener(TripListenerListener listener)
	{
		this.listener = listener;
	}

	protected void startTimeoutTimer()
	{
		// A new Timer per request; onContentUpdate, onResponseReceived and onAborted cancel the
		// one held in the field.
		this.timeoutTimer = new Timer();
		this.timeoutTimer.schedule(new TimerTask()
		{
			public void run()
			{
				// Reads the field when it fires, so it aborts whichever request is current at that
				// moment and reports -3.
				tripRequest.abort();
				if (listener != null)
					listener.onTripError(-3);
			}
		}, HttpRequest.CONNECTION_TIMEOUT);
	}

	protected void updateLastTripResults(Odv origin, Odv destination, HttpRequest request)
	{
		// Routes starting at the current position are not stored.
		if ((origin != null) && (!origin.getType().equals(Odv.TYPE_ODV_CURRENT_POSITION)))
		{
			try
			{
				String key = origin.getParameterString("origin") + ";" + destination.getParameterString("destination");
				byte[] response = ((TripRequest)request).getResponse();
	        	
                // decode with the configured XML encoding of the active system,
				// fall back to the platform default
				String efaKey = ProfileManager.getInstance().getStatePreference("Efa.ActiveSystem.Key");
			    String encoding = AppConfig.getInstance().EfaConfigs.get(efaKey).XMLEncoding;
	        	String xml;
	        	try
	        	{xml = new String(response, encoding);}
	        	catch (Exception e)
	        	{xml = new String(response);}
	        	
				// Saved with lastTimestamp, not the response time; the XML is also kept as the
				// global value "TripResponse".
				this.lastTripResults.edit().putString(key, this.lastTimestamp + "####" + xml).commit();
				GlobalDataManager.getInstance().saveGlobalValue("TripResponse", xml);
			}
            catch (Exception ex)
            {
            	android.util.Log.e("TripHelper", "Exception: " + ex.getMessage());
				ex.printStackTrace();
			}
			
			// Pruning runs after every store attempt, keeping only routes still referenced by
			// recent or favorite trips.
			removeUnusedLastTripResults();
		}
	}
}
