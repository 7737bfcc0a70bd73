/*
 * Map point layer that fetches the stops, POIs and GIS points around the current view center
 * through a coordinate request and adds them as they come in. Viewport changes, the end of a drag,
 * filter changes and visibility changes all act on one shared request field: each path aborts or
 * replaces the running request, and requestPoints builds the next one. Incoming points are added
 * by the live-update callback, which accepts them only while the layer is visible and the current
 * request is active. Below the configured zoom level the request is dropped and all points are
 * removed.
 */
package com.ixvatro.common.map.layer;

import android.content.Context;
import android.util.Log;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.coord.CoordRequest;

public class SurroundingPointsLayer extends PointLayer implements IHttpListener, LiveUpdateListener
{
	private int minZoomlevelToShow;
	private int minZoomlevelToShowPOIs;
	private String poiDrawClasses;	
	private final String gisPointDrawClasses;
	private String poiHierarchies = null;
	private CoordRequest request = null;
	private boolean showStops = true;
	
	public SurroundingPointsLayer(final Context context, final MapConfiguration config, final String poiDrawClasses, final String gisPointDrawClasses, final int tooltipStyle, final boolean showLongPressIndicator)
	{ 
		super(context, config, tooltipStyle, showLongPressIndicator);
		this.poiDrawClasses = poiDrawClasses;
		this.gisPointDrawClasses = gisPointDrawClasses;
		minZoomlevelToShow = AppConfig.getInstance().Map_Surroundings_MinZoomlevel;
		// A configured value of -1 means unset, so the threshold falls back to two levels below
		// the number of zoom levels, e.g. 18 levels gives 16.
		if (minZoomlevelToShow == -1) minZoomlevelToShow = config.getNumberOfZoomlevels()-2; 
		minZoomlevelToShowPOIs = AppConfig.getInstance().Map_Surroundings_POI_MinZoomlevel;
		// When unset, POIs use the same threshold as stops.
		if (minZoomlevelToShowPOIs == -1) minZoomlevelToShowPOIs = minZoomlevelToShow;
	}

	@Override
	public void onAborted(final HttpRequest request) 
	{
		Log.d("SurroundingPointsLayer", "Aborted!");
	}

	@Override
	public void onContentUpdate(final HttpRequest request) {}

	@Override
	public void onContentUpdate(final Object source, final Object newContent)
	{
		// Updates that arrive while the layer is hidden or after the current request was aborted
		// are dropped, and a point already on the layer is not added again.
		if (isVisible() && request != null && request.isActive())
		{
			if (newContent instanceof Odv)
			{
				final Odv odv = (Odv)newContent;
				if (!containsPoint(odv))
					addPoint(odv);
			}
		}
	}

	@Override
	public void onResponseReceived(final HttpRequest request) 
	{
		CoordRequest coord = (CoordRequest)request;
		MDVLogger.v("SorroundingPointsLayer", "Found " + coord.getFoundMatches().size() + " points. Size of existing points: " + getPoints().size());
	}
	
