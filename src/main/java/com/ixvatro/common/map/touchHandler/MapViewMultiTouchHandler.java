/*
 * Turns touch events into panning, pinch scaling and zoom steps on the map view held by the base
 * class. ACTION_DOWN starts a velocity tracker and resets the moved flag and scale factor. A move
 * with two pointers updates a live scale factor, and any other move pans by the offset from the
 * stored previous point. ACTION_UP checks for a double tap, stops layer movement, may fling, and
 * turns the final scale factor into a zoom step. touchDistance and referenceScaleFactor carry the
 * pinch state from one move event to the next.
 */
package com.ixvatro.common.map.touchHandler;

import android.graphics.PointF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;

import com.ixvatro.common.map.IMapView;
import com.ixvatro.common.map.layer.RotatableLayer;

public class MapViewMultiTouchHandler extends MapViewTouchHandler 
{
	/**
	 * Obtained on each ACTION_DOWN and fed every event while non-null; its velocity is read once
	 * on ACTION_UP.
	 */
	VelocityTracker velocityTracker = null;
	
	/**
	 * Time of the last ACTION_UP, compared with the next ACTION_UP to detect a double tap.
	 */
	private long lastTabEvent;
	/**
	 * Pinch reference distance in pixels; 0 means no reference yet, so the next two-finger move
	 * only records one.
	 */
	private double touchDistance;
	/**
	 * Live pinch factor, reset to 1 on each ACTION_DOWN; on ACTION_UP a value above 1.3 zooms in
	 * and a value below 0.7 zooms out.
	 */
	float currentScaleFactor = 1f;
	/** The factor at the time the reference distance was taken. */
	private float referenceScaleFactor = 1f;
	
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		
	    if(event.getAction() == MotionEvent.ACTION_DOWN) 
	    {
	        // If you haven't created VelocityTracker before, create it
	        velocityTracker = VelocityTracker.obtain();
	    }
	    if(velocityTracker != null) 
	    {
	        // Add your current move to figure
	        velocityTracker.addMovement(event);
	    }
		
