/*
 * Draws the device's current position on a rotatable map layer as a compass icon with an accuracy
 * circle. updateViewport and onNewMapConfig set the map center and the pixels-per-map-unit factors
 * from the zoom level's tile layout. draw turns the distance from that center into a rotated pixel
 * offset from the middle of the layer. The position is read from GlobalDataManager on each draw,
 * and orientation sensor events set the bearing the icon turns to. Heartbeats and sensor events
 * only flag a repaint.
 */
package com.ixvatro.common.map.layer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.view.MotionEvent;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Odv;

public class CurrentPositionLayer extends RotatableLayer implements SensorEventListener {
	protected final Odv center;
	protected int width,height;
	/**
	 * Pixels per map unit. A zoom level 4 tiles wide, with 256 px tiles over 2048 map units, gives
	 * 4*256/2048 = 0.5.
	 */
	protected double factorX, factorY;
	
	private final Paint paint;
	private final Paint accuracyPaint;
	private final Paint accuracyBorderPaint;
	private final Odv currentPosition;
	private final Bitmap icon;
	private float bearing = 0f;
	private boolean isRotatingToBearing = true;
	private float lastDrawBearing = 0f;
	private int zoomlevel;

	private Bitmap rotated = null; 
	
	public CurrentPositionLayer(Context context, MapConfiguration mapConfig, int accuracyFillColor, int accuracyBorderColor, boolean isMapCurrentlyRotating) {
		super(mapConfig);
		icon = ImageHelper.getBitmap(context, "compass");
		paint = new Paint();
		accuracyPaint = new Paint();
		accuracyPaint.setColor(accuracyFillColor);
		accuracyBorderPaint = new Paint();
		accuracyBorderPaint.setStyle(Paint.Style.STROKE);
		accuracyBorderPaint.setAntiAlias(true);
		accuracyBorderPaint.setColor(accuracyBorderColor);
		center = new Odv();
		currentPosition = new Odv();
		// The pair -1, -1 marks an unknown position; draw and onHeartbeat skip any position with
		// either coordinate equal to -1.
		currentPosition.setCoords(-1, -1);
		
		//set map rotation correctly at instantiation time
		if(!isMapCurrentlyRotating) isRotatingToBearing = AppConfig.getInstance().Map_RotateToBearing;
		else isRotatingToBearing = isMapCurrentlyRotating?false:true;
	}
	
	@Override
	public void draw(Canvas canvas) {
		Odv current = GlobalDataManager.getInstance().getCurrentOdv();
		int height = this.getHeight();
		int width = this.getWidth();
		if (current != null && current.getCoordX() != -1 && current.getCoordY() != -1) {
			double dx = current.getCoordX() - center.getCoordX(); 
			double dy = current.getCoordY() - center.getCoordY();

			double pixelDeltaX = dx * factorX;
			double pixelDeltaY = dy * factorY;
			
			//Get rotated pixel coordinates in this view
			double px = RotatableLayer.getRotatedX(pixelDeltaX, pixelDeltaY, getRotation());
			double py = RotatableLayer.getRotatedY(pixelDeltaX, pixelDeltaY, getRotation());
			pixelDeltaX = px;
			pixelDeltaY = py;

			// The map center sits in the middle of the layer, so the rotated offset is added to
			// half the width and height.
			int x = (int)(width / 2 + pixelDeltaX);
			int y = (int)((height / 2 + pixelDeltaY));
			// The rotated icon is rebuilt only when none is cached, or when the bearing has moved
			// more than 10 degrees since the last build. Smaller turns reuse the cached bitmap.
			if (rotated == null || Math.abs(lastDrawBearing - bearing) > 10) {
				// The matrix turns the icon about its own center. createBitmap sizes the result to
				// the rotated bounds, which is why the icon is later centered using the rotated
				// bitmap's size.
				Matrix m = new Matrix();
				if(isRotatingToBearing) {
					m.preTranslate(-(icon.getWidth() / 2),	-(icon.getHeight() / 2));
					m.postRotate(bearing);
					m.postTranslate(icon.getWidth() / 2, icon.getHeight() / 2);
				}
				rotated = Bitmap.createBitmap(icon, 0, 0, icon.getWidth(), icon.getHeight(), m, true);
				lastDrawBearing = bearing;
			}
			// Accuracy is in map units and becomes pixels through factorX alone. The circle is
			// skipped once the radius reaches half the layer's width or height.
			float radius = (float)(GlobalDataManager.getInstance().getCurrentOdvAccuracy() * factorX);
			if (radius < this.width / 2 && radius < this.height / 2) {
				canvas.drawCircle(x, y, radius, accuracyPaint);
				canvas.drawCircle(x, y, radius, accuracyBorderPaint);
			}
			canvas.drawBitmap(rotated, x - rotated.getWidth()/2, y - rotated.getHeight()/2, paint);
		}
		// Cleared even when no position was drawn, so an unknown position does not keep requesting
		// repaints.
		this.setNeedsRepaint(false);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}

