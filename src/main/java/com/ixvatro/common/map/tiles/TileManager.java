/*
 * Serves map tile bitmaps from a layered lookup: the in-memory cache, the private file cache, an
 * optional shared file cache, and finally app assets or an HTTP download through TileDownloader.
 * getTile does the whole lookup on the caller's thread. getTileAsynchronously checks only memory
 * and hands misses to a pool of WorkerRunnable tasks that repeat the file lookups. Every
 * successful load ends in registerTile or registerTileFromLocalStorage, which fill the caches,
 * clear the pending mark and ask the layer to repaint. Guard collections stop duplicate requests
 * for the same key, clearQueue empties them and cancels queued work, and setActive(false) stops
 * lookups and aborts downloads.
 */
package com.ixvatro.common.map.tiles;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.SystemClock;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.map.layer.ILayer;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.storage.ExternalStorageManager;
import com.ixvatro.common.util.storage.MapTilesCache;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.acra.ErrorReporter;
import org.apache.http.util.ByteArrayBuffer;

public class TileManager implements IHttpListener {

	ThreadPoolExecutor threadPool = null;
	/**
	 * Bounded to 100 entries, so the pool adds threads beyond its 2 core threads only when the
	 * queue is full; with 100 queued and 4 busy, submit throws and loadTileAsynchronously reports
	 * the error.
	 */
	final ArrayBlockingQueue<Runnable> workQueue = new ArrayBlockingQueue<Runnable>(100);
	/**
	 * Created in the constructor only when benchmarkingEnabled is already true at that point; maps
	 * each tile key to a growing string of timing entries.
	 */
	Map<String, String> benchmark = null;
	boolean benchmarkingEnabled = false;
	private Context context = null;
	private boolean isStoredLocally = false;
	/**
	 * Keys whose asset read is in progress or has failed; loadLocalTile skips any key listed here.
	 */
	private final List<String> requestedLocalTiles = Collections.synchronizedList(new ArrayList<String>());
	private TileFileSystemProvider sharedFileTileProvider = null;
	TileDownloader tileDownloader = null;
	
	/**
	 * Registration time per key in SystemClock.elapsedRealtime milliseconds, read and pruned by
	 * ageOfTile.
	 */
	Map<String, Long> registerTimestamps = Collections.synchronizedMap(new HashMap<String, Long>());
	
	/**
	 * Keys with pending asynchronous work. Entries are removed on registration, on an aborted
	 * request and by clearQueue; a worker that finds nothing and may not download leaves its key
	 * here, so later asynchronous requests for it are skipped until clearQueue.
	 */
	Set<String> asynchronouslyRequestedTiles = Collections.synchronizedSet(new HashSet<String>());
	AtomicInteger numberOfAsyncTasks = new AtomicInteger(0);
	
	/**
	 * Maps each submitted WorkerRunnable to its Future so clearQueue can cancel it; compound
	 * operations lock the map itself.
	 */
	private Map<Runnable, Future> futures = Collections.synchronizedMap(new HashMap<Runnable, Future>());
	private boolean isActive = true;
	
	private final ILayer myLayer;
	private final ITiletStorageFormatter tileStorageFormatter;
	private final TileMemoryProvider memoryTileProvider;
	private final TileFileSystemProvider fileTileProvider;
	

