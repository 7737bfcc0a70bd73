/*
 * Stores map tiles as raw bytes in a cache obtained from ExternalStorageManager, and decodes them
 * into Bitmaps on read. The constructor creates the cache named by the type and registers it;
 * removeCaches deregisters it. The byte-array updateTile is the only method that writes; the
 * Bitmap update, touchTile and removeTile do nothing.
 */
package com.ixvatro.common.map.tiles;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;

import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.storage.ExternalStorageManager;
import com.ixvatro.common.util.storage.ICache;

import java.io.IOException;

public class TileFileSystemProvider implements ITileProvider {
	
	private static final String LOG_TAG = "TileFileSystemProvider";
	private ICache tilesCache;
	
	public TileFileSystemProvider(Context context) {
		this(context, false, "map");
	}
	
	/**
	 * The context is only checked for null.
	 */
	public TileFileSystemProvider(Context context, boolean shared, String type) {
		if(context==null) {
			throw new IllegalArgumentException("I need a context to work with!");
		}

		// The instance that registerCache returns replaces the created one. A null cache is left
		// null and not registered.
		tilesCache = ExternalStorageManager.createCache(type, shared);

		if(tilesCache!=null) {
			tilesCache = ExternalStorageManager.getInstance().registerCache(tilesCache);
		}
	}

	@Override
	public Bitmap getTile(String key) {
		Bitmap bitmap = null;
		long begin = SystemClock.elapsedRealtime();
		
		try {
			// Missing data gives a null Bitmap, as does data BitmapFactory cannot decode. An
			// IOException is logged and null is returned.
			byte[] data = tilesCache.loadFile(key);
			if(data!=null) {
				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			}
		} catch (IOException e) {
			MDVLogger.e(LOG_TAG, e.getLocalizedMessage());
			e.printStackTrace();
		}
		
		// Load time is logged only when decoding succeeded.
		if(bitmap != null) {
			MDVLogger.d(LOG_TAG, "Loading bitmap from file " + key + " took: " + ( SystemClock.elapsedRealtime() - begin ) );
		}
			
		return bitmap;
	}
	
	public void removeCaches() {
		ExternalStorageManager.getInstance().deregisterCache(tilesCache);
	}

	@Override
	public void touchTile(String key) {
		// not supported so far
		MDVLogger.w(LOG_TAG, "not implemented");
	}

	@Override
	public synchronized void updateTile(String key, Bitmap tile) {
		// only raw tile data is written to the cache
	}
	
	/**
	 * Synchronized on the provider, so writes through one instance never overlap. A failed write
	 * is logged and not thrown.
	 */
	@Override
	public synchronized void updateTile(String key, byte[] tile) {
		long begin = SystemClock.elapsedRealtime();
		try {
			tilesCache.writeFile(key, tile);
		} catch (IOException e) {
			MDVLogger.e(LOG_TAG, e.getLocalizedMessage());
			e.printStackTrace();
		}
		MDVLogger.d(LOG_TAG, "Updating tile byte[]" + key + " took: " + ( SystemClock.elapsedRealtime() - begin ) );

	}

	@Override
	public boolean hasTile(String key) { return tilesCache.inCache(key); }

	@Override
	public void removeTile(String key) {
		// not supported
	}
}
