package com.ixvatro.common.hermes;

import com.ixvatro.common.hermes.HermesListener.MessageHeaders;
import com.ixvatro.common.util.IGlobalDataManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TripEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;

/**
 * The guidance engine. Runs on its own thread, takes the events HermesControl queues (positions,
 * timer, trip, realtime, settings, due runnables) and works out where the user is along the trip's
 * events. Its findings go back through HermesCallback.onResult as MessageHeaders.
 * <p>
 * The current event is the one the user has reached last. An event is reached when a position
 * lies within its reach radius; boarding a vehicle (ENTER_VEHICLE) also needs its time to have
 * come, and no event after a boarding that has not come yet is reached. Coordinates are map
 * coordinates in metres.
 */
public class Hermes implements Runnable {

	private static final String LOG_TAG = "Hermes";

	/** a walking event (turn, stop to walk to, boarding) is reached within this distance (m) */
	static final double REACHED_DISTANCE_WALK = 30;
	/** a stop passed or left by vehicle is reached within this distance (m) */
	static final double REACHED_DISTANCE_VEHICLE = 100;
	/** walking events are announced within this distance (m) */
	static final double APPROACH_DISTANCE_WALK = 50;
	/** a stop passed by vehicle is announced within this distance (m) */
	static final double APPROACH_DISTANCE_STOP = 200;
	/** the stop where to get off is announced within this distance (m) */
	static final double APPROACH_DISTANCE_EXIT = 500;
	/** boarding and getting off are announced this long before their time (ms) */
	static final long APPROACH_TIME = 2 * 60 * 1000L;
	/** a vehicle not boarded this long after its departure is missed (ms) */
	static final long MISSED_TOLERANCE = 60 * 1000L;
	/** before the trip has begun, a first position farther than this from its origin is too far (m) */
	static final double ORIGIN_MAX_DISTANCE = 1000;
	/** walking speeds (m/s) used to tell whether the next vehicle is reached in time */
	static final double WALK_SPEED = 1.2;
	static final double FAST_WALK_SPEED = 2.0;
	/** a trip that arrives this much later after a realtime update is critically delayed (ms) */
	static final long CRITICAL_DELAY = 5 * 60 * 1000L;
	/** a trip that starts later than this sleeps until WAKE_UP_BEFORE before its start (ms) */
	static final long SLEEP_THRESHOLD = 30 * 60 * 1000L;
	static final long WAKE_UP_BEFORE = 15 * 60 * 1000L;

	private final BlockingQueue<HermesEvent> queue;
	private final HermesCallback callback;

	private volatile boolean running = true;
	private volatile long timeOffset = 0;

	private Trip trip;
	private volatile List<HermesTripEvent> events = new ArrayList<HermesTripEvent>();
	private volatile int currentIndex = -1;
	private float maxDeviationFromRoute = 100f;
	private boolean offTrack;
	private boolean originChecked;
	private boolean destinationReached;
	private Odv lastPosition;

	private final Runnable timeCheck = new Runnable() {
		@Override
		public void run() {
			checkTime();
		}
	};

	public Hermes(IGlobalDataManager manager, BlockingQueue<HermesEvent> queue, HermesCallback callback) {
		this.queue = queue;
		this.callback = callback;
	}

	@Override
	public void run() {
		while (running) {
			HermesEvent event;
			try {
				event = queue.take();
			} catch (InterruptedException e) {
				continue;
			}
			try {
				handle(event);
			} catch (Exception e) {
				Log.e(LOG_TAG, "failed on " + event + ": " + e);
			}
		}
		Log.i(LOG_TAG, "HERMES thread ends");
	}

	public void shutdown() {
		running = false;
	}

	/**
	 * The time the guidance works with: the system clock, moved by setTime.
	 */
	public long hermesTime() {
		return System.currentTimeMillis() + timeOffset;
	}

	/**
	 * HERMES time is hermesTime when the system clock shows realtime.
	 */
	public void setTime(long hermesTime, long realtime) {
		timeOffset = hermesTime - realtime;
	}