	@Override
	public void onHeartbeat(long sinceLastHeartbeat) {
		Odv current = GlobalDataManager.getInstance().getCurrentOdv();

		//check if we can even redraw
		if(current!=null &&current.getCoordX()!=-1&&current.getCoordY()!= -1){
			// currentPosition only keeps a copy; draw reads the position from GlobalDataManager
			// directly.
			if (currentPosition.getCoordX() != current.getCoordX() || currentPosition.getCoordY() != current.getCoordY()) {
				this.currentPosition.setCoords(current.getCoordX(), current.getCoordY());
			}
			// A repaint is requested on every heartbeat with a known position, even if it has not
			// changed.
			this.setNeedsRepaint();
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
			// values[0] of an orientation event is the azimuth in degrees.
			bearing = event.values[0];
			this.setNeedsRepaint();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}

	@Override
	public void reset() {
		
	}

	@Override
	public void setMoving(boolean isMoving) {
		
	}
	
	/**
	 * Drops the cached icon so the next draw rebuilds it with or without rotation at once, instead
	 * of waiting for a 10 degree turn.
	 */
	public void setRotateToBearing(boolean rotate) {
		this.isRotatingToBearing = rotate;
		this.rotated = null;
	}
	
	@Override
	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
	
	@Override
	void onNewMapConfig() {
		// An unknown zoom level leaves the old factors in place.
		MapConfiguration.ZoomlevelConfiguration zoom = config.getZoomlevel(this.zoomlevel);
		if (zoom != null) {
			factorX = (zoom.numberOfTilesX * 1.0 * zoom.tilePixelWidth) / zoom.realWidth;
			factorY = (zoom.numberOfTilesY * 1.0 * zoom.tilePixelHeight) / zoom.realHeight;
		}
		this.setNeedsRepaint();
	}
	
	@Override
	public void updateViewport(Odv center, int zoomlevel) {
		if (this.center != null && center != null) {
			this.center.setCoords(center.getCoordX(), center.getCoordY());
			// Factors are recomputed on a zoom change, and also while either one is still zero, so
			// a layer that got no configuration at first recovers later.
			if (this.zoomlevel != zoomlevel || factorX == 0 || factorY == 0) {
				this.zoomlevel = zoomlevel;
				MapConfiguration.ZoomlevelConfiguration zoom = config.getZoomlevel(zoomlevel);
				if (zoom != null) {
					factorX = (zoom.numberOfTilesX * 1.0 * zoom.tilePixelWidth) / zoom.realWidth;
					factorY = (zoom.numberOfTilesY * 1.0 * zoom.tilePixelHeight) / zoom.realHeight;
				}
			}
			this.setNeedsRepaint();
		}
	}

	@Override
	int getWidth() {
		return width;
	}

	@Override
	int getHeight() {
		return height;
	}

	@Override
	double getFactorX() {
		return factorX;
	}

	@Override
	double getFactorY() {
		return factorY;
	}

	@Override
	Odv getCenter() {
		return center;
	}
	
}
