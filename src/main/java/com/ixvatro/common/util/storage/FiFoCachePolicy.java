package com.ixvatro.common.util.storage;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Keeps the most recently used files up to a maximum count; the ones used longest ago are
 * deleted first. A file's use time is its modification time.
 */
public class FiFoCachePolicy implements CachePolicy {
	private static final int MAX_FILES = 2000;

	@Override
	public List<File> filesToDelete(File directory) {
		List<File> result = new ArrayList<File>();
		File[] files = directory.listFiles();
		if (files == null || files.length <= MAX_FILES)
			return result;
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return Long.compare(a.lastModified(), b.lastModified());
			}
		});
		result.addAll(Arrays.asList(files).subList(0, files.length - MAX_FILES));
		return result;
	}

	@Override
	public void updateFile(File file) {
		file.setLastModified(System.currentTimeMillis());
	}
}
