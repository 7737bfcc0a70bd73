/*
 * Bridges the app's main loop and the HERMES guidance worker. turnOn starts a thread running
 * Hermes and hands it the trip, its events and the route deviation limit through a bounded event
 * queue. On each heartbeat, at most once every two seconds, onHeartbeat turns new positions,
 * fallback timer ticks, due scheduled runnables and wall-clock jumps into more queue events, and a
 * one-minute pass ends guidance once arrival is long past. Results come back through onResult and
 * the realtime notifier callbacks and go out to the registered listeners, including a NoiseMaker
 * when sound is configured. gotoSleep and wakeUp toggle a flag that pauses heartbeat work, and
 * turnOff stops the thread and detaches from the main loop.
 */
package com.ixvatro.common.hermes;

import android.content.Context;
import android.location.Location;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.ixvatro.common.hermes.HermesListener.MessageHeaders;
import com.ixvatro.common.speech.textToSpeech.TextToSpeechEngine;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.IGlobalDataManager;
import com.ixvatro.common.util.IMainLoop;
import com.ixvatro.common.util.MainLoop;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.http.request.wrappers.PseudoRealtimeNotifier;
import com.ixvatro.efa.json.JSONHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * Drives the HERMES guidance thread: feeds it with position, timer and clock
 * events from the main loop heartbeat and passes its results on to the
 * registered listeners.
 */