		IMapView mapView = getMapView();
		PointF prevTouch = getPreviousTouchPoint();
		
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			mapView.setHasMoved(false);
			currentScaleFactor = 1.0f;
		}
		
		if (event.getAction() == MotionEvent.ACTION_UP) 
		{
			// abfrage für doppel klick
			if (System.currentTimeMillis() - lastTabEvent < 250)
			{
				// Example: ups at t=1000 and t=1200 are 200 ms apart, under 250, so the map zooms
				// in one step.
				mapView.zoomIn();
			}
			// -1,-1 marks that no previous point exists, so the next move only records its
			// position and does not pan.
			getPreviousTouchPoint().set(-1,-1);
			for (RotatableLayer layer : mapView.getLayers())
			{
				layer.setMoving(false);
			}
			if (mapView.hasMoved())
			{
				
			}
			mapView.setHasMoved(false);
			// Clears the pinch reference so the next pinch starts measuring from its own first
			// move.
			touchDistance = 0;
			lastTabEvent = System.currentTimeMillis();
			
			if(velocityTracker != null) 
			{
		        // Compute velocity in pixels per second, capped at 1000
		        velocityTracker.computeCurrentVelocity(1000,1000);
		        float x = velocityTracker.getXVelocity();
		        float y = velocityTracker.getYVelocity();
		        velocityTracker.recycle();
		        Log.v("MapViewMultiTouchHandler", "x,y "+x+","+y);
		        // Only speeds above 600 px/s on either axis fling; because of the cap, the values
		        // passed stay within ±1000.
		        if (Math.abs(x)>600 || Math.abs(y)>600)
		        {
		        	mapView.fling(x, y);
		        	Log.v("MapViewMultiTouchHandler", "FLING velocity x,y "+x+","+y);
		        }
		    }
			
			// Example: a final factor of 0.9 gives no zoom step. In every case the map's scale
			// factor is then set to -1.
			if (currentScaleFactor != 1)
			{
				if (currentScaleFactor>1.3)
				{
					getMapView().zoomIn();
				}
				if (currentScaleFactor<0.7)
				{
					getMapView().zoomOut();
				}
				getMapView().setScaleFactor(-1);
				
			}
		}

		if (event.getAction() == MotionEvent.ACTION_MOVE) 
		{
			int touchCount = event.getPointerCount();
			// Exactly two pointers scale. One pointer, or three or more, pan using pointer 0,
			// because getX() without an index reads pointer 0.
			if (touchCount==2)
			{
				scalingDuringZoomGesture(event);
				// Clearing the previous point stops a jump when the gesture drops back to one
				// finger, since that point would be stale.
				prevTouch.set(-1,-1);
			}
			else
			{
				getMapView().setHasMoved(true);
				for (RotatableLayer layer : mapView.getLayers())
				{
					layer.setMoving(true);
				}
				if (prevTouch.x != -1 && prevTouch.y != -1) 
				{
					// Previous minus current: a finger moving from x=100 to x=120 gives dx=-20.
					double dx = prevTouch.x - event.getX();
					double dy = prevTouch.y - event.getY();
					mapView.moveViewByPixels(dx, dy);
				}
		
				prevTouch.set(event.getX(), event.getY());
				mapView.postInvalidate();
			}
		}
		// Returns true for every action, including ones it ignores.
		return true;
	}

	/**
	 * Zooms one step each time the finger distance moves more than 100 px from the reference, then
	 * re-bases the reference. Example: reference 300, now 190, the change is 110, so the map zooms
	 * out and the reference becomes 190.
	 */
	protected void noScalingDuringZoomGesture(MotionEvent event)
	{
		int x1 = (int) event.getX(0);
		int y1 = (int) event.getY(0);
		int x2 = (int) event.getX(1);
		int y2 = (int) event.getY(1);
		double dx = x1-x2;
		double dy = y1-y2;
		double d = Math.sqrt((dx*dx)+(dy*dy));

		if (touchDistance !=0)
		{
			if ((touchDistance - d) > 100)
			{
				getMapView().zoomOut();
				touchDistance = d;
			}
			else if ((touchDistance - d) < -100)
			{
				getMapView().zoomIn();
				touchDistance = d;
			}
		}
		else
		{
			touchDistance = d;
		}
	}
	
	/**
	 * The factor is the one the reference distance was taken at, lowered by 0.0025 per pixel the
	 * fingers are now closer than that reference, and clamped to [0.5, 2]. Example: reference 400
	 * taken at 1 and now 360 gives 1 - 0.1 = 0.9, however many move events led there.
	 */
	protected void scalingDuringZoomGesture(MotionEvent event)
	{
		// Distance between pointers 0 and 1, using coordinates truncated to whole pixels.
		int x1 = (int) event.getX(0);
		int y1 = (int) event.getY(0);
		int x2 = (int) event.getX(1);
		int y2 = (int) event.getY(1);
		double dx = x1-x2;
		double dy = y1-y2;
		double d = Math.sqrt((dx*dx)+(dy*dy));

		if (touchDistance !=0)
		{
			currentScaleFactor = (float)(referenceScaleFactor - (0.0025 * (touchDistance - d)));
			if (currentScaleFactor>2)
			{
				currentScaleFactor=2;
			}
			if (currentScaleFactor<0.5)
			{
				currentScaleFactor=0.5f;
			}
			getMapView().setScaleFactor(currentScaleFactor);
			// After a change of more than 100 px, the reference distance and factor move to the
			// current values. Example: reference 400 at factor 1, now 290, gives 0.725, and the
			// reference becomes 290 at 0.725.
			if ((touchDistance - d) > 100)
			{
				touchDistance = d;
				referenceScaleFactor = currentScaleFactor;
			}
			else if ((touchDistance - d) < -100)
			{
				touchDistance = d;
				referenceScaleFactor = currentScaleFactor;
			}
		}
		else
		{
			// The first two-finger move only records the distance and the current factor, and
			// leaves the map scale unchanged.
			touchDistance = d;
			referenceScaleFactor = currentScaleFactor;
		}
	}

}
