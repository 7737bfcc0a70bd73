package com.ixvatro.common.map.tiles;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ixvatro.common.util.MDVLogger;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * LRU bitmap cache bounded by an estimated byte count. The front of lastAccess is the least
 * recently used key.
 */
public class TileMemoryProvider implements ITileProvider {

	/** memory indicator */
	private int usedMemory;

	/** maximum allowed memory in bytes */
	public static int MAX_MEMORY_BYTES = 10000000;

	/** last access order */
	private final List<String> lastAccess = Collections.synchronizedList(new LinkedList<String>());

	/** contained tiles */
	private final Map<String, Bitmap> tiles = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	
	
	
	public TileMemoryProvider() {
		usedMemory = 0;
	}
	
	@Override
	public String toString() {
		String s = "";
		synchronized (this.tiles) {
			Iterator<String> keys = this.tiles.keySet().iterator();
			while (keys.hasNext()) {
				s += keys.next() + " ";
			}
		}
		return s;
	}
	
	/**
	 * Drops references without recycling the bitmaps.
	 */
	public synchronized void clear() {
		tiles.clear();
		lastAccess.clear();
		usedMemory = 0;
	}
	
	
	@Override
	public synchronized Bitmap getTile(String key) {
		Bitmap tile = tiles.get(key);
		return tile;
	}
	
	/**
	 * Returns the used memory.
	 *
	 * @return The used memory in bytes.
	 */
	public int getUsedMemory() {
		return usedMemory;
	}
	
	@Override
	public boolean hasTile(String key) {
		return tiles.containsKey(key);
	}
	
	/**
	 * The new key is appended to lastAccess only after this runs, so older tiles are evicted
	 * first.
	 */
	private synchronized void removeExceedingTiles() {
		while (usedMemory > MAX_MEMORY_BYTES) {
			// get oldest tile key from list and remove it from the linked list 
			String key =  lastAccess.get(0);
			// fetch tile
			Bitmap b = tiles.get(key);
			// remove reference from linked list
			lastAccess.remove(0);
			// update memory
			usedMemory -= b.getHeight() * b.getWidth() * 3;
			// delete from map
			tiles.remove(key);
			// The pixels are freed, so anyone still holding this bitmap must not draw it.
			b.recycle();
			MDVLogger.v("TileMemoryProvider", "TileMemoryProvider removed exceeding tiles, used memory is now " + usedMemory + ", removed key: " + key);
		}
	}
	
	
	@Override
	public synchronized void removeTile(String key) {
		lastAccess.remove(key);
		Bitmap b = tiles.get(key);
		usedMemory -= b.getHeight() * b.getWidth() * 3;
		tiles.remove(key);
		b.recycle();
	}
	
	
	@Override
	public synchronized void touchTile(String tileKey) {
		// Reorders only keys already tracked. Unknown keys are not added.
		if (lastAccess.remove(tileKey)) {
			lastAccess.add(tileKey);
		}
	}
	
	/**
	 * Updates the tile list and all fields.
	 *
	 * @param key
	 *           The tile key.
	 * @param tile
	 *           The tile bitmap.
	 */
	@Override
	public synchronized void updateTile(String key, Bitmap tile) {
		
		// test for this tile.
		Bitmap b = tiles.get(key);
		// For an existing key the stored bitmap is kept. The passed one is ignored and the key
		// only becomes most recent.
		if (b == null) {
			// store tile and increase used memory
			tiles.put(key, tile);
			usedMemory += tile.getHeight() * tile.getWidth() * 3;
			// remove exceeding tiles
			removeExceedingTiles();
		} else {
			// remove last access to update the tile.
			lastAccess.remove(key);
		}
		
		lastAccess.add(key);
	}

	@Override
	public synchronized void updateTile(String key, byte[] tileData) {
		// Data that does not decode to a bitmap is not stored.
		Bitmap b = BitmapFactory.decodeByteArray(tileData, 0, tileData.length);
		if (b != null)
			updateTile(key, b);
	}
}
