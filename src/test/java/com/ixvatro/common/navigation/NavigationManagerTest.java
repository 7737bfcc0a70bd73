/*
 * Drives the navigation manager along a hand-built L-shaped walk. Each step sets the current
 * coordinates and then advances the Robolectric main looper by three seconds, and the listener's
 * callbacks are logged as strings in events. One test follows how the next target moves through
 * the turn instructions. The other checks that leaving the route asks for recalculation exactly
 * once. Each test stops the trip in a finally block.
 */
package com.ixvatro.common.navigation;

import static org.junit.Assert.assertEquals;

import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TurnInstruction;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class NavigationManagerTest {

	private final ArrayList<String> events = new ArrayList<String>();

	/**
	 * This builds a turn instruction at the given point with the name that the targets are checked
	 * against.
	 */
	private static TurnInstruction turn(float x, float y, String name) {
		TurnInstruction ti = new TurnInstruction();
		ti.setX(x);
		ti.setY(y);
		ti.setLocationName(name);
		return ti;
	}

	/** A walk east from (0,0) to (100,0), then north to (100,100). */
	private static Trip walk() {
		PartialTrip pt = new PartialTrip();
		Route route = new Route();
		route.addPoint(0, 0);
		route.addPoint(100, 0);
		route.addPoint(100, 100);
		pt.setRoute(route);
		pt.getTurnInstructions().add(turn(0, 0, "Start"));
		pt.getTurnInstructions().add(turn(100, 0, "Corner"));
		pt.getTurnInstructions().add(turn(100, 100, "End"));
		Trip trip = new Trip();
		trip.addPartialTrip(pt);
		return trip;
	}

	/**
	 * The listener logs a recalculation as "recalculate" and a new target as "target " followed by
	 * its name.
	 */
	private NavigationManager start() {
		NavigationManager nm = new NavigationManager();
		nm.addListener(new NavigationUpdateListener() {
			public void onRecalculationRequired(NavigationManager manager) {
				events.add("recalculate");
			}
			public void onNewIntermediateTarget(NavigationManager manager) {
				events.add("target " + manager.getNextTarget().getName());
			}
		});
		nm.startTrip(walk());
		return nm;
	}

	/** The walker is at (x, y) when the app's heartbeat (MainLoop, every 3 s) comes. */
	private static void at(double x, double y) {
		GlobalDataManager.getInstance().setCurrentOdvCoords(x, y);
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
	}

	@Test
	public void targetsFollowTheTurnsAndStayAtTheLast() {
		NavigationManager nm = start();
		try {
			at(10, 0);
			assertEquals("Corner", nm.getNextTarget().getName());
			// At (10, 0) the corner is 100 - 10 = 90 units ahead, so the remaining distance is
			// measured to the next target.
			assertEquals(90, nm.getRemainingDistance());
			// At (95, 0), five units before the corner, the target has already moved on to End.
			at(95, 0);
			assertEquals("End", nm.getNextTarget().getName());
			at(100, 95);
			// Near the end there is no later instruction, so End stays the target.
			at(100, 99);
			assertEquals("End", nm.getNextTarget().getName());
			assertEquals("target Corner", events.get(0));
		} finally {
			nm.stopTrip();
		}
	}

	@Test
	public void leavingTheCorridorAsksOnceForANewRoute() {
		NavigationManager nm = start();
		try {
			// The point (50, 90) is 90 units from the first leg and 50 from the second, and only
			// one event arrives there.
			at(50, 90);
			assertEquals(1, events.size());
			// The points (50, 300) and (50, 310) are both about 200 units beyond the route; the
			// second of them must not raise another request.
			at(50, 300);
			at(50, 310);
			assertEquals("recalculate", events.get(events.size() - 1));
			assertEquals(1, events.stream().filter(e -> e.equals("recalculate")).count());
		} finally {
			nm.stopTrip();
		}
	}
}
