package com.ixvatro.common.util.storage;

import java.io.File;
import java.util.List;

/**
 * Decides which files of a cache directory go when the cache is cleaned.
 */
public interface CachePolicy {
	public List<File> filesToDelete(File directory);

	/** Tells the policy that the file was used or written. */
	public void updateFile(File file);
}
