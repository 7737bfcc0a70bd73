package com.ixvatro.common.hermes;

import static org.junit.Assert.assertTrue;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.http.trip.TripRequest;
import com.ixvatro.efa.profile.ProfileManager;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.efa.EfaServer;

/**
 * The guidance tests' trips: the EFA stand-in on its network with bus 46A running every 5 minutes
 * all day (so that a trip planned "now" leaves soon at any hour), and trips planned on it by the
 * app's own TripRequest. Harbour (100300, 201200) -46A-> Central Station (101000, 201000) ->
 * Market Square (101600, 201300) -> University (102400, 202000), in map metres.
 */
public final class GuidanceTrips {

	public static final double START_X = 100300, START_Y = 201400;

	public static EfaServer startServer(File folder) throws Exception {
		String network = new String(Files.readAllBytes(Paths.get("stubs/efa/network.txt")), StandardCharsets.UTF_8)
				.replace(";0600;2330;15;2", ";0000;2400;5;2");
		File file = new File(folder, "network.txt");
		Files.write(file.toPath(), network.getBytes(StandardCharsets.UTF_8));
		EfaServer server = EfaServer.start(0, file.getPath());
		AppConfig.getInstance().EfaConfigs.get("Efa1").BaseUrl = server.getBaseUrl();
		ProfileManager.getInstance(RuntimeEnvironment.getApplication(), false);
		return server;
	}

	/** The start point, 200 m south of Harbour. */
	public static Odv origin() {
		Odv origin = new Odv(AppConfig.getInstance().Map_Name);
		origin.setType(Odv.TYPE_ODV_COORD);
		origin.setCoords(START_X, START_Y);
		origin.setName("Start");
		return origin;
	}

	public static Odv destination() {
		Odv destination = new Odv();
		destination.setAsStop("University", "1005");
		return destination;
	}

	/** A trip from the start point to University, leaving at time (-1: now). */
	public static Trip plan(long time) throws Exception {
		final CountDownLatch done = new CountDownLatch(1);
		TripRequest request = new TripRequest(origin(), destination(), new IHttpListener() {
			public void onResponseReceived(HttpRequest request) {
				done.countDown();
			}

			public void onAborted(HttpRequest request) {
				done.countDown();
			}

			public void onContentUpdate(HttpRequest request) {
			}
		});
		request.setCalcTime(time, false);
		request.start();
		assertTrue(done.await(10, TimeUnit.SECONDS));
		return request.getTrips().get(0);
	}
}
