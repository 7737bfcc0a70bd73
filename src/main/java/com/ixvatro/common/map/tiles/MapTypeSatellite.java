/*
 * Sets up the satellite layer from AppConfig: its configuration file, tile base URL and extension.
 */
package com.ixvatro.common.map.tiles;

import com.ixvatro.common.R;
import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.util.AppConfig;

/**
 * The satellite image layer configured by the Map_Satellite_* settings, cached under "sat".
 */
public class MapTypeSatellite extends MapType {

	public MapTypeSatellite() {
		mapConfigUrl = AppConfig.getInstance().Map_Satellite_Layer1_ConfigFile;
		// mapConfigUrl must already be set here, because it is passed directly to MapConfiguration
		// as the file to load.
		mapConfig = new MapConfiguration(mapConfigUrl, null);
		localizedName = R.string.map_type_satellite;
		mapBaseUrl = AppConfig.getInstance().Map_Satellite_Layer1_BaseUrl;
		mapExtension = AppConfig.getInstance().Map_Satellite_Layer1_Extension;
		cacheName = MapConfiguration.TYPE_SATELLITE;
	}
}
