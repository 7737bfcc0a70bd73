/*
 * Tests the disruption reports client against two local servers. A community server handles
 * reports, ratings and user IDs, and an EFA server loaded from a network file supplies notes.
 * setUp points AppConfig at both servers and clears the Reports global; tearDown drops the stored
 * community ID. Messages go through post(), which sends them as the app's POST does and returns
 * the answer as a stream for each message class's parseResponse. Other tests feed JSON straight to
 * those parsers. The refresh tests start GlobalDataManager.refreshNotes and then wait on a
 * listener latch or poll shared state, since the results arrive on other threads.
 */
package com.ixvatro.efa.social.disruptions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixvatro.common.http.HttpPostRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.social.SocialUtils;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.social.disruptions.data.GetRatingsResponse;
import com.ixvatro.efa.social.disruptions.data.GetReportDetailsResponse;
import com.ixvatro.efa.social.disruptions.data.GetReportsResponse;
import com.ixvatro.efa.social.disruptions.data.Reference;
import com.ixvatro.efa.social.disruptions.data.Report;
import com.ixvatro.efa.social.disruptions.messages.CreateRatingMessage;
import com.ixvatro.efa.social.disruptions.messages.CreateReportMessage;
import com.ixvatro.efa.social.disruptions.messages.CreateUserNameMessage;
import com.ixvatro.efa.social.disruptions.messages.GetRatingsMessage;
import com.ixvatro.efa.social.disruptions.messages.GetReportDetailsMessage;
import com.ixvatro.efa.social.disruptions.messages.GetReportsMessage;
import com.ixvatro.efa.social.disruptions.messages.GetUpdatedLiabilityMessage;
import com.ixvatro.efa.social.disruptions.messages.RegisterUserIdMessage;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.community.CommunityServer;
import stubs.efa.EfaServer;

@RunWith(RobolectricTestRunner.class)
public class DisruptionReportsTest {