	public HermesTripEvent getCurrentEvent() {
		List<HermesTripEvent> list = events;
		int index = currentIndex;
		return (index >= 0 && index < list.size()) ? list.get(index) : null;
	}

	public int getCurrentTripEventIndex() {
		return currentIndex;
	}

	/**
	 * The event after the current one, or null at the end of the trip.
	 */
	public HermesTripEvent getNextTripEvent() {
		List<HermesTripEvent> list = events;
		int index = currentIndex + 1;
		return (index < list.size()) ? list.get(index) : null;
	}

	public List<HermesTripEvent> getTripEventsOfCurrentTrip() {
		return events;
	}

	@SuppressWarnings("unchecked")
	void handle(HermesEvent event) {
		Object[] data = event.data;
		switch (event.type) {
			case 0:
				onPosition((Odv) data[0]);
				break;
			case 2:
				callback.onResult(MessageHeaders.NO_CURRENT_POSITION);
				checkTime();
				break;
			case 3:
				newTrip((Trip) data[0], (List<HermesTripEvent>) data[1]);
				break;
			case 4:
				checkTime();
				break;
			case 5:
				int index = events.indexOf(data[0]);
				if (index >= 0)
					setCurrent(index, false);
				break;
			case 6:
				onRealtimeEvents((List<HermesTripEvent>) data[0]);
				break;
			case 7:
				callback.requestLocationUpdatesInterval(((Number) data[0]).intValue());
				break;
			case 8:
				maxDeviationFromRoute = ((Number) data[0]).floatValue();
				break;
			case 9:
				((Runnable) data[0]).run();
				break;
			default:
				Log.w(LOG_TAG, "unknown event " + event);
		}
	}

	private void newTrip(Trip newTrip, List<HermesTripEvent> tripEvents) {
		trip = newTrip;
		events = tripEvents;
		currentIndex = 0;
		offTrack = false;
		originChecked = false;
		destinationReached = false;
		lastPosition = null;
		scheduleTimeChecks();
		if (tripEvents.isEmpty())
			return;
		long untilStart = tripEvents.get(0).getTripEvent().getTime() - hermesTime();
		if (untilStart > SLEEP_THRESHOLD)
			callback.gotoSleep(untilStart - WAKE_UP_BEFORE, true);
	}

	/**
	 * Boarding, getting off and missing a vehicle happen at given times, also without a new position.
	 */
	private void scheduleTimeChecks() {
		long now = hermesTime();
		for (HermesTripEvent e : events) {
			TripEvent.Action action = e.getTripEvent().getAction();
			if (action == TripEvent.Action.ENTER_VEHICLE || action == TripEvent.Action.EXIT_VEHICLE) {
				long time = e.getTripEvent().getTime();
				for (long at : new long[] { time - APPROACH_TIME, time, time + MISSED_TOLERANCE }) {
					if (at > now)
						callback.scheduleRunnable(at, timeCheck);
				}
			}
		}
	}

	private void onPosition(Odv position) {
		callback.onResult(MessageHeaders.CURRENT_POSITION_UPDATE, position);
		if (trip == null || destinationReached)
			return;
		lastPosition = position;
		for (HermesTripEvent e : events) {
			double d = distance(e, position);
			if (d >= 0)
				e.setDistanceFromCurrentPosition(d);
		}
		callback.onResult(MessageHeaders.DISTANCES_OF_TRIPEVENTS_TO_CURRENT_LOCATION_CALCULATED, events, position);

		checkOrigin(position);
		advance(position);
		if (destinationReached)
			return;
		checkApproachingByDistance(position);
		checkTrack(position);
		checkReachability(position);
		checkTime();
	}

	private void checkOrigin(Odv position) {
		if (originChecked || currentIndex > 0 || events.isEmpty())
			return;
		originChecked = true;
		double d = distance(events.get(0), position);
		if (d > ORIGIN_MAX_DISTANCE)
			callback.onResult(MessageHeaders.ORIGIN_OF_TRIP_TOO_FAR_AWAY, d);
	}

