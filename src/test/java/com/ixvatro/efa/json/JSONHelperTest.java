/*
 * Builds a one-leg Trip by hand and checks the output of JSONHelper.tripToJSON. The result must
 * hold a partialTrips array whose leg carries the line name, the origin and destination objects,
 * and the route points.
 */
package com.ixvatro.efa.json;

import static org.junit.Assert.assertEquals;

import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.Trip;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JSONHelperTest {

	@Test
	public void tripDumpHoldsLegsStopsAndRoute() throws Exception {
		PartialTrip pt = new PartialTrip();
		Odv from = new Odv();
		// setAsStop supplies the name and ID; coordinates are set separately, and only on the
		// origin.
		from.setAsStop("Central", "1001");
		from.setCoordX(733904);
		from.setCoordY(126186);
		Odv to = new Odv();
		to.setAsStop("Airport", "1009");
		pt.setOrigin(from);
		pt.setDestination(to);
		pt.setLineName("46A");
		Route route = new Route();
		route.addPoint(733904, 126186);
		route.addPoint(734500, 126900);
		pt.setRoute(route);
		Trip trip = new Trip();
		trip.addPartialTrip(pt);

		JSONObject leg = JSONHelper.tripToJSON(trip).getJSONArray("partialTrips").getJSONObject(0);
		assertEquals("46A", leg.getString("lineName"));
		assertEquals("Central", leg.getJSONObject("origin").getString("name"));
		// Coordinates come back as doubles, so they are compared within half a unit.
		assertEquals(733904, leg.getJSONObject("origin").getDouble("x"), 0.5);
		assertEquals("1009", leg.getJSONObject("destination").getString("id"));
		// Two points were added to the route, so the array has two entries.
		assertEquals(2, leg.getJSONArray("route").length());
	}
}
