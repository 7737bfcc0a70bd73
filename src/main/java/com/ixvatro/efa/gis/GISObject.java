package com.ixvatro.efa.gis;

import com.ixvatro.efa.basic.Route;

import java.util.HashMap;

/**
 * A map object from the GIS: its id, name, attributes (for example GIS_DRAW_CLASS) and its
 * outline or course as a route of map coordinates.
 */
public class GISObject {

	private String id;
	private String name;
	private final HashMap<String, String> attributes = new HashMap<String, String>();
	private Route route;

	public HashMap<String, String> getAttributes() {
		return attributes;
	}

	public String getID() {
		return id;
	}

	public String getName() {
		return name;
	}

	public Route getRoute() {
		return route;
	}

	public void setID(String id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setRoute(Route route) {
		this.route = route;
	}
}
