/*
 * Base for map touch handlers: holds the map view they drive and one previous-touch point shared
 * with subclasses, which implement onTouchEvent.
 */
package com.ixvatro.common.map.touchHandler;

import android.graphics.PointF;
import android.view.MotionEvent;

import com.ixvatro.common.map.IMapView;

public abstract class MapViewTouchHandler 
{
	private IMapView mapView;
	/**
	 * -1,-1 means no point has been recorded; subclasses mutate this single instance rather than
	 * replacing it.
	 */
	private final PointF previousTouchPoint = new PointF(-1,-1);
	
	public IMapView getMapView() 
	{
		return mapView;
	}
	public PointF getPreviousTouchPoint() 
	{
		return previousTouchPoint;
	}
	
	public void setMapView(IMapView mapView) 
	{
		// Must be called before events arrive, because subclasses call methods on the returned
		// view without a null check.
		this.mapView = mapView;
	}
	public abstract boolean onTouchEvent(MotionEvent event);
		
}
