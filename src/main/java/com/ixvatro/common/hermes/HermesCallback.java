package com.ixvatro.common.hermes;

import com.ixvatro.common.hermes.HermesListener.MessageHeaders;
import com.ixvatro.efa.basic.Trip;

/**
 * What the guidance engine (Hermes) calls back on its owner, HermesControl.
 */
public interface HermesCallback {

	void gotoSleep(long timePeriod, boolean showWakeUpButton);

	void onResult(MessageHeaders msg, Object... data);

	void requestLocationUpdatesInterval(int interval);

	Trip findPossibleEarlierTrip();

	/**
	 * Hands the runnable back to the engine's queue once HERMES time has passed the timestamp.
	 */
	void scheduleRunnable(long hermesTimestamp, Runnable runnable);
}
