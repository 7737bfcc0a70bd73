/*
 * Exercises the trips tab of TranslinkActivity against a local EFA server started on port 0. Each
 * test resets the GlobalDataManager and ProfileManager singletons, points the Efa1 config at the
 * server and builds the main activity. Tests then either type into the origin and destination
 * inputs, or store the Origin and Destination global values and reshow the tab so it searches
 * again. Results arrive asynchronously, so waitUntil and idleFor turn the main looper while the
 * server answers. The find helper walks view trees without entering ListViews, so list rows are
 * reached through adapters. The original base URL is restored afterwards.
 */
package com.ixvatro.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.ixvatro.ShadowSdkSandboxActivityAuthority;
import com.ixvatro.TranslinkCompanion.TranslinkActivity;
import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ui.views.departure.DepartureList;
import com.ixvatro.efa.ui.views.departure.DepartureView;
import com.ixvatro.efa.ui.views.disruption.DisruptionView;
import com.ixvatro.efa.ui.views.odv.OdvListAdapter;
import com.ixvatro.efa.ui.views.trip.ConnectionView;
import com.ixvatro.efa.ui.views.trip.TripEventView;
import com.ixvatro.efa.ui.views.trip.TripView;
import com.ixvatro.efa.ui.views.ticket.TicketView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowDialog;

import stubs.efa.EfaServer;

