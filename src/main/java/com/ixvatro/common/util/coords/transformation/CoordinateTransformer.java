package com.ixvatro.common.util.coords.transformation;

/**
 * Transforms coordinates from one coordinate system into another on the device. It knows only
 * WGS84 in decimal degrees ("WGS84[DD.ddddd]"); for any other pair of systems the constructor
 * throws, and callers let the EFA server transform the coordinates instead (GlobalDataManager
 * does so through a coordinate StopFinderRequest).
 */
public class CoordinateTransformer {
	public static final String WGS84 = "WGS84[DD.ddddd]";

	public CoordinateTransformer(String from, String to) throws Exception {
		if (!WGS84.equals(from) || !WGS84.equals(to))
			throw new UnsupportedOperationException("No local transformation from " + from + " to " + to);
	}

	/**
	 * @param zoneFrom zone of the source system (unused by WGS84)
	 * @param zoneTo zone of the target system (unused by WGS84)
	 * @return the coordinate in the target system, as a new object
	 */
	public Coordinate transformCoordinate(Coordinate c, short zoneFrom, short zoneTo) {
		Coordinate result = new Coordinate();
		result.setX(c.getX());
		result.setY(c.getY());
		result.setZ(c.getZ());
		return result;
	}
}
