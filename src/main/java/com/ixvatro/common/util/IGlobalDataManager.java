/*
 * Pairs a key-to-Object store of app-wide values with device position access: availability checks
 * and listeners of type CurrentOdvListener that are started, removed singly or stopped together.
 */
package com.ixvatro.common.util;

import android.location.Location;
import android.location.LocationManager;

import com.ixvatro.common.util.GlobalDataManager.CurrentOdvListener;
import com.ixvatro.efa.basic.Odv;

/**
 * The app-wide values and the device position, as HERMES uses them (GlobalDataManager is the
 * implementation).
 */
public interface IGlobalDataManager {
	public void adjustFineListenerLocationUpdatesParameters(long milliseconds, float meters);

	public boolean checkGPSAvailable();

	public Location getCurrentLocation();

	public Odv getCurrentOdv();

	/**
	 * The value comes back as Object, so callers cast it to the type saved under that key.
	 */
	public Object getGlobalValue(String key);

	public void saveGlobalValue(String key, Object obj);

	public LocationManager getLocationManager();

	public boolean isCoarseAvailable();

	public boolean isFineAvailable();

	public void removeLocationListener(CurrentOdvListener listener);

	public void startLocationListeners(CurrentOdvListener listener, long forHowLong);

	public void stopLocationListeners();
}
