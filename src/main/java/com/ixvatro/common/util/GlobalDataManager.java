/*
 * Keeps app-wide state in one lazily created instance: the device location, the current-position
 * Odv derived from it, compass angles from orientation sensor events, fetched disruption notes and
 * reports, and a key/value store shared between screens. Location fixes arrive through a
 * network-provider listener and a GPS listener. Accepted fixes go through setCurrentLocation,
 * which transforms them into the map's coordinate system locally or, if that throws, asks the
 * server with a StopFinderRequest whose answer returns in onResponseReceived.
 * startLocationListeners registers CurrentOdvListeners with an expiry time, and a Handler-posted
 * runnable prunes expired ones every five seconds, stopping the providers once none remain.
 * setContext has to be called before any method that reaches the LocationManager.
 */
package com.ixvatro.common.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ixvatro.common.http.HttpPostRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.coords.transformation.Coordinate;
import com.ixvatro.common.util.coords.transformation.CoordinateTransformer;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.addInfo.AddInfoRequest;
import com.ixvatro.efa.http.point.StopFinderRequest;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.social.disruptions.data.GetReportsResponse;
import com.ixvatro.efa.social.disruptions.data.Report;
import com.ixvatro.efa.social.disruptions.messages.GetReportsMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class GlobalDataManager implements IGlobalDataManager, SensorEventListener, IHttpListener {
	/**
	 * Fired from onResponseReceived once for each note or report that was not in the previous
	 * fetch.
	 */
	public interface DisruptionUpdateListener {
		void onNewNote(Note note);
		void onNewReport(Report report);
	}
	/**
	 * Milliseconds between runs of refreshCurrentOdvListeners, so an expired listener is dropped
	 * up to five seconds after its deadline.
	 */
	private static final int CURRENT_POSITION_LISTENER_CHECK_INTERVAL = 5000;
	private static final String LOG_TAG = "GlobalDataManager";
	/**
	 * Once getInstance creates it, it is kept for the life of the process; nothing here resets it
	 * to null.
	 */
	private static GlobalDataManager instance = null;

	private float bearing = 0; // compass orientation
	private long lastDisruptionUpdate; // timestamp of last notes update
	private LocationListener coarseListener = null;
	private Context context = null;
	private CoordinateTransformer coordTransformer = null;
	private Location currentLocation = null;
	private Odv currentOdv = null;
	/**
	 * Accuracy in metres, from Location.getAccuracy, of the last fix accepted by
	 * setCurrentLocation.
	 */
	private float currentOdvAccuracy;
	private Handler currentOdvHandler;
	/**
	 * Maps each registered listener to the wall-clock millisecond after which it expires, or to
	 * Long.MAX_VALUE if it never expires; code that iterates or changes it locks on this map.
	 */
	private final HashMap<CurrentOdvListener, Long> currentOdvListeners = new HashMap<CurrentOdvListener, Long>();
	private long disruptionUpdateInterval;
	private final ArrayList<DisruptionUpdateListener> disruptionListeners = new ArrayList<DisruptionUpdateListener>();
	/**
	 * Backs getGlobalValue and saveGlobalValue; onResponseReceived also keeps the latest
	 * disruption report list here under the key "Reports".
	 */
	private final HashMap<String, Object> exchangeData = new HashMap<String, Object>();
	private LocationListener fineListener = null;
	private boolean isCoarseAvailable = false; // Is the coarse provider
	// available?
	private boolean isFineAvailable = false; // Is the fine provider available?
	/**
	 * refreshNotes sets it to false, and any response in that round that brings a note or report
	 * not already held sets it to true.
	 */
	private boolean lastNotesUpdateContainedNewEntries;
	private ArrayList<Note> notes = new ArrayList<Note>();
	/**
	 * Stays -1 until the first AddInfoRequest response is handled.
	 */
	private long noteUpdateTimestamp = -1; // Timestamp of last notes update
	private float pitch = 0; // compass orientation
	private float roll = 0; // compass orientation
	/**
	 * Reused for every fix, so setCurrentLocation overwrites its x, y and z each time.
	 */
	protected Coordinate transformCoord = new Coordinate();
	/**
	 * Minimum movement in metres that the GPS listener needs before it passes a new fix on;
	 * adjustFineListenerLocationUpdatesParameters replaces it.
	 */
	protected float updateLocationTreshold = 1;

	// Refreshes the OdvListener list
	private Runnable refreshCurrentOdvListeners;

	/*
	 * Get the Reference to the Singleton
	 */
	public static GlobalDataManager getInstance() {
		// Ensure this Singleton and it's data exists
		if (instance == null) {
			instance = new GlobalDataManager();
		}
		// Always return the Singleton!
		return instance;
	}

	private GlobalDataManager() {
		// Builds the listeners first, then a GPS-provider Location with both coordinates at -1 and
		// an Odv at the configured fallback coordinates, so the getters return non-null objects
		// before any fix arrives.
		initLocationListeners();

		currentLocation = new Location(LocationManager.GPS_PROVIDER);
		currentLocation.setLongitude(-1);
		currentLocation.setLatitude(-1);

		/*
		 * Create the current position Odv
		 */
		currentOdv = new Odv(AppConfig.getInstance().Map_Name);
		currentOdv.setType(Odv.TYPE_ODV_CURRENT_POSITION);
		double x = AppConfig.getInstance().Map_FallbackX;
		double y = AppConfig.getInstance().Map_FallbackY;
		currentOdv.setCoords(x, y);
		currentOdv.setName(I18n.get("CurrentLocation"));

		/* Create the coordinate transformator */
		try {
			// If this throws, the error is only logged and coordTransformer stays null;
			// setCurrentLocation then fails on its transform call and takes the server route
			// instead.
			coordTransformer = new CoordinateTransformer(
					"WGS84[DD.ddddd]", AppConfig.getInstance().Map_Name);
		} catch (Exception ex) {
			Log.e("Coordinate Transformation", ex.toString());
			ex.printStackTrace();
		}
	}

	public void addDisruptionListener(DisruptionUpdateListener listener) {
		// A listener that is already registered is not added again, so each listener hears each
		// new entry once.
		if (!this.disruptionListeners.contains(listener)) {
			this.disruptionListeners.add(listener);
		}
	}

	/**
	 * Provides a way to update the fine-grained location listener's parameters
	 * after its creation.
	 */
	@Override
	public void adjustFineListenerLocationUpdatesParameters(long milliseconds, float meters) {
		// The threshold applies to this listener's own distance check as well as to the system's
		// minimum distance. Removing the listener before requesting again replaces the old
		// interval and distance instead of adding a second registration. Failures, such as a null
		// context, are only logged.
		this.updateLocationTreshold = meters;
		try {
			// get current thread's Looper
			Looper myLooper = Looper.myLooper();
			// if current thread has no looper
			if (myLooper == null) {
				// deliver the updates on the main looper
				myLooper = Looper.getMainLooper();
			}

			LocationManager locationManager = (LocationManager) this.context
					.getSystemService(Context.LOCATION_SERVICE);
			locationManager.removeUpdates(this.getFineListener());
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
					milliseconds, meters, this.getFineListener(), myLooper);
		} catch (Exception e) {
			com.ixvatro.common.hermes.Log.e("GlobalDataManager", e.getLocalizedMessage());
		}
	}

	@Override
	public boolean checkGPSAvailable() {
		LocationManager locManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
		return locManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	/**
	 * Checks if any location services are available (Network or GPS)
	 */
	public boolean locationServicesEnabled() {
		LocationManager locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		boolean coarse = locationManager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		boolean fine = locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
		// True when either provider is switched on, whether or not it has produced a fix yet.
		return (coarse || fine);
	}

	/*
	 * Getters and Setters
	 */
	public float getBearing() {
		return this.bearing;
	}

	public LocationListener getCoarseListener() {
		return this.coarseListener;
	}

	public Context getContext() {
		return this.context;
	}

	@Override
	public Location getCurrentLocation() {
		return this.currentLocation;
	}

	@Override
	public Odv getCurrentOdv() {
		return this.currentOdv;
	}

	public float getCurrentOdvAccuracy() {
		return this.currentOdvAccuracy;
	}

	public LocationListener getFineListener() {
		return this.fineListener;
	}

	@Override
	public synchronized Object getGlobalValue(String key) {
		// Returns null both for a missing key and for a key stored with a null value;
		// hasGlobalValue tells the two apart.
		return this.exchangeData.get(key);
	}

	public long getLastNoteUpdateTimestamp() {
		return this.noteUpdateTimestamp;
	}

	@Override
	public LocationManager getLocationManager() {
		return (LocationManager) this.context
				.getSystemService(Context.LOCATION_SERVICE);
	}


	public ArrayList<Note> getNotes() {
		// Returns the list object held now; the next AddInfoRequest response assigns a new list to
		// the field, so a caller keeps seeing the old one.
		return notes;
	}

	public ArrayList<Note> getNotes(String provider) {
		// Collects the notes whose provider equals the argument; notes with a null provider are
		// skipped, so passing null returns an empty list.
		ArrayList<Note> notes = new ArrayList<Note>();
		for (Note note : this.notes) {
			if (note.getProvider() != null) {
				if (note.getProvider().equals(provider)) {
					notes.add(note);
				}
			}
		}
		return notes;
	}

	/**
	 * Get the compass pitch orientation in degrees
	 */
	public float getPitch() {
		return this.pitch;
	}

	/**
	 * Get the flip/flat compass orientation in degrees
	 */
	public float getRoll() {
		return this.roll;
	}

	public boolean hasGlobalValue(String key) {
		return this.exchangeData.containsKey(key);
	}

	/**
	 * Initialization of the location listeners. Makes sure setCurrentLocation()
	 * is only done if the move distance was big enough
	 */
	protected void initLocationListeners() {
		// Network fixes only set the location while no GPS fix has been seen, and only when they
		// move more than 10 metres: a fix 8 m away is dropped, one 12 m away is accepted.
		this.coarseListener = new LocationListener() {

			@Override
			public void onLocationChanged(Location location) {
				// getInstance returns this same object, so gdb.isFineAvailable is this instance's
				// flag.
				GlobalDataManager gdb = GlobalDataManager.getInstance();
				// coarseListener parameters are fine to set an initial
				// location. Later updates are handled by fineListener
				if (!gdb.isFineAvailable) {
					if (GlobalDataManager.this.currentLocation == null
							|| GlobalDataManager.this.currentLocation
							.distanceTo(location) > 10) {
						setCurrentLocation(location);
					}
				}
			}

			@Override
			public void onProviderDisabled(String provider) {
				GlobalDataManager.this.isCoarseAvailable = false;
				// When the other provider is down too, the location is cleared and the Odv returns
				// to the fallback coordinates; with a null location, the next fix from either
				// listener is accepted whatever its distance.
				if (!GlobalDataManager.this.isFineAvailable) {
					GlobalDataManager.this.currentLocation = null;
					double x = AppConfig.getInstance().Map_FallbackX;
					double y = AppConfig.getInstance().Map_FallbackY;
					GlobalDataManager.this.currentOdv.setCoords(x, y);
				}
			}

			@Override
			public void onProviderEnabled(String provider) {
				GlobalDataManager.this.isCoarseAvailable = true;
			}

			@Override
			public void onStatusChanged(String provider, int status,
					Bundle extras) {
				// These flags decide, in the other listener's disable handler, whether the
				// location is cleared.
				if (status == LocationProvider.OUT_OF_SERVICE
						|| status == LocationProvider.TEMPORARILY_UNAVAILABLE) {
					GlobalDataManager.getInstance().isCoarseAvailable = false;
				}
				if (status == LocationProvider.AVAILABLE) {
					GlobalDataManager.getInstance().isCoarseAvailable = true;
				}
			}

		};

		this.fineListener = new LocationListener() {

			@Override
			public void onLocationChanged(Location location) {
				// Any GPS fix sets the GPS flag, which blocks network fixes in the coarse listener
				// until a disable event or an outage status clears it.
				GlobalDataManager.this.isFineAvailable = true;
				// Accepted when the move is larger than updateLocationTreshold, which is 1 m
				// unless it has been changed.
				if ((GlobalDataManager.this.currentLocation == null)
						|| (GlobalDataManager.this.currentLocation
						.distanceTo(location) > GlobalDataManager.this.updateLocationTreshold)) {
					setCurrentLocation(location);
				}
			}

			@Override
			public void onProviderDisabled(String provider) {
				GlobalDataManager.this.isFineAvailable = false;
				if (!GlobalDataManager.this.isCoarseAvailable) {
					GlobalDataManager.this.currentLocation = null;
					double x = AppConfig.getInstance().Map_FallbackX;
					double y = AppConfig.getInstance().Map_FallbackY;
					GlobalDataManager.this.currentOdv.setCoords(x, y);
				}
			}

			@Override
			public void onProviderEnabled(String provider) {
				GlobalDataManager.this.isFineAvailable = true;
			}

			@Override
			public void onStatusChanged(String provider, int status,
					Bundle extras) {
				// An outage status clears the GPS flag, so network fixes can set the location
				// again.
				if (status == LocationProvider.OUT_OF_SERVICE
						|| status == LocationProvider.TEMPORARILY_UNAVAILABLE) {
					GlobalDataManager.getInstance().isFineAvailable = false;
				}
				if (status == LocationProvider.AVAILABLE) {
					GlobalDataManager.getInstance().isFineAvailable = true;
				}
			}

		};
		/*
		 * Handle OdvListeners
		 */
		this.refreshCurrentOdvListeners = new Runnable() {

			@Override
			public void run() {
				Log.d("GPS", "Checking for listeners...");
				synchronized (GlobalDataManager.this.currentOdvListeners) {
					long now = System.currentTimeMillis();
					// The keys are copied to an array first, so removing entries inside the loop
					// does not disturb iteration over the map.
					Object[] listeners = GlobalDataManager.this.currentOdvListeners
							.keySet().toArray();
					for (int i = listeners.length - 1; i >= 0; i--) {
						CurrentOdvListener listener = (CurrentOdvListener) listeners[i];
						long listensUntil = GlobalDataManager.this.currentOdvListeners
								.get(listener);
						// A Long.MAX_VALUE deadline never passes this test, so such a listener
						// stays until it is removed explicitly.
						if (listensUntil < now) {
							listener.onUpdatesStopped();
							GlobalDataManager.this.currentOdvListeners
									.remove(listener);
						}
					}
					if (GlobalDataManager.this.currentOdvListeners.size() == 0) {
						stopLocationListeners();
					} else {
						GlobalDataManager.this.currentOdvHandler.postDelayed(
								GlobalDataManager.this.refreshCurrentOdvListeners,
								CURRENT_POSITION_LISTENER_CHECK_INTERVAL);
					}
				}
			}
		};

	}

	@Override
	public boolean isCoarseAvailable() {
		return this.isCoarseAvailable;
	}

	@Override
	public boolean isFineAvailable() {
		return this.isFineAvailable;
	}

	public boolean isLocationServiceEnabled() {
		LocationManager lm = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
		// Asks for the best coarse-accuracy provider, including disabled ones because of the false
		// argument, and returns true if that provider or GPS is enabled.
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		String provider = lm.getBestProvider(criteria,
				false);
		if ((provider != null && lm.isProviderEnabled(provider)) || lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			return true;
		}
		return false;
	}

	/**
	 * Linear search by equals; a null list counts as containing nothing, so every entry counts as
	 * new when there is no earlier list.
	 */
	protected boolean isNoteContained(ArrayList<Note> list, Note note) {
		boolean result = false;
		if (list != null) {
			for (Note n : list) {
				if (n.equals(note)) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	protected boolean isReportContained(ArrayList<Report> list, Report report) {
		boolean result = false;
		if (list != null) {
			for (Report r : list) {
				if (r.equals(report)) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	protected void notifyListeners(Note note) {
		// Listeners are called in the order they were registered.
		for (DisruptionUpdateListener l : this.disruptionListeners) {
			l.onNewNote(note);
		}
	}

	protected void notifyListeners(Report report) {
		for (DisruptionUpdateListener l : this.disruptionListeners) {
			l.onNewReport(report);
		}
	}

	@Override
	public void onAborted(HttpRequest request) {
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onContentUpdate(HttpRequest request) {
	}

	@Override
	public void onResponseReceived(HttpRequest request) {
		// A stop-finder response updates the current-position Odv and an add-info response
		// replaces the notes; any other request is parsed as a disruption-report response.
		if (request instanceof StopFinderRequest) {
			StopFinderRequest sf = (StopFinderRequest) request;
			// An empty match list leaves the Odv and the listeners untouched.
			if (sf.getPossibleMatches().size() > 0) {
				// Only the first match's coordinates and map name are copied into the existing
				// Odv, so listeners keep getting the same Odv object.
				Odv odv = sf.getPossibleMatches().get(0);
				this.currentOdv.setCoords(odv.getCoordX(), odv.getCoordY());
				this.currentOdv.setMapName(odv.getMapName());
				// The server resolved the position: listeners hear of it on the main thread.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						synchronized (currentOdvListeners) {
							// Iterates over a copy of the keys, so a listener that removes itself
							// in its callback does not disturb the map.
							for (CurrentOdvListener listener : new ArrayList<CurrentOdvListener>(currentOdvListeners.keySet())) {
								listener.onNewCurrentOdv(currentOdv);
							}
						}
					}
				});
			}
		} else if (request instanceof AddInfoRequest) {
			AddInfoRequest ai = (AddInfoRequest) request;

			// Each note is checked against the previous list before that list is replaced; notes
			// that are missing from the response are dropped without notice.
			for (Note n : ai.getNotes()) {
				if (!isNoteContained(this.notes, n)) {
					this.lastNotesUpdateContainedNewEntries = true;
					notifyListeners(n);
				}
			}
			this.noteUpdateTimestamp = System.currentTimeMillis();
			this.notes = ai.getNotes();
		}
		// Handle disruption report responses
		else {
			try {
				// Any failure to read or parse the body is only printed.
				GetReportsResponse response = GetReportsMessage.parseResponse(request
						.getInputStream());
				// Error code 14 removes the stored community ID and leaves the saved reports
				// unchanged.
				if (response.getErrorCode() == 14) {
					ProfileManager.getInstance().removeMobileCommunityID();
				} else {
					// The old list is read before it is overwritten so new reports can be found;
					// on the first response it is null and every report counts as new.
					ArrayList<Report> oldReports = (ArrayList<Report>) GlobalDataManager
							.getInstance().getGlobalValue("Reports");
					GlobalDataManager.getInstance().saveGlobalValue("Reports",
							response.getReportList());
					for (Report r : response.getReportList()) {
						if (!isReportContained(oldReports, r)) {
							this.lastNotesUpdateContainedNewEntries = true;
							notifyListeners(r);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Only orientation-sensor events are stored: values[0] as bearing, values[1] as pitch and
		// values[2] as roll, all in degrees.
		if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
			this.bearing = event.values[0];
			this.pitch = event.values[1];
			this.roll = event.values[2];
		}
	}

	/**
	 * Pauses the automatic location listener refresh used for continued
	 * third-party CurrentOdvListeners
	 */
	public void pauseLocationListeners() {
		if (this.currentOdvHandler != null) {
			// Only cancels the pending expiry check; the providers keep delivering fixes and no
			// listener is told anything.
			this.currentOdvHandler.removeCallbacks(this.refreshCurrentOdvListeners);
		}
	}

	/**
	 * Fetch a new Set of Disruption reports and/or notes
	 */
	public void refreshNotes() {
		this.lastDisruptionUpdate = System.currentTimeMillis();
		// The flag is reset before both requests start, and their responses in onResponseReceived
		// may set it again.
		this.lastNotesUpdateContainedNewEntries = false;

		// Fetch notes
		AddInfoRequest ai = new AddInfoRequest(this);
		ai.start();

		// Fetch Mobile Community Disruption reports
		String userId = ProfileManager.getInstance().getMobileCommunityID();

		try {
			// The reports request is sent only when a community ID is stored; its response reaches
			// the last branch of onResponseReceived.
			if (userId != null) {
				JSONObject json = GetReportsMessage.createJson(userId);
				String requestUrl = AppConfig.getInstance().MobileCommunity_Disruptions_BaseUrl
						+ "/showReports/";
				HttpPostRequest.request(requestUrl, json.toString().getBytes(), this);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void removeDisruptionListener(DisruptionUpdateListener listener) {
		if (this.disruptionListeners.contains(listener)) {
			this.disruptionListeners.remove(listener);
		}
	}

	public synchronized Object removeGlobalValue(String key) {
		synchronized (this.exchangeData) {
			return this.exchangeData.remove(key);
		}
	}

	@Override
	public void removeLocationListener(CurrentOdvListener listener) {
		synchronized (this.currentOdvListeners) {
			if (listener != null) {
				// The listener gets onUpdatesStopped even if it was never registered; the
				// providers keep running until the next expiry check finds the map empty.
				listener.onUpdatesStopped();
				this.currentOdvListeners.remove(listener);
			}
		}
	}

	public void removeLocationListener(CurrentOdvListener listener,
			boolean informListener) {
		synchronized (this.currentOdvListeners) {
			if (listener != null) {
				// With informListener false, the listener is removed without the onUpdatesStopped
				// callback.
				if (informListener) {
					listener.onUpdatesStopped();
				}
				this.currentOdvListeners.remove(listener);
			}
		}
	}

	public void removeLocationListeners() {
		synchronized (this.currentOdvListeners) {
			// Every listener gets onUpdatesStopped and the map is emptied, but the providers keep
			// running until the next expiry check sees the empty map and stops them.
			Iterator<CurrentOdvListener> iter = this.currentOdvListeners
					.keySet().iterator();
			while (iter.hasNext()) {
				CurrentOdvListener listener = iter.next();
				listener.onUpdatesStopped();
			}
			this.currentOdvListeners.clear();
		}
	}

	/**
	 * Resumes the automatic location listener refresh used for continued
	 * third-party CurrentOdvListeners
	 */
	public void resumeLocationListeners() {
		synchronized (this.currentOdvListeners) {
			if ((this.currentOdvHandler != null)
					&& (this.currentOdvListeners.size() > 0)) {
				// Posts the expiry check at once, so listeners that expired while paused are
				// removed right away.
				this.currentOdvHandler.post(this.refreshCurrentOdvListeners);
			}
		}
	}

	@Override
	public synchronized void saveGlobalValue(String key, Object obj) {
		this.exchangeData.put(key, obj);
	}

	public void setContext(Context context) {
		this.context = null;
		this.context = context;
	}

	/**
	 * Notifies listeners when a new GPS Location was found
	 *
	 * @param location
	 *            New location
	 */
	public void setCurrentLocation(Location location) {
		// location must be non-null. Its longitude goes into x, its latitude into y and its
		// altitude into z of transformCoord.
		this.currentLocation = location;
		this.currentOdvAccuracy = location.getAccuracy();
		this.transformCoord.setX(this.currentLocation.getLongitude());
		this.transformCoord.setY(this.currentLocation.getLatitude());
		this.transformCoord.setZ(this.currentLocation.getAltitude());

		try {
			long begin = System.currentTimeMillis();

			// Both short arguments are 0. On success the Odv takes the transformed coordinates and
			// each registered listener is told on the calling thread.
			Coordinate coord = this.coordTransformer.transformCoordinate(
					this.transformCoord, (short) 0, (short) 0);

			Log.d("CoordTransformation",
					"Transformation from " + this.transformCoord.getX() + ","
							+ this.transformCoord.getY() + " to "
							+ coord.getX() + "," + coord.getY() + " took "
							+ (System.currentTimeMillis() - begin) + "ms.");

			this.currentOdv.setCoords(coord.getX(), coord.getY());
			// When the local transformation fails, the server fallback below resolves the
			// position, and onResponseReceived tells the listeners.
			synchronized (this.currentOdvListeners) {
				Iterator<CurrentOdvListener> iter = new ArrayList<CurrentOdvListener>(
						this.currentOdvListeners.keySet()).iterator();
				while (iter.hasNext()) {
					CurrentOdvListener listener = iter.next();
					listener.onNewCurrentOdv(this.currentOdv);
				}
			}
		} catch (Exception ex) {
			// Local transformation failed, let the server transform the coordinates
			StopFinderRequest sf = new StopFinderRequest(
					this.currentLocation.getLongitude(),
					this.currentLocation.getLatitude(), "WGS84[DD.ddddd]", this);
			sf.setCoordOutputFormat(AppConfig.getInstance().Map_Name);
			sf.start();
		}
	}

	public void setCurrentOdvCoords(double x, double y) {
		// Changes the coordinates without telling any listener.
		this.currentOdv.setCoords(x, y);
	}

	@Override
	public void startLocationListeners(CurrentOdvListener listener,
			long forHowLong) {
		// Does nothing without a context. When the map is empty, the network provider is requested
		// with a 5000 ms minimum interval and 10 m minimum distance, and GPS with 1000 ms and 1 m.
		// A Handler is then created on the calling thread's Looper and the first expiry check is
		// scheduled.
		if (this.context != null) {
			if (this.currentOdvListeners.size() == 0) {
				LocationManager locationManager = (LocationManager) this.context
						.getSystemService(Context.LOCATION_SERVICE);
				try {
					// A failure for one provider is swallowed, so the other is still requested.
					locationManager.requestLocationUpdates(
							LocationManager.NETWORK_PROVIDER, 5000, 10,
							getCoarseListener());
				} catch (Exception ex) {
				}
				try {
					locationManager.requestLocationUpdates(
							LocationManager.GPS_PROVIDER, 1000, 1,
							getFineListener());
				} catch (Exception ex) {
				}
				this.currentOdvHandler = new Handler();
				this.currentOdvHandler.postDelayed(
						this.refreshCurrentOdvListeners,
						CURRENT_POSITION_LISTENER_CHECK_INTERVAL);
			}
			synchronized (this.currentOdvListeners) {
				// Long.MAX_VALUE is stored as it is, because adding the current time to it would
				// overflow to a negative deadline that the next check would treat as expired.
				// Other values become now plus the duration: 30000 at time T expires after
				// T+30000. Registering the same listener again replaces its deadline.
				if (forHowLong == Long.MAX_VALUE) {
					this.currentOdvListeners.put(listener, forHowLong);
				} else {
					this.currentOdvListeners.put(listener,
							System.currentTimeMillis() + forHowLong);
				}
			}
		}
	}

	public void stopDisruptionUpdates() {
		this.disruptionUpdateInterval = Long.MAX_VALUE;
	}

	/**
	 * Stops the location listeners and clears them
	 */
	@Override
	public void stopLocationListeners() {
		Log.d("LocationListeners", "Stopping location updates...");
		// Listeners are cleared without onUpdatesStopped. Both listeners' own disable handlers
		// then run in turn, so both flags drop, the location becomes null and the Odv gets the
		// fallback coordinates, which the last line then replaces with (-1, -1).
		this.currentOdvListeners.clear();
		LocationManager locationManager = (LocationManager) this.context
				.getSystemService(Context.LOCATION_SERVICE);
		try {
			locationManager.removeUpdates(getCoarseListener());
		} catch (Exception ex) {
		}
		try {
			locationManager.removeUpdates(getFineListener());
		} catch (Exception ex) {
		}
		getCoarseListener().onProviderDisabled(LocationManager.NETWORK_PROVIDER);
		getFineListener().onProviderDisabled(LocationManager.GPS_PROVIDER);
		getCurrentOdv().setCoords(-1, -1);
	}

	public interface CurrentOrientationListener {
	}

	/**
	 * After a server lookup, onNewCurrentOdv is delivered on the main thread; onUpdatesStopped
	 * ends this listener's registration.
	 */
	public interface CurrentOdvListener {

		void onNewCurrentOdv(Odv currentOdv);

		void onUpdatesStopped();
	}
}
