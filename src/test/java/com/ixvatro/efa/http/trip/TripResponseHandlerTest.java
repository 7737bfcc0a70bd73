/*
 * Parses one fixed two-leg trip answer through TripResponseHandler and checks the legs, route,
 * passed stops and delay. Parsing also stores a ServerTimeDifference global in GlobalDataManager,
 * taken from the now element. Both tests check that this value is held as a Long; the second does
 * so with an unreadable time.
 */
package com.ixvatro.efa.http.trip;

import static org.junit.Assert.assertEquals;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Trip;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TripResponseHandlerTest {

	/** A trip of a walk to stop A and a bus from A past S to B, with a 2 minute delay at B. */
	public static final String TRIP = "<efa><now>2024-05-01T12:00:00</now><pas><pa><n>sessionID</n><v>S1</v></pa></pas><ts><tp><ls>"
			+ "<l><ps><p><n>Home</n><r><id>99999997</id><c>733000,126000</c></r><st><da>20240501</da><t>1155</t></st></p>"
			+ "<p><n>A</n><r><id>1001</id><c>733904,126186</c></r><st><da>20240501</da><t>1205</t></st></p></ps>"
			+ "<m><ty>100</ty></m><pt>733000,126000 733904,126186</pt></l>"
			+ "<l><ps><p><n>A</n><r><id>1001</id><c>733904,126186</c></r><st><da>20240501</da><t>1205</t></st></p>"
			+ "<p><n>B</n><r><id>1002</id><c>734500,126900</c></r><st><da>20240501</da><t>1230</t><rda>20240501</rda><rt>1232</rt></st></p></ps>"
			+ "<m><nu>46A</nu><des>Airport</des><ty>5</ty></m><realtime>1</realtime><pt>733904,126186 734200,126500 734500,126900</pt>"
			+ "<pss><s>1001;A;20240501;1205</s><s>1005;S;20240501;1215;734200:126500:ITMR</s><s>1002;B;20240501;1230</s></pss></l>"
			+ "</ls></tp></ts></efa>";

	/**
	 * Public and static so that any trip XML can be parsed with it; it fails unless exactly one
	 * trip is produced.
	 */
	public static Trip parse(String xml) throws Exception {
		ArrayList<Trip> trips = new ArrayList<Trip>();
		HttpRequest.parseXmlResponse(xml.getBytes("ISO-8859-1"), new TripResponseHandler(trips));
		assertEquals(1, trips.size());
		return trips.get(0);
	}

	@Test
	public void tripIsReadLegByLeg() throws Exception {
		Trip trip = parse(TRIP);

		assertEquals(2, trip.getPartialTripCount());
		PartialTrip walk = trip.getPartialTrip(0);
		// The walk leg carries ty 100 as its means of transport.
		assertEquals(100, walk.getMot());
		assertEquals("A", walk.getDestination().getName());
		PartialTrip bus = trip.getPartialTrip(1);
		assertEquals("46A", bus.getLineName());
		assertEquals("Airport", bus.getTowardsText());
		assertEquals(5, bus.getMot());
		// The three coordinate pairs in the bus leg's pt element become three route points.
		assertEquals(3, bus.getRoute().getNumRoutePoints());
		// Real arrival 12:32 minus planned arrival 12:30 gives 2 minutes, which is 120000 ms.
		assertEquals(2 * 60000, bus.getArrivalStamp() - bus.getPlannedArrivalStamp());
		// Planned arrival 12:30 minus planned departure 12:05 gives 25 minutes.
		assertEquals(25 * 60000, bus.getPlannedArrivalStamp() - bus.getPlannedDepartureStamp());
		// There is one entry per s element in pss, including the middle stop S.
		assertEquals(3, bus.getPassedStops().size());
		assertEquals(Long.class, GlobalDataManager.getInstance().getGlobalValue("ServerTimeDifference").getClass());
	}

	@Test
	public void unreadableServerTimeStillGivesALongDifference() throws Exception {
		// Replacing only the now value leaves the rest of the trip intact, so only the server-time
		// handling is exercised.
		parse(TRIP.replace("2024-05-01T12:00:00", "noon"));

		// DateTimeHelper.now() and the guidance screen read the difference as a Long
		assertEquals(Long.valueOf(0), GlobalDataManager.getInstance().getGlobalValue("ServerTimeDifference"));
	}
}
