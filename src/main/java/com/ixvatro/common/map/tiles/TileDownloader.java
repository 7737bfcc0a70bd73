/*
 * Works out which map tiles cover a route and requests them over HTTP, skipping keys already in
 * flight. requestTile records the key, builds the URL through the storage formatter, remembers the
 * request ID and enqueues the request in RequestManager with this object as its listener. The
 * response and abort callbacks drop the key from requestedTiles and forward to the wrapped
 * listener. clearQueue and abortRunningRequests forget pending keys so the same tiles can be
 * requested again.
 */
package com.ixvatro.common.map.tiles;

import android.os.SystemClock;
import android.util.Log;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.RequestManager;
import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.util.RingBuffer;
import com.ixvatro.efa.basic.RoutePoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.acra.ErrorReporter;

public class TileDownloader implements IHttpListener {
	
	private static final String LOG_TAG = "TileDownloader";
	
	/**
	 * abortRunningRequests can cancel only the IDs this buffer still holds, and of those only the
	 * requests still waiting in RequestManager's queue.
	 */
	RingBuffer<Long> requestIDs = new RingBuffer<Long>( 200 );
	/**
	 * Gets callbacks after requestedTiles has been updated. It is called without a null check, so
	 * it must be set.
	 */
	private  IHttpListener       listener = null;
	/**
	 * Keys requested but not yet answered or aborted. requestTile also locks this list so its
	 * check-and-add happens as one step.
	 */
	private final List<String> requestedTiles = Collections.synchronizedList(new ArrayList<String>());
	private ITiletStorageFormatter tileStorageFormatter = null;
	
	
	
	public TileDownloader( IHttpListener listener, ITiletStorageFormatter tileStorageFormatter ) {
		this.tileStorageFormatter = tileStorageFormatter;
		this.listener = listener;
	}
	
	/**
	 * For each point, a square reaching 500 units to each side is shifted by the zoom offset and
	 * divided by the tile size, giving a column and row range clamped to the grid. Example: with
	 * tile width 250 and offset 0, x=1200 spans 700 to 1700, so columns 2 to 6. The TreeSet drops
	 * duplicate keys and keeps them sorted.
	 */
	public static Set<String> tilesForRoute(List<RoutePoint> route, MapConfiguration mapConfig, int zoomLevel ) { 
		
		long begin = SystemClock.elapsedRealtime();
		 
		Set<String> tiles = new TreeSet<String>();	
		 
		MapConfiguration.ZoomlevelConfiguration zoom = mapConfig.getZoomlevel( zoomLevel );
		
		int pColumn1 = -1;
		int pRow1    = -1;
		int pColumn2 = -1;
		int pRow2    = -1;
		 
		for( RoutePoint routePoint:route ) {
			double x1 = routePoint.x - 500d;
			double y1 = routePoint.y - 500d;
			double x2 = routePoint.x + 500d;
			double y2 = routePoint.y + 500d;
			
			x1 = x1 - zoom.realOffsetX;
			y1 = y1 - zoom.realOffsetY;
			x2 = x2 - zoom.realOffsetX;
			y2 = y2 - zoom.realOffsetY;
			
			// The cast truncates toward zero, so -100/250 becomes column 0. The clamps below catch
			// larger negative values and values past the grid.
			int column1 = (int) (x1 / zoom.getRealTileWidth());
			int row1 = (int) (y1 / zoom.getRealTileHeight());
			int column2 = (int) (x2 / zoom.getRealTileWidth());
			int row2 = (int) (y2 / zoom.getRealTileHeight());
			
			column1 = Math.max(0, column1); 
			column1 = Math.min(column1, zoom.numberOfTilesX - 1);
			row1 = Math.max(0, row1); 
			row1 = Math.min(row1, zoom.numberOfTilesY - 1);
			
			column2 = Math.max(0, column2); 
			column2 = Math.min(column2, zoom.numberOfTilesX - 1);
			row2 = Math.max(0, row2); 
			row2 = Math.min(row2, zoom.numberOfTilesY - 1);
			
			// When the box covers the same tiles as the previous point, the loops are skipped. The
			// set would ignore those keys anyway.
			if(column1 != pColumn1 || row1 != pRow1 || column2 != pColumn2 || row2 != pRow2) {
				for ( int i=column1; i<=column2; i++) {
					for ( int j=row1; j<=row2; j++) {
						// Key format is row_column_zoom; row 3, column 5 at zoom 2 gives "3_5_2".
						String key = j +"_" + i +"_" + zoomLevel;
						tiles.add( key );
					}
				}
			}
			pColumn1 = column1;
			pRow1 = row1;
			pColumn2 = column2;
			pRow2 = row2;  
		}
		Log.d("BENCHMARK", "TileDownloader:tileForRoute took: " + ( SystemClock.elapsedRealtime() - begin ) +
				" #tiles: " + tiles.size() + " #routePoints:" + route.size());
		return tiles;
	}
	
