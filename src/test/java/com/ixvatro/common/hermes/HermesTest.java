/*
 * Checks the Hermes guidance engine's messages against a trip planned at noon on a local
 * EfaServer. setUp builds a fresh server, trip, event list and engine for each test. The engine's
 * queue is never filled; the tests call handle directly with events from HermesEvent.create. The
 * clock is set by hand with setTime before each position or timer event, so every rule is tested
 * at a chosen time. Whatever the engine reports through the callback is appended to results, and
 * the assertions filter that list by header.
 */
package com.ixvatro.common.hermes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ixvatro.common.hermes.HermesListener.MessageHeaders;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.basic.TripEvent.Action;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

import stubs.efa.EfaServer;

/**
 * The guidance engine's rules, on a trip planned against the EFA stand-in: walk to Harbour, bus
 * 46A to University. Events are handed to the engine the way its thread takes them from the queue.
 */
@RunWith(RobolectricTestRunner.class)
public class HermesTest {

	/**
	 * Holds the network file startServer writes; it is deleted after each test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private EfaServer server;
	private Trip trip;
	private List<HermesTripEvent> events;
	private Hermes hermes;
	/**
	 * Every report in arrival order, each as its header followed by its data.
	 */
	private final List<Object[]> results = new ArrayList<Object[]>();

	/**
	 * Records reports and ignores everything else: no earlier trip is offered and scheduled
	 * runnables are dropped, so only the events the test hands in move the engine; sleep requests
	 * are stored as POWER_SAVE_MODE_ON with the period.
	 */
	private final HermesCallback callback = new HermesCallback() {
		public void gotoSleep(long timePeriod, boolean showWakeUpButton) {
			results.add(new Object[] { MessageHeaders.POWER_SAVE_MODE_ON, timePeriod });
		}

		public void onResult(MessageHeaders msg, Object... data) {
			// Header at index 0 and data after it, so r[1] and r[2] in the tests are the first and
			// second data values.
			Object[] result = new Object[data.length + 1];
			result[0] = msg;
			System.arraycopy(data, 0, result, 1, data.length);
			results.add(result);
		}

		public void requestLocationUpdatesInterval(int interval) {
		}

		public Trip findPossibleEarlierTrip() {
			return null;
		}

		public void scheduleRunnable(long hermesTimestamp, Runnable runnable) {
		}
	};

