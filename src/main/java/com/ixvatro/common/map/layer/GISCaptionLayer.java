/*
 * Draws the names of nearby stops and GIS points as text captions on the map. At or above a
 * minimum zoom level, each viewport update starts a CoordRequest around the center. Results arrive
 * through onContentUpdate and are added as points unless already present. Below that zoom level
 * all points are removed. setMoving aborts any running request, and requestCaptions returns early
 * while moving.
 */
package com.ixvatro.common.map.layer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.coord.CoordRequest;

public class GISCaptionLayer extends PointLayer implements IHttpListener, LiveUpdateListener {

	private CoordRequest request = null;
	private final String poiDrawClasses;
	private final String gisPointDrawClasses;
	private int minZoomlevelToShow;
	
	private final Paint paint;
	
	public GISCaptionLayer(Context context, MapConfiguration config, String poiDrawClasses, String gisPointDrawClasses, int tooltipStyle) {
		super(context, config, tooltipStyle, false);
		this.poiDrawClasses = poiDrawClasses;
		this.gisPointDrawClasses = gisPointDrawClasses;
		minZoomlevelToShow = AppConfig.getInstance().Map_Surroundings_MinZoomlevel;
		// A value of -1 means not configured, and the default is two below the number of zoom
		// levels: 18 levels gives 16.
		if (minZoomlevelToShow == -1) {
			minZoomlevelToShow = config.getNumberOfZoomlevels() - 2;
		}
		paint = new Paint();
		paint.setTextSize(14f);
		paint.setColor(Color.DKGRAY);
		paint.setShadowLayer(3f, 0f, 0f, Color.WHITE);
	}
	
	@Override
	public void draw(Canvas canvas) {
		long begin = System.currentTimeMillis();
		// Size comes from the canvas clip bounds, not from the layer's own stored width and
		// height.
		int height = canvas.getClipBounds().bottom - canvas.getClipBounds().top;
		int width = canvas.getClipBounds().right - canvas.getClipBounds().left;

		// Holds the point list's lock for the whole loop, because onContentUpdate adds points to
		// the same list.
		synchronized (this.getPoints()) {
			for (InteractablePoint point : this.getPoints()) {
				Odv odv = point.odv;
				double dx = odv.getCoordX() - this.getCenter().getCoordX(); 
				double dy = odv.getCoordY() - this.getCenter().getCoordY();

				double pixelDeltaX = dx * this.getFactorX();
				double pixelDeltaY = dy * this.getFactorY();
				
				//Get rotated pixel coordinates in this view
				double px = getRotatedX(pixelDeltaX, pixelDeltaY, getRotation());
				double py = getRotatedY(pixelDeltaX, pixelDeltaY, getRotation());
				pixelDeltaX = px;
				pixelDeltaY = py;

				// The pixel position is stored on the point. The caption is centered horizontally
				// on it, with its baseline on the point's row.
				point.pixelX = (int)(width / 2 + pixelDeltaX);
				point.pixelY = (int)(height / 2 + pixelDeltaY);
				int textWidth = (int)paint.measureText(odv.getName());
				
				canvas.drawText(odv.getName(), point.pixelX - textWidth / 2, point.pixelY, paint);
			}
		}
		
		this.setNeedsRepaint(false);
		Log.v("GISCaptionLayer", "draw() took " + (System.currentTimeMillis() - begin) + "ms.");
	}
	
	

	@Override
	public void onAborted(HttpRequest request) {
		
	}

	@Override
	public void onContentUpdate(HttpRequest request) {
		
	}

	@Override
	public void onContentUpdate(Object source, Object newContent) {
		if (newContent instanceof Odv) {
			Odv odv = (Odv)newContent;
			// containsPoint keeps repeated results from adding the same stop twice.
			boolean found = containsPoint(odv);
			if (!found)  {
				this.addPoint(odv);
			}
		}
	}

	@Override
	public void onResponseReceived(HttpRequest request) {
		CoordRequest coord = (CoordRequest)request;
		Log.d("GISCaptionsLayer", "Found " + coord.getFoundMatches().size() + " points.");
	}
	
	protected void requestCaptions() {
		if (this.getCenter() == null || isMoving()) return;
		
		// Gives a radius in map units that covers the layer. An 800 px width at 0.5 px per unit
		// gives radiusX 1600, and the larger of the two radii is used.
		int radiusX = (int)(this.getWidth() / this.getFactorX());
		int radiusY = (int)(this.getHeight() / this.getFactorY());
		
		int radius = radiusX > radiusY ? radiusX : radiusY;
		
		// Only one request is kept at a time; the previous one is aborted before it is replaced.
		if (this.request != null) {
			this.request.abort();
		}
		this.request = new CoordRequest(this.getCenter(), radius, this, this.getContext());
		this.request.setLiveListener(this);
		// Stops are always requested. GIS points are added as a filter only when draw classes are
		// given, together with the layers excluded in AppConfig.
		this.request.addFilter("STOP");
		if (this.poiDrawClasses != null && this.poiDrawClasses.length() > 0) {
		}
		if (this.gisPointDrawClasses != null && this.gisPointDrawClasses.length() > 0) {
			
			final String excludedLayers = AppConfig.getInstance().Map_Surroundings_GisPointExcludedLayers;
			
			this.request.addFilter("GIS_POINT", gisPointDrawClasses, excludedLayers);
		}
		this.request.start();
	}
	
	@Override
	public void setMoving(boolean isMoving) {
		isMoving();
		super.setMoving(isMoving);
		if (this.request != null) {
			this.request.abort();
		}
		
	}

	
	@Override
	public void updateViewport(Odv center, int zoomlevel) {
		super.updateViewport(center, zoomlevel);
		
		// Below the threshold no request is made and existing captions are cleared.
		if (zoomlevel >= this.minZoomlevelToShow) {
			requestCaptions();
		} else {
			this.removeAll();
		}
			
	}
	
}
