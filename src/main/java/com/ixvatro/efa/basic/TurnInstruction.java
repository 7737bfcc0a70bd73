package com.ixvatro.efa.basic;

import java.io.Serializable;
import java.util.HashMap;

/**
 * One step of a walk: what to do (action), after how many metres, where (location name and map
 * coordinates), with the server's attributes (e.g. HIKE_PATH_NAME) and, indoors, an image.
 */
public class TurnInstruction implements Serializable {
	private static final long serialVersionUID = 1L;

	private String action = "";
	private float distance = 0;
	private String locationName = null;
	private float x = -1;
	private float y = -1;
	private HashMap<String, String> attributes = null;
	private String imageURL = null;

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public float getDistance() {
		return distance;
	}

	public void setDistance(float distance) {
		this.distance = distance;
	}

	public String getLocationName() {
		return locationName;
	}

	public void setLocationName(String locationName) {
		this.locationName = locationName;
	}

	public float getX() {
		return x;
	}

	public void setX(float x) {
		this.x = x;
	}

	public float getY() {
		return y;
	}

	public void setY(float y) {
		this.y = y;
	}

	public HashMap<String, String> getAttributes() {
		return attributes;
	}

	public void setAttributes(HashMap<String, String> attributes) {
		this.attributes = attributes;
	}

	public String getImageURL() {
		return imageURL;
	}

	public void setImageURL(String imageURL) {
		this.imageURL = imageURL;
	}
}
