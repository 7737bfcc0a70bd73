/*
 * Runs departure-board requests and passes results to one listener. requestDepartures builds a
 * DepartureRequest with profile parameters, starts it and arms a timeout. Departures stream in
 * through onContentUpdate, and onResponseReceived sorts them and reports completion.
 * requestDeparturesWithDifferentSettings starts a fallback chain kept in settingsAlternativesMode.
 * After each empty result, the next retry copies the previous request's parameters minus one
 * group: the walk limit first, then excluded MOTs, then mobility restrictions. The chain stops
 * early when a group isn't set.
 */
package com.ixvatro.efa.content;

import android.content.Context;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.departure.DepartureRequest;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class DepartureHelper implements IHttpListener, LiveUpdateListener {
	/**
	 * onDepartureError receives the aborted request's return code, or -3 on timeout. In this class
	 * onDepartureRequestFinished is only ever called with 0.
	 */
	public interface DepartureListenerListener {
		public void onDepartureError(int returnCode);

		/**
		 * callback when the departure request has finished
		 * 
		 * @param hrs
		 */
		public void onDepartureRequestFinished(int hrs);

		/** callback when a new departure was received and parsed */
		public void onNewDeparture(Departure descr);
	}

	public DepartureHelper(Context context, DepartureListenerListener listener) {
		this.listener = listener;
	}
	
	public boolean areMobilityOptionsEnabled() {
		HashMap<String, String> params = departureRequest.getAdditionalParameters();
		Iterator<String> keys = params.keySet().iterator();
		while (keys.hasNext()) {
			String key = keys.next();
			String value = params.get(key);
			// A mobility key counts only when its value is exactly "true". A null value for such a
			// key would throw here.
			if ((key.equals("noSolidStairs") || key.equals("noEscalators") || key.equals("noElevators") || key.equals("wheelchair"))
					&& value.equals("true")) {
				return true;
			}
		}
		return false;
	}

	public boolean areMOTsExcluded() {
		HashMap<String, String> params = departureRequest.getAdditionalParameters();
		Iterator<String> keys = params.keySet().iterator();
		while (keys.hasNext()) {
			String key = keys.next();
			if (key.startsWith("exclMOT_")) {
				return true;
			}
		}
		return false;
	}
	
	public long getLastServerContact() {
		return departureRequest.getLastServerContact();
	}
	
	public boolean isRequestRunning() {
		return isRequestRunning;
	}

	/**
	 * check if a walk duration of less than 60 is set for short walks
	 */
	public boolean isShortWalkDurationSet() {
		// "30" gives true and "60" gives false. A missing or non-numeric value makes parseInt
		// throw, which ends in false.
		HashMap<String, String> additionalParameters = departureRequest.getAdditionalParameters();
		try {
			String duration = additionalParameters.get("trITMOTvalue100");
			if (Integer.parseInt(duration) < 60) {
				return true;
			}
		} catch (Exception e) {
			// happens when value "trITMOTvalue100" is not set - so min walking time should be irrelevant
		}
		return false;
	}

	@Override
	public void onAborted(HttpRequest request) {
		// The identity check ignores callbacks from requests already replaced by a newer one.
		if (request == departureRequest && listener != null) {
			this.isRequestRunning = false;
			if (this.timeoutTimer != null)
				this.timeoutTimer.cancel();
			listener.onDepartureError(request.getReturnCode());
		}
	}

	@Override
	public void onContentUpdate(HttpRequest request) {
		// not used - onContentUpdate(object,object) is used instead
	}

	@Override
	public void onContentUpdate(Object source, Object newContent) {
		if (newContent instanceof Departure) {
			// Once any departure arrives, the timeout is cancelled for the rest of this request.
			// Departures are stored only while a listener is set.
			if (this.timeoutTimer != null)
				this.timeoutTimer.cancel();
			if (listener != null) {
				Departure dep = (Departure) newContent;
				departures.add(dep);
				listener.onNewDeparture(dep);
			}
		}
	}

	@Override
	public void onResponseReceived(HttpRequest request) {
		if (request == departureRequest && listener != null) {
			this.isRequestRunning = false;
			if (this.timeoutTimer != null)
				this.timeoutTimer.cancel();

			// A null mode means no fallback, so an empty result is reported as is. In
			// "WalkDuration" mode, the next step is excluded MOTs if any are set, otherwise
			// mobility options. When neither is set, the code falls through and reports an empty
			// list. In "MOTs" mode only the mobility step remains. "MobilityRestrictions" always
			// finishes.
			if (settingsAlternativesMode != null && departures.size() == 0) {
				if (settingsAlternativesMode.equals("WalkDuration")) {
					// no departures even with longer walks allowed - check if there are MOTs excluded
					if (areMOTsExcluded()) {
						settingsAlternativesMode = "MOTs";
						requestDeparturesWithAllMOTs();
						return;
					} else if (areMobilityOptionsEnabled()) {
						// check if there are mobility options activated
						settingsAlternativesMode = "MobilityRestrictions";
						requestDeparturesWithoutMobilityOptions();
						return;
					}

				} else if (settingsAlternativesMode.equals("MOTs")) {
					// no departures with all transportation modes allowed - check if there are mobility options activated
					if (areMobilityOptionsEnabled()) {
						settingsAlternativesMode = "MobilityRestrictions";
						requestDeparturesWithoutMobilityOptions();
						return;
					}
				}
			}
			
			// Orders departures by ascending realtime departure time before the listener is told
			// the request has finished.
			Collections.sort(departures, new Comparator<Departure>() {
				@Override
				public int compare(Departure d1, Departure d2) {
					return (int) (d1.getRealtimeDepartureTime() - d2.getRealtimeDepartureTime());
				}
			});
			
			listener.onDepartureRequestFinished(0);
		}
	}

	/**
	 * Resets the fallback mode and stores origin, time and direction so the retry methods can
	 * rebuild the request.
	 */
	public void requestDepartures(Odv origin, long timestamp, boolean isArrival) {
		if (departureRequest != null)
			departureRequest.abort();

		departures.clear();
		this.settingsAlternativesMode = null;
		this.lastOrigin = origin;
		this.lastTimestamp = timestamp;
		this.lastIsArrival = isArrival;
		// Only the stored copy is replaced by the current time. This request still receives
		// timestamp as passed, -1 included.
		if (this.lastTimestamp == -1)
			this.lastTimestamp = System.currentTimeMillis();
		departureRequest = new DepartureRequest(origin, this);
		departureRequest.setLiveListener(this);
		departureRequest.setCoordOutputFormat(AppConfig.getInstance().Map_Name);
		departureRequest.setDepartureTime(timestamp, isArrival);
		ProfileManager.getInstance().addDepartureParameter(departureRequest.getAdditionalParameters());
		this.isRequestRunning = true;
		departureRequest.start();

		startTimeoutTimer();
	}

	public void requestDeparturesWithAllMOTs() {
		// Precondition: requestDepartures must have run before this.
		if (this.departureRequest == null || this.lastOrigin == null)
			throw new IllegalStateException("No normal departure request was calculated previously!");

		if (departureRequest != null)
			departureRequest.abort();

		departures.clear();
		// The parameters must be read before departureRequest is reassigned. They already hold the
		// profile parameters and earlier filters, so the removals add up across the chain.
		HashMap<String, String> params = departureRequest.getAdditionalParameters();
		departureRequest = new DepartureRequest(this.lastOrigin, this);
		departureRequest.setLiveListener(this);
		departureRequest.setCoordOutputFormat(AppConfig.getInstance().Map_Name);
		departureRequest.setDepartureTime(this.lastTimestamp, this.lastIsArrival);

		// Copies every parameter except the exclMOT_ keys.
		HashMap<String, String> filteredParams = new HashMap<String, String>();
		Iterator<String> keys = params.keySet().iterator();
		while (keys.hasNext()) {
			String key = keys.next();
			if (!key.startsWith("exclMOT_")) {
				filteredParams.put(key, params.get(key));
			}
		}

		departureRequest.setAdditionalParameters(filteredParams);
		this.isRequestRunning = true;
		departureRequest.start();

		startTimeoutTimer();
	}

	public void requestDeparturesWithLongerWalks() {
		if (this.departureRequest == null || this.lastOrigin == null)
			throw new IllegalStateException("No normal trip request was calculated previously!");

		if (departureRequest != null)
			departureRequest.abort();

		departures.clear();
		HashMap<String, String> params = departureRequest.getAdditionalParameters();
		departureRequest = new DepartureRequest(this.lastOrigin, this);
		departureRequest.setLiveListener(this);
		departureRequest.setCoordOutputFormat(AppConfig.getInstance().Map_Name);
		departureRequest.setDepartureTime(this.lastTimestamp, this.lastIsArrival);

		HashMap<String, String> filteredParams = new HashMap<String, String>();
		Iterator<String> keys = params.keySet().iterator();
		while (keys.hasNext()) {
			String key = keys.next();
			if (!key.equals("trITMOTvalue100")) {
				filteredParams.put(key, params.get(key));
			}
		}
		// Forces the walk value to "60", so isShortWalkDurationSet reports false for this request.
		filteredParams.put("trITMOTvalue100", "60");
		departureRequest.setAdditionalParameters(filteredParams);
		this.isRequestRunning = true;
		departureRequest.start();

		startTimeoutTimer();
	}

	public void requestDeparturesWithoutMobilityOptions() {
		if (this.departureRequest == null || this.lastOrigin == null)
			throw new IllegalStateException("No normal trip request was calculated previously!");

		if (departureRequest != null)
			departureRequest.abort();

		departures.clear();
		HashMap<String, String> params = departureRequest.getAdditionalParameters();
		departureRequest = new DepartureRequest(this.lastOrigin, this);
		departureRequest.setLiveListener(this);
		departureRequest.setCoordOutputFormat(AppConfig.getInstance().Map_Name);
		departureRequest.setDepartureTime(this.lastTimestamp, this.lastIsArrival);

		// Drops all four mobility keys whatever their values. The walk limit and MOT filters set
		// by earlier steps stay.
		HashMap<String, String> filteredParams = new HashMap<String, String>();
		Iterator<String> keys = params.keySet().iterator();
		while (keys.hasNext()) {
			String key = keys.next();
			if (!(key.equals("noSolidStairs") || key.equals("noEscalators") || key.equals("noElevators") || key.equals("wheelchair"))) {
				filteredParams.put(key, params.get(key));
			}
		}
		departureRequest.setAdditionalParameters(filteredParams);
		this.isRequestRunning = true;
		departureRequest.start();

		startTimeoutTimer();
	}
	
	public String getSettingsAlternativesMode() {
		return this.settingsAlternativesMode;
	}

	protected void startTimeoutTimer() {
		// a timer left over from an earlier request would abort the new one
		if (this.timeoutTimer != null)
			this.timeoutTimer.cancel();
		this.timeoutTimer = new Timer();
		// The task runs on the Timer's own thread, so the listener gets -3 off the caller's
		// thread. It aborts whichever request is current when it fires.
		this.timeoutTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				departureRequest.abort();
				if (listener != null)
					listener.onDepartureError(-3);
			}
		}, HttpRequest.CONNECTION_TIMEOUT);
	}

	public void requestDeparturesWithDifferentSettings() {
		// The mode must be set before the request starts, so that an empty response takes the
		// "WalkDuration" branch.
		this.settingsAlternativesMode = "WalkDuration";
		requestDeparturesWithLongerWalks();
	}

	private DepartureRequest departureRequest = null;
	private final ArrayList<Departure> departures = new ArrayList<Departure>();

	private boolean isRequestRunning = false;
	private DepartureListenerListener listener = null;
	private Odv lastOrigin;
	private long lastTimestamp;
	private boolean lastIsArrival = false;
	private Timer timeoutTimer;
	/**
	 * Holds null, "WalkDuration", "MOTs" or "MobilityRestrictions" and marks how far the fallback
	 * chain has advanced.
	 */
	private String settingsAlternativesMode = null;
}
