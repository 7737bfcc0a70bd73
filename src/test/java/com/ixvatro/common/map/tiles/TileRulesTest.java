/*
 * Checks three tile rules without a map view. The first is which tile keys, written as
 * row_column_zoom, a route needs at a zoom level. The second is that aborting a downloader reports
 * and drops the requests still queued. The third is that the memory cache evicts the least
 * recently used bitmap once its byte budget is exceeded.
 */
package com.ixvatro.common.map.tiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.ixvatro.common.http.HttpListenerHelper;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.efa.basic.RoutePoint;

import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.tiles.TileServer;

@RunWith(RobolectricTestRunner.class)
public class TileRulesTest {

	@Test
	public void routeNeedsTheTilesWithin500UnitsClampedToTheGrid() {
		// The configuration is never loaded, so its null callback is never run. Zoom level 2 is
		// added by hand as a 4x4 grid with 1000 real units per tile.
		MapConfiguration config = new MapConfiguration("x.xml", null);
		MapConfiguration.ZoomlevelConfiguration zoom = config.new ZoomlevelConfiguration();
		zoom.numberOfTilesX = zoom.numberOfTilesY = 4;
		zoom.tilePixelWidth = zoom.tilePixelHeight = 256;
		zoom.realWidth = zoom.realHeight = 4000;
		config.addZoomlevelConfig(2, zoom);

		// For the point (1500, 2500) with a 500-unit margin, x spans 1000..2000 (columns 1 and 2)
		// and y spans 2000..3000 (rows 2 and 3), which gives four keys.
		assertEquals(new TreeSet<String>(Arrays.asList("2_1_2", "2_2_2", "3_1_2", "3_2_2")),
				TileDownloader.tilesForRoute(Arrays.asList(new RoutePoint(1500, 2500)), config, 2));
		// For (100, 100), the span -400..600 is clamped to column and row 0. For (3900, 3900), the
		// span 3400..4400 reaches column 4, which is clamped to 3.
		assertEquals(new TreeSet<String>(Arrays.asList("0_0_2", "3_3_2")),
				TileDownloader.tilesForRoute(Arrays.asList(new RoutePoint(100, 100), new RoutePoint(3900, 3900)), config, 2));
	}

	@Test
	public void abortingTheDownloaderDropsTheTilesStillQueued() throws Exception {
		TileServer server = new TileServer(0);
		// The URL is kept after the server stops, so requests go to an address where nothing
		// answers and keep failing.
		String nothingListens = server.getBaseUrl();
		server.stop();
		final List<String> aborted = new CopyOnWriteArrayList<String>();
		TileDownloader downloader = new TileDownloader(new HttpListenerHelper() {
			@Override
			public void onAborted(HttpRequest request) {
				aborted.add(((TileRequest) request).getKey());
			}
		}, new MdvTileStorageFormatter(nothingListens, 100, "png"));
		// This queues six tiles of row 0 at zoom level 3.
		for (int column = 0; column < 6; column++) {
			downloader.requestTile("0_" + column + "_3", false);
		}
		// two requests run (retrying for a while), the others wait in RequestManager's queue
		downloader.abortRunningRequests();
		// Only the four queued keys are required; the failure message prints every key reported.
		assertTrue(aborted.toString(), aborted.containsAll(Arrays.asList("0_2_3", "0_3_3", "0_4_3", "0_5_3")));
		assertEquals(0, downloader.queueSize());
	}

	@Test
	public void memoryCacheEvictsTheLeastRecentlyUsedTile() {
		// The static limit is saved so that the finally block can restore it for other tests.
		int max = TileMemoryProvider.MAX_MEMORY_BYTES;
		TileMemoryProvider.MAX_MEMORY_BYTES = 1000; // three 10x10 tiles (300 bytes each)
		try {
			TileMemoryProvider memory = new TileMemoryProvider();
			Bitmap b = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
			memory.updateTile("a", Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
			memory.updateTile("b", b);
			memory.updateTile("c", Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
			// Touching a makes it more recent than c. Adding d would hold four tiles, above the
			// 1000-byte limit, so b, now the least recently used, is evicted.
			memory.touchTile("a");
			memory.updateTile("d", Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));

			assertFalse(memory.hasTile("b"));
			// The evicted bitmap is recycled, not just dropped from the cache.
			assertTrue(b.isRecycled());
			assertTrue(memory.hasTile("a") && memory.hasTile("c") && memory.hasTile("d"));
			// The three tiles left match the 900 bytes expected.
			assertEquals(900, memory.getUsedMemory());
		} finally {
			TileMemoryProvider.MAX_MEMORY_BYTES = max;
		}
	}
}
