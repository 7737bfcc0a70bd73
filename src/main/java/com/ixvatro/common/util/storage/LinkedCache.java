/*
 * Tracks which numeric ids link to each cached file, so that a file stays on disk until no id
 * links to it. fileSystemLinks maps a filename to a "/"-joined id list such as "3/5/7". Each
 * method that changes the map then rewrites it as the meta file through the inherited writeFile.
 * setRootDirectory reads the meta file back in, and cleanCache deletes only those policy
 * candidates that have no links left.
 */
package com.ixvatro.common.util.storage;

import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public class LinkedCache extends Cache {

	/** The Logging Tag. */
	private static final String LOG_TAG = "LinkedCache";

	/** Filename of the meta file that is contains all internal meta data. */
	private static final String META_FILENAME = "meta_data";

	/* package */MetaHashMap fileSystemLinks = new MetaHashMap();

	public LinkedCache(String name) {
		super(name, new FiFoCachePolicy(), 1);
	}

	@Override
	public synchronized void cleanCache() {
		if (directory != null) {
			/* go through directory and delete files that are no longer linked */
			List<File> filesToDelete = policy.filesToDelete(directory);
			Log.v(LOG_TAG, "##possible canditates: " + filesToDelete.size());
			int deletedFiles = 0;
			// A candidate is deleted only when it has no map entry or an empty link string, so a
			// linked file survives even when the policy picked it.
			for (File file : filesToDelete) {
				String links = fileSystemLinks.get(file.getName());

				if (links == null || links.length() == 0) {
					fileSystemLinks.remove(file.getName());
					file.delete();
					deletedFiles++;
				}
			}
			Log.v(LOG_TAG, "##deleted files: " + deletedFiles);
			try {
				// The meta file is rewritten only while at least one link remains.
				if (fileSystemLinks.isEmpty() == false) {
					byte[] metaContent = fileSystemLinks.toString().getBytes();
					super.writeFile(META_FILENAME, metaContent);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public MetaHashMap getFileSystemLinks() {
		return fileSystemLinks;
	}

	public boolean hasLink(String tile, long id) {
		boolean contains = false;
		String idsKey = fileSystemLinks.get(tile);
		if (idsKey != null) {
			final String SEPARATOR = "/";
			String[] ids = idsKey.split(SEPARATOR);
			// Ids are compared as whole strings, so "12/7" does not match id 1.
			for (String idStr : ids) {
				if (idStr.equals(String.valueOf(id))) {
					contains = true;
					break;
				}
			}
		}
		return contains;
	}
	
	/**
	 * Increases the link count for all filenames and writes the meta data
	 * with a single write access afterwards.
	 * 
	 * @param id
	 *            The id of the linked entry.
	 * @param filenames
	 *            The filenames to link.
	 * @throws IOException
	 *             If metafile could not be persisted.
	 */
	public void increaseLinkCount(long id, Set<String> filenames) throws IOException {
		Log.d(LOG_TAG, "LinkedCache#increaseLinkCount...");
		long benchmarkStart = SystemClock.elapsedRealtime();
		// Each call changes only the in-memory map, and the single write below then persists every
		// filename at once.
		for (String filename: filenames) {
			increaseLinkCountNonPersistent(id, filename);
		}

		/* persits changes made by multiple increases in link count */
		Log.v(LOG_TAG, "write meta file...");
		super.writeFile(META_FILENAME, fileSystemLinks.toString().getBytes());
		Log.v(LOG_TAG, "write meta file...");

		Log.d("BENCHMARK", "LinkedMapTilesCache#increaseLinkCount(Set) took" + (SystemClock.elapsedRealtime() - benchmarkStart) + "#set: " + filenames.size());
		Log.d(LOG_TAG, "LinkedCache#increaseLinkCount done");
	}
	
	public void increaseLinkCount(long id, String filename) throws IOException {
		Log.d(LOG_TAG, "Increasing link id: " + id + " filename: " + filename);
		increaseLinkCountNonPersistent(id, filename);
		super.writeFile(META_FILENAME, fileSystemLinks.toString().getBytes());
	}

	/**
	 * Increases the (in-memory) link count for a given tile. Does not persist
	 * the link count.
	 * 
	 * @param id
	 *            The id of the linked entry.
	 * @param filename
	 *            The filename of the linked file.
	 */
	protected void increaseLinkCountNonPersistent(long id, String filename) {
		/* increase link count */
		String links = fileSystemLinks.get(filename);
		boolean putLink = true;
		if (links != null) {
			/* check if link already exists */
			final String SEPARATOR = "/";
			String[] arrLinks = links.split(SEPARATOR);
			// An id already present is not added again: "3/5" plus id 7 becomes "3/5/7", while
			// "3/5" plus id 5 stays "3/5".
			for (int i = 0; i < arrLinks.length; i++) {
				if (arrLinks[i].equals(String.valueOf(id))) {
					putLink = false;
					break;
				}
			}

			if (putLink) {
				links += ("/" + String.valueOf(id));
			}
		} else {
			links = String.valueOf(id);
		}
		fileSystemLinks.put(filename, links);
	}

	public void removeAllFiles(long id) throws IOException {
		long benchmarkStart = System.currentTimeMillis();
		Log.d(LOG_TAG, "Removing all files of id: " + id);
		String idStr = String.valueOf(id);
		StringBuffer sb = new StringBuffer();
		// ConcurrentHashMap iterators are weakly consistent, so putting and removing entries
		// inside this loop does not throw.
		for (Map.Entry<String, String> entry : fileSystemLinks.entrySet()) {
			String tile = entry.getKey();
			String links = entry.getValue();
			final String SEPARATOR = "/";
			String[] linkArray = links.split(SEPARATOR);
			// Matching ids are set to null rather than removed from the array. For example,
			// "4/9/4" without 4 is rebuilt as "9/" and becomes "9" once the trailing separator is
			// cut.
			for (int i = 0; i < linkArray.length; i++) {
				if (linkArray[i].equals(idStr)) {
					linkArray[i] = null;
				}
			}

			/* if empty, remove whole tile */
			sb.delete(0, sb.length());
			for (String link : linkArray) {
				if (link != null) {
					sb.append(link).append(SEPARATOR);
				}
			}

			links = sb.toString();
			if (links.length() > 0) {
				/* check for trailing SEPARATOR */
				if (links.endsWith(SEPARATOR)) {
					links = links.substring(0, links.length() - 1);
				}
				fileSystemLinks.put(tile, links);
			} else {
				// A file left with no links loses both its map entry and its file on disk.
				fileSystemLinks.remove(tile);
				super.removeFile(tile);
			}
		}

		super.writeFile(META_FILENAME, fileSystemLinks.toString().getBytes());
		Log.d("BENCHMARK", "LinkedMapTilesCache#removeAllFiles took: " + (System.currentTimeMillis() - benchmarkStart));
	}

	public void removeFile(long id, String filename) throws IOException {
		String links = fileSystemLinks.get(filename);
		// A file with no map entry is removed at once, since nothing links to it.
		if (links == null) {
			super.removeFile(filename);
		} else {
			final String SEPARATOR = "/";
			String[] linkArray = links.split(SEPARATOR);
			links = "";
			// Every copy of the id is dropped. For example, "2/8" without 2 gives "8/", which
			// becomes "8" after trimming.
			for (String link : linkArray) {
				if (link.equals(String.valueOf(id)) == false) {
					links += (link + SEPARATOR);
				}
			}
			/* remove trailing / */
			if (links.endsWith(SEPARATOR)) {
				links = links.substring(0, links.length() - 1);
			}

			if (links.length() == 0) {
				/* remove file from cache */
				super.removeFile(filename);
				fileSystemLinks.remove(filename);
			} else {
				fileSystemLinks.put(filename, links);
			}
		}

		super.writeFile(META_FILENAME, fileSystemLinks.toString().getBytes());
	}

	@Override
	public void setRootDirectory(File rootDir) {
		super.setRootDirectory(rootDir);
		try {
			// Loaded entries are merged into the current map. If loading throws, the map keeps
			// what it already held.
			byte[] data = super.loadFile(META_FILENAME);
			if (data != null) {
				fileSystemLinks.fromString(data);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void writeFile(long id, String filename, byte[] data) throws IOException {
		super.writeFile(filename, data);
		/* increase link count */
		String links = fileSystemLinks.get(filename);
		// Unlike increaseLinkCountNonPersistent, this appends the id without checking for it, so
		// "3" written again for id 3 becomes "3/3". Both remove methods drop every copy of an id.
		if (links == null) {
			links = String.valueOf(id);
		} else {
			links += ("/" + String.valueOf(id));
		}
		fileSystemLinks.put(filename, links);
		super.writeFile(META_FILENAME, fileSystemLinks.toString().getBytes());
	}

	public class MetaHashMap extends ConcurrentHashMap<String, String> {

		/**
		 * Reads the layout that toByte writes: an int count, then one UTF key and one UTF value
		 * per entry. Entries read before an exception stay in the map.
		 */
		public void fromByte(byte[] data) {
			try {
				ByteArrayInputStream bis = new ByteArrayInputStream(data);
				ObjectInputStream ois = new ObjectInputStream(bis);
				int elements = ois.readInt();
				for (int i = 0; i < elements; i++) {
					String key = ois.readUTF();
					String value = ois.readUTF();
					put(key, value);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void fromString(byte[] data) {
			String s = new String(data);
			// Splits on runs of braces, '=', ',' and spaces. "{a=1/2, b=3}" gives "", "a", "1/2",
			// "b", "3", so pairs start at index 1. A key or value that contains any of these
			// characters would be split apart.
			Pattern p = Pattern.compile("[\\{\\}\\=\\, ]++");
			String[] split = p.split(s);
			for (int i = 1; i + 1 < split.length; i += 2) {
				put(split[i], split[i + 1]);
			}
		}

		public byte[] toByte() {
			byte[] data;
			try {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				ObjectOutputStream oos = new ObjectOutputStream(bos);
				oos.writeInt(size());
				for (Map.Entry<String, String> entry : entrySet()) {
					oos.writeUTF(entry.getKey());
					oos.writeUTF(entry.getValue());
				}
				oos.flush();
				data = bos.toByteArray();
			} catch (IOException e) {
				e.printStackTrace();
				// Any IOException, such as one from a string too long for writeUTF, produces an
				// empty array.
				data = new byte[0];
			}
			return data;
		}
	}
}
