package com.ixvatro.common.map.tiles;

import android.graphics.Bitmap;

/**
 * A store of tile bitmaps by tile key "row_column_zoomlevel".
 */
public interface ITileProvider {
	Bitmap getTile(String key);

	boolean hasTile(String key);

	void removeTile(String key);

	/** Marks the tile as just used. */
	void touchTile(String key);

	void updateTile(String key, Bitmap tile);

	void updateTile(String key, byte[] tileData);
}
