/*
 * Runs the guidance screen end to end on Robolectric. setUp starts a local EfaServer and
 * TileServer, points the app config at them, grants location permissions, enables GPS and gives
 * GlobalDataManager the app context. The test plans a trip for now, stores it with its origin and
 * destination as global values, binds a real HERMESService and builds HermesActivity, then moves
 * the guidance clock with setHermesTime and feeds GPS fixes through moveTo. Progress is checked by
 * polling: await idles the main looper and re-checks a condition on spoken text, the expanded card
 * or pixels the map draws.
 */
package com.ixvatro.common.hermes.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.hermes.GuidanceTrips;
import com.ixvatro.common.hermes.HERMESService;
import com.ixvatro.common.hermes.HermesTripEvent;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.map.MapView;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TripEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.efa.EfaServer;
import stubs.tiles.TileServer;

/**
 * The guidance screen started by intent with a trip planned "now" against the EFA stand-in (walk to
 * Harbour, bus 46A to University), fed positions along it through the location manager.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HermesActivityTest {

	/**
	 * Holds the network file written by startServer; deleted after each test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private EfaServer efa;
	private TileServer tiles;
	private Application app;
	private LocationManager locationManager;
	/**
	 * Read from the activity by reflection once it is built; the helpers that use it work only
	 * after that.
	 */
	private HermesActivityController controller;

	@Before
	public void setUp() throws Exception {
		efa = GuidanceTrips.startServer(folder.getRoot());
		tiles = new TileServer(0);
		// Set before the activity builds its map, so tiles and map configuration come from the
		// local server.
		AppConfig.getInstance().Map_Layer1_BaseUrl = tiles.getBaseUrl();
		AppConfig.getInstance().Map_Layer1_ConfigFile = tiles.getConfigUrl(false);
		app = RuntimeEnvironment.getApplication();
		// Both location permissions are granted up front so the screen can request updates without
		// being refused.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// moveTo sends GPS fixes, so that provider is enabled here.
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		GlobalDataManager.getInstance().setContext(app);
		GlobalDataManager.getInstance().stopLocationListeners(); // none left from earlier tests
		I18n.setLanguage(app.getString(R.string.client_language)); // as the main screen does
	}

	@After
	public void tearDown() {
		efa.stop();
		tiles.stop();
	}

	private static void await(Callable<Boolean> condition) throws Exception {
		// Up to 500 tries 20 ms apart, about 10 s of sleeping, idling the main looper before each
		// check so posted UI work has run; on timeout it throws AssertionError.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			Thread.sleep(20);
		}
		throw new AssertionError("condition not met");
	}

	/** A GPS fix at the map point, which the stand-in turns into map coordinates. */
	private void moveTo(final double x, final double y) throws Exception {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		// Map y is metres southward and x metres eastward from (100000, 200000) at 50° N, 10° E,
		// at 111320 m per degree, with longitude stretched by 1/cos 50°; START (100300, 201400)
		// becomes about 49.98742° N, 10.00419° E.
		location.setLatitude(50 - (y - 200000) / 111320);
		location.setLongitude(10 + (x - 100000) / (111320 * Math.cos(Math.toRadians(50))));
		location.setAccuracy(5);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(locationManager).simulateLocation(location);
		await(new Callable<Boolean>() {
			public Boolean call() {
				Odv current = GlobalDataManager.getInstance().getCurrentOdv();
				// Waits until the app's current position is within 1 m of the target on both axes,
				// which also checks the round trip through latitude and longitude.
				return Math.abs(current.getCoordX() - x) < 1 && Math.abs(current.getCoordY() - y) < 1;
			}
		});
		// the next guidance heartbeat hands the position to the engine
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
	}

	private void awaitSpoken(final String text) throws Exception {
		await(new Callable<Boolean>() {
			public Boolean call() {
				// List.contains matches whole entries, so the text must equal one spoken string,
				// not be part of one.
				return spoken().contains(text);
			}
		});
	}

	private static List<String> spoken() {
		// Reads only the most recently created TextToSpeech; anything a previous instance said is
		// not in this list.
		return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
	}

	private void awaitExpanded(final Class<? extends HermesBasicView> card) throws Exception {
		await(new Callable<Boolean>() {
			public Boolean call() {
				// True once the card at the controller's expanded index is of the given class.
				return card.isInstance(controller.views.get(controller.expandedViewIndex));
			}
		});
	}

	private long departure() {
		// Boarding time from the events the service is guiding, so it follows the trip actually
		// planned for now.
		for (HermesTripEvent e : controller.hermesControl.getTripEventsOfCurrentTrip())
			if (e.getTripEvent().getAction() == TripEvent.Action.ENTER_VEHICLE)
				return e.getTripEvent().getTime();
		throw new AssertionError("no boarding");
	}

	@Test
	public void guidesTheSelectedTripFromStartToDestination() throws Exception {
		// -1 plans for now, so every time set below is an offset from the real departure.
		Trip trip = GuidanceTrips.plan(-1);
		// Stored before the service and activity are created, so they are in place when the screen
		// starts.
		GlobalDataManager.getInstance().saveGlobalValue("SelectedTrip", trip);
		GlobalDataManager.getInstance().saveGlobalValue("Origin", GuidanceTrips.origin());
		GlobalDataManager.getInstance().saveGlobalValue("Destination", GuidanceTrips.destination());
		HERMESService service = Robolectric.setupService(HERMESService.class);
		// Registers this service's binder for the service intent, so a bindService for it from the
		// activity gets connected to this instance.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, HERMESService.class),
				new ComponentName(app, HERMESService.class), service.onBind(null));

		HermesActivity activity = Robolectric.buildActivity(HermesActivity.class, new Intent(app, HermesActivity.class))
				.setup().get();
		// Calls the screen's TextToSpeech init listener directly with SUCCESS.
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		controller = ReflectionHelpers.getField(activity, "controller");

		// welcome, walk to Harbour, bus 46A, get off at University, destination
		ViewGroup cards = (ViewGroup) activity.findViewById(R.id.scrollview_content);
		assertEquals(5, cards.getChildCount());
		assertTrue(controller.views.get(controller.expandedViewIndex) instanceof HermesWelcomeView);
		shadowOf(Looper.getMainLooper()).idle();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The first notification posted must carry the running text.
		Notification running = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals(app.getString(R.string.hermes_is_running), shadowOf(running).getContentText());

		// the welcome card gives way to the walk with its map
		controller.hermesControl.setHermesTime(departure() - 5 * 60000L, System.currentTimeMillis());
		// Five minutes before departure; 11 s of looper time lets the delayed UI steps due by then
		// run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		awaitExpanded(HermesWalkITView.class);
		final ViewGroup walk = (ViewGroup) controller.views.get(controller.expandedViewIndex);
		// before any position comes in, the map draws the walk's route
		final int route = app.getColor(R.color.mot100);
		await(new Callable<Boolean>() {
			public Boolean call() {
				// The expanded walk card's second child holds the map; width greater than zero is
				// required because an unlaid-out map cannot be drawn into a bitmap.
				ViewGroup container = (ViewGroup) walk.getChildAt(1);
				for (int i = 0; i < container.getChildCount(); i++)
					if (container.getChildAt(i) instanceof MapView && container.getChildAt(i).getWidth() > 0) {
						MapView map = (MapView) container.getChildAt(i);
						Bitmap drawn = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
						map.draw(new Canvas(drawn));
						for (int x = 0; x < drawn.getWidth(); x++)
							for (int y = 0; y < drawn.getHeight(); y++)
								if (drawn.getPixel(x, y) == route)
									return true;
					}
				return false;
			}
		});

		moveTo(GuidanceTrips.START_X, GuidanceTrips.START_Y);
		// First a fix at the start, then one 150 m beside the walk; leaving the route must be both
		// spoken and shown as visible text in the card.
		moveTo(100450, 201300); // 150 m beside the walk
		awaitSpoken("You have left the route.");
		await(new Callable<Boolean>() {
			public Boolean call() {
				ViewGroup container = (ViewGroup) walk.getChildAt(1);
				for (int i = 0; i < container.getChildCount(); i++)
					if (container.getChildAt(i) instanceof TextView && container.getChildAt(i).isShown()
							&& app.getString(R.string.hermes_off_track).equals(((TextView) container.getChildAt(i)).getText().toString()))
						return true;
				return false;
			}
		});
		moveTo(100300, 201240); // back on it, 40 m before Harbour
		// Back on the route, the walk's end is announced; an entry equal to "Harbour" is enough.
		awaitSpoken("Harbour");

		controller.hermesControl.setHermesTime(departure() - 60000L, System.currentTimeMillis());
		// A minute before departure at Harbour, the public transport card must expand and an entry
		// "Airport" be spoken.
		moveTo(100300, 201200); // at Harbour, the bus is a minute away
		awaitExpanded(HermesPublicTransportView.class);
		awaitSpoken("Airport");

		controller.hermesControl.setHermesTime(departure() + 5000L, System.currentTimeMillis());
		// Five seconds after departure, a fix 5 m from Harbour counts as boarding, so the get-off
		// card expands.
		moveTo(100300, 201205); // boarding
		awaitExpanded(HermesExitVehicleView.class);

		controller.hermesControl.setHermesTime(departure() + 9 * 60000L, System.currentTimeMillis());
		// Nine minutes in, 390 m before University, getting off is announced by name; the
		// following fix at University ends guidance with the destination card.
		moveTo(102100, 201750); // 390 m before University
		awaitSpoken("University");
		moveTo(102400, 202000);
		awaitSpoken("You have reached your destination.");
		awaitExpanded(HermesDestinationView.class);
		TextView destination = (TextView) activity.findViewById(R.id.destination_label);
		// startsWith, because the label may carry more text after the fixed part.
		assertTrue(destination.getText().toString().startsWith(app.getString(R.string.destination_reached)));

		// Finishing and idling runs the screen's tear-down within the test.
		activity.finish();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