	public void clearQueue() { 
		requestedTiles.clear(); 
	}
	
	/**
	 * Tries every ID still in the buffer, including requests that already finished, and leaves the
	 * buffer unchanged.
	 */
	public void abortRunningRequests() {
		for( Long requestID:requestIDs ) {
			Log.d("TileReq", "TileDownloader: trying to abort id: " + requestID );
			RequestManager.getInstance().abortRequest( requestID.longValue() );
		}
		// Clearing lets every pending key be requested again right away.
		requestedTiles.clear();
	}
	
	@Override
	public void onAborted(HttpRequest request) {
		// Only TileRequest aborts are handled and forwarded; others are dropped. An exception
		// thrown by the listener is reported rather than passed up to the caller.
		if(request instanceof TileRequest) {
			try {
				TileRequest tileReq = (TileRequest)request;
				Log.w(LOG_TAG, "onAborted: retCode " + request.getReturnCode() + " for tile " + tileReq.getKey());
				requestedTiles.remove(tileReq.getKey());
				listener.onAborted(request);
			} catch(Exception e) {
				ErrorReporter.getInstance().handleException(e);
			}
		}
	}
	
	@Override
	public void onContentUpdate(HttpRequest request) {
		// Forwarded for every request type, and requestedTiles is left unchanged.
		listener.onContentUpdate(request);
	}

	@Override
	public void onResponseReceived(HttpRequest request) {
		if(request instanceof TileRequest) {
			TileRequest tileReq = (TileRequest)request;
			// Removing the key lets a later requestTile ask for the tile again.
			requestedTiles.remove(tileReq.getKey());
			listener.onResponseReceived(request);
		}
	}

	public int queueSize() { return requestedTiles.size(); }

	public void requestTile( String key, boolean prioritized ) {
		boolean added;
		synchronized (requestedTiles) {
			// A list's add returns true, so added is true only when the key was absent.
			added = !requestedTiles.contains(key) && requestedTiles.add(key);
		}
		if (added) {

			String url = tileStorageFormatter.generateUrl(key);
			Log.d("TileManager", "Tile " + key + " requested.");
			TileRequest request = new TileRequest(url, key, this);

			if (prioritized) {
				// Without the flag the request keeps its default priority. The flag is also passed
				// to enqueue.
				request.setPriority(0);
			}

			// The ID is stored before enqueueing, so abortRunningRequests can already reach it.
			synchronized(requestIDs) {
				long requestID = request.getRequestID();
				requestIDs.add(Long.valueOf(requestID));
			}

			RequestManager.getInstance().enqueue(request, prioritized);
		}
	}
	 
	/**
	 * All route tiles go in as non-prioritized; keys already pending are skipped by requestTile.
	 */
	public void requestTilesForRoute(List<RoutePoint> route, MapConfiguration mapConfig, int zoomLevel ) {
		Set<String> tiles = tilesForRoute(route, mapConfig, zoomLevel);

		for(String tile:tiles) {
			requestTile( tile, false );
		}
	}
}