public class HermesControl implements MainLoop.HeartbeatListener, HermesCallback,
		PseudoRealtimeNotifier.IRealtimeNotifierListener {

	private static final String LOG_TAG = "HermesControl";

	/**
	 * Location update levels; turnOn passes FINEST and turnOff passes COMMON to
	 * requestLocationUpdatesInterval.
	 */
	public static final int LOCATION_UPDATES_FINEST = 0;
	public static final int LOCATION_UPDATES_COMMON = 1;
	public static final int LOCATION_UPDATES_COARSE = 2;

	/**
	 * Static, so the value given to the latest turnOn applies to every instance; when false,
	 * serializeTrip writes nothing and turnOff deletes the log directory.
	 */
	public static boolean DEBUGGING_MODE_ENABLED = false;
	/**
	 * Milliseconds between fallback timer events; a timer event goes out only once no position has
	 * been accepted for more than twice this span.
	 */
	private static final int TIMER_FREQUENCY = 15000;

	/**
	 * Minimum gap in milliseconds between two heartbeats that do work, whatever the main loop
	 * period (300 ms while guiding).
	 */
	private static final int LOOP_INTERVAL_FAST = 2000;
	/**
	 * One minute in milliseconds: the period of runSlowLoop and the gap above which a wall-clock
	 * jump is reported.
	 */
	private static final int LOOP_INTERVAL_SLOW = 60000;
	
	/**
	 * The second-to-last trip event given to turnOn; runSlowLoop dates arrival by its time, and
	 * onTripNotFeasibleAnymore keeps a once-only flag on it.
	 */
	private HermesTripEvent arrivalTripEvent;

	/**
	 * Use this Object ID to relate logging with this HermesControl's activity
	 */
	private int objectID = -1;

	/**
	 * Timing of the loops
	 */
	private long slowLoopLastRun;
	private long lastTimer = SystemClock.elapsedRealtime();
	/**
	 * elapsedRealtime of the last heartbeat that passed the two-second gate.
	 */
	private long heartbeat;
	/**
	 * elapsedRealtime of the last accepted position change, used to hold back timer events while
	 * positions keep arriving.
	 */
	private long latesPosUpdateTimestamp;

	/**
	 * Wall-clock time of the previous working heartbeat; zero means there is no reference yet.
	 */
	private long lastRun;

	/**
	 * Read by the HERMES thread; put blocks while 30 events wait, which stalls the producer,
	 * including the heartbeat while it holds this object's lock.
	 */
	BlockingQueue<HermesEvent> eventQueue = new ArrayBlockingQueue<HermesEvent>(30);
	private Thread hermesThread;

	protected volatile Trip currentTrip = null;
	private volatile Odv currentOdv = null;
	private volatile Location currentLocation = null;

	/**
	 * Callbacks may add or remove listeners during delivery; with the copy-on-write default,
	 * iteration runs over a snapshot.
	 */
	private volatile List<HermesListener> listeners = new CopyOnWriteArrayList<HermesListener>();
	protected boolean isRunning = false;
	private boolean isSleeping;

	private List<Trip> trips = new ArrayList<Trip>();
	protected Odv currentOrigin = null;

	protected Odv currentDestination = null;
	public boolean isGPSFix;
	public int numberOfAvailableSatellites;
	public long lastStatusUpdate;
	protected long currentDepartureStamp = 0;
	protected long currentArrivalStamp = 0;

	protected int currentNumberOfPartialTrips = 0;

	protected IMainLoop mainLoop = null;

	NoiseMaker noiseMaker = null;

	// Not a real hermesListener, only used to register for location updates
	GlobalDataManager.CurrentOdvListener hermesLocationListener = new GlobalDataManager.CurrentOdvListener() {
		@Override
		public void onNewCurrentOdv(Odv current) {}
		@Override
		public void onUpdatesStopped() {}
	};

    /**
     * Last fix whose provider is named GPS, copied in with set so this one object always holds the
     * latest value.
     */
    private final Location currentLocationGPS = new Location("GPS");

    /**
     * Set by gotoSleep and cleared once its wake-up runs; turnOff uses it to cancel a pending
     * wake-up.
     */
    private Handler wakeUpHandler;
    
	Runnable wakeUpRunnable = new Runnable() {

		@Override
		public void run() {
			wakeUp();
			wakeUpHandler = null;
		}
	};
	
	/**
	 * Pairs a runnable with the hermes time after which onHeartbeat passes it to HERMES.
	 */
	class HermesRunnable {
		public long executionTimestamp;
		public Runnable runnable;
	}

	/**
	 * Filled by scheduleRunnable and drained by onHeartbeat on another thread, so iteration also
	 * takes the list's own lock.
	 */
	List<HermesRunnable> scheduledRunnables = Collections.synchronizedList(new ArrayList<HermesRunnable>());

	private List<RoutePoint> tripPoints;

	protected IGlobalDataManager manager;

	private Hermes hermes;

	/**
	 * Shallow copy that shares the manager and the listener list object of hc but leaves mainLoop
	 * and hermes unset, so objectID stays -1 and getHermesTime returns -1.
	 */
	public HermesControl(HermesControl hc) {
		manager = hc.getManager();
		listeners = hc.getListeners();
	}
	


	public HermesControl(IGlobalDataManager manager, IMainLoop mainLoop) {
		this.manager = manager;
		this.mainLoop = mainLoop;
		hermes = new Hermes(manager, eventQueue, this);

		// Identity used by equals and hashCode; if the sum overflows int it wraps, and only
		// equality of the value matters.
		objectID = new Random().nextInt() + (int) System.currentTimeMillis();

		// From here on the main loop calls onHeartbeat, which does nothing until turnOn sets
		// isRunning.
		this.mainLoop.addListener(this);
	}

	/**
	 * Attach a listener here in order to be informed about any updates within
	 * the HERMES system.
	 */
	public void addListener(HermesListener l) {
		if (l == null)
			throw new IllegalArgumentException("You MUST provide a listener.");
		// Duplicates are ignored, so each listener gets each message once.
		if (listeners.contains(l)) {
			Log.d(LOG_TAG, "The given listener " + l.getClass() + " is already in the list. Ignore it.");
			return;
		}
		StringBuffer debugMsg = new StringBuffer();
		debugMsg.append("Add a new listener: ").append(l.getClass()).append(" [");
		for (HermesListener listener : listeners) {
			debugMsg.append(listener.getClass()).append(" ");
		}
		debugMsg.append("]");
		Log.i(LOG_TAG, debugMsg.toString());
		listeners.add(l);
	}

	/**
	 * The class lock only covers starting the writer thread; the write itself runs on that thread,
	 * and any failure is printed and dropped. Output goes to HERMES/<short name>.tdat on external
	 * storage and overwrites a file of the same name.
	 */
	public static synchronized void serializeTrip(final Trip trip) {
		if (!DEBUGGING_MODE_ENABLED)
			return;

		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				File externalDir = Environment.getExternalStorageDirectory();
				if (externalDir != null) {
					File dataFolder = new File(externalDir + File.separator + "HERMES");
					try {
						if (!dataFolder.exists())
							dataFolder.mkdirs();
						JSONObject jsonTrip = JSONHelper.tripToJSON(trip);
						String fileName = trip.shortName() + ".tdat";
						File tripDataFile = new File(dataFolder, fileName);
						FileWriter fw = new FileWriter(tripDataFile);
						BufferedWriter bw = new BufferedWriter(fw);
						bw.write(jsonTrip.toString());
						bw.close();
						fw.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

		});
		t.start();
	}

	@Override
	public boolean equals(Object o) {
		// Equality rests only on objectID, matching hashCode.
		if (o == null || (!(o instanceof HermesControl)))
			return false;
		HermesControl hc = (HermesControl) o;
		return this.objectID == hc.getObjectID();
	}

	public HermesTripEvent getCurrentTripEvent() {
		return hermes.getCurrentEvent();
	}

	public int getCurrentTripEventIndex() {
		return hermes.getCurrentTripEventIndex();
	}

	public long getHermesTime() {
		// hermes is null on instances built by the copy constructor, hence the -1.
		return (hermes != null) ? hermes.hermesTime() : -1;
	}

	public List<HermesListener> getListeners() {
		return listeners;
	}

	private IGlobalDataManager getManager() {
		return manager;
	}

	public HermesTripEvent getNextTripEvent() {
		return hermes.getNextTripEvent();
	}

	private int getObjectID() {
		return objectID;
	}

	public List<HermesTripEvent> getTripEventsOfCurrentTrip() {
		return hermes.getTripEventsOfCurrentTrip();
	}

	public List<RoutePoint> getTripPoints() {
		return this.tripPoints;
	}

	/**
	 * Called by HERMES through the callback or by runSlowLoop; until wakeUp, onHeartbeat returns
	 * early and keeps lastRun at zero, so the first beat after waking skips clock-jump detection.
	 */
	@Override
	public void gotoSleep(long timePeriod, boolean showWakeUpButton) {
		informListeners(MessageHeaders.POWER_SAVE_MODE_ON, timePeriod, showWakeUpButton);
		manager.removeLocationListener(hermesLocationListener);
		isSleeping = true;

		// The wake-up runs on the main looper, so the calling thread (heartbeat or HERMES) goes on.
		// Long.MAX_VALUE means sleeping for good: posting it would overflow and wake at once.
		this.wakeUpHandler = new Handler(Looper.getMainLooper());
		boolean result = timePeriod != Long.MAX_VALUE && wakeUpHandler.postDelayed(wakeUpRunnable, timePeriod);
		Log.d(LOG_TAG, "Going to sleep. Will wake up at: " + DateTimeHelper.getTimeStringLong(hermes.hermesTime() + timePeriod) + ". That's in " + timePeriod
				+ "[ms] runnable added to queue: " + result);
	}

	private void handleException(Exception e) {
		if (e.getLocalizedMessage() != null)
			Log.e(LOG_TAG, e.getLocalizedMessage());
		else
			Log.e(LOG_TAG, "localized message is null");
		e.printStackTrace();
	}

	@Override
	public int hashCode() {
		return this.objectID;
	}

	/**
	 * Callbacks run synchronously on the calling thread, which may be the heartbeat, the HERMES
	 * thread or the main looper; an exception from one listener is logged and stops delivery to
	 * the listeners after it.
	 */
	protected void informListeners(MessageHeaders msg, Object... data) {
		if (msg == null)
			throw new IllegalArgumentException("Must send out a valid message.");
		
		final long begin = SystemClock.elapsedRealtime();
	
		ListIterator<HermesListener> iter = listeners.listIterator();
		try {
			while (iter.hasNext()) {
				iter.next().onSomethingHappened(msg, data);
			}
			final long end = SystemClock.elapsedRealtime();
			Log.d(LOG_TAG, "BENCHMARK HermesControl#informListeners took" + (end - begin));
		} catch (Exception e) {
			handleException(e);
		}
	}

	public boolean isGPSFix() {
		return isGPSFix;
	}

	public boolean isRunning() {
		return isRunning;
	}

	public boolean isSleeping() {
		return isSleeping;
	}

	public void lowBattery() {
		informListeners(MessageHeaders.LOW_BATTERY);

	}

	public int numberOfListeners() {
		return listeners.size();
	}

	/**
	 * The whole body runs under this object's lock, so it cannot interleave with runSlowLoop or
	 * the other synchronized members; with the main loop at 300 ms, the two-second gate lets about
	 * every seventh beat through.
	 */
	@Override
	public void onHeartbeat(long interval) {
		synchronized (this) {
			if (!isRunning) {
				// HERMES is not running
				return;
			}
			if (SystemClock.elapsedRealtime() - heartbeat < LOOP_INTERVAL_FAST) {
				// only fast loop runs at highest frequency
				return;
			}
			heartbeat = SystemClock.elapsedRealtime();

			if (isSleeping) {
				lastRun = 0;
				return;
			}
			
			// get event from location manager

			Odv odv = manager.getCurrentOdv();
			// Plausibility check on the coordinates; an Odv that fails it is skipped, but the
			// timer, runnable and clock checks below still run.
			boolean odvValid = odv.getCoordX() > 1 && odv.getCoordY() > -1;

			if (odvValid) {
				// keep checking that the ODV which gets here is different from
				// what we have.
				if (currentOdv == null || (!currentOdv.equals(odv))) {
					// currentOdv is what the next beat compares against, so only a changed
					// position produces an event.
					currentOdv = odv.copy();
					currentLocation = manager.getCurrentLocation();

					if (currentOdv.getRealTime() == -1) {
						// set real time if it's not set
						currentOdv.setRealTime(hermes.hermesTime());
						Log.d(LOG_TAG, "WARNING: received Odv with invalid time. Set real time to: " + hermes.hermesTime());
					}
					// The stamp is set before the null check below, so an Odv without a Location
					// still counts as a position update for the timer check.
					latesPosUpdateTimestamp = SystemClock.elapsedRealtime();

					if (currentLocation == null) {
						Log.w(LOG_TAG, "Location is null!");
						// Returning here also skips the timer, runnable, clock and slow-loop work
						// for this beat.
						return;
					}

					// remember the last GPS location
					if (currentLocation.getProvider().equalsIgnoreCase("GPS")) {
						this.currentLocationGPS.set(currentLocation);
					}
					// Position event carrying the Odv copy and its Location.
					produceEvent(0, currentOdv, currentLocation);
				}
			}

			// every n seconds (time interval), if no position update came in
			boolean timerUpdate = (SystemClock.elapsedRealtime() - lastTimer >= TIMER_FREQUENCY);
			// Example: a position last accepted at 0 s and the timer last fired at 10 s; at 31 s,
			// 21 ≥ 15 and 31 > 30, so a timer event with the wall-clock time is queued.
			if (timerUpdate && SystemClock.elapsedRealtime() - latesPosUpdateTimestamp > (TIMER_FREQUENCY * 2)) {
				produceEvent(2, System.currentTimeMillis());
				lastTimer = SystemClock.elapsedRealtime();
			}

			// hand due runnables over to HERMES
			List<Runnable> dueRunnables = new ArrayList<Runnable>();
			// Due entries are moved out under the list lock and queued afterwards, so a put
			// waiting on a full queue never blocks scheduleRunnable; with the strict comparison,
			// an entry stamped exactly at hermes time waits for a later beat.
			synchronized (scheduledRunnables) {
				Iterator<HermesRunnable> iter = scheduledRunnables.iterator();
				while (iter.hasNext()) {
					HermesRunnable hermesRunnable = iter.next();
					if (hermesRunnable.executionTimestamp < hermes.hermesTime()) {
						dueRunnables.add(hermesRunnable.runnable);
						iter.remove();
					}
				}
			}
			for (Runnable dueRunnable : dueRunnables) {
				produceEvent(9, dueRunnable);
			}

			// detect manual changes of the system clock
			long now = System.currentTimeMillis();
			long diff = now - lastRun;
			// lastRun is 0 before the first beat, after sleeping and after a restart, which makes
			// diff equal to now; that beat is skipped. Beats are about 2 s apart, so a gap over 60 s is taken as a clock change.
			// Only forward jumps are reported, since a backward jump gives a negative diff.
			if (diff != now) {
				// there is no valid value for lastRun, it is just created with
				// no value
				if (diff > LOOP_INTERVAL_SLOW) {
					Log.i(LOG_TAG, "Warning: System clock changed from: " + lastRun + " to: " + now);
					produceEvent(4, now);
				}
			}
			lastRun = now;

			// SLOW LOOP TASKS
			if (SystemClock.elapsedRealtime() - slowLoopLastRun > LOOP_INTERVAL_SLOW) {
				slowLoopLastRun = SystemClock.elapsedRealtime();
				runSlowLoop();
			}
		}
	}

	/**
	 * Ten minutes (600000 ms) after the arrival event's time, listeners get PAST_TRIP and guidance
	 * sleeps with no wake-up posted; onHeartbeat skips this while sleeping, so it fires once
	 * unless wakeUp is called.
	 */
	protected synchronized void runSlowLoop() {
		if (arrivalTripEvent != null) {
			if ((System.currentTimeMillis() - arrivalTripEvent.getTripEvent().getTime()) > 1000 * 60 * 10 ) {
				// arrival is more than 10 minutes ago ...
				onResult(MessageHeaders.PAST_TRIP);
				gotoSleep(Long.MAX_VALUE, false);
			}
		}
	}

	/**
	 * Callback from HERMES; for the three trip-event messages it logs the event's index in the
	 * current trip, -1 if the event is absent, then forwards every message unchanged on the
	 * caller's thread.
	 */
	@Override
	public void onResult(MessageHeaders msg, Object... data) {
		// pass along
		if (msg.equals(MessageHeaders.APPROACHING_TRIP_EVENT_DISTANCE) || msg.equals(MessageHeaders.APPROACHING_TRIP_EVENT_TIME)
				|| msg.equals(MessageHeaders.CURRENT_CALCULATED)) {
			if (data.length > 0 && data[0] instanceof HermesTripEvent) {
				HermesTripEvent te = (HermesTripEvent) data[0];
				int teIndex = this.hermes.getTripEventsOfCurrentTrip().indexOf(te);
				Log.i(LOG_TAG, "HERMES was eager: " + msg + " TripEvent index: " + teIndex);
			}
		} else {
			Log.i(LOG_TAG, "HERMES was eager: " + msg + " length: " + data.length);
		}
		informListeners(msg, data);
	}

	/**
	 * Wraps the arguments in a HermesEvent of the given type and blocks until the queue has room;
	 * if interrupted, the event is dropped after printing the trace.
	 */
	private void produceEvent(int type, Object... data) {
		HermesEvent he = HermesEvent.create(type, data);
		try {
			Log.d(LOG_TAG, "EventQueue#put: " + DateTimeHelper.getTimeStringLong(System.currentTimeMillis()) + " " + he + " size: " + eventQueue.size());
			eventQueue.put(he);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A null listener is ignored; the log lists the classes left after removal.
	 */
	public void removeListener(HermesListener l) {
		if (l != null) {
			listeners.remove(l);
			String msg = "Removing a listener: " + l.getClass() + ". Makes total: " + listeners.size() + "[";
			Iterator<HermesListener> iter = listeners.iterator();
			while (iter.hasNext()) {
				msg += iter.next().getClass() + " ";
			}
			msg += "]";
			Log.i(LOG_TAG, msg);
		}
	}

	@Override
	public void requestLocationUpdatesInterval(int seconds) {
	}

	public void setHermesTime(long hermesTime, long realtime) {
		hermes.setTime(hermesTime, realtime);
	}

	/**
	 * Replaces the list reference, so informListeners then iterates whatever list type was passed
	 * in.
	 */
	public void setListeners(List<HermesListener> listeners) {
		this.listeners = listeners;
	}

	/**
	 * Queues event type 5 directly, without the log line that produceEvent writes.
	 */
	public void setNewCurrent(HermesTripEvent tripEvent) {
		HermesEvent he = HermesEvent.create(5, tripEvent);
		try {
			eventQueue.put(he);
		} catch (InterruptedException e) {
			handleException(e);
		}
	}

	public void setTripPoints(List<RoutePoint> tripPoints) {
		this.tripPoints = tripPoints;
	}

	/**
	 * Detaches from the heartbeat and drops pending runnables and any pending wake-up. Only when a
	 * worker thread exists does it shut HERMES down, interrupt the thread and report TURNED_OFF;
	 * location and main loop settings are restored in either case.
	 */
	public void turnOff() {
		Log.i(LOG_TAG, "Turning off HermesControl...");
		mainLoop.removeListener(this);
		scheduledRunnables.clear();
		if (wakeUpHandler != null) {
			wakeUpHandler.removeCallbacks(wakeUpRunnable);
		}
		if (hermesThread != null) {
			Log.i(LOG_TAG, "Interrupting HERMES thread.");
			hermes.shutdown();
			hermesThread.interrupt();
			hermesThread = null;
			isRunning = false;
			isSleeping = false;
			informListeners(MessageHeaders.TURNED_OFF);
		}

		// request common location updates
		requestLocationUpdatesInterval(LOCATION_UPDATES_COMMON);
		manager.removeLocationListener(hermesLocationListener);

	    // Restores a 3 s period after the 300 ms used while guiding.
	    mainLoop.setPeriod(3000);

		if (!DEBUGGING_MODE_ENABLED)
			Log.deleteLogDir();
	}

	public void turnOn(HermesSettings hermesSettings, Context context, TextToSpeechEngine textToSpeechEngine, Trip selectedTrip,
			List<HermesTripEvent> tripEvents, boolean debuggingModeEnabled) {

		initSoundSystem(hermesSettings, context, textToSpeechEngine);
		this.turnOn(debuggingModeEnabled, selectedTrip, tripEvents, hermesSettings);
	}

	/**
	 * This method is the central method for starting up HERMES. Here we
	 * register the listeners and start up the HERMES thread. It can be called
	 * multiple times and will always be ready to start a new guidance run if
	 * necessary.
	 */
	public void turnOn(boolean debuggingModeEnabled, Trip selectedTrip, List<HermesTripEvent> tripEvents, HermesSettings hermesSettings) {

		DEBUGGING_MODE_ENABLED = debuggingModeEnabled;

		manager.adjustFineListenerLocationUpdatesParameters(2000, 2.0f);

		Log.i(LOG_TAG, "Turning on HermesControl: Let's have some fun!" + DateTimeHelper.getDateString(System.currentTimeMillis(), null, false));

		// A live worker is reused, so a repeated call only queues the new trip and settings;
		// resetting lastRun keeps the first beat from reporting a clock jump.
		if (hermesThread == null || !hermesThread.isAlive()) {
			Log.i(LOG_TAG, "Starting new HERMES thread");
			hermesThread = new Thread(hermes);
			hermesThread.start();
			lastRun = 0;
			isRunning = true;
			isSleeping = false;
		}
		// start in fixed speed mode to catch the GPS position ASAP
		manager.startLocationListeners(hermesLocationListener, Long.MAX_VALUE);
		requestLocationUpdatesInterval(LOCATION_UPDATES_FINEST);
		if (!manager.checkGPSAvailable()) {
			informListeners(MessageHeaders.GPS_NOT_ENABLED);
		}

		// make mainloop run at a faster pace
	    mainLoop.setPeriod(300);

		this.informListeners(MessageHeaders.TURNED_ON);

		currentTrip = selectedTrip;
		// Throws IndexOutOfBoundsException with fewer than two events; runSlowLoop dates arrival
		// by the second-to-last one.
		arrivalTripEvent = tripEvents.get(tripEvents.size() - 2);
		// Passing the array itself as the varargs gives the event two elements, the trip and the
		// list, rather than one nested array.
		Object[] data = { selectedTrip, tripEvents };
		produceEvent(3, data);
		// Queued after the trip event, and the queue is FIFO, so HERMES gets the trip first.
		produceEvent(8, hermesSettings.maxDeviationFromRoute);
	}

	/**
	 * Runs on the main looper through wakeUpRunnable or when called directly; it registers the
	 * location listener again whether or not HERMES was sleeping.
	 */
	public void wakeUp() {
		Log.i(LOG_TAG, "Waking up HERMESControl.");
		if (isSleeping)
			isSleeping = false;
		manager.startLocationListeners(hermesLocationListener, Long.MAX_VALUE);
		informListeners(MessageHeaders.POWER_SAVE_MODE_OFF);
	}

	/**
	 * Returns the first trip in setTrips order that passes timeInvariant against the current trip
	 * and whose realtime departure is after the hermes time and before the current trip's.
	 * Example: at hermes time 10:00 with the current trip leaving 10:20, a trip at 10:12
	 * qualifies, and trips at 09:58 or 10:20 do not.
	 */
	@Override
	public Trip findPossibleEarlierTrip() {
		if (currentTrip == null) {
			return null;
		}
		// The lock is on the list object read at the start; a list swapped in by setTrips during
		// the loop is only seen on the next call.
		synchronized (trips) {
			Iterator<Trip> tripIterator = this.trips.iterator();
			while (tripIterator.hasNext()) {
				Trip trip = tripIterator.next();
				Log.d(LOG_TAG, "current: " + currentTrip.toFormattedString() + " trip: " + trip.toFormattedString() + " ht: "
						+ DateTimeHelper.getTimeString(hermes.hermesTime(), null));
				if (trip.getRealtimeDepartureStamp() > hermes.hermesTime() && trip.getRealtimeDepartureStamp() < currentTrip.getRealtimeDepartureStamp()) {
					if (trip.timeInvariant(currentTrip)) {
						Log.d(LOG_TAG, "Found an earlier trip: " + trip.toFormattedString());
						return trip;
					}
				}
			}
		}
		Log.d(LOG_TAG, "No appropriate trip found. Returning null.");
		return null;
	}

	/**
	 * Use this method to let the Application know that you choose a different
	 * trip.
	 * 
	 * @param t the chosen trip
	 */
	public void earlierTripChoosen(Trip t) {
		// Stores the trip under a global key and tells the listeners; currentTrip is left
		// unchanged and nothing is queued to HERMES.
		manager.saveGlobalValue("SelectedTrip", t);
		informListeners(MessageHeaders.BEST_TRIP_CHOSEN, t);
	}

	public void setTrips(List<Trip> closeTrips) {
		this.trips = closeTrips;
	}

	public void setCurrentTrip(Trip t) {
		currentTrip = t;
	}

	/**
	 * Queued as event type 7 for the worker to apply.
	 */
	public void setUpdateRate(long updateRate) {
		produceEvent(7, updateRate);
	}

	public void setRouteDeviationDistance(long meters) {
		// Same event type that turnOn sends maxDeviationFromRoute with, converted to float so both
		// carry the same type.
		produceEvent(8, (float) meters);
	}
	
	/**
	 * The previous NoiseMaker is unregistered first, so at most one is a listener. The vibrate and
	 * speech settings both enable vibration, speech also gets the engine, and any other value
	 * leaves no sound listener.
	 */
	public void initSoundSystem(HermesSettings hermesSettings, Context context, TextToSpeechEngine textToSpeechEngine) {
		// before initializing, remove noisemaker from list of listeners ...
		if (noiseMaker != null) {
			removeListener(noiseMaker);
			noiseMaker = null;
		}
		if (hermesSettings.soundSettings == HermesSettings.SOUND_SETTINGS_VIBRATE) {
            noiseMaker = new NoiseMaker(context, null);
			noiseMaker.setVibrateEnabled(true);
		} else if (hermesSettings.soundSettings == HermesSettings.SOUND_SETTINGS_SPEECH) {
            noiseMaker = new NoiseMaker(context, textToSpeechEngine);
			noiseMaker.setVibrateEnabled(true);
		}
		if (noiseMaker != null)
			noiseMaker.setSpeakWelcomeMessage(hermesSettings.speakWelcomeMessage);
		// add listener if we have one
		if (noiseMaker != null)
			addListener(noiseMaker);
	}
	

	/**
	 * The flag on the arrival event limits this report to once per arrival event; before turnOn
	 * sets an arrival event, nothing is reported.
	 */
	@Override
	public void onTripNotFeasibleAnymore(Trip currentTrip) {
		Log.d(LOG_TAG, "realtime update invalidates trip.");
		if (arrivalTripEvent != null) {
			if (!arrivalTripEvent.isInformedAboutNotFeasibleTrip()) {
				arrivalTripEvent.setInformedAboutNotFeasibleTrip(true);
				onResult(MessageHeaders.TRIP_NOT_FEASIBLE_ANYMORE, currentTrip);
			}
		}
	}

	/**
	 * This also replaces currentTrip, which findPossibleEarlierTrip compares departures against.
	 */
	@Override
	public void onRealtimeChanged(Trip trip, Trip currentTrip) {
		Log.d(LOG_TAG, "realtime has changed");
		
		// create new set of tripEvents and hand them over to Hermes, built like the views' list so
		// that identifiers match; Hermes takes the new times over into the events the views show
		this.currentTrip = trip;
		List<HermesTripEvent> tripEvents = HermesTripEvent.generateFromTripEvents(TripEvent.generateFromTrip(trip, true, false));
		
		produceEvent(6, tripEvents);
	}
	
	/**
	 * executionTimeStamp is in hermes time; the runnable is queued on the first working beat after
	 * hermes time passes it, so it can run up to about two seconds late.
	 */
	@Override
	public void scheduleRunnable(long executionTimeStamp, Runnable runnable) {
		HermesRunnable hr = new HermesRunnable();
		hr.executionTimestamp = executionTimeStamp;
		hr.runnable = runnable;

		scheduledRunnables.add(hr);
		Log.d(LOG_TAG, "running runnable at: " + executionTimeStamp + " now: " + hermes.hermesTime() + " size of queue" + scheduledRunnables);
	}

}