	/**
	 * Moves the current event to the last event reached by the position.
	 */
	private void advance(Odv position) {
		int reached = -1;
		long now = hermesTime();
		for (int k = currentIndex + 1; k < events.size(); k++) {
			HermesTripEvent e = events.get(k);
			TripEvent te = e.getTripEvent();
			if (te.getAction() == TripEvent.Action.ENTER_VEHICLE && now < te.getTime())
				break; // waiting for the vehicle
			double d = distance(e, position);
			if (d >= 0 && d <= reachedDistance(te.getAction()))
				reached = k;
		}
		if (reached > currentIndex)
			setCurrent(reached, true);
	}

	private void setCurrent(int index, boolean report) {
		HermesTripEvent old = getCurrentEvent();
		if (old != null)
			old.setCurrent(false);
		currentIndex = index;
		HermesTripEvent current = events.get(index);
		current.setCurrent(true);
		offTrack = false;
		if (!report)
			return;
		callback.onResult(MessageHeaders.CURRENT_CALCULATED, current);
		if (index >= events.size() - 2) {
			destinationReached = true;
			callback.onResult(MessageHeaders.DESTINATION_REACHED);
		}
	}

	/**
	 * Announces the events up to the next audible one that the position has come near. Boarding is
	 * announced by time only.
	 */
	private void checkApproachingByDistance(Odv position) {
		for (int k = currentIndex + 1; k < events.size(); k++) {
			HermesTripEvent e = events.get(k);
			TripEvent.Action action = e.getTripEvent().getAction();
			if (action == TripEvent.Action.ENTER_VEHICLE)
				return;
			double d = distance(e, position);
			if (!e.isApproached() && d >= 0 && d <= approachDistance(action)) {
				e.setApproached(true);
				callback.onResult(MessageHeaders.APPROACHING_TRIP_EVENT_DISTANCE, e, d);
			}
			if (e.isAudible())
				return;
		}
	}

	/**
	 * While walking, the position must stay within the maximum deviation of the leg's route. The
	 * report names the event whose card shows the warning.
	 */
	private void checkTrack(Odv position) {
		HermesTripEvent nextShownEvent = nextShown();
		if (nextShownEvent == null)
			return;
		int legIndex = nextShownEvent.getTripEvent().getPartialTripIndex();
		if (legIndex < 0 || legIndex >= trip.getPartialTripCount())
			return;
		PartialTrip leg = trip.getPartialTrip(legIndex);
		Route route = leg.getRoute();
		if (!leg.isIndividualTransport() || route == null || route.getNumRoutePoints() < 2)
			return;
		double d = route.getDistanceTo(position.getCoordX(), position.getCoordY());
		if (!offTrack && d > maxDeviationFromRoute) {
			offTrack = true;
			callback.onResult(MessageHeaders.STATUS_OFF_TRACK, nextShownEvent);
		} else if (offTrack && d <= maxDeviationFromRoute) {
			offTrack = false;
			callback.onResult(MessageHeaders.STATUS_ON_TRACK_AGAIN, nextShownEvent);
		}
	}

	/**
	 * Tells whether the vehicle walked to is reached in time at normal or fast walking speed.
	 */
	private void checkReachability(Odv position) {
		int enterIndex = nextBoarding();
		if (enterIndex < 0)
			return;
		HermesTripEvent enter = events.get(enterIndex);
		double d = distance(enter, position);
		long left = enter.getTripEvent().getTime() - hermesTime();
		if (d <= REACHED_DISTANCE_WALK || left < 0)
			return;
		if (d / FAST_WALK_SPEED * 1000 > left) {
			if (!enter.isInformedAboutNotReachable()) {
				enter.setInformedAboutNotReachable(true);
				callback.onResult(MessageHeaders.STATUS_NOT_REACHABLE, enter);
			}
		} else if (d / WALK_SPEED * 1000 > left && !enter.isInformedAboutSpeedUp()) {
			enter.setInformedAboutSpeedUp(true);
			HermesTripEvent walk = new TripEventStorage(events).findPreviousWithAction(TripEvent.Action.WALK_ARRIVE, enter);
			callback.onResult(MessageHeaders.SPEED_UP, walk != null ? walk : enter);
		}
	}

