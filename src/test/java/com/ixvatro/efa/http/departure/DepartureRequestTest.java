/*
 * Checks how departure requests build their URLs without touching the network, and that a request
 * aborted right after it starts calls neither callback. The Efa1 configuration is shared, so its
 * base URL is captured when the test instance is created and restored after each test, together
 * with clearing the separate departure base URL. The stub server is stopped only if a test started
 * it.
 */
package com.ixvatro.efa.http.departure;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Odv;

import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.efa.EfaServer;

@RunWith(RobolectricTestRunner.class)
public class DepartureRequestTest {
	private final AppConfig.EfaConfig config = AppConfig.getInstance().EfaConfigs.get("Efa1");
	private final String baseUrl = config.BaseUrl;
	private EfaServer efa;

	@After
	public void restoreConfig() {
		config.BaseUrl = baseUrl;
		config.DepartureRequest_BaseUrl = null;
		if (efa != null) {
			efa.stop();
		}
	}

	private static Odv centralStation() {
		Odv odv = new Odv();
		odv.setID("1001");
		odv.setName("Central Station");
		odv.setType(Odv.TYPE_ODV_STOP);
		return odv;
	}

	@Test
	public void urlNamesTheStopAndTheTimeAsDepartureOrArrival() {
		// Port 1 is never contacted because this test only builds URLs and never starts a request.
		config.BaseUrl = "http://127.0.0.1:1/efa";
		Calendar fiveAfterMidnight = Calendar.getInstance();
		// The time is expected as a date and an HHmm time with leading zeros, so 00:05 must appear
		// as 0005.
		fiveAfterMidnight.set(2030, Calendar.MARCH, 4, 0, 5);

		DepartureRequest now = new DepartureRequest(centralStation(), null);
		now.setCoordOutputFormat("ITMR");
		now.getAdditionalParameters().put("ptOptionsActive", "1");
		// Without a departure time, the URL carries no itdTime at all.
		String url = now.generateUrl();
		assertTrue(url, url.startsWith("http://127.0.0.1:1/efa/XML_DM_REQUEST?"));
		assertTrue(url, url.contains("type_dm=stop&name_dm=1001"));
		assertTrue(url, url.contains("coordOutputFormat=ITMR"));
		// Extra parameters are appended as name=value, and the configured additional parameters
		// come last.
		assertTrue(url, url.contains("&ptOptionsActive=1"));
		assertTrue(url, url.endsWith("&" + config.DepartureRequest_AdditionalParameters));
		assertFalse(url, url.contains("itdTime"));

		DepartureRequest departing = new DepartureRequest(centralStation(), null);
		departing.setDepartureTime(fiveAfterMidnight.getTimeInMillis());
		url = departing.generateUrl();
		assertTrue(url, url.contains("itdDate=20300304&itdTime=0005&"));
		// A plain departure time leaves out the departure/arrival switch.
		assertFalse(url, url.contains("itdDateTimeDepArr"));

		DepartureRequest arriving = new DepartureRequest(centralStation(), null);
		// The second argument true marks the time as an arrival.
		arriving.setDepartureTime(fiveAfterMidnight.getTimeInMillis(), true);
		assertTrue(arriving.generateUrl().contains("itdDateTimeDepArr=arr&"));

		// When the departure base URL is set, it replaces the general base URL.
		config.DepartureRequest_BaseUrl = "http://127.0.0.1:2/dm/";
		assertTrue(new DepartureRequest(centralStation(), null).generateUrl()
				.startsWith("http://127.0.0.1:2/dm/XML_DM_REQUEST?"));
	}

	@Test
	public void anAbortedRequestTellsNobody() throws Exception {
		efa = EfaServer.start(0, "stubs/efa/network.txt");
		config.BaseUrl = efa.getBaseUrl();
		final CountDownLatch heard = new CountDownLatch(1);
		DepartureRequest request = new DepartureRequest(centralStation(), new IHttpListener() {
			public void onResponseReceived(HttpRequest r) {
				heard.countDown();
			}

			public void onAborted(HttpRequest r) {
				heard.countDown();
			}

			public void onContentUpdate(HttpRequest r) {
			}
		});
		request.start();
		// The abort follows the start directly, and waiting a second must show that neither
		// onResponseReceived nor onAborted was called.
		request.abort();
		assertFalse(heard.await(1, TimeUnit.SECONDS));
	}
}
