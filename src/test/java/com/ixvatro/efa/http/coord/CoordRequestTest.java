/*
 * Starts a stub EFA server from a network fixture and points the Efa1 base URL at it. It then
 * sends a coordinate request for stops and POI points within 700 units of a point, and waits for
 * the listener. The test checks the order of the matches, that the live updates delivered the same
 * objects in the same order, and the kind, class and coordinates of the objects found.
 */
package com.ixvatro.efa.http.coord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixvatro.common.http.HttpListenerHelper;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Odv;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.efa.EfaServer;

@RunWith(RobolectricTestRunner.class)
public class CoordRequestTest {

	@Test
	public void objectsAroundAPointArriveOneByOneWithTheirKindAndClass() throws Exception {
		EfaServer efa = EfaServer.start(0, "stubs/efa/network.txt");
		try {
			AppConfig.getInstance().EfaConfigs.get("Efa1").BaseUrl = efa.getBaseUrl();
			// The centre is given in the coordinates of the configured map.
			Odv centralStation = new Odv(101000, 201000);
			centralStation.setMapName(AppConfig.getInstance().Map_Name);
			final CountDownLatch answered = new CountDownLatch(1);
			final List<Odv> live = new CopyOnWriteArrayList<Odv>();
			CoordRequest request = new CoordRequest(centralStation, 700, new HttpListenerHelper() {
				@Override
				public void onResponseReceived(HttpRequest request) {
					answered.countDown();
				}
			}, null);
			request.setLiveListener(new LiveUpdateListener() {
				public void onContentUpdate(Object source, Object newContent) {
					live.add((Odv) newContent);
				}
			});
			// Only stops and POI points are asked for, so other object kinds in the fixture stay
			// out of the matches.
			request.addFilter(CoordRequest.TYPE_STOP);
			request.addFilter(CoordRequest.TYPE_POI_POINT);
			request.start();
			assertTrue(answered.await(10, TimeUnit.SECONDS));

			List<String> names = new ArrayList<String>();
			for (Odv odv : request.getFoundMatches()) names.add(odv.getName());
			assertEquals("[Central Station, Town Museum, Swimming Pool, Market Square]", names.toString());
			// Equal lists mean the live listener saw every match, in the final order.
			assertEquals(request.getFoundMatches(), live);
			Odv stop = live.get(0), museum = live.get(1);
			assertEquals(5, stop.getMajorMot()); // bus 46A is its first line
			assertEquals("poi", museum.getType());
			assertEquals("PoiMuseum", museum.getAttributes().get("POI_DRAW_CLASS"));
			// The museum lies 300 units east of the centre and 100 north of it, about 316 units
			// away, well inside the radius of 700.
			assertEquals(101300, museum.getCoordX(), 0);
			assertEquals(201100, museum.getCoordY(), 0);
		} finally {
			efa.stop();
		}
	}
}
