package com.ixvatro.common.util.coords.transformation;

/**
 * A point of a coordinate system: X (for WGS84 the longitude), Y (latitude) and Z (altitude).
 */
public class Coordinate {
	private double x;
	private double y;
	private double z;

	public double getX() {
		return x;
	}

	public void setX(double x) {
		this.x = x;
	}

	public double getY() {
		return y;
	}

	public void setY(double y) {
		this.y = y;
	}

	public double getZ() {
		return z;
	}

	public void setZ(double z) {
		this.z = z;
	}
}
