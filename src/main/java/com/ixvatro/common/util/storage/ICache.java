package com.ixvatro.common.util.storage;

import java.io.IOException;

/**
 * A store of named files.
 */
public interface ICache {
	/** @return the file's content, or null when the cache does not hold it */
	public byte[] loadFile(String filename) throws IOException;

	public void writeFile(String filename, byte[] data) throws IOException;

	/** @return whether the cache holds the file */
	public boolean inCache(String filename);
}
