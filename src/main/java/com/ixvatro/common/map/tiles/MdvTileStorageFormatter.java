package com.ixvatro.common.map.tiles;

/**
 * Stores the tiles of each zoom level in directories of tilesPerDirectory rows by
 * tilesPerDirectory columns. With 100 per directory, key "123_45_7" becomes
 * "&lt;baseUrl&gt;7/1_0/123_45.png".
 */
public class MdvTileStorageFormatter implements ITiletStorageFormatter {

	private final String baseUrl;
	private final int tilesPerDirectory;
	private final String extension;

	public MdvTileStorageFormatter(String baseUrl, int tilesPerDirectory, String extension) {
		this.baseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
		this.tilesPerDirectory = tilesPerDirectory;
		this.extension = extension;
	}

	@Override
	public String generateUrl(String key) {
		String[] parts = key.split("_");
		int row = Integer.parseInt(parts[0]);
		int column = Integer.parseInt(parts[1]);
		return baseUrl + parts[2] + "/" + (row / tilesPerDirectory) + "_" + (column / tilesPerDirectory) + "/"
				+ row + "_" + column + "." + extension;
	}
}
