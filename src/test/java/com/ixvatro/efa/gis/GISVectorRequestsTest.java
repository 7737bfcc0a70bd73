/*
 * Runs both GIS vector request types against a JDK HttpServer on a loopback port chosen by the
 * system. The server answers paths ending in XSLT_COORD_REQUEST with the JSON fixture and every
 * other path with the XML fixture, and it records each raw query. Both fixtures describe the same
 * two objects, a street and an unnamed area, so a single check serves both tests. setUp points the
 * Efa1 base URL and the GIS base URL at this server, then loads the GIS helper's configuration.
 * run attaches a live listener before starting a request and waits until exactly two objects have
 * arrived.
 */
package com.ixvatro.efa.gis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.gis.http.GISVectorRequest;
import com.ixvatro.efa.gis.json.GISVectorJSONRequest;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GISVectorRequestsTest {

	/**
	 * The street has three coordinate pairs and the draw class StreetM. The area has an empty
	 * name, four coordinate pairs and the draw class PoiWater.
	 */
	private static final String XML = "<efa><cis><p><n>Main Street</n><ty>STREETNAME</ty><id>s1</id><c>0,0 100,0 100,50</c>"
			+ "<attrs><attr><n>GIS_DRAW_CLASS</n><v>StreetM</v></attr></attrs></p>"
			+ "<p><n></n><ty>GIS_AREA</ty><id>a1</id><c>0,0 10,0 10,10 0,10</c>"
			+ "<attrs><attr><n>GIS_DRAW_CLASS</n><v>PoiWater</v></attr></attrs></p></cis></efa>";
	/**
	 * Here the area's label is the text "null", which check expects to come back as an empty name.
	 */
	private static final String JSON = "[{\"t\":\"STREETNAME\",\"l\":\"Main Street\",\"c\":\"0,0 100,0 100,50\",\"a\":[{\"k\":\"GIS_DRAW_CLASS\",\"v\":\"StreetM\"}]},"
			+ "{\"t\":\"GIS_AREA\",\"l\":\"null\",\"c\":\"0,0 10,0 10,10 0,10\",\"a\":[{\"k\":\"GIS_DRAW_CLASS\",\"v\":\"PoiWater\"}]}]";

	private HttpServer server;
	private final ArrayList<String> queries = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, which is read back below to build the base URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			queries.add(exchange.getRequestURI().getRawQuery());
			// The fixtures are plain ASCII, so ISO-8859-1 encodes them byte for byte.
			byte[] body = (path.endsWith("XSLT_COORD_REQUEST") ? JSON : XML).getBytes("ISO-8859-1");
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		AppConfig.getInstance().EfaConfigs.get("Efa1").BaseUrl = base + "/efa";
		AppConfig.getInstance().Map_GIS_BaseUrl = base + "/gis";
		GISHelper.loadConfig();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/** Starts the request, collects what it reports live and waits for its end. */
	private ArrayList<Object> run(HttpRequest request, Runnable start) throws Exception {
		final ArrayList<Object> objects = new ArrayList<Object>();
		// The listener is attached before start, so no object reported live can be missed.
		request.setLiveListener(new LiveUpdateListener() {
			public void onContentUpdate(Object source, Object content) {
				objects.add(content);
			}
		});
		start.run();
		assertTrue(waitFor(objects));
		return objects;
	}

	private static boolean waitFor(ArrayList<Object> objects) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (objects.size() < 2 && System.currentTimeMillis() < end) Thread.sleep(20);
		// This is true only for exactly two objects; fewer after ten seconds, or more, fails the
		// test.
		return objects.size() == 2;
	}

	private static void check(ArrayList<Object> objects) {
		Street street = (Street) objects.get(0);
		Area area = (Area) objects.get(1);
		assertEquals("Main Street", street.getName());
		assertEquals(3, street.getRoute().getNumRoutePoints());
		// The width and the colour come from GISHelper and depend on each object's draw class.
		assertEquals(12, GISHelper.getWidth(street));
		assertEquals("", area.getName());
		assertEquals(4, area.getRoute().getNumRoutePoints());
		assertEquals(0xff84c7f7, GISHelper.getColor(area));
	}

	@Test
	public void xmlRequestTellsItsListenerAndDeliversStreetsAndAreas() throws Exception {
		final CountDownLatch told = new CountDownLatch(1);
		Odv center = new Odv();
		center.setCoordX(50);
		center.setCoordY(20);
		center.setMapName("ITMR");
		// Completion is seen through the listener's latch, separately from the objects reported
		// live.
		final GISVectorRequest request = new GISVectorRequest(center, 500, new IHttpListener() {
			public void onResponseReceived(HttpRequest r) {
				told.countDown();
			}
			public void onAborted(HttpRequest r) {
			}
			public void onContentUpdate(HttpRequest r) {
			}
		}, RuntimeEnvironment.getApplication());
		ArrayList<Object> objects = run(request, request::start);
		assertTrue(told.await(10, TimeUnit.SECONDS));
		check(objects);
		// The request puts the wanted object type STREETNAME in its query.
		assertTrue(queries.get(0).contains("STREETNAME"));
	}

	@Test
	public void jsonRequestDeliversStreetsAndAreas() throws Exception {
		Odv center = new Odv();
		center.setCoordX(50);
		center.setCoordY(20);
		center.setMapName("ITMR");
		// With no listener, the end of this request is seen only through the two objects reported
		// live.
		final GISVectorJSONRequest request = new GISVectorJSONRequest(center, 500, null);
		check(run(request, request::start));
		// The query starts with the centre's x coordinate.
		assertTrue(queries.get(0).startsWith("coord=50"));
	}
}