	/**
	 * Time rules: boarding at its time, boarding and getting off announced ahead, a vehicle missed.
	 */
	void checkTime() {
		if (trip == null || destinationReached)
			return;
		if (lastPosition != null)
			advance(lastPosition);
		long now = hermesTime();
		for (int k = currentIndex + 1; k < events.size(); k++) {
			HermesTripEvent e = events.get(k);
			TripEvent.Action action = e.getTripEvent().getAction();
			if (action != TripEvent.Action.ENTER_VEHICLE && action != TripEvent.Action.EXIT_VEHICLE)
				continue;
			long left = e.getTripEvent().getTime() - now;
			if (!e.isApproached() && left >= 0 && left <= APPROACH_TIME) {
				e.setApproached(true);
				callback.onResult(MessageHeaders.APPROACHING_TRIP_EVENT_TIME, e, left);
			}
			break;
		}
		int enterIndex = nextBoarding();
		if (enterIndex >= 0) {
			HermesTripEvent enter = events.get(enterIndex);
			if (now > enter.getTripEvent().getTime() + MISSED_TOLERANCE && !enter.isInformedAboutMissedVehicle()) {
				enter.setInformedAboutMissedVehicle(true);
				callback.onResult(MessageHeaders.STATUS_HAS_MISSED_VEHICLE, enter);
			}
		}
	}

	/**
	 * The next event shown on a card, its own or its parent's (a hidden walk is not).
	 */
	private HermesTripEvent nextShown() {
		for (int k = currentIndex + 1; k < events.size(); k++) {
			HermesTripEvent e = events.get(k);
			if (e.isVisible() || e.getParent() != null)
				return e;
		}
		return null;
	}

	/**
	 * The index of the next boarding when the user is not inside a vehicle, else -1.
	 */
	private int nextBoarding() {
		for (int k = currentIndex + 1; k < events.size(); k++) {
			TripEvent.Action action = events.get(k).getTripEvent().getAction();
			if (action == TripEvent.Action.EXIT_VEHICLE)
				return -1;
			if (action == TripEvent.Action.ENTER_VEHICLE)
				return k;
		}
		return -1;
	}

	/**
	 * Takes over the new times into the events the views show (matched by identifier) and tells
	 * whether the trip now arrives later.
	 */
	private void onRealtimeEvents(List<HermesTripEvent> newEvents) {
		if (events.size() < 2)
			return;
		HermesTripEvent arrival = events.get(events.size() - 2);
		long plannedArrival = arrival.getTripEvent().getTime();
		for (HermesTripEvent e : events) {
			for (HermesTripEvent n : newEvents) {
				if (n.getIdentifier().equals(e.getIdentifier())) {
					e.setTripEvent(n.getTripEvent());
					break;
				}
			}
		}
		scheduleTimeChecks();
		callback.onResult(MessageHeaders.REALTIME_UPDATE);
		long delay = arrival.getTripEvent().getTime() - plannedArrival;
		if (delay > 0)
			callback.onResult(MessageHeaders.STATUS_DELAYED, delay >= CRITICAL_DELAY);
	}

	private static double reachedDistance(TripEvent.Action action) {
		return (action == TripEvent.Action.PASS_THROUGH_STOP || action == TripEvent.Action.EXIT_VEHICLE)
				? REACHED_DISTANCE_VEHICLE : REACHED_DISTANCE_WALK;
	}

	private static double approachDistance(TripEvent.Action action) {
		if (action == TripEvent.Action.EXIT_VEHICLE)
			return APPROACH_DISTANCE_EXIT;
		if (action == TripEvent.Action.PASS_THROUGH_STOP)
			return APPROACH_DISTANCE_STOP;
		return APPROACH_DISTANCE_WALK;
	}

	/**
	 * Distance in metres from the event's location to the position, -1 when either is unknown.
	 */
	private static double distance(HermesTripEvent e, Odv position) {
		Odv location = e.getTripEvent().getLocation();
		if (location == null || !location.hasValidCoordinates() || !position.hasValidCoordinates())
			return -1;
		return Math.hypot(location.getCoordX() - position.getCoordX(), location.getCoordY() - position.getCoordY());
	}
}
