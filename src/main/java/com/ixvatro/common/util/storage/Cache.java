package com.ixvatro.common.util.storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Files kept in the directory &lt;root&gt;/&lt;name&gt;. Until a root directory is set
 * (ExternalStorageManager does), nothing is loaded or written.
 */
public class Cache implements ICache {
	protected final String name;
	protected final CachePolicy policy;
	protected final int version;
	protected File directory = null;

	/**
	 * @param name the cache's directory name below the root directory
	 * @param policy decides which files a cleaning deletes
	 * @param version the version of the cache's file format
	 */
	public Cache(String name, CachePolicy policy, int version) {
		this.name = name;
		this.policy = policy;
		this.version = version;
	}

	public String getName() {
		return name;
	}

	/** Puts the cache's directory below rootDir (null detaches the cache from any storage). */
	public void setRootDirectory(File rootDir) {
		if (rootDir == null) {
			directory = null;
		} else {
			directory = new File(rootDir, name);
			directory.mkdirs();
		}
	}

	@Override
	public byte[] loadFile(String filename) throws IOException {
		if (directory == null)
			return null;
		File file = new File(directory, filename);
		if (!file.isFile())
			return null;
		byte[] data = new byte[(int) file.length()];
		try (FileInputStream in = new FileInputStream(file)) {
			int read = 0;
			while (read < data.length) {
				int n = in.read(data, read, data.length - read);
				if (n < 0)
					break;
				read += n;
			}
		}
		return data;
	}

	@Override
	public void writeFile(String filename, byte[] data) throws IOException {
		writeFile(filename, data, false);
	}

	/**
	 * @param clean whether to clean the cache by its policy after writing
	 */
	public void writeFile(String filename, byte[] data, boolean clean) throws IOException {
		if (directory == null)
			return;
		File file = new File(directory, filename);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
		}
		policy.updateFile(file);
		if (clean)
			cleanCache();
	}

	@Override
	public boolean inCache(String filename) {
		return directory != null && new File(directory, filename).isFile();
	}

	public void removeFile(String filename) {
		if (directory != null)
			new File(directory, filename).delete();
	}

	public File[] listFiles() {
		if (directory == null)
			return new File[0];
		File[] files = directory.listFiles();
		return files != null ? files : new File[0];
	}

	/** Deletes the files that the policy gives up. */
	public synchronized void cleanCache() {
		if (directory == null)
			return;
		List<File> files = policy.filesToDelete(directory);
		for (File f : files)
			f.delete();
	}
}
