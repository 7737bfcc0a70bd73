package com.ixvatro.efa.basic;

import android.graphics.Bitmap;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * An origin, destination or via point (ODV) of the EFA journey planner: a stop, a place, a point
 * of interest, an address or a bare coordinate. Coordinates are in the map's coordinate system
 * (mapName); -1 means unknown.
 */
public class Odv implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	public static final String TYPE_ODV_STOP = "stop";
	public static final String TYPE_ODV_ANY_STOP = "any";
	public static final String TYPE_ODV_POI = "poi";
	public static final String TYPE_ODV_COORD = "coord";
	public static final String TYPE_ODV_POSTCODE = "postcode";
	public static final String TYPE_ODV_CONTACT = "contact";
	public static final String TYPE_ODV_CURRENT_POSITION = "currentPosition";
	/** A list entry that only heads the entries below it. */
	public static final String TYPE_HEADER = "header";

	private double coordX = -1;
	private double coordY = -1;
	private String mapName = null;
	private String id = null;
	private String statelessID = null;
	private String name = null;
	private String type = TYPE_ODV_ANY_STOP;
	private int omc = -1;
	private int placeID = -1;
	private String placeName = null;
	private int poolIndex = -1;
	private int matchQuality = 0;
	private long plannedTime = -1;
	private long realTime = -1;
	private int majorMot = -1;
	private String description = null;
	private boolean descriptionInteractive = false;
	private boolean visible = true;
	private transient Bitmap icon = null;
	private ArrayList<String> tags = new ArrayList<String>();
	private HashMap<String, String> attributes = new HashMap<String, String>();
	private ArrayList<TurnInstruction> indoorInstruction = new ArrayList<TurnInstruction>();

	public Odv() {
	}

	public Odv(String mapName) {
		this.mapName = mapName;
	}

	public Odv(double x, double y) {
		this.coordX = x;
		this.coordY = y;
	}

	public double getCoordX() {
		return coordX;
	}

	public void setCoordX(double coordX) {
		this.coordX = coordX;
	}

	public double getCoordY() {
		return coordY;
	}

	public void setCoordY(double coordY) {
		this.coordY = coordY;
	}

	public void setCoords(double x, double y) {
		this.coordX = x;
		this.coordY = y;
	}

	public boolean hasValidCoordinates() {
		return coordX != -1 && coordY != -1;
	}

	/** @return the distance in map units (metres) to the other point, rounded down */
	public int distanceTo(Odv other) {
		return distanceTo(other.getCoordX(), other.getCoordY());
	}

	/** @return the distance in map units (metres) to the point x, y, rounded down */
	public int distanceTo(double x, double y) {
		double dx = x - coordX;
		double dy = y - coordY;
		return (int) Math.sqrt(dx * dx + dy * dy);
	}

	public String getMapName() {
		return mapName;
	}

	public void setMapName(String mapName) {
		this.mapName = mapName;
	}

	public String getID() {
		return id;
	}

	public void setID(String id) {
		this.id = id;
	}

	public void setStatelessID(String statelessID) {
		this.statelessID = statelessID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the name with the place in front ("Town, Central") when the place is known and the
	 *         name does not already hold it
	 */
	public String getFullName() {
		if (placeName == null || placeName.length() == 0 || name == null || name.contains(placeName))
			return name != null ? name : placeName;
		return placeName + ", " + name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getOmc() {
		return omc;
	}

	public void setOmc(int omc) {
		this.omc = omc;
	}

	public int getPlaceID() {
		return placeID;
	}

	public void setPlaceID(int placeID) {
		this.placeID = placeID;
	}

	public String getPlaceName() {
		return placeName;
	}

	public void setPlaceName(String placeName) {
		this.placeName = placeName;
	}

	public int getPoolIndex() {
		return poolIndex;
	}

	public void setPoolIndex(int poolIndex) {
		this.poolIndex = poolIndex;
	}

	public int getMatchQuality() {
		return matchQuality;
	}

	public void setMatchQuality(int matchQuality) {
		this.matchQuality = matchQuality;
	}

	public long getPlannedTime() {
		return plannedTime;
	}

	public void setPlannedTime(long plannedTime) {
		this.plannedTime = plannedTime;
	}

	public long getRealTime() {
		return realTime;
	}

	public void setRealTime(long realTime) {
		this.realTime = realTime;
	}

	/** Makes this point the stop with the given name and id. */
	public void setAsStop(String name, String id) {
		this.name = name;
		this.id = id;
		this.type = TYPE_ODV_STOP;
	}

	/**
	 * @param prefix the EFA parameter suffix, e.g. "origin"
	 * @return the EFA parameters naming this point, e.g. "type_origin=stop&name_origin=1001": a
	 *         coordinate point or the current position by "x:y:map:name" (type coord), otherwise
	 *         by its stateless id or id if it has one, else by its name (type any)
	 */
	public String getParameterString(String prefix) {
		String t;
		String value;
		if ((TYPE_ODV_COORD.equals(type) || TYPE_ODV_CURRENT_POSITION.equals(type)) && hasValidCoordinates()) {
			t = TYPE_ODV_COORD;
			value = coordX + ":" + coordY + ":" + mapName + ":" + (name != null ? name : "");
		} else if (statelessID != null || id != null) {
			t = TYPE_ODV_STOP.equals(type) ? TYPE_ODV_STOP : "any";
			value = statelessID != null ? statelessID : id;
		} else {
			t = "any";
			value = name != null ? name : "";
		}
		return "type_" + prefix + "=" + t + "&name_" + prefix + "=" + encode(value);
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public List<TurnInstruction> getIndoorInstruction() {
		return indoorInstruction;
	}

	public ArrayList<String> getTags() {
		return tags;
	}

	public boolean hasTag(String tag) {
		return tags.contains(tag);
	}

	public Map<String, String> getAttributes() {
		return attributes;
	}

	/** @return the most important means of transport serving this stop, -1 when unknown */
	public int getMajorMot() {
		return majorMot;
	}

	public void setMajorMot(int majorMot) {
		this.majorMot = majorMot;
	}

	public Bitmap getIcon() {
		return icon;
	}

	public void setIcon(Bitmap icon) {
		this.icon = icon;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean descriptionIsInteractive() {
		return descriptionInteractive;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/** @return a copy whose lists and maps are copies too (the icon is shared) */
	@SuppressWarnings("unchecked")
	public Odv copy() {
		try {
			Odv c = (Odv) super.clone();
			c.tags = (ArrayList<String>) tags.clone();
			c.attributes = (HashMap<String, String>) attributes.clone();
			c.indoorInstruction = (ArrayList<TurnInstruction>) indoorInstruction.clone();
			return c;
		} catch (CloneNotSupportedException e) {
			throw new Error(e);
		}
	}

	/** @return whether the other point is the same point, whatever either is called */
	public boolean equalsIgnoreName(Odv other) {
		return other != null && Objects.equals(type, other.type) && Objects.equals(id, other.id)
				&& coordX == other.coordX && coordY == other.coordY;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof Odv))
			return false;
		Odv other = (Odv) o;
		return equalsIgnoreName(other) && Objects.equals(name, other.name);
	}

	@Override
	public int hashCode() {
		return Objects.hash(type, id, name, coordX, coordY);
	}

	@Override
	public String toString() {
		return getFullName();
	}
}
