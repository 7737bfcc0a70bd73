package com.ixvatro.common.map.tiles;

/**
 * Turns a tile key "row_column_zoomlevel" into the place where the tile is stored: a URL on the
 * tile server, or an asset path when the base is not an "http:" or "https:" URL.
 */
public interface ITiletStorageFormatter {
	String generateUrl(String key);
}