	protected void requestPoints()
	{
		if (getCenter() != null && !isMoving())
		{
			// Each view dimension is divided by its factor and the larger result is used, e.g.
			// 800/0.5=1600 against 600/0.5=1200 gives a radius of 1600.
			final int radiusX = (int)(getWidth() / getFactorX());
			final int radiusY = (int)(getHeight() / getFactorY());
			final int radius = (radiusX > radiusY) ? radiusX : radiusY;
			// Only one request runs at a time, so the previous one is aborted before it is
			// replaced.
			if (request != null)
				request.abort();
			request = new CoordRequest(getCenter(), radius, this, getContext());
			request.setMaxObjectNum(500);
			request.setLiveListener(this);
			// The new request is stored even below this threshold, but it is started only at or
			// above it.
			if (getZoomlevel() >= minZoomlevelToShow)
			{
				if (showStops)
					request.addFilter("STOP");
				if (getZoomlevel() >= minZoomlevelToShowPOIs) // show hierarchy icons and POIs only on certain zoomlevels
				{
					if (poiDrawClasses != null && poiDrawClasses.length() > 0)
					{
						request.addFilter("POI_POINT", poiDrawClasses);
						request.addFilter("POI_AREA", poiDrawClasses);
					}
					if (gisPointDrawClasses != null && gisPointDrawClasses.length() > 0)
					{
						final String excludedLayers = AppConfig.getInstance().Map_Surroundings_GisPointExcludedLayers;
						request.addFilter("GIS_POINT", gisPointDrawClasses, excludedLayers);
					}
					if (poiHierarchies != null && poiHierarchies.length() > 0)
					{
						request.addHierarchy("POI_POINT", poiHierarchies);
						request.addHierarchy("POI_AREA", poiHierarchies);
					}
				}
				// The CALL_A_BIKE filter is added when the configured string is a substring of
				// poiHierarchies; it sits outside the POI zoom check, so it also applies between
				// the two thresholds.
				final String additionalFilter = AppConfig.getInstance().Map_Surroundings_CallABikePOIHierarchies;
				if (additionalFilter != null && poiHierarchies != null && poiHierarchies.contains(additionalFilter))
					request.addFilter("CALL_A_BIKE");
				request.start();
			}
		}
	}
	
	@Override
	public void setMoving(final boolean isMoving)
	{
		// Read before the superclass call so that the change from moving to stopped can be
		// detected; every change aborts the running request, and a new one is issued only when
		// movement stops.
		final boolean wasMoving = isMoving();
		super.setMoving(isMoving);
		if (request != null)
			request.abort();
		if (wasMoving && !isMoving && getZoomlevel() >= minZoomlevelToShow) // Moving stopped
			requestPoints();
	}
	
	/**
	 * Sets the poiDrawClasses and requests the points that match with the current viewport.
	 * @param poiDrawClasses
	 */
	public void setPoiDrawClasses(final String poiDrawClasses, final boolean showStops)
	{
		this.showStops = showStops;
		// Existing points are removed first so that points matching the old filter do not stay on
		// the map.
		this.removeAll();
		this.poiDrawClasses = poiDrawClasses;
		if (getZoomlevel() >= minZoomlevelToShow)
		{
			requestPoints();
			setNeedsRepaint(true);
		}
	}
	
	public void setPOIHierarchies(final String poiHierarchies, final boolean showStops)
	{
		this.showStops = showStops;
		// Clears the points matched by the previous hierarchies before the new ones are requested.
		this.removeAll();
		this.poiHierarchies = poiHierarchies;
		if (getZoomlevel() >= minZoomlevelToShow)
		{
			requestPoints();
			setNeedsRepaint(true);
		}			
	}
	
	@Override
	public void updateViewport(final Odv center, final int zoomlevel) 
	{
		// Both flags compare the new values with the zoom level and center the layer holds before
		// the superclass call receives the new values.
		final boolean isZoomOut = (getZoomlevel() > zoomlevel) ? true : false;
		final boolean viewportChanged = (getZoomlevel() != zoomlevel || getCenter().getCoordX() != center.getCoordX() || getCenter().getCoordY() != center.getCoordY());		
		super.updateViewport(center, zoomlevel);
		if (zoomlevel >= minZoomlevelToShow)
		{
			// On zoom out the request is dropped and the points cleared before a new request; on
			// zoom in the existing points stay and new ones are added.
			if (isZoomOut)
			{
				if (request != null)
				{
					request.abort();
					request = null;
				}
				removeAll();
			}
			if (viewportChanged)
				requestPoints();
		}
		else
		{
			if (request != null)
			{
				request.abort();
				request = null;
			}
			removeAll();
		}
	}
	
	@Override
	public void setVisible(final boolean isVisible)
	{
		super.setVisible(isVisible);
		// The requests run on their own threads, outside any request manager, so the running one
		// is aborted directly.
		if (!isVisible && request != null)
		{
			request.abort();
		}
	}
}
