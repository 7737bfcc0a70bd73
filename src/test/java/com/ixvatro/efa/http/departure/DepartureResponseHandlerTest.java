/*
 * Parses a fixed one-departure EFA board through DepartureResponseHandler and checks the Departure
 * that results. The shared parse helper runs the XML through HttpRequest.parseXmlResponse. The
 * second test sets the AppConfig singleton flag DepartureRequest_ForceUsingTypeAsMOT to each value
 * in turn, parses once for each, and restores the original value afterwards so that later tests
 * see it unchanged.
 */
package com.ixvatro.efa.http.departure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Line;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DepartureResponseHandlerTest {

	/**
	 * Planned time 12:05 and real time 12:07 give the 2 minute delay checked below. The ty element
	 * holds 6 and co holds 5, so the MOT test can tell which of the two the handler picked.
	 */
	private static final String BOARD = "<efa><now>2024-05-01T12:00:00</now><dps><dp><n>Central</n><realtime>1</realtime>"
			+ "<st><da>20240501</da><t>1205</t><rda>20240501</rda><rt>1207</rt></st>"
			+ "<m><nu>46A</nu><des>Airport</des><ty>6</ty><co>5</co>"
			+ "<dv><ne>twn</ne><branch>4</branch><li>6A</li><su>Z</su><dct>R</dct><pr>j24</pr></dv></m><r><id>1001</id></r><c>733904,126186</c></dp></dps></efa>";

	/**
	 * Fails unless the board yields exactly one departure, so each test works on a single parsed
	 * entry.
	 */
	private static Departure parse() throws Exception {
		ArrayList<Departure> departures = new ArrayList<Departure>();
		HttpRequest.parseXmlResponse(BOARD.getBytes("ISO-8859-1"), new DepartureResponseHandler(departures));
		assertEquals(1, departures.size());
		return departures.get(0);
	}

	@Test
	public void departureIsReadWithLineAndDelay() throws Exception {
		Departure d = parse();

		assertEquals("Central", d.getDeparturePoint().getName());
		assertEquals("1001", d.getDeparturePoint().getID());
		assertEquals("46A", d.getLineName());
		assertEquals("Airport", d.getTowardsText());
		assertTrue(d.isRealtimeMonitored());
		// Real 12:07 minus planned 12:05 is 2 minutes, which is 120000 ms.
		assertEquals(2 * 60000, d.getRealtimeDepartureTime() - d.getPlannedDepartureTime());
		// The expected ID joins ne, the number 46A, su, dct and pr with colons; the li value 6A
		// does not appear in it.
		assertEquals("twn:46A:Z:R:j24", d.getLineID());
		assertEquals("46A", d.getLineIDFields(Line.LINEID_LINEID_INDEX));
		assertEquals("Z", d.getLineIDFields(Line.LINEID_LINE_EXT_INDEX));
		assertEquals("R", d.getLineIDFields(Line.LINEID_DIRECTION_INDEX));
		assertEquals("j24", d.getLineIDFields(Line.LINEID_PROJECT_INDEX));
	}

	@Test
	public void meansOfTransportFollowsForceUsingTypeAsMOT() throws Exception {
		AppConfig config = AppConfig.getInstance();
		boolean configured = config.DepartureRequest_ForceUsingTypeAsMOT;
		try {
			config.DepartureRequest_ForceUsingTypeAsMOT = true;
			assertEquals(6, parse().getMot());
			config.DepartureRequest_ForceUsingTypeAsMOT = false;
			assertEquals(5, parse().getMot());
		} finally {
			// Restored in finally because AppConfig is a process-wide singleton, and a failed
			// assertion would otherwise leave the flag changed for other tests.
			config.DepartureRequest_ForceUsingTypeAsMOT = configured;
		}
	}
}
