/*
 * Holds the settings for one kind of map layer: its configuration, a localized name resource, base
 * URL, file extension and cache name. A static factory picks the class from a type string.
 * Defaults come from the layer 1 entries of the app configuration.
 */
package com.ixvatro.common.map.tiles;

import com.ixvatro.common.R;
import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.util.AppConfig;

public class MapType {
	protected String mapConfigUrl = AppConfig.getInstance().Map_Layer1_ConfigFile;
	/**
	 * Field initializers run in declaration order, so mapConfigUrl must stay above this line or
	 * the configuration would be built from a null URL.
	 */
	protected MapConfiguration mapConfig = new MapConfiguration(mapConfigUrl, null);
	protected int localizedName = R.string.map_type_map;
	protected String mapBaseUrl = AppConfig.getInstance().Map_Layer1_BaseUrl;
	protected String mapExtension = AppConfig.getInstance().Map_Layer1_Extension;
	protected String cacheName = "map";

	public static MapType create(String type) {
		MapType mapType = null;

		// Matching ignores case, so "osm" and "Osm" both give a MapTypeOSM. A null type throws
		// NullPointerException at this call, and any other string throws IllegalArgumentException.
		if (type.equalsIgnoreCase("MAP"))
			mapType = new MapType();
		else if (type.equalsIgnoreCase("OSM"))
			mapType = new MapTypeOSM();
		else if (type.equalsIgnoreCase("SATELLITE"))
			mapType = new MapTypeSatellite();
		else
			throw new IllegalArgumentException("Unknown MapType!");

		return mapType;
	} 
	
	public MapConfiguration getMapConfig() {
		return mapConfig;
	}

	public void setMapConfig(MapConfiguration mapConfig) {
		this.mapConfig = mapConfig;
	}

	public int getLocalizedName() {
		return localizedName;
	}

	public void setLocalizedName(int localizedName) {
		this.localizedName = localizedName;
	}

	public String getMapBaseUrl() {
		return mapBaseUrl;
	}

	public void setMapBaseUrl(String mapBaseUrl) {
		this.mapBaseUrl = mapBaseUrl;
	}

	public String getMapExtension() {
		return mapExtension;
	}

	public void setMapExtension(String mapExtension) {
		this.mapExtension = mapExtension;
	}

	public String getCacheName() {
		return cacheName;
	}

	public void setCacheName(String cacheName) {
		this.cacheName = cacheName;
	}
}
