/*
 * Feeds a two-entry stop finder answer through StopFinderResponseHandler and checks that each
 * entry becomes an Odv, in order. The first entry carries every field, and the second shows how an
 * unknown point gets its name.
 */
package com.ixvatro.efa.http.point;

import static org.junit.Assert.assertEquals;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.efa.basic.Odv;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StopFinderResponseHandlerTest {

	@Test
	public void matchesBecomeOdvsWithTheirFields() throws Exception {
		// The second point has only the placeholder name, a type and a place, so its name must
		// come from pc.
		String xml = "<efa><sf><p><n>Central</n><ty>stop</ty><id>1001</id><stateless>1001</stateless><pc>Town</pc>"
				+ "<c>733904,126186</c><qal>950</qal></p><p><n>$UNKNOWN_POINT$</n><ty>coord</ty><pc>Village</pc></p></sf></efa>";
		ArrayList<Odv> matches = new ArrayList<Odv>();
		// Only the result list is supplied; the other two constructor arguments are null.
		HttpRequest.parseXmlResponse(xml.getBytes("ISO-8859-1"), new StopFinderResponseHandler(matches, null, null));

		assertEquals(2, matches.size());
		Odv stop = matches.get(0);
		assertEquals("Central", stop.getName());
		assertEquals(Odv.TYPE_ODV_STOP, stop.getType());
		assertEquals("1001", stop.getID());
		assertEquals("Town", stop.getPlaceName());
		assertEquals(733904, stop.getCoordX(), 0);
		assertEquals(126186, stop.getCoordY(), 0);
		assertEquals(950, stop.getMatchQuality());
		// an unknown point is named after its place
		assertEquals("Village", matches.get(1).getName());
	}
}
