/*
 * Keeps GIS data files on disk in a cache directory named "gis_data", or "gis_data_" plus a given
 * name. It stores files in nested subdirectories and lists them back as one flat array of plain
 * files.
 */
package com.ixvatro.efa.gis;

import com.ixvatro.common.util.storage.TilesCache;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class GISDataCache extends TilesCache {

	public GISDataCache() {
		super("gis_data"); 
	}      
	public GISDataCache(String dirname) {
		super("gis_data_"+dirname); 
	}      

	@Override
	public void writeFile(String filename, byte[] content) throws IOException {
		// The part before the last slash becomes a subdirectory under the inherited cache
		// directory, e.g. "12/34/tile" gives "12/34". It is created before the parent writes the
		// file.
		String dirname = filename.substring(0,filename.lastIndexOf("/"));
		File path = new File(directory, dirname);
		path.mkdirs();
		super.writeFile(filename, content, true);
	}
	
	@Override
	public File[] listFiles() {
		// Walks the whole tree, so the result holds files at every depth but never the directories
		// themselves.
		ArrayList<File> files = listFieldsRecursively(directory);

		File[] fileArray = new File[files.size()];
		files.toArray(fileArray);
		return fileArray;
	}	

	
	protected ArrayList<File> listFieldsRecursively(File dir) {
		ArrayList<File> files = new ArrayList<File>();

		File[] list = dir.listFiles();
		for (File f:list) {
			if (f.isDirectory()) {
				files.addAll(listFieldsRecursively(f));
			}
			else {
				files.add(f);
			}
		}
		return files;
	}
	

}
