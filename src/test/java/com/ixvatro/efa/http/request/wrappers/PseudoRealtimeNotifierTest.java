/*
 * Checks PseudoRealtimeNotifier against a local EFA server, started by GuidanceTrips in a
 * temporary folder, using a trip planned for noon today. Each test alters the guided trip's bus
 * leg. Then check() builds a notifier, starts it and waits on a latch that either listener
 * callback releases. The callback stores its trip in a field, so the test can see which of the two
 * outcomes was reported.
 */
package com.ixvatro.efa.http.request.wrappers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ixvatro.common.hermes.GuidanceTrips;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Trip;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.efa.EfaServer;

/**
 * The guidance's re-check of its trip against the EFA stand-in, whose bus 46A runs 2 minutes late.
 */
@RunWith(RobolectricTestRunner.class)
public class PseudoRealtimeNotifierTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private EfaServer server;
	private long noon;
	private Trip guided;
	private Trip changed;
	private Trip unfeasible;
	/**
	 * Made anew in each check() so that a count left from an earlier run cannot release the wait.
	 */
	private CountDownLatch reported;

	/**
	 * Each callback only records the trip it receives; the tests assert that the field of the
	 * other callback stayed null.
	 */
	private final PseudoRealtimeNotifier.IRealtimeNotifierListener listener = new PseudoRealtimeNotifier.IRealtimeNotifierListener() {
		public void onTripNotFeasibleAnymore(Trip currentTrip) {
			unfeasible = currentTrip;
			reported.countDown();
		}

		public void onRealtimeChanged(Trip newTrip, Trip currentTrip) {
			changed = newTrip;
			reported.countDown();
		}
	};

	@Before
	public void setUp() throws Exception {
		server = GuidanceTrips.startServer(folder.getRoot());
		Calendar c = Calendar.getInstance();
		// Only hour and minute are set, so noon falls on today's date and keeps the current
		// seconds.
		c.set(Calendar.HOUR_OF_DAY, 12);
		c.set(Calendar.MINUTE, 0);
		noon = c.getTimeInMillis();
		guided = GuidanceTrips.plan(noon);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void check() throws InterruptedException {
		reported = new CountDownLatch(1);
		PseudoRealtimeNotifier notifier = new PseudoRealtimeNotifier(RuntimeEnvironment.getApplication(),
				GuidanceTrips.origin(), GuidanceTrips.destination(), noon, false, guided, listener);
		// The result of the wait is not asserted. If no callback comes within 10 seconds, the
		// field assertions that follow fail instead.
		notifier.startChecking(0, false);
		reported.await(10, TimeUnit.SECONDS);
		notifier.stopChecking();
	}

	@Test
	public void reportsTheTripWhenItsRealtimeChanged() throws Exception {
		PartialTrip bus = guided.getPartialTrip(1);
		// Taken before the reset below, so it keeps the delayed departure that the plan reported.
		long lateDeparture = bus.getDepartureStamp();
		bus.getOrigin().setRealTime(bus.getOrigin().getPlannedTime()); // the guided trip knew no delay yet
		check();
		assertNull(unfeasible);
		assertEquals(lateDeparture, changed.getPartialTrip(1).getDepartureStamp());
		// The reported bus leg leaves 2 minutes, which is 120000 ms, after its planned time.
		assertEquals(bus.getOrigin().getPlannedTime() + 2 * 60000L, changed.getPartialTrip(1).getDepartureStamp());
	}

	@Test
	public void reportsTheTripWhenItIsNoLongerOffered() throws Exception {
		Odv stop = guided.getPartialTrip(1).getOrigin();
		// Moved one minute before the planned time so that no timetable departure matches the
		// guided leg.
		stop.setPlannedTime(stop.getPlannedTime() - 60000L); // a departure the timetable does not have
		check();
		assertNull(changed);
		// The notifier reports the same trip object it was given, not a copy.
		assertSame(guided, unfeasible);
		assertTrue(unfeasible.getPartialTripCount() > 1);
	}
}
