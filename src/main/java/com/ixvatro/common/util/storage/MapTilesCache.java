package com.ixvatro.common.util.storage;

import java.io.File;

/**
 * The map tiles' cache (directory "map", the default cache name of the tile providers).
 */
public class MapTilesCache extends TilesCache {
	public MapTilesCache() {
		super("map");
	}

	/** Deletes every cached tile. */
	public synchronized void forceCleanCache() {
		for (File f : listFiles())
			f.delete();
	}
}