	public TileManager(Context context, String baseUrl, String fileExt, ILayer listener, boolean useSharedFileSystem, String cacheDirname) {

		// Idle threads beyond the two core threads end after 30 seconds.
		threadPool = new ThreadPoolExecutor(2,4,30,TimeUnit.SECONDS,workQueue);
		
		// cacheDirname must be non-null; "osm" in any letter case selects the OSM key-to-path
		// formatter, and every other name selects the Mdv formatter with fileExt.
		if (cacheDirname.equalsIgnoreCase("osm")) {
			tileStorageFormatter = new OSMTileStorageFormatter(baseUrl);
		} else {
			tileStorageFormatter = new MdvTileStorageFormatter(baseUrl,100,fileExt);
		}
		
		myLayer = listener;
		this.context = context;

		// Only the case-sensitive prefixes "http:" and "https:" mark tiles as remote. Every other
		// base URL makes misses load from app assets.
		if (baseUrl.startsWith("http:") || baseUrl.startsWith("https:")) {
			isStoredLocally = false;
		} else {
			isStoredLocally = true;
		}
		
		// initialize memory and file tile providers
		memoryTileProvider = new TileMemoryProvider();
		// The private cache is built with the shared flag false; the optional second provider
		// below uses the same directory name with the flag true.
		fileTileProvider = new TileFileSystemProvider(context,false,cacheDirname);
		
		if (benchmarkingEnabled) {
			benchmark = new ConcurrentHashMap<String, String>();
			Timer t = new Timer();
			// Logs the whole benchmark map every 10000 ms, starting at once, for as long as the
			// process lives.
			t.scheduleAtFixedRate(new TimerTask() {
				
				@Override
				public void run() {
					MDVLogger.d("BENCHMARK", benchmark.toString());
				}
			}, 0, 10000);
		}
		tileDownloader = new TileDownloader(this, tileStorageFormatter);
		
		// initialize a shared file tile provider
		if (useSharedFileSystem) {
			this.sharedFileTileProvider = new TileFileSystemProvider(context,useSharedFileSystem, cacheDirname);
		}
	}

	public TileManager(Context context, String baseUrl, String fileExt, ILayer listener) {
		// Uses no shared cache and the directory name "map", which selects the Mdv formatter.
		this(context, baseUrl, fileExt, listener, false, "map");
	}
	
