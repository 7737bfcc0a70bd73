package com.ixvatro.common.hermes;

/**
 * Receives what the guidance engine (Hermes) reports, fanned out by HermesControl.
 */
public interface HermesListener {

	/**
	 * The kinds of report. The payload of each is given beside it.
	 */
	enum MessageHeaders {
		BLANK,
		TURNED_ON,
		TURNED_OFF,
		GPS_NOT_ENABLED,
		/** no position came in for a while */
		NO_CURRENT_POSITION,
		LOW_BATTERY,
		/** (Long sleep time in ms, Boolean showWakeUpButton) */
		POWER_SAVE_MODE_ON,
		POWER_SAVE_MODE_OFF,
		PAST_TRIP,
		/** (HermesTripEvent) the event the user has just reached */
		CURRENT_CALCULATED,
		/** (Odv) */
		CURRENT_POSITION_UPDATE,
		/** (HermesTripEvent, Double distance in m) */
		APPROACHING_TRIP_EVENT_DISTANCE,
		/** (HermesTripEvent, Long time until the event in ms) */
		APPROACHING_TRIP_EVENT_TIME,
		/** (List of HermesTripEvent, Odv current position) */
		DISTANCES_OF_TRIPEVENTS_TO_CURRENT_LOCATION_CALCULATED,
		/** (HermesTripEvent) the vehicle is reached only when walking faster */
		SPEED_UP,
		/** (Boolean critical) the trip runs later than planned */
		STATUS_DELAYED,
		/** (HermesTripEvent) */
		STATUS_OFF_TRACK,
		/** (HermesTripEvent) */
		STATUS_ON_TRACK_AGAIN,
		/** (HermesTripEvent) the vehicle cannot be reached any more */
		STATUS_NOT_REACHABLE,
		/** (HermesTripEvent) */
		STATUS_HAS_MISSED_VEHICLE,
		DESTINATION_REACHED,
		/** (Trip) */
		TRIP_NOT_FEASIBLE_ANYMORE,
		REALTIME_UPDATE,
		/** (Trip) */
		BEST_TRIP_CHOSEN,
		/** (Double distance in m) */
		ORIGIN_OF_TRIP_TOO_FAR_AWAY
	}

	void onSomethingHappened(MessageHeaders msg, Object... data);
}
