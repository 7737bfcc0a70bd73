package com.ixvatro.common.map.layer;

import android.view.KeyEvent;

import com.ixvatro.efa.basic.Odv;

/**
 * Base class for layers that can be rotated and scaled around a rotation
 * center and that convert between map and pixel coordinates.
 */
abstract public class RotatableLayer implements ILayer {

	protected MapConfiguration config;
	
	abstract int getWidth();

	abstract int getHeight();

	abstract double getFactorX();

	abstract double getFactorY();

	abstract Odv getCenter();

	abstract void onNewMapConfig();
	
	/**
	 * -1 marks "no explicit scale", and subclasses test for exactly this value.
	 */
	protected float scaleFactor = -1.0f;
	
	private boolean isVisible = true;

	private float rotation;

	protected int rotationCenterX = 0;

	protected int rotationCenterY = 0;

	/**
	 * Starts true so the layer is painted the first time.
	 */
	private boolean needsRepaint = true;

	/**
	 * Return x-coordinate after rotation of point x/y in the canvas
	 * @param originalX model coordinate x
	 * @param originalY model coordinate y
	 * @param rotationAngle the rotation angle in degree
	 * @return rotated x-coordinate
	 */
	public static double getRotatedX(double originalX, double originalY, float rotationAngle) {
		// The angle is negated and converted to radians in float precision. Example: 90° turns
		// point (1, 0) into about (0, -1).
		float angle = (float) (-rotationAngle * Math.PI / 180f);

		double newX = Math.cos(angle) * originalX - Math.sin(angle) * originalY;

		return newX;
	}

	/**
	 * Return y-coordinate after rotation of point x/y in the canvas
	 * @param originalX model coordinate x
	 * @param originalY model coordinate y
	 * @param rotationAngle the rotation angle in degree
	 * @return rotated y-coordinate
	 */
	public static double getRotatedY(double originalX, double originalY, float rotationAngle) {
		float angle = (float) (-rotationAngle * Math.PI / 180f);

		double newY = Math.sin(angle) * originalX + Math.cos(angle) * originalY;
		
		return newY;
	}

	public RotatableLayer(MapConfiguration config) {
		this.config = config;
	}

	/**
	 * Return the current rotation angle of this layer in degrees.
	 * 
	 * @return the rotation angle of this layer in degrees
	 * @see #setRotation(float)
	 */
	protected float getRotation() {
		return rotation;
	}

	public boolean isVisible() {
		return isVisible;
	}

	public boolean needsRepaint() {
		return needsRepaint;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	/**
	 * Set map configuration for layer. from now on, configuration of map is
	 * depending on this map configuration
	 * 
	 * @param mapConfig
	 */
	public void setMapConfig(MapConfiguration mapConfig) {
		this.config = mapConfig;

		// Set before the callback, so onNewMapConfig can still change the flag through
		// setNeedsRepaint(boolean).
		needsRepaint = true;

		onNewMapConfig();
	}

	public void setNeedsRepaint() {
		needsRepaint = true;
	}

	/**
	 * Set if this layer needs to be repainted.
	 * 
	 * @param flag
	 *            <code>true</code> if this layer needs to be repainted,
	 *            <code>false</code> if not
	 */
	protected void setNeedsRepaint(boolean flag) {
		this.needsRepaint = flag;
	}

	/**
	 * Set a rotation angle of this layer in degrees
	 * 
	 * @param rotation
	 *            the rotation angle of this layer in degrees
	 * @see #getRotation()
	 */
	public void setRotation(float rotation) {
		this.rotation = rotation;
	}

	/**
	 * sets the rotation center of this layer. If not set it is 0/0
	 * 
	 * @param rotationCenterX
	 * @param rotationCenterY
	 */
	public void setRotationCenter(int rotationCenterX, int rotationCenterY) {
		this.rotationCenterX = rotationCenterX;
		this.rotationCenterY = rotationCenterY;
	}

	public void setScaleFactor(float scaleFactor) {
		this.scaleFactor = scaleFactor;
	}

	/**
	 * No-op by default. Layers that depend on their size override it.
	 */
	public void setSize(int w, int h) {
	}

	public void setVisible(boolean flag) {
		isVisible = flag;
	}

	/**
	 * convert map coordinate to pixel coordinate
	 * 
	 * @param x
	 *            coordinate
	 * @return pixel x-coordinate
	 */
	protected int toPixelX(double x) {
		// Example: center x 100, factor 2, width 400 maps x = 150 to (50 × 2) + 200 = 300. width/2
		// uses integer division.
		return (int) ((x - getCenter().getCoordX()) * getFactorX() + (getWidth() / 2));
	}

	/**
	 * convert map coordinate to pixel coordinate
	 * 
	 * @param y
	 *            coordinate
	 * @return pixel y-coordinate
	 */
	protected int toPixelY(double y) {
		return (int) ((y - getCenter().getCoordY()) * getFactorY() + (getHeight() / 2));
	}

	/**
	 * convert pixel coordinate to map coordinate
	 * 
	 * @param x
	 *            pixel x-coordinate
	 * @return map coordinate x of pixel location
	 */
	protected double toWorldX(int x) {
		return getCenter().getCoordX() + ((x - (getWidth() / 2)) / getFactorX());
	}

	/**
	 * convert pixel coordinate to map coordinate
	 * 
	 * @param y
	 *            pixel y-coordinate
	 * @return map coordinate y of pixel location
	 */
	protected double toWorldY(int y) {
		return getCenter().getCoordY() + ((y - (getHeight() / 2)) / getFactorY());
	}

}