	@Before
	public void setUp() throws Exception {
		server = GuidanceTrips.startServer(folder.getRoot());
		// Noon today keeps the trip independent of the hour the test runs; seconds and
		// milliseconds are left as they are now.
		Calendar noon = Calendar.getInstance();
		noon.set(Calendar.HOUR_OF_DAY, 12);
		noon.set(Calendar.MINUTE, 0);
		trip = GuidanceTrips.plan(noon.getTimeInMillis());
		// The tests look events up in this list and compare the engine's reports against these
		// same objects.
		events = HermesTripEvent.generateFromTripEvents(TripEvent.generateFromTrip(trip, true, false));
		hermes = new Hermes(null, new ArrayBlockingQueue<HermesEvent>(30), callback);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * First event with the action, or null; departure then fails with a NullPointerException if
	 * the trip has no boarding.
	 */
	private HermesTripEvent event(Action action) {
		for (HermesTripEvent e : events)
			if (e.getTripEvent().getAction() == action)
				return e;
		return null;
	}

	/**
	 * Planned boarding time, the point every test time below is an offset from.
	 */
	private long departure() {
		return event(Action.ENTER_VEHICLE).getTripEvent().getTime();
	}

	/** Starts guiding at the given HERMES time. */
	private void start(long time) {
		// The clock is set before the start event (type 3, trip and events) so the engine's first
		// checks already use the test time.
		at(time);
		hermes.handle(HermesEvent.create(3, trip, events));
	}

	private void at(long time) {
		hermes.setTime(time, System.currentTimeMillis());
	}

	private void position(double x, double y) {
		// Type 0 carries a position as an Odv built from map coordinates.
		hermes.handle(HermesEvent.create(0, new Odv(x, y), null));
	}

	private void timer() {
		// Type 2 carries the wall clock; it makes the engine re-check its time rules without a new
		// position.
		hermes.handle(HermesEvent.create(2, System.currentTimeMillis()));
	}

	private List<Object[]> reported(MessageHeaders msg) {
		// Keeps the reports carrying the given header, in the order they came.
		List<Object[]> found = new ArrayList<Object[]>();
		for (Object[] r : results)
			if (r[0] == msg)
				found.add(r);
		return found;
	}

	@Test
	public void announcesWalkByDistanceAndBoardingByTime() {
		// Ten minutes before boarding nothing is due by time, so only the walk's end may be
		// announced, by distance.
		start(departure() - 10 * 60000L);
		position(100300, 201240); // 40 m before Harbour
		boolean walkAnnounced = false;
		for (Object[] r : reported(MessageHeaders.APPROACHING_TRIP_EVENT_DISTANCE))
			walkAnnounced |= r[1] == event(Action.WALK_ARRIVE) && Math.abs((Double) r[2] - 40) < 1;
		assertTrue(walkAnnounced);
		assertTrue(reported(MessageHeaders.APPROACHING_TRIP_EVENT_TIME).isEmpty());

		// 90 s before departure one timer tick must give exactly one time announcement, for
		// boarding, with 90000 ms left give or take 1 s.
		at(departure() - 90000L);
		timer();
		List<Object[]> byTime = reported(MessageHeaders.APPROACHING_TRIP_EVENT_TIME);
		assertEquals(1, byTime.size());
		assertEquals(event(Action.ENTER_VEHICLE), byTime.get(0)[1]);
		assertEquals(90000L, ((Long) byTime.get(0)[2]).longValue(), 1000);

		at(departure());
		position(100300, 201200); // boards at Harbour
		// Nine minutes after departure the next fix counts as a position on the ride.
		at(departure() + 9 * 60000L);
		position(102100, 201750); // in the bus, 390 m before University
		// The third distance announcement so far must be the one for getting off.
		Object[] exit = reported(MessageHeaders.APPROACHING_TRIP_EVENT_DISTANCE).get(2);
		assertEquals(event(Action.EXIT_VEHICLE), exit[1]);
	}

	@Test
	public void followsTheEventsInOrderAndBoardsAtDepartureTime() {
		start(departure() - 5 * 60000L);
		position(100300, 201200); // at Harbour
		at(departure() - 60000L);
		timer();
		// At Harbour a minute early, the walk's arrival is still current; boarding only becomes
		// current once the clock reaches departure, though the position already matches.
		assertEquals(event(Action.WALK_ARRIVE), hermes.getCurrentEvent());

		at(departure());
		timer();
		assertEquals(event(Action.ENTER_VEHICLE), hermes.getCurrentEvent());

		at(departure() + 6 * 60000L);
		position(101600, 201300); // Market Square, Central Station passed unseen
		// A fix at Market Square moves the current event straight there, so an unseen stop does
		// not hold guidance back, and it is taken neither as getting off nor as the destination.
		assertEquals("Market Square", hermes.getCurrentEvent().getTripEvent().getLocation().getName());
		assertFalse(hermes.getCurrentEvent().getTripEvent().getAction() == Action.EXIT_VEHICLE);
		assertTrue(reported(MessageHeaders.DESTINATION_REACHED).isEmpty());

		position(102400, 202000); // University
		List<Object[]> current = reported(MessageHeaders.CURRENT_CALCULATED);
		// Four current-event reports over the whole test, the last for the destination, and no
		// missed vehicle since boarding was on time.
		assertEquals(4, current.size());
		assertEquals(event(Action.REACHED_DESTINATION), current.get(3)[1]);
		assertEquals(1, reported(MessageHeaders.DESTINATION_REACHED).size());
		assertTrue(reported(MessageHeaders.STATUS_HAS_MISSED_VEHICLE).isEmpty());
	}

	@Test
	public void reportsPositionsAwayFromTheTrip() {
		start(departure() - 10 * 60000L);
		// 2 km west of the start both the origin warning and the off-track report come, once each.
		position(98300, 201400); // 2 km west of the start
		assertEquals(1, reported(MessageHeaders.ORIGIN_OF_TRIP_TOO_FAR_AWAY).size());
		assertEquals(1, reported(MessageHeaders.STATUS_OFF_TRACK).size());

		position(100450, 201300); // 150 m beside the walk to Harbour
		// Still off the walk at 150 m, the off-track state holds without a repeated report.
		assertEquals(1, reported(MessageHeaders.STATUS_OFF_TRACK).size());
		assertTrue(reported(MessageHeaders.STATUS_ON_TRACK_AGAIN).isEmpty());

		position(100350, 201300); // 50 m beside it
		// At 50 m the user counts as back on track, reported once, and the origin warning is not
		// repeated; the limit therefore lies between 50 and 150 m.
		assertEquals(1, reported(MessageHeaders.STATUS_ON_TRACK_AGAIN).size());
		assertEquals(1, reported(MessageHeaders.ORIGIN_OF_TRIP_TOO_FAR_AWAY).size());
	}

	@Test
	public void warnsWhenTheVehicleIsHardToReachOrMissed() {
		start(departure() - 150000L);
		position(GuidanceTrips.START_X, GuidanceTrips.START_Y); // 200 m to go: 167 s walking, 100 s hurrying
		// With 150 s left, walking's 167 s is too slow but hurrying's 100 s fits, so speed-up is
		// advised for the walk and boarding is still reachable.
		assertEquals(event(Action.WALK_ARRIVE), reported(MessageHeaders.SPEED_UP).get(0)[1]);
		assertTrue(reported(MessageHeaders.STATUS_NOT_REACHABLE).isEmpty());

		at(departure() - 60000L);
		// At 60 s left even hurrying's 100 s is too slow; a fix 1 m off the last one makes the
		// engine judge the position again.
		position(GuidanceTrips.START_X, GuidanceTrips.START_Y + 1);
		assertEquals(event(Action.ENTER_VEHICLE), reported(MessageHeaders.STATUS_NOT_REACHABLE).get(0)[1]);

		at(departure() + 30000L);
		timer();
		// 30 s after departure the bus does not yet count as missed; at 2 minutes it does,
		// reported once over two ticks, and speed-up is not repeated.
		assertTrue(reported(MessageHeaders.STATUS_HAS_MISSED_VEHICLE).isEmpty());
		at(departure() + 2 * 60000L);
		timer();
		timer();
		assertEquals(1, reported(MessageHeaders.STATUS_HAS_MISSED_VEHICLE).size());
		assertEquals(1, reported(MessageHeaders.SPEED_UP).size());
	}

	@Test
	public void takesOverRealtimeTimesIntoTheGuidedEvents() {
		start(departure() - 10 * 60000L);
		// The event before the last one is kept to check whether its time is changed in place.
		HermesTripEvent arrival = events.get(events.size() - 2);
		long planned = arrival.getTripEvent().getTime();
		// A realtime arrival 6 minutes late is set on the last leg's destination, then a new,
		// separate event list is generated from the trip.
		trip.getPartialTrip(trip.getPartialTripCount() - 1).getDestination().setRealTime(planned + 6 * 60000L);
		List<HermesTripEvent> later = HermesTripEvent.generateFromTripEvents(TripEvent.generateFromTrip(trip, true, false));

		// Type 6 hands the new list to the engine; the event from the list being guided must then
		// carry the later time, with a delay report whose first value is TRUE.
		hermes.handle(HermesEvent.create(6, later));
		assertNotNull(reported(MessageHeaders.REALTIME_UPDATE).get(0));
		assertEquals(planned + 6 * 60000L, arrival.getTripEvent().getTime());
		assertEquals(Boolean.TRUE, reported(MessageHeaders.STATUS_DELAYED).get(0)[1]);
	}
}