	/**
	 * Static, so it can run without a manager; the cache is registered with ExternalStorageManager
	 * first when it is not yet known there.
	 */
	public static void clearMapTileCache() {
		final MapTilesCache mtc = new MapTilesCache();
		boolean mapCacheRegistered = ExternalStorageManager.getInstance().isCacheRegistered(MapTilesCache.class);

		// register cache externally
		if (!mapCacheRegistered) {
			ExternalStorageManager.getInstance().initCache(mtc);
		}
		
		// forceCleanCache runs on a background thread; onPostExecute then runs on the main thread.
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void,Void,Void>() {
			
			@Override
			protected Void doInBackground(Void... params) {
				mtc.forceCleanCache();
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				// Places the caches on the storage again; false would detach them and end file caching.
				ExternalStorageManager.getInstance().setExternalStoragePresent(
						Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
			}
		};
		task.execute();
		
	}
	
	/**
	 * After this, every key can be requested again. Cancelling with true interrupts workers that
	 * are already running; queued ones never start.
	 */
	public void clearQueue() {
		
		MDVLogger.v("TileManager", "CLEARQUEUE: BEGIN: ThreadPool active tasks: " + workQueue.size() + " threads: "
		+ threadPool.getActiveCount() + " completed tasks " + threadPool.getCompletedTaskCount());
		
		requestedLocalTiles.clear();
		asynchronouslyRequestedTiles.clear();
		tileDownloader.clearQueue();

		// purge all futures
		synchronized (futures) {
			// Iterating a synchronizedMap requires holding its lock, or another thread's put could
			// throw ConcurrentModificationException here.
			Iterator<Map.Entry<Runnable, Future>> futureIterator = futures.entrySet().iterator();
			while (futureIterator.hasNext()) {
				Map.Entry<Runnable, Future> curEntry = futureIterator.next();
				curEntry.getValue().cancel(true);
			}
			futures.clear();
		}
		MDVLogger.v("TileManager", "CLEARQUEUE END queue size: " + this.workQueue.size()
				+ " ThreadPool taskcount: " + threadPool.getTaskCount() + " threads: " + threadPool.getActiveCount()
				+ " completed tasks " + threadPool.getCompletedTaskCount());
	}

	public Context getContext() {
		return this.context;
	}
	
	
	/**
	 * Never blocks on disk or network: returns the memory tile or null, and on a miss queues one
	 * background load per key. Any exception is swallowed and yields the value found so far.
	 */
	public Bitmap getTileAsynchronously(String tileKey, boolean localOnly) {
		Bitmap tile = null;

		try {
			// fetch tile from memory, if not available, do not block the
			// renderthread, however, tell downloadManager to fetch it
			tile = memoryTileProvider.getTile(tileKey);
			if (tile == null) {
				loadTileAsynchronously(tileKey, localOnly);
			}
		} catch (Exception e) {
			// this is no problem
		}
		return tile;
	}
	
	/**
	 * Runs file reads on the calling thread. A file or shared hit is copied into memory. On a full
	 * miss, the tile is read from assets or requested, and null is returned; the loaded bitmap
	 * becomes available from memory on a later call.
	 */
	public Bitmap getTile(String tileKey, boolean localOnly) {
		
		Bitmap tile = null;
		
		if (!isActive) {
			return null;
		}

		long benchmarkBegin = SystemClock.elapsedRealtime();
		
		String type = "";
		
		// fetch tile from memory
		tile = memoryTileProvider.getTile(tileKey);
		if (tile != null) {
			type = "M";
		}
		// fetch from filesystem - if available
		if (tile == null) {
			tile = fileTileProvider.getTile(tileKey);
			if (tile != null) {
				memoryTileProvider.updateTile(tileKey, tile);
				type = "F";
			}
		}
		// fetch from shared filesystem - if available
		if (tile == null && this.sharedFileTileProvider != null) {
			tile = this.sharedFileTileProvider.getTile(tileKey);
			if (tile != null) {
				memoryTileProvider.updateTile(tileKey, tile);
				type = "S";
			}
		}
		
		if (tile == null) {
			if (isStoredLocally) {
				loadLocalTile(tileKey);
			} else {
				requestTile(tileKey);
			}
			type = "W";
		}
		
		if (benchmarkingEnabled) {
			long diff = SystemClock.elapsedRealtime() - benchmarkBegin;
			String value = benchmark.get(tileKey);
			if (value == null) {
				value = "";
			}
			StringBuffer sb = new StringBuffer(value);
			// Appends one entry per call. A file hit taking 3 ms adds "[F/3]", and a miss adds
			// "[W/n]".
			sb.append("[").append(type).append("/").append(diff).append("]");
			benchmark.put(tileKey, sb.toString());
		}
		return tile;
	}
	
	
	/**
	 * Retrieves binary data.
	 * @param in The stream to read from.
	 * @return The data read until the end of the stream or the first read error.
	 */
	protected byte[] loadBinaryAsset(InputStream in){
	    // Reads in 1024-byte chunks until read returns -1. A read of 0 bytes appends nothing and
	    // loops again, and an IOException ends the loop with the bytes gathered so far.
	    ByteArrayBuffer content=new ByteArrayBuffer(1024);
	    byte[] b=new byte[1024];
	    int bytesRead=0;
	    while(bytesRead!=-1){
	        try {
				bytesRead=in.read(b);
				if(bytesRead>0) content.append(b,0,bytesRead);
			} catch (IOException e) {
				e.printStackTrace();
				break;
			}
	    }
	    return content.toByteArray();
	}

	/**
	 * Reads the tile from the app assets of the context given to the constructor. The key is
	 * removed from the guard list only on success. After an IOException it stays there and is
	 * skipped until clearQueue.
	 */
	protected void loadLocalTile(String key) {
		if (!requestedLocalTiles.contains(key)) {
			requestedLocalTiles.add(key);
			// The formatter's output is used as a path relative to the assets folder.
			String fileName = tileStorageFormatter.generateUrl(key);
			MDVLogger.d("TileManager", "Reading tile from local: " + fileName);
			
			try {
				InputStream in = context.getAssets().open(fileName);
				byte[] b;
				try {
					b = loadBinaryAsset(in);
				} finally {
					// Closes the stream even when reading throws an unchecked exception.
					in.close();
				}
				// Removed before registering, so a decode failure in registerTile still lets the
				// key be retried.
				requestedLocalTiles.remove(key);
				registerTile(key, b);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * Clearing the pending mark lets a later getTileAsynchronously request the tile again.
	 */
	@Override
	public void onAborted(HttpRequest request) {
		if (request instanceof TileRequest) {
			TileRequest tileReq = (TileRequest) request;
			asynchronouslyRequestedTiles.remove(tileReq.getKey());
		}
	}

	@Override
	public void onContentUpdate(HttpRequest request) {
	}

	@Override
	public void onResponseReceived(HttpRequest request) {
		if (request instanceof TileRequest) {
			TileRequest tileReq = (TileRequest) request;
			if (benchmarkingEnabled) {
				String value = benchmark.get(tileReq.getKey());
				if (value == null) {
					value = "";
				}
				StringBuffer sb = new StringBuffer(value);
				sb.append("W[").append(tileReq.getDuration()).append("]");
				benchmark.put(tileReq.getKey(), sb.toString());
			}
			// The whole response body is read into memory before decoding.
			registerTile(tileReq.getKey(), HttpRequest.readStreamToArray(tileReq.getInputStream()));
		}
	}
	
	
	protected void loadTileAsynchronously(final String tileKey, final boolean localOnly) {
		// The contains check prevents a second task for a key that is already pending.
		if (!asynchronouslyRequestedTiles.contains(tileKey)) {
			asynchronouslyRequestedTiles.add(tileKey);
			WorkerRunnable wr = new WorkerRunnable(tileKey, localOnly);
			try {
				// Holding the lock across submit and put means the worker's own synchronized
				// removal cannot run before its entry exists; otherwise a fast worker could leave
				// a stale entry behind.
				synchronized (futures) {
					Future future = threadPool.submit(wr);
					futures.put(wr, future);
				}
			} catch (Exception e) {
				// Failures such as rejection by the full pool are reported and logged, not
				// rethrown.
				ErrorReporter.getInstance().handleException(e);
				MDVLogger.e("TileManager", "Exception caught. " + e.getLocalizedMessage(),e);
			}
			MDVLogger.v("TileManager", "ThreadPool active tasks: " + workQueue.size() + " threads: "
					+ threadPool.getActiveCount() + " completed tasks " + threadPool.getCompletedTaskCount()
					+ " futures: " + futures.size());
		}
	}
	
	/**
	 * Takes an already decoded bitmap, stores it in memory and writes it to the private file cache
	 * even if it came from there. Unlike registerTile, it does not check isActive.
	 */
	protected void registerTileFromLocalStorage(String key, Bitmap tile) {
		
		MDVLogger.d("TileManager", "register tile from local storage: " + key);
		
		// update memory provider
		memoryTileProvider.updateTile(key, tile);
		
		// store locally
		fileTileProvider.updateTile(key, tile);
		asynchronouslyRequestedTiles.remove(key);
		
		// fire change event
		if (myLayer != null) {
			myLayer.setNeedsRepaint();
		}
	}

	/**
	 * Handles raw bytes from assets or HTTP.
	 */
	protected void registerTile(String key, byte[] data) {
		
		asynchronouslyRequestedTiles.remove(key);
		MDVLogger.v("TileReq", "TileReq: registered " + key);
		
		// The timestamp is recorded before decoding, so a key whose data fails to decode still has
		// an age.
		registerTimestamps.put(key, SystemClock.elapsedRealtime());
		
		Bitmap tile;
		try {
			tile = BitmapFactory.decodeByteArray(data, 0, data.length);
			// Undecodable data stores nothing and triggers no repaint.
			if (tile != null) {
				
				// update memory provider
				if (isActive) {
					memoryTileProvider.updateTile(key, tile);
				}
				
				// store locally
				// geo key, byte data
				fileTileProvider.updateTile(key, data);
				
				// fire change event
				if (myLayer != null) {
					myLayer.setNeedsRepaint();
				}
			}
		} catch (OutOfMemoryError e) {
			MDVLogger.e("TileManager", "TileMemory out of memory, resetting...");
			// Recovers from running out of memory by dropping the whole memory cache; the tile is
			// lost from memory but may be loaded again.
			this.reset();
		}
	}
	
	
	/**
	 * Returns milliseconds since registration, capped at 255. A tile registered 100 ms ago gives
	 * 100. At 300 ms the result is 255 and the entry is removed, so every later call also gives
	 * 255, as does an unknown key.
	 */
	public long ageOfTile(String tileKey) {
		long retVal;
		
		if (!registerTimestamps.containsKey(tileKey)) {
			retVal = 255;
		} else {
			retVal = SystemClock.elapsedRealtime() - registerTimestamps.get(tileKey);
			if (retVal > 255) {
				registerTimestamps.remove(tileKey);
				retVal = 255;
			}
			
		}
		
		return retVal;
	}

	public void removeCaches() {
		// tell the file system tile provider to remove all caches
		fileTileProvider.removeCaches();
		
		if (sharedFileTileProvider != null) {
			sharedFileTileProvider.removeCaches();
		}
	}

	protected void requestTile(String key) {
		tileDownloader.requestTile(key, true);
	}


	/**
	 * Clears only the memory cache; file caches are untouched.
	 */
	public void reset() {
		memoryTileProvider.clear();
	}

	public void setContext(Context context) {
		this.context = context;
	}
	
	public void touchTile(String tileKey) {
		// Marks the key as most recently used for memory eviction; unknown keys are ignored.
		memoryTileProvider.touchTile(tileKey);
	}

	/**
	 * Only checks the cache layers in order and loads nothing; assets and the network are not
	 * consulted.
	 */
	public boolean isLocalTile(String tileKey) {
		boolean retVal = memoryTileProvider.hasTile(tileKey);
		if (!retVal) {
			retVal = this.fileTileProvider.hasTile(tileKey);
		}
		if (!retVal && sharedFileTileProvider != null) {
			// lastOne - check shared file system
			retVal = this.sharedFileTileProvider.hasTile(tileKey);
		}
		return retVal;
	}


	public void setNumberOfTiles(int size) {
		MDVLogger.d("TileManager", "#required tiles: " + size);
	}

	public boolean isActive() {
		return isActive;
	}

	/**
	 * When inactive, getTile returns null at once and running downloads are aborted.
	 */
	public void setActive(boolean isActive) {
		this.isActive = isActive;
		if (!isActive) {
			this.tileDownloader.abortRunningRequests();
		}
	}
	
	
	public void vanishTile(String key) {
		if (this.memoryTileProvider != null) {
			// The hasTile check is needed because removeTile reads the stored bitmap's size.
			if (this.memoryTileProvider.hasTile(key)) {
				this.memoryTileProvider.removeTile(key);
			}
		}
	}
	
	/**
	 * Runs on a pool thread, repeating the file and shared lookups that getTileAsynchronously
	 * skipped.
	 */
	class WorkerRunnable implements Runnable {
		
		String key;
		long overallBegin;
		boolean localOnly;
		
		public WorkerRunnable(String key, boolean localOnly) {
			this.key = key;
			this.localOnly = localOnly;
			// Taken at creation, so the overall time in the log includes the wait in the queue.
			this.overallBegin = SystemClock.elapsedRealtime();
		}

		@Override
		public void run() {
			
			long begin = SystemClock.elapsedRealtime();
			String source = "file";
			
			// check file - then web
			Bitmap tile = fileTileProvider.getTile(key);
			MDVLogger.v("TileManager", "getting tile from file tile provider: " + key + " is null " + (tile == null));
			if (tile != null) {
				registerTileFromLocalStorage(key, tile);
				source = "file";
			}
			
			// check shared cache as second if not in file system
			if (tile == null && sharedFileTileProvider != null) {
				tile = sharedFileTileProvider.getTile(key);
				source = "shared";
				MDVLogger.v("TileManager", "getting tile from shared file tile provider: " + key + " is null " + (tile == null));
			}
			if (tile != null) {
				registerTileFromLocalStorage(key, tile);
			}
			
			MDVLogger.d("TileManager", "remote? " + key + " localonly: " + this.localOnly);
			// A miss reads from assets for local base URLs. For remote tiles it requests a
			// download unless localOnly is set. The log source is "http" in each of these cases.
			if (tile == null) {
				if (isStoredLocally) {
					loadLocalTile(key);
				} else if (!localOnly) {

					// do not load tiles if only in local mode
				
				MDVLogger.v("TileManager", "requesting tile: " + key);
				requestTile(key);
				}
				source = "http";
			}
			
			
			// Uses the same lock as the submit in loadTileAsynchronously, so this removal always
			// follows the put.
			synchronized(futures) {
				futures.remove(this);
			}
			
			MDVLogger.v("TileManager",
					"WorkerRunnable#overall took: " + (SystemClock.elapsedRealtime() - overallBegin) + " WorkerRunnable#run [key] took: [" + key + "]"
					+ (SystemClock.elapsedRealtime() - begin) + " source: " + source);
		}
		
	}

}
