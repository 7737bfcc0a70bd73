/*
 * Draws a compass arrow over a button, rotated toward a target location. The heartbeat keeps
 * `current` in step with the global current position, or marks it unknown with -1 coordinates
 * while a global "Origin" value is set. Each onDraw then calls calculateCurrentRotation, which
 * also decides whether the arrow is shown at all. The heartbeat never redraws; redraws come only
 * from setBearing or update, and initImages must supply the bitmap before the first draw that has
 * a known position and a target.
 */
package com.ixvatro.common.ui.views;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MainLoop;
import com.ixvatro.common.util.MathHelper;
import com.ixvatro.efa.basic.Odv;

public class CompassButton extends Button implements MainLoop.HeartbeatListener{
	
	/**
	 * The compass bitmap
	 */
	private Bitmap compass = null;
	private float degrees;
	/**
	 * Set as a side effect of calculateCurrentRotation on every draw: true only when both
	 * coordinates are known and a target is set.
	 */
	private boolean drawCompass;
	
	private final Odv current = new Odv();
	
	private float bearing = 0;
	
	private Odv target = null;
	
	public CompassButton(final Context context, final AttributeSet attrs) {
		super(context, attrs);

	}
	
	/**
	 * This method calculates the current orientation.
	 * 
	 * @return The calculated orientation.
	 */
	protected float calculateCurrentRotation() {
		float rotation = 0.0f;

		// A value of -1 in either coordinate marks the position as unknown, as onHeartbeat sets
		// it.
		if (this.current != null && this.current.getCoordX() != -1 && this.current.getCoordY() != -1) {
			if (this.target == null) {
				drawCompass = false;
			} else {
				drawCompass = true;
				rotation = MathHelper.getRotation(this.bearing, this.current, this.target);

				// if we are in landscape mode we correct the orientation by 90 degrees
				if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					// The wrap keeps the result at or above -180 degrees; for example -120 becomes
					// -210 and then 150.
					rotation -= 90.0f;
					if (rotation < -180.0f) {
						rotation += 360.0f;
					}
				}
			}
		} else {
			drawCompass = false;
		}

		return rotation;
	}
	
	public float getBearing() {
		return bearing;
	}

	public Odv getTarget() {
		return target;
	}
	
	public void initImages(Bitmap compassIcon, Drawable buttonIcon) {
		try {
			this.compass = compassIcon;
		} catch (final Exception e) {
			e.printStackTrace();
		}
		if(buttonIcon != null){
			buttonIcon.setBounds(new Rect(0, 0, buttonIcon.getIntrinsicWidth(), buttonIcon.getIntrinsicHeight()));
			this.setCompoundDrawables(buttonIcon, null, null, null);
		}
	}
	
	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
		this.degrees = calculateCurrentRotation();

		if (drawCompass) {
			final Matrix matrix = new Matrix();
			matrix.postRotate(this.degrees);
			// A new rotated copy of the bitmap is built on every draw that shows the compass.
			final Bitmap b = Bitmap.createBitmap(this.compass, 0, 0, this.compass.getWidth(), this.compass.getHeight(), matrix, true);

			int x = getPaddingLeft();
			// Centres the rotated bitmap vertically using only the top padding; its height can
			// change with the rotation angle.
			int y = (getHeight()-getPaddingTop()-b.getHeight()) / 2;
			
			canvas.drawBitmap(b, x, y, new Paint());
		}
	}
	
	@Override
	public void onHeartbeat(long sinceLastHeartbeat) {
		final Odv origin = (Odv)GlobalDataManager.getInstance().getGlobalValue("Origin");
		
		if(origin == null){
			Odv currentOdv = GlobalDataManager.getInstance().getCurrentOdv();
			// Coordinates are copied only when they differ, so an unchanged position leaves
			// `current` untouched.
			if(current.getCoordX() != currentOdv.getCoordX() || current.getCoordY() != currentOdv.getCoordY()){
				current.setCoords(currentOdv.getCoordX(), currentOdv.getCoordY());
			}
		} else {
			current.setCoords(-1, -1);
		}
	}
	
	public void setBearing(float bearing) {
		this.bearing = bearing;
		this.postInvalidate();
	}

	public void setTarget(Odv target) {
		this.target = target;
	}
	
	protected void update() {
		this.postInvalidate();
	}
}
