/*
 * Draws a tiled map layer that, while a zoom change is in progress or no tiles are queued yet,
 * first paints the tiles of the level below the requested one, stretched to the requested scale,
 * and then lets the superclass draw on top. The layer works one zoom level below the requested
 * one. updateViewport works out which tiles cover the view, their scale and their pixel offset,
 * and empties both tile-id lists. draw then rotates and scales the layer canvas, paints a white
 * margin around the tile grid and draws each loaded tile not yet drawn since the last viewport
 * update. The superclass's availableTilesRatio ends the zoom-change phase.
 */
package com.ixvatro.common.map.layer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.ixvatro.common.map.MapView;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.basic.Odv;

import java.util.ArrayList;

public class PolishedTiledLayer extends TiledLayer {
	static final String LOG_TAG = "PolishedTiledLayer";

	private Matrix myCanvasMatrix;

	/**
	 * Ratio of the pixels-per-map-unit of the requested level to that of the level below. It is
	 * used only while the external scaleFactor is unset (-1).
	 */
	private float myScaleFactor = 1f;
	
    /**
     * Pixel offset from the view centre to the top-left corner of the tile at (myMinColumn,
     * myMinRow). updateViewport adjusts it by a delta rather than overwriting it.
     */
    private int myPixelOriginOffsetX;
    private int myPixelOriginOffsetY;  
    
    /**
     * Always one less than the zoom level last passed to updateViewport.
     */
    private int myCurrentZoomlevel;
    
    /**
     * Set when the working level changes, and cleared in draw once availableTilesRatio reaches 1.
     */
    private boolean zoomlevelChangeInProgress;
    private boolean isMoving;

    /**
     * Inclusive tile range, clamped to the zoom level's grid.
     */
    private int myMinColumn;
    private int myMinRow;
    private int myMaxColumn;
    private int myMaxRow;

	/**
	 * Ids of the form "row_column_zoom" queued since the last updateViewport. While this list is
	 * non-empty and no zoom change is running, draw skips the stretched pass.
	 */
	private final ArrayList<String> tilesToBeDrawn = new ArrayList<String>();
	/**
	 * Tiles drawn since the last updateViewport. They are not drawn again until the lists are
	 * cleared.
	 */
	private final ArrayList<String> tilesAlreadyDrawn = new ArrayList<String>();
	
	private final Paint backgroundPaint = new Paint();


	public PolishedTiledLayer(Context context, View view, MapConfiguration mapConfig, String mapBaseUrl, String mapExtension) {
		super(context, view, mapConfig, mapBaseUrl, mapExtension, true);
		
		backgroundPaint.setColor(Color.WHITE);
	}

	public PolishedTiledLayer(Context context, MapView mapView, MapConfiguration mapConfig, String mapBaseUrl, String mapExtension,
			boolean showTilesOutlineAndCoord, String typeMap) {
		super(context, mapView, mapConfig, mapBaseUrl, mapExtension, showTilesOutlineAndCoord, typeMap, true);
		
		backgroundPaint.setColor(Color.WHITE);
	}
	
	/**
	 * The tile manager is switched active or inactive together with visibility, and only when a
	 * tile manager is present.
	 */
	@Override
	public void setVisible(boolean isVisible) {
		super.setVisible(isVisible);
		if (tileManager != null)
			tileManager.setActive(isVisible);		
	}

