package com.ixvatro.common.map.tiles;

/**
 * The OpenStreetMap tile layout "&lt;baseUrl&gt;zoom/x/y.png", where x is the column and y the
 * row: key "123_45_7" becomes "&lt;baseUrl&gt;7/45/123.png".
 */
public class OSMTileStorageFormatter implements ITiletStorageFormatter {

	private final String baseUrl;

	public OSMTileStorageFormatter(String baseUrl) {
		this.baseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
	}

	@Override
	public String generateUrl(String key) {
		String[] parts = key.split("_");
		return baseUrl + parts[2] + "/" + parts[1] + "/" + parts[0] + ".png";
	}
}
