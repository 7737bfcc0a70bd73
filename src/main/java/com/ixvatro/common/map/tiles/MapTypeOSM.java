package com.ixvatro.common.map.tiles;

import com.ixvatro.common.R;
import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.util.AppConfig;

/**
 * The OpenStreetMap layer configured by the Map_OSM_* settings. Its tiles are cached under "osm",
 * which gives them the OSM tile layout.
 */
public class MapTypeOSM extends MapType {

	public MapTypeOSM() {
		mapConfigUrl = AppConfig.getInstance().Map_OSM_Layer1_ConfigFile;
		mapConfig = new MapConfiguration(mapConfigUrl, null);
		localizedName = R.string.map_type_osm;
		mapBaseUrl = AppConfig.getInstance().Map_OSM_Layer1_BaseUrl;
		mapExtension = AppConfig.getInstance().Map_OSM_Layer1_Extension;
		cacheName = "osm";
	}
}