	@Override
	public void draw(Canvas canvas) {
		if (canvas == null) return;
		
		System.currentTimeMillis();
		
		// Reset on every draw. It only gets a new value when the stretched pass below runs.
		availableBackgroundTilesRatio = 0;
		
		MapConfiguration.ZoomlevelConfiguration zoom = config.getZoomlevel(myCurrentZoomlevel);

		// Without a config for the working level, only the superclass draws.
		if (zoom == null) {
			MDVLogger.d(LOG_TAG, "zoom level config is null for zoom level: " + myCurrentZoomlevel);
			super.draw(canvas);
		}
		else {

			MDVLogger.d(LOG_TAG,"available tiles ratio: "+availableTilesRatio+" zoomlevelchanged "+zoomlevelChangeInProgress);
			if (availableTilesRatio == 1) {
				// first time all tiles are loaded since zoom level change
				// happened - stretched tiles can be replaced now by
				// non-stretched ones
				zoomlevelChangeInProgress = false;
			}
			// The stretched pass runs during a zoom change, or on the first draw after
			// updateViewport has emptied the queue.
			if (zoomlevelChangeInProgress || tilesToBeDrawn.size() == 0) {
	
				// Paired with restore() below, so the rotation and scale apply only to the
				// stretched tiles and the margin.
				getCanvas().save();
	
				// SCALE CANVAS
				myCanvasMatrix = getCanvas().getMatrix();
	
				float v[] = new float[9];
	
				myCanvasMatrix.getValues(v);
	
				// belowY is the space left in the canvas under the view, and yOff is the
				// translation minus that space. Example: canvas height 1000, translate 100 and
				// view height 600 give belowY 300 and yOff -200.
				int belowY = (int)(getCanvas().getHeight() - v[Matrix.MTRANS_Y] - viewHeight);
				int yOff = (int)(v[Matrix.MTRANS_Y]-belowY);
				
				MDVLogger.v(LOG_TAG, "yOff="+v[Matrix.MTRANS_Y]+" - ("+getCanvas().getHeight()+" - "+v[Matrix.MTRANS_Y]+" - "+viewHeight+") = "+yOff);
	
				// Set rotation matrix
				myCanvasMatrix.preTranslate(-rotationCenterX, -(rotationCenterY+yOff)); 
				// The layer is rotated by the negated layer rotation about (rotationCenterX,
				// rotationCenterY + yOff).
				myCanvasMatrix.postRotate(-getRotation());
				myCanvasMatrix.postTranslate(rotationCenterX, rotationCenterY+yOff);
	
				// An externally set scale factor takes precedence over the computed one. The scale
				// pivot leaves out yOff.
				if ((scaleFactor != -1f)) {
					myCanvasMatrix.postScale(scaleFactor, scaleFactor, rotationCenterX, rotationCenterY);
				}
				else {
					myCanvasMatrix.postScale(myScaleFactor, myScaleFactor, rotationCenterX, rotationCenterY);
				}
	
				getCanvas().setMatrix(myCanvasMatrix);
	
				// The range is inclusive, so min 3 and max 7 give 5 columns.
				int columns = myMaxColumn - myMinColumn + 1;
				int rows = myMaxRow - myMinRow + 1;
	
				int tilesCount = 0;
								
				for (int i = 0; i < columns; i++) {
					for (int j = 0; j < rows; j++) {
						String id = (myMinRow + j) + "_" + (myMinColumn + i) + "_" + myCurrentZoomlevel;
	
						// Every tile in range is touched, whether or not it is drawn in this pass.
						tileManager.touchTile(id);
	
						if (tilesToBeDrawn.contains(id) == false) {
							tilesToBeDrawn.add(id);
						}
					}
				}
							
				// Both rects are reused for each tile. src is resized to each bitmap, so a bitmap
				// of any size is scaled into one tile cell.
				Rect src = new Rect(0,0,zoom.tilePixelWidth, zoom.tilePixelHeight);
				Rect dst = new Rect(0,0,zoom.tilePixelWidth, zoom.tilePixelHeight);
	
				// background around the tile area
				for (int i = -10; i < (columns +10); i++) {
					// This fills a ring of white cells, 10 tiles deep, around the grid. With 3
					// columns, i runs from -10 to 12, and cells with i from 0 to 2 that are also
					// inside the row range are skipped.
					for (int j = -10; j < (rows +10); j++) {
						if ((i<0) || (i>=columns) || (j<0) || (j>=rows)) {
							// The cell's position is the view centre plus the origin offset plus i
							// tile widths, so a negative i lands left of the grid.
							int pixelX = ((viewWidth / 2) + myPixelOriginOffsetX + (zoom.tilePixelWidth * i));
							int pixelY = ((viewHeight / 2) + myPixelOriginOffsetY + (zoom.tilePixelHeight * j));
							getCanvas().drawRect(pixelX, pixelY, pixelX+zoom.tilePixelWidth, pixelY+zoom.tilePixelHeight, backgroundPaint);
						}
					}
				}
				
				// draw all tiles not yet drawn
				for (int i = 0; i < columns; i++) {
					for (int j = 0; j < rows; j++) {
						String id = (myMinRow + j) + "_" + (myMinColumn + i) + "_" + myCurrentZoomlevel;
	
						int pixelX = ((viewWidth / 2) + myPixelOriginOffsetX + (zoom.tilePixelWidth * i));
						int pixelY = ((viewHeight / 2) + myPixelOriginOffsetY + (zoom.tilePixelHeight * j));
	
						if (!tilesAlreadyDrawn.contains(id)) {
	
							// A null or recycled bitmap is not recorded as drawn, so the tile is
							// retried on the next stretched pass.
							Bitmap bmp = tileManager.getTileAsynchronously(id, true);
	
							if ((bmp != null) && !bmp.isRecycled()) {
								
								src.right = bmp.getWidth();
								src.bottom = bmp.getHeight();

								dst.left = pixelX;
								dst.right = dst.left + zoom.tilePixelWidth;
								dst.top = pixelY;
								dst.bottom = dst.top + zoom.tilePixelHeight;

								getCanvas().drawBitmap(bmp, src, dst, paint);

								tilesCount++;
	
								tilesAlreadyDrawn.add(id);
								tileManager.vanishTile(id);
							}
						}
					}
				}
				
				// This is the share of grid cells drawn in this pass: 6 of 12 gives 0.5.
				availableBackgroundTilesRatio = (float)tilesCount / (rows * columns);
				
				getCanvas().restore();
	
				// This runs after restore(), so the superclass draws with the canvas matrix as it
				// was before the stretch.
				super.draw(canvas);
			}
			else {
				super.draw(canvas);
			}
		}
	}

	
	@Override
	public void updateViewport(Odv targetCenterPosition, int targetZoomlevel) {
		super.updateViewport(targetCenterPosition, targetZoomlevel);

		// The superclass is updated first. The return below leaves the tile state of this class
		// untouched.
		if (targetCenterPosition == null)
			return;

		if (config == null) {
			MDVLogger.d(LOG_TAG, "config == null");
			return;
		}

		// Emptying both lists makes the next stretched pass queue and draw every tile again.
		tilesToBeDrawn.clear();
		tilesAlreadyDrawn.clear();

		// fit viewport to tile borders
		// we always create 2 tiles more than required to be displayed

		if (!zoomlevelChangeInProgress && (myCurrentZoomlevel != targetZoomlevel - 1)) {
			// zoom level change starts
			zoomlevelChangeInProgress = true;
			MDVLogger.d(LOG_TAG, "zoom level changed from: " + myCurrentZoomlevel + " to: " + (targetZoomlevel - 1));
		}

		// Tiles are taken from the level below the requested one and later stretched by
		// myScaleFactor.
		myCurrentZoomlevel = targetZoomlevel - 1;
		
		// If either level has no config, the method returns with the lists already empty and the
		// tile range and offsets of the previous call.
		MapConfiguration.ZoomlevelConfiguration zoomCurrent = config.getZoomlevel(targetZoomlevel - 1);
		MapConfiguration.ZoomlevelConfiguration zoomTarget = config.getZoomlevel(targetZoomlevel);
		
		if ((zoomCurrent == null) || (zoomTarget == null)) {
			MDVLogger.d(LOG_TAG, "zoom == null for zoomlevel " + (targetZoomlevel-1));
			return;
		}

		// This gives pixels per map unit. Example: 256*4/1024 = 1.0 for the working level and
		// 256*8/1024 = 2.0 for the requested one, so myScaleFactor is 2.
		double zoomFactorCurrent = (double)(zoomCurrent.tilePixelWidth * zoomCurrent.numberOfTilesX) / (zoomCurrent.realWidth);
		double zoomFactorTarget = (double)(zoomTarget.tilePixelWidth * zoomTarget.numberOfTilesX) / (zoomTarget.realWidth);
		myScaleFactor = (float)(zoomFactorTarget / zoomFactorCurrent);
			
		// This is the position relative to the grid origin. The int cast truncates toward zero.
		double relCoordX = targetCenterPosition.getCoordX() - zoomCurrent.realOffsetX;
		double relCoordY = targetCenterPosition.getCoordY() - zoomCurrent.realOffsetY;

		// current center tile
		int centerColumn = (int) (relCoordX / zoomCurrent.getRealTileWidth());
		int centerRow = (int) (relCoordY / zoomCurrent.getRealTileHeight());

		// max tile needed to fill the whole widget
		int numberOfColumns = (int) (layerWidth / (myScaleFactor * zoomCurrent.tilePixelWidth)) + 2;
		// The tiles needed to span the layer at the stretched size, plus 2. Example: 1080 /
		// (2*256) = 2.1 gives 2, plus 2 gives 4, so with half of that the range runs from centre-2
		// to centre+2.
		int numberOfRows = (int) (layerHeight / (myScaleFactor * zoomCurrent.tilePixelHeight)) + 2;

		// calculating min and max tile for visible map area
		myMinColumn = centerColumn - (numberOfColumns / 2);
		// Clamped to the grid. The range is not widened to make up for the cut.
		if (myMinColumn < 0) {
			myMinColumn = 0;
		}

		myMaxColumn = (numberOfColumns / 2) + centerColumn;
		if (myMaxColumn >= zoomCurrent.numberOfTilesX) {
			myMaxColumn = zoomCurrent.numberOfTilesX -1;
		}

		myMinRow = centerRow - (numberOfRows / 2);
		if (myMinRow < 0) {
			myMinRow = 0;
		}

		myMaxRow = (numberOfRows / 2) + centerRow;

		if (myMaxRow >= zoomCurrent.numberOfTilesY) {
			myMaxRow = zoomCurrent.numberOfTilesY -1;
		}

		// set pixel offset for drawing
		
		// myPixelOriginOffsetX/Y represents the pixels that have to be moved to snap at pixel position
		double tileOrigX = zoomCurrent.realOffsetX + (myMinColumn * zoomCurrent.getRealTileWidth());
		// Map coordinates of the top-left corner of the first drawn tile.
		double tileOrigY = zoomCurrent.realOffsetY + (myMinRow * zoomCurrent.getRealTileHeight());

		// Adding this delta makes the offset equal to the tile origin's pixel distance from the
		// layer's center field, truncated to int. Example: a target of 37 with an offset of 30
		// gives dX 7.
		int dX = (int)((tileOrigX - center.getCoordX()) * zoomFactorCurrent) - myPixelOriginOffsetX;
		int dY = (int)((tileOrigY - center.getCoordY()) * zoomFactorCurrent) - myPixelOriginOffsetY;		

		int dXs = (int)((((tileOrigX - center.getCoordX()) * zoomFactorCurrent) - myPixelOriginOffsetX) * myScaleFactor);
		int dYs = (int)((((tileOrigY - center.getCoordY()) * zoomFactorCurrent) - myPixelOriginOffsetY) * myScaleFactor);
		
		myPixelOriginOffsetX += dX;
		myPixelOriginOffsetY += dY;
		
		// Flags the layer for a repaint with the new tile range.
		setNeedsRepaint();
	}

}
