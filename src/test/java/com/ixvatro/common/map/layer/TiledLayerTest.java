/*
 * Tests the map's tile layer against a local stub tile server under Robolectric. They cover
 * loading a map configuration in both of its forms, falling back to a cached configuration,
 * emptying the file tile cache when the configuration changes, and fetching, caching and drawing
 * tiles. Each test gets a new server before it and a stop after it, and every URL is taken from
 * that server. The work finishes on background threads and posts back to the main thread, so
 * several tests poll against a ten-second deadline and idle the Robolectric main looper between
 * checks.
 */
package com.ixvatro.common.map.layer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.ixvatro.common.map.tiles.TileFileSystemProvider;
import com.ixvatro.common.util.storage.ExternalStorageManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.tiles.TileServer;

/**
 * Native graphics mode makes drawn bitmaps hold real pixels and lets PNG compression really run,
 * so the tests can read colours back with getPixel.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TiledLayerTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private TileServer server;

	@Before
	public void startServer() throws Exception {
		server = new TileServer(0);
		// The file tile cache tests write to storage, so storage is marked present both in
		// Robolectric's environment and in the app's own storage manager.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ExternalStorageManager.getInstance().setExternalStoragePresent(true);
	}

	@After
	public void stopServer() {
		// This also runs when a test has already stopped the server itself.
		server.stop();
	}

	/**
	 * This blocks until the configuration's completion callback counts the latch down, and fails
	 * the calling test if that takes more than ten seconds. The returned configuration is
	 * therefore always fully loaded.
	 */
	static MapConfiguration load(String url, Context context) throws InterruptedException {
		final CountDownLatch loaded = new CountDownLatch(1);
		MapConfiguration config = new MapConfiguration(url, new Runnable() {
			public void run() {
				loaded.countDown();
			}
		});
		config.startLoading(context);
		assertTrue("configuration loaded", loaded.await(10, TimeUnit.SECONDS));
		return config;
	}

	@Test
	public void configurationIsLoadedFromTheServerInBothForms() throws Exception {
		// The same checks run for the plain form (false) and the JavaScript form (true) of the
		// configuration URL, so both parsers must give the same zoom level 3.
		for (boolean javaScript : new boolean[] { false, true }) {
			MapConfiguration config = load(server.getConfigUrl(javaScript), context);
			assertEquals(TileServer.MAX_ZOOMLEVEL, config.getMaxZoomlevel());
			MapConfiguration.ZoomlevelConfiguration zoom = config.getZoomlevel(3);
			assertEquals(8, zoom.numberOfTilesX);
			assertEquals(256, zoom.tilePixelHeight);
			assertEquals(TileServer.ORIGIN_Y, zoom.realOffsetY, 0);
			assertEquals(TileServer.SIZE, zoom.realWidth, 0);
			// The real tile width is the real width split over the eight tiles across, here SIZE /
			// 8.
			assertEquals(TileServer.SIZE / 8, zoom.getRealTileWidth(), 0);
		}
	}

	@Test
	public void aJavaScriptConfigurationLoadsFromTheCacheWhenTheServerIsGone() throws Exception {
		String url = server.getConfigUrl(true);
		// The first load reaches the server and fills the cache. The second load, made after the
		// server stops, must still finish within the timeout and give the same maximum zoom level.
		load(url, context);
		server.stop();
		assertEquals(TileServer.MAX_ZOOMLEVEL, load(url, context).getMaxZoomlevel());
	}

	@Test
	public void aChangedConfigurationEmptiesTheTileCacheWhichThenGoesOnCaching() throws Exception {
		String url = server.getConfigUrl(false);
		// A different configuration text is stored under this URL as the last known state, so the
		// configuration loaded next counts as changed.
		ProfileManager.getInstance(context).setStatePreference(url, "<mapConfig/>");
		TileFileSystemProvider files = new TileFileSystemProvider(context);
		java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
		// A 4x4 PNG stands in for a tile's bytes, and it is stored under the key 0_0_0.
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		byte[] tile = png.toByteArray();
		files.updateTile("0_0_0", tile);
		assertTrue(files.hasTile("0_0_0"));

		load(url, context);
		// The cache is emptied asynchronously, so the loop polls for up to ten seconds and idles
		// the main looper each time so that posted work can run.
		long end = System.currentTimeMillis() + 10000;
		while (files.hasTile("0_0_0") && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(files.hasTile("0_0_0"));
		for (int i = 0; i < 20; i++) { // lets the cleaning task post its end to the main thread
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// A tile written after the cleaning has ended must stay, which shows the cache still works
		// after being emptied.
		files.updateTile("1_1_1", tile);
		assertTrue(files.hasTile("1_1_1"));
	}

	@Test
	public void tilesAreFetchedCachedInMemoryAndOnFileAndDrawn() throws Exception {
		MapConfiguration config = load(server.getConfigUrl(true), context);
		Odv center = new Odv();
		center.setCoords(TileServer.ORIGIN_X + 20000, TileServer.ORIGIN_Y + 30000);
		// This is the opaque ARGB colour that drawn level 3 tiles are expected to show.
		int shadeOfLevel3 = 0xff000000 | (185 << 16) | (217 << 8) | 164;

		TiledLayer layer = new TiledLayer(context, new View(context), config, server.getBaseUrl(), "png", false, "map", false);
		layer.setSize(300, 300);
		// The 300x300 view is centred on the point at zoom level 3.
		layer.updateViewport(center, 3);
		Bitmap screen = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		long end = System.currentTimeMillis() + 10000;
		// Tiles arrive asynchronously, so the layer is redrawn every 50 ms until the bottom-left
		// pixel shows the expected colour. Opposite corners are checked so that the whole screen,
		// which spans several tiles, is covered.
		while (screen.getPixel(5, 295) != shadeOfLevel3 && System.currentTimeMillis() < end) {
			layer.draw(new Canvas(screen));
			Thread.sleep(50);
		}
		assertEquals(shadeOfLevel3, screen.getPixel(5, 295));
		assertEquals(shadeOfLevel3, screen.getPixel(295, 5));
		// the centre's tile, row 30000/8192 = 3 and column 20000/8192 = 2, is in memory
		assertNotNull(layer.tileManager.getTileAsynchronously("3_2_3", true));

		// without the server, a new layer draws the tiles from the file cache at once
		server.stop();
		TiledLayer offline = new TiledLayer(context, new View(context), config, server.getBaseUrl(), "png", false, "map", false);
		offline.setSize(300, 300);
		offline.updateViewport(center, 3);
		Bitmap again = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		// There is a single draw with no waiting, so the centre pixel can match only if the tile
		// is already available without the server.
		offline.draw(new Canvas(again));
		assertEquals(shadeOfLevel3, again.getPixel(150, 150));
	}
}
