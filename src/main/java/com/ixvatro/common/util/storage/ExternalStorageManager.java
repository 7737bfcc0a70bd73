package com.ixvatro.common.util.storage;

import android.app.ActivityThread;
import android.app.Application;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Places the caches on the external storage: a cache of this app under the app's external cache
 * directory, a shared one (that other apps of the maker may use too) under "ixvatro" on the
 * external storage. While no external storage is present, the caches are detached and hold
 * nothing.
 */
public class ExternalStorageManager {
	private static final String SHARED_DIR = "ixvatro";
	private static ExternalStorageManager instance;

	public static synchronized ExternalStorageManager getInstance() {
		if (instance == null)
			instance = new ExternalStorageManager();
		return instance;
	}

	/**
	 * @param type the cache's name (its directory)
	 * @param shared whether the cache lies in the shared directory
	 */
	public static ICache createCache(String type, boolean shared) {
		return new SharableCache(type, shared);
	}

	private final List<Cache> caches = new ArrayList<Cache>();
	private boolean externalStoragePresent = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

	/**
	 * @return the registered cache of the same kind and name if there is one, else the given cache,
	 *         now registered and placed on the storage
	 */
	public synchronized ICache registerCache(ICache cache) {
		Cache c = (Cache) cache;
		for (Cache registered : caches) {
			if (registered.getClass() == c.getClass() && registered.getName().equals(c.getName())
					&& isShared(registered) == isShared(c))
				return registered;
		}
		initCache(c);
		return c;
	}

	public synchronized void deregisterCache(ICache cache) {
		caches.remove(cache);
	}

	public synchronized boolean isCacheRegistered(Class<?> cacheClass) {
		for (Cache c : caches)
			if (c.getClass() == cacheClass)
				return true;
		return false;
	}

	/** Registers the cache and places it on the storage. */
	public synchronized void initCache(Cache cache) {
		if (!caches.contains(cache))
			caches.add(cache);
		cache.setRootDirectory(rootDirectory(isShared(cache)));
	}

	/** Places every registered cache on the storage again, or detaches them when it is gone. */
	public synchronized void setExternalStoragePresent(boolean present) {
		externalStoragePresent = present;
		for (Cache c : caches)
			c.setRootDirectory(rootDirectory(isShared(c)));
	}

	private File rootDirectory(boolean shared) {
		if (!externalStoragePresent)
			return null;
		if (shared)
			return new File(Environment.getExternalStorageDirectory(), SHARED_DIR);
		Application app = ActivityThread.currentApplication();
		return app != null ? app.getExternalCacheDir() : null;
	}

	private static boolean isShared(Cache c) {
		return c instanceof SharableCache && ((SharableCache) c).shared;
	}

	/** A tiles cache that may lie in the shared directory. */
	private static class SharableCache extends TilesCache {
		final boolean shared;

		SharableCache(String type, boolean shared) {
			super(type);
			this.shared = shared;
		}
	}
}
