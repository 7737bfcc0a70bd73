/*
 * Runs ElevationRequest end to end against a local JDK HttpServer that answers with a canned XML
 * profile. The server records the raw query it receives, and the Efa1 elevation base URL is
 * pointed at it. A latch, released by the listener's response or abort callback, lets the test
 * thread wait for the asynchronous request before it reads the parsed ElevationData.
 */
package com.ixvatro.efa.http.elevation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.AppConfig;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ElevationRequestTest {

	/** An elevation answer as the EFA server gives it: the image URL and name/value pairs. */
	private static final String ANSWER = "<efa><ur>http://127.0.0.1/elevation/42.png</ur><pas>"
			+ "<pa><n>pixelWidth</n><v>345</v></pa><pa><n>Length</n><v>1250.5</v></pa>"
			+ "<pa><n>TotalUpwardMeters</n><v>31</v></pa><pa><n>MaxInclinePercent</n><v>6.5</v></pa>"
			+ "<pa><n>SmallElevationFile</n><v>http://127.0.0.1/elevation/42s.png</v></pa></pas></efa>";

	@Test
	public void profileOfAPathIsRequestedAndRead() throws Exception {
		// A one-element array lets the handler lambda, which runs on the server's thread, hand the
		// query back to the test.
		final String[] query = new String[1];
		// Port 0 lets the system choose a free port, which is read back through getAddress to
		// build the base URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/efa/XML_ELEVATION_REQUEST", exchange -> {
			query[0] = exchange.getRequestURI().getRawQuery();
			byte[] body = ANSWER.getBytes("ISO-8859-1");
			// Passing the exact body length gives a fixed-length response rather than a chunked
			// one.
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		});
		server.start();
		try {
			AppConfig.getInstance().EfaConfigs.get("Efa1").ElevationRequest_BaseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/efa";
			final CountDownLatch done = new CountDownLatch(1);
			final Object[] result = new Object[1];
			// Both the response and the abort callback count the latch down. A failed request
			// therefore ends the wait early and shows up as a null result, not as a timeout.
			ElevationRequest request = new ElevationRequest(new IHttpListener() {
				public void onResponseReceived(HttpRequest r) {
					result[0] = r;
					done.countDown();
				}
				public void onAborted(HttpRequest r) {
					done.countDown();
				}
				public void onContentUpdate(HttpRequest r) {
				}
			}, "42");
			request.start();
			assertTrue(done.await(10, TimeUnit.SECONDS));
			assertEquals(request, result[0]);
			// The path ID given to the constructor must reach the server as the pathId parameter.
			assertTrue(query[0].contains("pathId=42"));
			ElevationData data = request.getElevationData();
			assertEquals("http://127.0.0.1/elevation/42.png", data.getElevationUrl());
			assertEquals(345, data.getPixelWidth());
			assertEquals(1250.5, data.getLength(), 0.01);
			assertEquals(31, data.getTotalUpwardMeters(), 0.01);
			assertEquals(6.5, data.getMaxInclinePercent(), 0.01);
			assertEquals("http://127.0.0.1/elevation/42s.png", data.getSmallElevationUrl());
		} finally {
			// Clears the base URL so that the shared config does not keep pointing at a server
			// that is about to stop.
			AppConfig.getInstance().EfaConfigs.get("Efa1").ElevationRequest_BaseUrl = null;
			server.stop(0);
		}
	}
}