/**
 * The trips tab's jobs, driven through the main screen (TranslinkActivity) against the EFA
 * stand-in started on an ephemeral port.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
public class DeparturesAndTripsTest {
	/**
	 * Read when the test instance is built, before any test changes it, so stopStandIn can restore
	 * the shared AppConfig.
	 */
	private final String baseUrl = AppConfig.getInstance().EfaConfigs.get("Efa1").BaseUrl;
	private EfaServer efa;
	private TranslinkActivity main;
	private DeparturesAndTrips tab;

	@Before
	public void startAppAgainstStandIn() throws Exception {
		// Nulling both instance fields makes the next getInstance build fresh objects, so no
		// origin, destination or recent stops carry over from an earlier test. This has to happen
		// before the activity is built.
		for (Class<?> singleton : new Class<?>[] { GlobalDataManager.class, ProfileManager.class }) {
			Field instance = singleton.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		// Port 0 lets the server pick a free port; its base URL is then written into the Efa1
		// config that the app reads.
		efa = EfaServer.start(0, "stubs/efa/network.txt");
		AppConfig.getInstance().EfaConfigs.get("Efa1").BaseUrl = efa.getBaseUrl();
		main = Robolectric.buildActivity(TranslinkActivity.class).setup().get();
		// The trips tab is fetched from the activity group by its tag; idle runs the start-up work
		// already queued.
		tab = (DeparturesAndTrips) main.getLocalActivityManager().getActivity(DeparturesAndTrips.TAB_TAG);
		idle();
	}

	@After
	public void stopStandIn() {
		AppConfig.getInstance().EfaConfigs.get("Efa1").BaseUrl = baseUrl;
		efa.stop();
	}

	// ------------------------------------------------------------------ jobs

	@Test
	public void typingSuggestsStopsAndPickingAnOriginShowsItsDepartures() throws Exception {
		((EditText) tab.findViewById(R.id.origin_input)).setText("Mar");
		// The adapter is looked up once and polled while results come in.
		final OdvListAdapter suggestions = suggestions();
		waitUntil("suggestions", () -> indexOf(suggestions, "Market Square") >= 0);

		pick(suggestions, "Market Square");
		// Picking a suggestion stores it as the Origin global value.
		assertEquals("Market Square", ((Odv) GlobalDataManager.getInstance().getGlobalValue("Origin")).getName());
		waitUntil("departures", () -> departureLists().size() == 1 && rows(departureLists().get(0)).size() > 0);
		DepartureList board = departureLists().get(0);
		assertEquals("Market Square", board.getDeparturePoint().getName());
		for (DepartureView row : rows(board)) {
			// 1002 is the ID the other tests give Market Square, so every row belongs to the
			// picked stop.
			assertEquals("1002", row.getDeparture().getDeparturePoint().getID());
		}
		// An origin alone stays on the departure board: the trip list's paging is not laid out.
		idleFor(1000);
		assertEquals(1, departureLists().size());
		assertTrue(texts(tab.rootView).indexOf(I18n.get("Earlier")) < 0);
	}

	@Test
	public void aBoardKeepsItsRowsBelowTheSpacerWhenFoldedAndUnfolded() throws Exception {
		// The helper waits for more than two rows, since the tests below use the first and second
		// rows.
		DepartureList board = marketSquareBoard();
		List<DepartureView> shown = rows(board);
		assertEquals(shown, rowsBelowTheSpacer(board));

		View label = board.getHeader().findViewById(R.id.departure_list_header_label);
		// The first click folds the board and leaves no DepartureView; the second unfolds it, and
		// the list comparison checks the same views in the same order.
		label.performClick();
		assertTrue(rows(board).isEmpty());
		label.performClick();
		assertEquals(shown, rowsBelowTheSpacer(board));
	}

	@Test
	public void nextStopsAndRemovedDeparturesKeepTheBoardInStep() throws Exception {
		DepartureList board = marketSquareBoard();
		View label = board.getHeader().findViewById(R.id.departure_list_header_label);
		int count = rows(board).size();
		Departure first = rows(board).get(0).getDeparture();
		DepartureView second = rows(board).get(1);
		// Two next stops are appended to the first departure's own list before the board is told
		// to show them.
		first.getNextStops().add(stop("1003", "Hospital"));
		first.getNextStops().add(stop("1004", "Harbour"));

		// Showing the next stops, then folding and unfolding, rebuilds the board; its row count
		// must then include the two next stops.
		board.showNextStopsForDeparture(first);
		label.performClick();
		label.performClick();
		assertEquals(count + 2, rowsBelowTheSpacer(board).size());
		label.performClick();
		// Hidden while folded, so unfolding gives back the plain count.
		board.hideNextStopsForDeparture(first);
		label.performClick();
		assertEquals(count, rowsBelowTheSpacer(board).size());

		// A departure whose next stops are hidden takes only its own row away.
		DepartureView firstRow = rows(board).get(0);
		// Removing the first departure drops just its row, and the row that was second moves to
		// the top.
		board.removeDeparture(first);
		assertEquals(count - 1, rowsBelowTheSpacer(board).size());
		assertFalse(rows(board).contains(firstRow));
		assertEquals(second, rows(board).get(0));

		ArrayList<Departure> departures = new ArrayList<Departure>();
		departures.add(first);
		departures.add(second.getDeparture());
		// Setting a new list replaces every row: two departures give exactly two rows, in list
		// order.
		board.setDepartures(departures);
		List<DepartureView> rows = rowsBelowTheSpacer(board);
		assertEquals(2, rows.size());
		assertEquals(first, rows.get(0).getDeparture());
	}

	/**
	 * Shared by the two board tests: it types a prefix, picks Market Square and waits for a board
	 * with at least three rows.
	 */
	private DepartureList marketSquareBoard() throws Exception {
		((EditText) tab.findViewById(R.id.origin_input)).setText("Mar");
		waitUntil("suggestions", () -> indexOf(suggestions(), "Market Square") >= 0);
		pick(suggestions(), "Market Square");
		waitUntil("departures", () -> departureLists().size() == 1 && rows(departureLists().get(0)).size() > 2);
		idleFor(1000);
		return departureLists().get(0);
	}

	/** The board's rows, which must follow the header and the spacer. */
	private static List<DepartureView> rowsBelowTheSpacer(DepartureList board) {
		// Child 0 must be the header, and child 1, the spacer, must not be a row.
		assertTrue(board.getChildAt(0) == board.getHeader() && !(board.getChildAt(1) instanceof DepartureView));
		List<DepartureView> rows = new ArrayList<DepartureView>();
		// Every child after the spacer is cast, so any child that is not a DepartureView fails the
		// test with a ClassCastException.
		for (int i = 2; i < board.getChildCount(); i++) {
			rows.add((DepartureView) board.getChildAt(i));
		}
		return rows;
	}

	@Test
	public void recentStopsOfferTheLastPickedStopAsDestination() throws Exception {
		((EditText) tab.findViewById(R.id.origin_input)).setText("Harb");
		waitUntil("suggestions", () -> indexOf(suggestions(), "Harbour") >= 0);
		pick(suggestions(), "Harbour");
		((EditText) tab.findViewById(R.id.destination_input)).setText("Hosp");
		waitUntil("suggestions", () -> indexOf(suggestions(), "Hospital") >= 0);
		pick(suggestions(), "Hospital");
		// Four trips show that the search ran, so both stops have been used by then.
		waitUntil("trips", () -> tripViews().size() == 4);

		// A touch on the empty-handed origin field, without typing, brings up the suggestion list
		// checked below.
		touch(tab.findViewById(R.id.origin_input));
		OdvListAdapter recent = suggestions();
		assertTrue(indexOf(recent, "Harbour") >= 0);
		assertTrue(indexOf(recent, "Hospital") >= 0);
	}

	@Test
	public void tripSearchListsTripsByDepartureBetweenTwoStops() throws Exception {
		searchTrips(stop("1004", "Harbour"), stop("1006", "Hospital"));
		assertEquals(4, tab.trips.size());
		// previous starts at 0, so the first trip always passes; each later trip must leave no
		// earlier than the one before it.
		long previous = 0;
		for (TripView view : tripViews()) {
			Trip trip = view.getTrip();
			assertEquals("Harbour", trip.getPartialTrip(0).getOrigin().getName());
			assertEquals("Hospital", trip.getPartialTrip(trip.getPartialTripCount() - 1).getDestination().getName());
			assertTrue(trip.getRealtimeDepartureStamp() >= previous);
			previous = trip.getRealtimeDepartureStamp();
		}
	}

	@Test
	public void tripSearchHintsOnErrors() throws Exception {
		// Identical ends give the identical-stops hint at once, with no request to wait for.
		setEnds(stop("1004", "Harbour"), stop("1004", "Harbour"));
		reshowTab();
		assertEquals(I18n.get("Error_OriginAndDestinationIdentical"), hint());

		// Trams unticked in Settings: Park Road, which only the tram serves, is out of reach.
		CheckBoxPreference tram = (CheckBoxPreference) Robolectric.setupActivity(Settings.class).findPreference("exclMOT_4");
		// The preference's change listener is called directly with false, as an untick in Settings
		// would do.
		tram.getOnPreferenceChangeListener().onPreferenceChange(tram, false);
		setEnds(stop("1004", "Harbour"), stop("1008", "Park Road"));
		reshowTab();
		waitUntil("no trips hint", () -> I18n.get("Error_NoTripsFound").equals(hint()));

		// An ID that is not in the network file yields the no-trips hint.
		setEnds(stop("1004", "Harbour"), stop("9999", "Nowhere"));
		reshowTab();
		waitUntil("no trips hint", () -> I18n.get("Error_NoTripsFound").equals(hint()));

		// With the server stopped, the search fails with a connection error and shows its hint. A
		// new server is then started so that stopStandIn stops a running one.
		efa.stop();
		setEnds(stop("1004", "Harbour"), stop("1006", "Hospital"));
		reshowTab();
		waitUntil("connection hint", () -> I18n.get("Error_Http-2").equals(hint()));
		efa = EfaServer.start(0, "stubs/efa/network.txt");
	}

	@Test
	public void earlierAndLaterAddTripsInDepartureOrder() throws Exception {
		searchTrips(stop("1004", "Harbour"), stop("1006", "Hospital"));
		// Four trips at first: Later adds two, making six, and Earlier adds two more, making
		// eight.
		long firstDeparture = tab.trips.get(0).getRealtimeDepartureStamp();
		long lastDeparture = tab.trips.get(3).getRealtimeDepartureStamp();

		button(I18n.get("Later")).performClick();
		waitUntil("later trips", () -> tab.trips.size() == 6);
		button(I18n.get("Earlier")).performClick();
		waitUntil("earlier trips", () -> tab.trips.size() == 8);
		// The trip list updates before the views do, so the test waits for the views separately.
		waitUntil("trip views", () -> tripViews().size() == 8);

		assertTrue(tab.trips.get(0).getRealtimeDepartureStamp() < firstDeparture);
		assertTrue(tab.trips.get(7).getRealtimeDepartureStamp() > lastDeparture);
		// Strictly increasing departure times across all eight trips, so no two of them are equal.
		for (int i = 1; i < 8; i++) {
			assertTrue(tab.trips.get(i - 1).getRealtimeDepartureStamp() < tab.trips.get(i).getRealtimeDepartureStamp());
		}
		// A trip that is listed already is not added twice.
		tab.addOrdered(tab.trips.get(3));
		assertEquals(8, tab.trips.size());
	}

	@Test
	public void tripDetailsShowEventsAndPageThroughTheTrips() throws Exception {
		searchTrips(stop("1004", "Harbour"), stop("1006", "Hospital"));
		// Clicking a trip switches the tab to its events state, with that trip in the summary
		// view.
		tripViews().get(0).performClick();
		idle();
		assertEquals("TripScreen.Trips.Events", tab.state);
		TripView summary = (TripView) tab.findViewById(R.id.trip_summary);
		assertEquals(tab.trips.get(0), summary.getTrip());
		assertTrue(find(tab.contentList, TripEventView.class).size() >= 4);

		// The next and previous buttons page through tab.trips in order; clicking the summary
		// returns to the list of four.
		tab.findViewById(R.id.next_trip).performClick();
		idle();
		assertEquals(tab.trips.get(1), summary.getTrip());
		tab.findViewById(R.id.previous_trip).performClick();
		idle();
		assertEquals(tab.trips.get(0), summary.getTrip());
		summary.performClick();
		idle();
		assertEquals(4, tripViews().size());
	}

	@Test
	public void dateAndTimeDialogsChooseWhenTripsLeaveOrArrive() throws Exception {
		setEnds(stop("1004", "Harbour"), stop("1007", "Airport"));
		reshowTab();
		waitUntil("trips", () -> tripViews().size() == 4);
		// Today's date plus one day, with the current time kept; at() later sets the time.
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);

		tab.findViewById(R.id.date_picker_button).performClick();
		Dialog dateDialog = ShadowDialog.getLatestDialog();
		((DatePicker) dateDialog.findViewById(R.id.date_picker)).updateDate(tomorrow.get(Calendar.YEAR),
				tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
		dateDialog.findViewById(R.id.ok_button).performClick();
		chooseTime(9, 5);
		// Tomorrow at 09:05:00.000. The first trip may not leave earlier, and it must leave within
		// 20 × 60000 = 1,200,000 ms of that time.
		long nineOFive = at(tomorrow, 9, 5).getTimeInMillis();
		waitUntil("trips from 09:05", () -> tripViews().size() == 4
				&& tab.trips.get(0).getPartialTrip(0).getOrigin().getPlannedTime() >= nineOFive);
		assertEquals("09:05", ((Button) tab.findViewById(R.id.time_picker_button)).getText().toString());
		assertTrue(tab.trips.get(0).getRealtimeDepartureStamp() - nineOFive < 20 * 60000);

		// Trips timed by arrival reach the destination by the chosen time.
		GlobalDataManager.getInstance().saveGlobalValue("DepartureOrArrivalTime", "arr");
		// The arr value is stored before choosing the time, so the search triggered by the dialog
		// goes by arrival time.
		chooseTime(10, 0);
		long ten = at(tomorrow, 10, 0).getTimeInMillis();
		// A first trip leaving before 09:05 shows the new result set has arrived, rather than the
		// departure search from before.
		waitUntil("trips by 10:00", () -> tripViews().size() == 4
				&& tab.trips.get(0).getPartialTrip(0).getOrigin().getPlannedTime() < nineOFive);
		for (Trip trip : tab.trips) {
			assertTrue(trip.getRealtimeArrivalStamp() <= ten);
		}
		// The fourth and last trip must arrive within twenty minutes before 10:00.
		assertTrue(ten - tab.trips.get(3).getRealtimeArrivalStamp() < 20 * 60000);
	}

	/**
	 * Opens the time dialog, sets the hour and minute on its picker and confirms; the search it
	 * starts is awaited by the caller.
	 */
	private void chooseTime(int hour, int minute) {
		tab.findViewById(R.id.time_picker_button).performClick();
		Dialog timeDialog = ShadowDialog.getLatestDialog();
		TimePicker picker = (TimePicker) timeDialog.findViewById(R.id.time_picker);
		picker.setCurrentHour(hour);
		picker.setCurrentMinute(minute);
		timeDialog.findViewById(R.id.ok_button).performClick();
	}

	@Test
	public void fromMyPositionPlansTripsFromTheLocationFix() throws Exception {
		setEnds(null, stop("1007", "Airport"));
		reshowTab();
		// With no origin set, the GPS toggle makes the tab wait for a location fix.
		tab.findViewById(R.id.toggle_gps).performClick();
		idle();
		// A fix at the stand-in's Central Station (WGS84, turned into map coordinates by the server).
		LocationManager locations = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		// Starting from 50°N 10°E, 1000/111320 degrees of latitude moves about 1000 m south, and
		// dividing by 111320·cos 50° moves about 1000 m east.
		fix.setLatitude(50.0 - 1000 / 111320.0);
		fix.setLongitude(10.0 + 1000 / (111320.0 * Math.cos(Math.toRadians(50.0))));
		fix.setAccuracy(5);
		// Both timestamps of the fix are set to now.
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(locations).simulateLocation(fix);
		waitUntil("trips from the position", () -> tripViews().size() > 0);

		Odv current = GlobalDataManager.getInstance().getCurrentOdv();
		// The server's converted coordinates are expected within 5 units, and the first trip has
		// to start from the same X.
		assertEquals(101000, current.getCoordX(), 5);
		assertEquals(201000, current.getCoordY(), 5);
		Trip trip = tab.trips.get(0);
		assertEquals(101000, trip.getPartialTrip(0).getOrigin().getCoordX(), 5);
		assertEquals("Airport", trip.getPartialTrip(trip.getPartialTripCount() - 1).getDestination().getName());
	}

	@Test
	public void departureBoardForAPositionGroupsDeparturesByStopNearestFirst() throws Exception {
		// Between Central Station (316 m) and Harbour (412 m); no other stop within 500 m.
		GlobalDataManager.getInstance().setCurrentOdvCoords(100700, 201100);
		setEnds(null, stop("1007", "Airport"));
		reshowTab();
		((EditText) tab.findViewById(R.id.destination_input)).setText("");
		// Once the destination text is emptied, the position alone leads to two boards; the test
		// waits until the second board has rows too.
		waitUntil("two boards", () -> departureLists().size() == 2 && rows(departureLists().get(1)).size() > 0);

		List<DepartureList> boards = departureLists();
		// Nearest stop first: Central Station comes before Harbour, and each row belongs to its
		// board's stop.
		assertEquals("Central Station", boards.get(0).getDeparturePoint().getName());
		assertEquals("Harbour", boards.get(1).getDeparturePoint().getName());
		for (DepartureList board : boards) {
			for (DepartureView row : rows(board)) {
				Departure departure = row.getDeparture();
				assertEquals(board.getDeparturePoint().getName(), departure.getDeparturePoint().getName());
			}
		}
	}

	@Test
	public void touchingALegWithNotesOpensItsDisruptionList() throws Exception {
		searchTrips(stop("1004", "Harbour"), stop("1007", "Airport"));
		tripViews().get(0).performClick();
		idle();
		TripEventView withNotes = null;
		// The loop keeps the last event whose notes list is not empty.
		for (TripEventView event : find(tab.contentList, TripEventView.class)) {
			if (event.getTripEvent().getNotes() != null && event.getTripEvent().getNotes().size() > 0) {
				withNotes = event;
			}
		}
		assertNotNull(withNotes);
		// A real down and up touch is sent, and the started activity is read from the
		// application's shadow.
		touch(withNotes);

		Intent started = shadowOf(tab.getApplication()).getNextStartedActivity();
		assertEquals(DisruptionList.class.getName(), started.getComponent().getClassName());
		DisruptionList notes = Robolectric.buildActivity(DisruptionList.class, started).setup().get();
		// Exactly one disruption view is expected, and the title has to name route 46A.
		List<DisruptionView> shown = find(notes.findViewById(R.id.disruption_list_content), DisruptionView.class);
		assertEquals(1, shown.size());
		assertEquals("Route 46A diverted", shown.get(0).getNote().getHeader());
		assertTrue(((TextView) notes.findViewById(R.id.action_bar_title_text)).getText().toString().contains("46A"));
	}

	@Test
	public void theSelectedTripsFareOpensTheTicketListForThatTrip() throws Exception {
		// Within zone 1 (children ride free): one fare, shown inline, nothing more to click for.
		searchTrips(stop("1004", "Harbour"), stop("1002", "Market Square"));
		tripViews().get(0).performClick();
		idle();
		// One fare view, with a fare of 2.00 allowed to differ by 0.001, and no prompt to click
		// for more ticket information.
		List<TicketView> fares = find(tab.contentList, TicketView.class);
		assertEquals(1, fares.size());
		assertEquals(1, tab.trips.get(0).getTickets().size());
		assertEquals(2.00f, tab.trips.get(0).getTickets().get(0).getFare(), 0.001);
		assertTrue(texts(tab.contentList).indexOf(I18n.get("ClickForMoreTicketInfo")) < 0);
		// The click stores the trip and its tickets as global values and starts the ticket list
		// with the trip-selected extra.
		fares.get(0).performClick();

		Intent started = shadowOf(tab.getApplication()).getNextStartedActivity();
		assertEquals(TicketListActivity.class.getName(), started.getComponent().getClassName());
		assertTrue(started.hasExtra(TicketListActivity.INTENT_EXTRA_TRIP_SELECTED));
		assertEquals(tab.trips.get(0), GlobalDataManager.getInstance().getGlobalValue("SelectedTrip"));
		assertEquals(tab.trips.get(0).getTickets(), GlobalDataManager.getInstance().getGlobalValue("Tickets"));
		// No ticketing backend is configured: the ticket list opens all the same.
		Activity tickets = Robolectric.buildActivity(TicketListActivity.class, started).setup().get();
		idle();
		// Not finishing means the list stayed open.
		assertFalse(tickets.isFinishing());
	}

	@Test
	public void menuNewShowsRecentTripsAndARecentTripSearchesAgain() throws Exception {
		searchTrips(stop("1004", "Harbour"), stop("1006", "Hospital"));
		// Robolectric's ActivityGroup shadow keeps its own current activity: the shown tab.
		((ShadowActivityGroup) Shadow.extract(main)).setCurrentActivity(tab);
		// Menu item 0 clears Origin and Destination and switches the tab to its recent trips
		// state.
		main.onOptionsItemSelected(new RoboMenuItem(0));
		idle();
		assertEquals(null, GlobalDataManager.getInstance().getGlobalValue("Origin"));
		assertEquals(null, GlobalDataManager.getInstance().getGlobalValue("Destination"));
		assertEquals("TripScreen.Profile.LastTrips", tab.state);
		ListView recent = find(tab.rootView, ListView.class).get(0);
		// The first row of the first ListView, taken from its adapter, is the search just made.
		ConnectionView last = (ConnectionView) recent.getAdapter().getView(0, null, recent);
		assertEquals("Harbour", last.getConnection().getOrigin().getName());

		// Clicking that row sets the ends again and searches, giving the same four trips to
		// Hospital.
		last.performClick();
		waitUntil("trips again", () -> tripViews().size() == 4);
		assertEquals("Hospital", ((Odv) GlobalDataManager.getInstance().getGlobalValue("Destination")).getName());
	}

	// ------------------------------------------------------------------ helpers

	static Odv stop(String id, String name) {
		Odv odv = new Odv();
		odv.setID(id);
		odv.setName(name);
		odv.setType(Odv.TYPE_ODV_STOP);
		return odv;
	}

	/**
	 * A null end removes its key instead of storing a null value.
	 */
	private void setEnds(Odv origin, Odv destination) {
		for (String key : new String[] { "Origin", "Destination" }) {
			Odv odv = key.equals("Origin") ? origin : destination;
			if (odv == null) {
				GlobalDataManager.getInstance().removeGlobalValue(key);
			} else {
				GlobalDataManager.getInstance().saveGlobalValue(key, odv);
			}
		}
	}

	/** As the favourites tab does: the trips tab is shown again and resumes with the new ends. */
	private void reshowTab() throws Exception {
		// Switching to the favourites tab and back makes the trips tab resume with the ends
		// currently stored.
		main.showTab(MainActivity.FAVORITES_TAB_TAG);
		main.showTab(DeparturesAndTrips.TAB_TAG);
		idle();
	}

	/**
	 * Every test that uses this helper expects four trips for its pair of stops.
	 */
	private void searchTrips(Odv origin, Odv destination) throws Exception {
		setEnds(origin, destination);
		reshowTab();
		waitUntil("trips", () -> tripViews().size() == 4);
	}

	/**
	 * Returns the first ListView whose adapter lists stops; if none is shown, the test fails.
	 */
	private OdvListAdapter suggestions() {
		for (ListView list : find(tab.rootView, ListView.class)) {
			if (list.getAdapter() instanceof OdvListAdapter) {
				return (OdvListAdapter) list.getAdapter();
			}
		}
		throw new AssertionError("no stop list shown");
	}

	/**
	 * Returns the index of the first item with that exact name, or -1 when there is none.
	 */
	private static int indexOf(OdvListAdapter adapter, String name) {
		for (int i = 0; i < adapter.getCount(); i++) {
			if (name.equals(((Odv) adapter.getItem(i)).getName())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The row view is built by the adapter without a parent and then clicked; idle runs the work
	 * the click queued.
	 */
	private void pick(OdvListAdapter adapter, String name) throws Exception {
		adapter.getView(indexOf(adapter, name), null, null).performClick();
		idle();
	}

	private List<TripView> tripViews() {
		return find(tab.contentList, TripView.class);
	}

	private List<DepartureList> departureLists() {
		return find(tab.contentList, DepartureList.class);
	}

	private static List<DepartureView> rows(DepartureList board) {
		return find(board, DepartureView.class);
	}

	/**
	 * The first button whose text matches exactly, in tree order.
	 */
	private Button button(String text) {
		for (Button b : find(tab.rootView, Button.class)) {
			if (text.equals(b.getText().toString())) {
				return b;
			}
		}
		throw new AssertionError("no button " + text);
	}

	/**
	 * Includes Buttons, since a Button is a TextView, but leaves out text inside ListViews, which
	 * find does not enter.
	 */
	private static List<String> texts(View root) {
		List<String> texts = new ArrayList<String>();
		for (TextView text : find(root, TextView.class)) {
			texts.add(text.getText().toString());
		}
		return texts;
	}

	/** The text of the hint shown in the content list, or null. */
	private String hint() {
		// The first TextView that is not a Button, in tree order.
		for (TextView text : find(tab.contentList, TextView.class)) {
			if (!(text instanceof Button)) {
				return text.getText().toString();
			}
		}
		return null;
	}

	private static void touch(View view) {
		long now = SystemClock.uptimeMillis();
		// Down and up events at local point (2, 2), 50 ms apart; the idle then runs any handlers
		// posted by the touch.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 2, 2, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 2, 2, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Works on a copy, so the day passed in is left unchanged; seconds and milliseconds are
	 * zeroed, as in 09:05:00.000.
	 */
	private static Calendar at(Calendar day, int hour, int minute) {
		Calendar c = (Calendar) day.clone();
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	/**
	 * Depth-first and including the root itself, regardless of visibility; ListView children are
	 * skipped, so rows are reached only through adapters.
	 */
	static <T extends View> List<T> find(View root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(root)) {
			found.add(type.cast(root));
		}
		if (root instanceof ViewGroup && !(root instanceof ListView)) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				found.addAll(find(group.getChildAt(i), type));
			}
		}
		return found;
	}

	private static void idle() {
		// Runs the tasks already due on the main looper without moving its clock on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void idleFor(long millis) throws InterruptedException {
		// Twenty steps for 1000 ms: each moves the looper clock 50 ms and sleeps 10 ms, giving
		// background threads about 200 ms of real time.
		for (long t = 0; t < millis; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
		}
	}

	/** Lets the main looper run (debounce timers included) while the stand-in answers. */
	private void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
		// 20 seconds of real time. The condition is checked before each step, so a condition that
		// already holds skips straight to the final idle.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
		// One last idle runs work posted by the update that made the condition true.
		idle();
	}
}
