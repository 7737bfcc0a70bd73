/*
 * Builds trip events from the trip that TripResponseHandlerTest's fixture parses into, once in the
 * detail form (false) and once in the guidance form (true), and compares the sequences of actions.
 * In the detail form, stops passed are nested as children under their ENTER_VEHICLE event. In the
 * guidance form they are flat PASS_THROUGH_STOP steps, joined by WALK_ARRIVE, and each step points
 * at a route point.
 */
package com.ixvatro.efa.basic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixvatro.efa.basic.TripEvent.Action;
import com.ixvatro.efa.http.trip.TripResponseHandlerTest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TripEventTest {

	/**
	 * This reduces events to their actions so that a whole sequence can be compared with one
	 * assertEquals.
	 */
	private static List<Action> actions(List<TripEvent> events) {
		List<Action> result = new ArrayList<Action>();
		for (TripEvent e : events)
			result.add(e.getAction());
		return result;
	}

	@Test
	public void tripDetailsNestPassedStopsUnderTheirVehicle() throws Exception {
		Trip trip = TripResponseHandlerTest.parse(TripResponseHandlerTest.TRIP);
		List<TripEvent> events = TripEvent.generateFromTrip(trip, false);

		assertEquals(Arrays.asList(Action.STARTING_AT, Action.WALK, Action.ENTER_VEHICLE, Action.EXIT_VEHICLE,
				Action.REACHED_DESTINATION), actions(events));
		TripEvent enter = events.get(2);
		assertEquals("46A", enter.getDisplayLineName());
		assertEquals(1, enter.getChildEvents().size());
		assertEquals("S", enter.getChildEvents().get(0).getLocationText());
		// The child links back to the event that holds it.
		assertEquals(enter, enter.getChildEvents().get(0).getParentEvent());
		TripEvent exit = events.get(3);
		// The exit is two minutes late, so the real time minus the planned time is 120000 ms.
		assertEquals(2 * 60000, exit.getTime() - exit.getPlannedTime());
	}

	@Test
	public void guidanceGetsEveryStepInOrderAtItsRoutePoint() throws Exception {
		Trip trip = TripResponseHandlerTest.parse(TripResponseHandlerTest.TRIP);
		List<TripEvent> events = TripEvent.generateFromTrip(trip, true);

		assertEquals(Arrays.asList(Action.STARTING_AT, Action.WALK, Action.WALK_ARRIVE, Action.ENTER_VEHICLE,
				Action.PASS_THROUGH_STOP, Action.EXIT_VEHICLE, Action.REACHED_DESTINATION), actions(events));
		TripEvent exit = events.get(5);
		// The event's route point index selects a point from the same trip's route points, and
		// that point must sit at the event's own coordinates.
		RoutePoint at = RoutePoint.generateFromTrip(trip).get(exit.getRoutePointIndex());
		assertEquals(exit.getLocation().getCoordX(), at.getX(), 0);
		assertEquals(exit.getLocation().getCoordY(), at.getY(), 0);
		// the guidance shortens the events' names; the trip keeps its own
		exit.getLocation().setName("renamed");
		assertEquals("B", trip.getDestination().getName());
	}
}
