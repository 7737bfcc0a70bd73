/*
 * Declares what layers and gesture handlers need from a map view: zoom level, configuration,
 * layers, rotation and a moved flag, plus calls to pan, fling, zoom and scale it.
 */
package com.ixvatro.common.map;

import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.map.layer.RotatableLayer;

import java.util.List;

public interface IMapView  {
	public int getZoomlevel();
	public MapConfiguration getConfig();
	boolean hasMoved();
	public void postInvalidate();
	public void setHasMoved(boolean hasMoved);
	public void fling(float velocityX, float velocityY);
	public void moveViewByPixels(double deltaX,double deltaY);
	public List<RotatableLayer> getLayers();
	public void zoomOut();
	public void zoomIn();
	public void moveView(double amountX,double amountY);
	public float getRotation();
	public boolean isMapRotating();
	public void setScaleFactor(double scaleFactor);
}
