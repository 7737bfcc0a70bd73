/*
 * setUp builds a 480 px square MapView with a tiled base layer, one route line, one point with an
 * icon and a current-position layer, then waits up to 10 s for the map configuration from a local
 * TileServer. The configuration's load callback is what sets it on the map and centres the
 * viewport on (X0, Y0) at the highest zoom. Tests draw the view into bitmaps and check pixels
 * whose screen positions follow from map offsets: at zoom 8 one map unit is one pixel, the centre
 * is pixel (240, 240) and larger y lies further down.
 */
package com.ixvatro.common.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.ixvatro.common.R;
import com.ixvatro.common.map.layer.CurrentPositionLayer;
import com.ixvatro.common.map.layer.LineLayer;
import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.map.layer.PointLayer;
import com.ixvatro.common.map.layer.RotatableLayer;
import com.ixvatro.common.map.layer.TiledLayer;
import com.ixvatro.common.map.tooltip.Tooltip;
import com.ixvatro.common.map.tooltip.TooltipItem;
import com.ixvatro.common.map.tooltip.TooltipItemClickListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.storage.ExternalStorageManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Route;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.tiles.TileServer;

/**
 * The map as the guidance screen's walk view builds it (HermesWalkITView.setExpanded), against the
 * tile server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class MapViewTest {

	/**
	 * Also the layout size, which puts the centre at pixel (240, 240).
	 */
	private static final int SIZE = 480;
	private static final double X0 = 101000, Y0 = 201000; // Central Station of the EFA stand-in
	/**
	 * Opaque, so drawn route pixels compare equal to it exactly.
	 */
	private static final int ROUTE_COLOR = 0xff1565c0;

	private TileServer server;
	private Activity activity;
	private MapView mapView;
	private PointLayer pointLayer;
	private final Odv point = new Odv();
	/**
	 * Counts postInvalidate calls on the map.
	 */
	private int repaints = 0;

	@Before
	public void buildWalkViewMap() throws Exception {
		server = new TileServer(0);
		AppConfig.getInstance().Map_Layer1_BaseUrl = server.getBaseUrl();
		AppConfig.getInstance().Map_Layer1_ConfigFile = server.getConfigUrl(true);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ExternalStorageManager.getInstance().setExternalStoragePresent(true);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Set before ImageHelper.getBitmap loads the point's icon below.
		ImageHelper.PACKAGE = activity.getPackageName();

		final Route route = new Route();
		// Two legs in map units: 200 east from (X0, Y0), then 150 in +y; at zoom 8 they run from
		// pixel (240, 240) to (440, 240) and on to (440, 390).
		route.addPoint((float) X0, (float) Y0);
		route.addPoint((float) X0 + 200, (float) Y0);
		route.addPoint((float) X0 + 200, (float) Y0 + 150);

		// as HermesWalkITView.setExpanded does, except that the map exists before the
		// configuration arrives
		final CountDownLatch loaded = new CountDownLatch(1);
		// A one-slot array lets the callback reach the configuration whose constructor it is
		// passed to; the callback then sets it on the map, centres on (X0, Y0) at the highest zoom
		// and releases the latch.
		final MapConfiguration[] config = new MapConfiguration[1];
		config[0] = new MapConfiguration(AppConfig.getInstance().Map_Layer1_ConfigFile, new Runnable() {
			public void run() {
				mapView.setMapConfiguration(config[0]);
				mapView.setViewport(X0, Y0, config[0].getMaxZoomlevel());
				loaded.countDown();
			}
		});
		RelativeLayout container = new RelativeLayout(activity);
		// Counts repaint requests so the heartbeat can be checked without drawing.
		mapView = new MapView(activity, config[0], false) {
			@Override
			public void postInvalidate() {
				repaints++;
				super.postInvalidate();
			}
		};
		mapView.setMapRotating(true);
		mapView.addLayer(new TiledLayer(activity, container, config[0], AppConfig.getInstance().Map_Layer1_BaseUrl,
				AppConfig.getInstance().Map_Layer1_Extension, false, "map", true));
		LineLayer lineLayer = new LineLayer(activity, config[0]);
		lineLayer.addPath(route, ROUTE_COLOR, false);
		mapView.addLayer(lineLayer);
		pointLayer = new PointLayer(activity, config[0], R.style.TooltipView, false, false);
		point.setName("Turn left");
		point.setCoords(X0 + 200, Y0 + 150);
		point.setIcon(ImageHelper.getBitmap(activity, "turn_instruction"));
		pointLayer.addPoint(point, false);
		mapView.addLayer(pointLayer);
		mapView.addLayer(new CurrentPositionLayer(activity, config[0], 0x11ff0000, 0xffff0000, true));
		// Current position 100 left of and 60 below the centre, pixel (140, 300) at zoom 8.
		GlobalDataManager.getInstance().setCurrentOdvCoords(X0 - 100, Y0 + 60);

		container.addView(mapView, new RelativeLayout.LayoutParams(SIZE, SIZE));
		activity.setContentView(container);
		// Measured and laid out by hand at 480 by 480, so the map has its size before the
		// configuration arrives.
		container.measure(View.MeasureSpec.makeMeasureSpec(SIZE, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(SIZE, View.MeasureSpec.EXACTLY));
		container.layout(0, 0, SIZE, SIZE);
		config[0].startLoading(activity);
		// setUp fails if the load callback has not run within 10 s.
		assertTrue("configuration loaded", loaded.await(10, TimeUnit.SECONDS));
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private Bitmap draw() {
		// Draws the current state once into a fresh bitmap, without waiting for tiles.
		Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
		mapView.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** Draws until the tiles have come in and faded in. */
	private Bitmap drawWithTiles(int tileShade) throws InterruptedException {
		// Redraws every 50 ms for up to 10 s until the pixels 2 px in from the top-left and
		// bottom-right corners both show the zoom's tile colour; on timeout it returns the last
		// frame without failing.
		Bitmap bitmap = draw();
		long end = System.currentTimeMillis() + 10000;
		while ((bitmap.getPixel(2, 2) != tileShade || bitmap.getPixel(SIZE - 3, SIZE - 3) != tileShade)
				&& System.currentTimeMillis() < end) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS); // the fade-in's clock
			bitmap = draw();
		}
		return bitmap;
	}

	private static int shade(int zoom) {
		// Tile colour per zoom: red 215 - 10z, green 235 - 6z, blue 200 - 12z, fully opaque; zoom
		// 8 gives (135, 187, 104), zoom 7 gives (145, 193, 116).
		return 0xff000000 | ((215 - 10 * zoom) << 16) | ((235 - 6 * zoom) << 8) | (200 - 12 * zoom);
	}

	private void tap(int x, int y) {
		// A down and an up at the same pixel 50 ms apart, the form of tap these tests send.
		long t = SystemClock.uptimeMillis();
		mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void drawsTilesRoutePointsAndCurrentPositionAtTheirScreenPositions() throws Exception {
		// the highest zoom level shows one map unit per pixel, centred on the route's start
		assertEquals(8, mapView.getZoomlevel());
		Bitmap bitmap = drawWithTiles(shade(8));
		// Written under target for inspection; the assertions read the bitmap in memory.
		File png = new File("target/map-walkview.png");
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		assertEquals(shade(8), bitmap.getPixel(2, 2));
		// Each offset from the centre is in map units at one pixel per unit: 100 along the first
		// leg, then 70 down the second.
		assertEquals(ROUTE_COLOR, bitmap.getPixel(240 + 100, 240)); // on the first leg
		assertEquals(ROUTE_COLOR, bitmap.getPixel(240 + 200, 240 + 70)); // on the second leg
		Bitmap icon = point.getIcon();
		// The icon is centred on its point at (440, 390): the screen pixel there equals the icon's
		// own centre pixel.
		assertEquals(icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2), bitmap.getPixel(240 + 200, 240 + 150));
		// The current position lands at (140, 300); its colour has the same value as ROUTE_COLOR,
		// but that pixel lies off the route.
		assertEquals(Color.rgb(21, 101, 192), bitmap.getPixel(240 - 100, 240 + 60)); // compass icon

		// attached to the window, the map is repainted on the main loop's heartbeat
		int before = repaints;
		// 3.1 s of main looper time must bring at least one repaint request.
		shadowOf(Looper.getMainLooper()).idleFor(3100, TimeUnit.MILLISECONDS);
		assertTrue(repaints > before);
	}

	@Test
	public void tapOnAPointShowsItsTooltipAndATapOnItsItemReportsItAndHidesIt() throws Exception {
		point.setDescription("Walk 200 m along Market Street");
		pointLayer.setTooltipItems(Collections.singletonList(new TooltipItem(point.getDescription())));
		// Filled by the listener with the clicked item's index; -1 means nothing was clicked.
		final int[] clickedItem = { -1 };
		pointLayer.setTooltipListener(new TooltipItemClickListener() {
			public void onTooltipItemClicked(Tooltip tooltip, TooltipItem item, int index) {
				clickedItem[0] = index;
			}

			public void onTooltipClicked(Tooltip tooltip) {
			}
		});
		draw();
		// Taps the point's pixel at (440, 390).
		tap(240 + 200, 240 + 150);
		Bitmap bitmap = draw();
		for (int i = 0; i < 8; i++) bitmap = draw(); // the tooltip grows over a few frames
		// the bubble ends 20 px above the point; its item (the description) ends 5 px above that
		assertEquals(Color.WHITE, bitmap.getPixel(240 + 200, 240 + 150 - 22));

		// Tapping at (440, 360), 30 px above the point, must hit the item at index 0.
		tap(240 + 200, 240 + 150 - 30);
		assertEquals(0, clickedItem[0]);
		// Afterwards pixel (440, 368) shows the route again, since the second leg passes there, so
		// the bubble is gone.
		assertEquals(ROUTE_COLOR, draw().getPixel(240 + 200, 240 + 150 - 22));
	}

	@Test
	public void zoomAndScrollMoveTheLayers() throws Exception {
		mapView.zoomIn(); // already at the highest level
		assertEquals(8, mapView.getZoomlevel());
		mapView.zoomOut(); // half a pixel per map unit
		assertEquals(7, mapView.getZoomlevel());
		Bitmap bitmap = drawWithTiles(shade(7));
		Bitmap icon = point.getIcon();
		int iconColor = icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2);
		// At zoom 7 offsets halve: the point at (+200, +150) draws at pixel (340, 315).
		assertEquals(iconColor, bitmap.getPixel(240 + 100, 240 + 75));

		mapView.scrollSmoothlyTo(X0 + 200, Y0 + 150);
		// The scroll only completes as looper time passes, so 5 s are idled before the centre is
		// checked.
		shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
		assertEquals(X0 + 200, mapView.getCenter().getCoordX(), 1);
		assertEquals(Y0 + 150, mapView.getCenter().getCoordY(), 1);
		// With the point at the centre its icon covers pixel (240, 240).
		assertEquals(iconColor, draw().getPixel(240, 240));

		// moving by pixels turns them into map units of the zoom level and by the map's rotation
		mapView.moveViewByPixels(10, 0);
		// At zoom 7, 10 px is 20 map units, moving the centre from X0 + 200 to X0 + 220.
		assertEquals(X0 + 220, mapView.getCenter().getCoordX(), 1);
		mapView.turnRotationOn();
		mapView.setMapRotation(90);
		// Turned 90 degrees, the same 10 px move changes y by 20 (Y0 + 150 to Y0 + 170) and leaves
		// x as it was.
		mapView.moveViewByPixels(10, 0);
		assertEquals(X0 + 220, mapView.getCenter().getCoordX(), 1);
		assertEquals(Y0 + 170, mapView.getCenter().getCoordY(), 1);
		// Rotating (1, 0) by 90 degrees gives (0, -1).
		assertEquals(0, RotatableLayer.getRotatedX(1, 0, 90), 1e-6);
		assertEquals(-1, RotatableLayer.getRotatedY(1, 0, 90), 1e-6);
	}
}
