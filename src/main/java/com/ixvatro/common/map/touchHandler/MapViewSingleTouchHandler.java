/*
 * Turns single-pointer touch events into map panning and a double-tap zoom. A move marks the map
 * and its layers as moving and shifts the view by the offset from the stored previous point.
 * ACTION_UP clears that point and the moving flags.
 */
package com.ixvatro.common.map.touchHandler;

import android.graphics.PointF;
import android.view.MotionEvent;

import com.ixvatro.common.map.IMapView;
import com.ixvatro.common.map.layer.RotatableLayer;

public class MapViewSingleTouchHandler extends MapViewTouchHandler 
{
	/**
	 * Time of the last ACTION_UP; a following ACTION_UP less than 250 ms later zooms in.
	 */
	private long lastTabEvent;
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		IMapView mapView = getMapView();
		PointF prevTouch = getPreviousTouchPoint();
		
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			mapView.setHasMoved(false);
		}
		
		if (event.getAction() == MotionEvent.ACTION_UP) 
		{
			// abfrage für doppel klick
			if (System.currentTimeMillis() - lastTabEvent < 250)
			{
				mapView.zoomIn();
			}
			getPreviousTouchPoint().set(-1,-1);
			for (RotatableLayer layer : mapView.getLayers())
			{
				layer.setMoving(false);
			}
			if (mapView.hasMoved())
			{
				
			}
			mapView.setHasMoved(false);
			lastTabEvent = System.currentTimeMillis();
		}

		if (event.getAction() == MotionEvent.ACTION_MOVE) 
		{
			getMapView().setHasMoved(true);
			for (RotatableLayer layer : mapView.getLayers())
			{
				layer.setMoving(true);
			}
			// A -1 coordinate means no previous point, so the first move after ACTION_UP only
			// records its position.
			if (prevTouch.x != -1 && prevTouch.y != -1) 
			{
				double dx = prevTouch.x - event.getX();
				double dy = prevTouch.y - event.getY();
				mapView.moveViewByPixels(dx, dy);
			}
	
			prevTouch.set(event.getX(), event.getY());
			// Requests a redraw after each move, whether or not the view was shifted.
			mapView.postInvalidate();
		}
		return true;
	}

}