	private CommunityServer community;
	private EfaServer efa;
	private ProfileManager profile;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the server pick a free port, and getBaseUrl reports where it ended up.
		community = new CommunityServer(0);
		community.start();
		efa = EfaServer.start(0, "stubs/efa/network.txt");
		AppConfig.getInstance().MobileCommunity_Disruptions_BaseUrl = community.getBaseUrl();
		AppConfig.getInstance().EfaConfigs.get("Efa1").BaseUrl = efa.getBaseUrl();
		profile = ProfileManager.getInstance(RuntimeEnvironment.getApplication(), false);
		// Clears any report list a previous test left in the shared GlobalDataManager. The null
		// check in unknownUserIdIsForgotten can then only mean that this test stored nothing.
		GlobalDataManager.getInstance().removeGlobalValue("Reports");
	}

	@After
	public void tearDown() {
		// Removes the community ID so that it is not still set in the profile when the next test
		// starts.
		profile.removeMobileCommunityID();
		community.stop();
		efa.stop();
	}

	/** Posts a message the way GlobalDataManager posts showReports and returns the answer. */
	private static InputStream post(String command, JSONObject json) throws Exception {
		// The array and the latch let the listener, which is called off the test thread, hand the
		// answer back.
		final InputStream[] answer = new InputStream[1];
		final CountDownLatch done = new CountDownLatch(1);
		// The URL is the disruptions base URL plus the command name between slashes, for example
		// base/createReport/.
		HttpPostRequest.request(AppConfig.getInstance().MobileCommunity_Disruptions_BaseUrl + "/" + command + "/",
				json.toString().getBytes(), new IHttpListener() {
					public void onResponseReceived(HttpRequest request) {
						// The body is read fully into memory inside the callback, so the returned
						// stream does not depend on the request once the request has finished.
						answer[0] = new ByteArrayInputStream(HttpRequest.readStreamToArray(request.getInputStream()));
						done.countDown();
					}
					public void onAborted(HttpRequest request) {
						// On abort the answer stays null.
						done.countDown();
					}
					public void onContentUpdate(HttpRequest request) {
					}
				});
		// Fails the test if neither callback comes within 10 seconds.
		assertTrue(done.await(10, TimeUnit.SECONDS));
		return answer[0];
	}

	private static String registeredUser() throws Exception {
		// A freshly generated ID must be registered before the server accepts it; error code 0
		// means success.
		String userId = SocialUtils.generateUserId();
		assertEquals(0, RegisterUserIdMessage.parseResponse(post("registerUserId", RegisterUserIdMessage.createJson(userId))).getErrorCode());
		return userId;
	}

	private static Reference reference(String type, String data) {
		Reference r = new Reference();
		r.setType(type);
		r.setData(data);
		return r;
	}

	private static int createReport(String userId) throws Exception {
		return CreateReportMessage.parseResponse(post("createReport", CreateReportMessage.createJson("CANCELED",
				Arrays.asList(reference("Line", "46A;Airport"), reference("Stop", "1001;Central;733904;126186")), userId)))
				.getReportId();
	}

	@Test
	public void refreshNotesBringsNotesAndReports() throws Exception {
		String userId = registeredUser();
		int reportId = createReport(userId);
		// Set after the report is created, so the refresh below asks for reports as this user, who
		// is their creator.
		profile.setMobileCommunityID(userId);

		final CountDownLatch report = new CountDownLatch(1);
		GlobalDataManager.DisruptionUpdateListener l = new GlobalDataManager.DisruptionUpdateListener() {
			public void onNewNote(Note n) {
			}
			public void onNewReport(Report r) {
				report.countDown();
			}
		};
		// Notes arrive by their own path, so their update timestamp is taken before the refresh in
		// order to detect when they have come in.
		long notesBefore = GlobalDataManager.getInstance().getLastNoteUpdateTimestamp();
		GlobalDataManager.getInstance().addDisruptionListener(l);
		try {
			// Runs asynchronously; the new report is announced through the listener.
			GlobalDataManager.getInstance().refreshNotes();
			assertTrue(report.await(15, TimeUnit.SECONDS));
		} finally {
			// Removed in finally so that the shared GlobalDataManager does not keep calling a
			// listener from a finished test.
			GlobalDataManager.getInstance().removeDisruptionListener(l);
		}
		// Polls for up to 10 seconds because the note update can finish after the report callback.
		long end = System.currentTimeMillis() + 10000;
		while (GlobalDataManager.getInstance().getLastNoteUpdateTimestamp() == notesBefore && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		// The expected header comes from the network file loaded into the EFA server.
		assertEquals("Route 46A diverted", GlobalDataManager.getInstance().getNotes().get(0).getHeader());
		assertTrue(GlobalDataManager.getInstance().getGlobalValue("ServerTimeDifference") instanceof Long);

		@SuppressWarnings("unchecked")
		ArrayList<Report> reports = (ArrayList<Report>) GlobalDataManager.getInstance().getGlobalValue("Reports");
		assertEquals(1, reports.size());
		Report r = reports.get(0);
		assertEquals(reportId, r.getId());
		assertEquals("CANCELED", r.getContent());
		// True because the profile's community ID is the ID that created the report.
		assertTrue(r.isCreator());
		assertEquals("46A", r.getReferencedLines().get(0).getName());
		assertEquals("Airport", r.getReferencedLines().get(0).getDirection());
		Odv stop = r.getReferencedStops().get(0);
		assertEquals("Central", stop.getName());
		// The coordinates given in the stop reference come back on the parsed Odv.
		assertEquals(733904, stop.getCoordX(), 0.5);
		assertEquals(126186, stop.getCoordY(), 0.5);
	}

	@Test
	public void unknownUserIdIsForgotten() throws Exception {
		// The ID is generated but never registered, so the server does not know it.
		profile.setMobileCommunityID(SocialUtils.generateUserId());
		GlobalDataManager.getInstance().refreshNotes();
		long end = System.currentTimeMillis() + 10000;
		// Polls for up to 10 seconds until the refresh clears the unknown ID from the profile.
		while (profile.getMobileCommunityID() != null && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertNull(profile.getMobileCommunityID());
		// No report list is stored for a rejected user.
		assertNull(GlobalDataManager.getInstance().getGlobalValue("Reports"));
	}

	@Test
	public void ratingsDetailsAndLiability() throws Exception {
		String userId = registeredUser();
		// Gives the user a name so that ratings and details can report it as the creator.
		assertEquals(0, CreateUserNameMessage.parseResponse(post("createUserName", CreateUserNameMessage.createJson("anna", userId))).getErrorCode());
		int reportId = createReport(userId);
		// Adds one rating of 0.5, with a note, to the report just created.
		assertEquals(0, CreateRatingMessage.parseResponse(post("createRating", CreateRatingMessage.createJson(0.5f, "seen it", reportId, userId))).getErrorCode());

		GetRatingsResponse ratings = GetRatingsMessage.parseResponse(post("getRatings", GetRatingsMessage.createJson(reportId, userId)));
		assertEquals(1, ratings.getRatingList().size());
		assertEquals(0.5f, ratings.getRatingList().get(0).getValue(), 0.001f);
		assertEquals("seen it", ratings.getRatingList().get(0).getNote());
		assertEquals("anna", ratings.getRatingList().get(0).getCreatorName());

		GetReportDetailsResponse details = GetReportDetailsMessage.parseResponse(post("getReportDetails", GetReportDetailsMessage.createJson(reportId, userId)));
		assertEquals("CANCELED", details.getContent());
		assertEquals("anna", details.getCreatorName());
		// After that single rating the server reports a liability of 0.75, and getUpdatedLiability
		// gives the same value.
		assertEquals(0.75f, details.getLiability(), 0.001f);
		assertEquals(0.75f, GetUpdatedLiabilityMessage.parseResponse(post("getUpdatedLiability", GetUpdatedLiabilityMessage.createJson(reportId, userId))).getLiability(), 0.001f);

		// The next ID was never created, so the server answers with an error code and a message.
		GetReportDetailsResponse missing = GetReportDetailsMessage.parseResponse(post("getReportDetails", GetReportDetailsMessage.createJson(reportId + 1, userId)));
		assertTrue(missing.getErrorCode() != 0);
		assertTrue(missing.getErrorMessage() != null);
	}

	@Test
	public void anEmptyAnswerParsesAsNoError() throws Exception {
		// The sum of CreateReport's error code and GetReports' list size; both must be 0 for an
		// empty body.
		FutureTask<Integer> parse = new FutureTask<>(() ->
				CreateReportMessage.parseResponse(new ByteArrayInputStream(new byte[0])).getErrorCode()
						+ GetReportsMessage.parseResponse(new ByteArrayInputStream(new byte[0])).getReportList().size());
		// Parsing runs on a daemon thread with a 10 second get. A parser that blocks on empty
		// input then fails the test with a timeout instead of hanging it.
		Thread parser = new Thread(parse);
		parser.setDaemon(true);
		parser.start();
		assertEquals(0, (int) parse.get(10, TimeUnit.SECONDS));
	}

	@Test
	public void reportsParseCaseInsensitivelyAndSkipUnusableStops() throws Exception {
		// Keys such as ID, Type, Data and CODE differ in case from the lowercase ones used
		// elsewhere, and the second stop reference lacks coordinates.
		GetReportsResponse r = GetReportsMessage.parseResponse(new ByteArrayInputStream(
				("{\"reports\":[{\"ID\":3,\"content\":\"HEAVILY_DELAYED\",\"references\":[{\"type\":\"Stop\",\"data\":\"7;Mill;10;20\"},"
						+ "{\"Type\":\"Stop\",\"Data\":\"8;Nowhere\"}]}],\"CODE\":0}").getBytes()));
		assertEquals(0, r.getErrorCode());
		Report report = r.getReportList().get(0);
		assertEquals(3, report.getId());
		assertEquals(2, report.getReferencesList().size());
		// Both references are kept in the raw list, but only the stop that has coordinates becomes
		// an Odv.
		assertEquals(1, report.getReferencedStops().size());
		assertEquals(0, report.getReferencedLines().size());

		// An error answer gives a code and a message, along with an empty, non-null report list.
		GetReportsResponse error = GetReportsMessage.parseResponse(new ByteArrayInputStream("{\"code\":14,\"error\":\"Unknown user id\"}".getBytes()));
		assertEquals(14, error.getErrorCode());
		assertEquals("Unknown user id", error.getErrorMessage());
		assertEquals(0, error.getReportList().size());

		// Capitalized keys are read for report details as well.
		GetReportDetailsResponse details = GetReportDetailsMessage.parseResponse(new ByteArrayInputStream(
				"{\"Content\":\"CANCELED\",\"References\":[],\"CreatorName\":\"anna\"}".getBytes()));
		assertEquals("CANCELED", details.getContent());
		assertEquals("anna", details.getCreatorName());
	}
}
