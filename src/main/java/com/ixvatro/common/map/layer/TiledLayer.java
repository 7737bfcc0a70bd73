/*
 * Draws map tiles for the current center and zoom level into an offscreen square bitmap whose side
 * is the view diagonal, rotating and scaling that canvas and then copying the bitmap onto the
 * screen canvas. setSize allocates the bitmap and calls updateViewport, which turns the center
 * coordinate into an inclusive tile column and row range and a pixel offset for the top-left tile.
 * draw reads these fields, marks the tiles as in use with the tile manager and paints each tile it
 * gets back, recording the fraction drawn in availableTilesRatio. draw depends on setSize having
 * run, because the bitmap is created there.
 */
package com.ixvatro.common.map.layer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.ixvatro.common.http.RequestManager;
import com.ixvatro.common.map.tiles.TileManager;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.basic.Odv;

public class TiledLayer extends RotatableLayer
{
	protected int layerWidth, layerHeight;
	protected int viewWidth, viewHeight;
	/**
	 * Pixel position of the top-left drawn tile relative to the view center; maintained by
	 * updateViewport.
	 */
	private int pixelOriginOffsetX, pixelOriginOffsetY;
	/**
	 * Inclusive tile index ranges, clamped to the grid of the current zoom level.
	 */
	private int minColumn, maxColumn;
	private int minRow, maxRow;
	protected final TileManager tileManager;
	protected final Paint paint = new Paint();
	protected float availableTilesRatio = 0; // The ratio of tiles which are there, and the total needed tiles for the current viewport
	protected float availableBackgroundTilesRatio = 0; // The ratio of background tiles which are there, and the total needed tiles for the current viewport
	private Canvas canvas;
	private Bitmap bitmap;
	private final View parentView;
	protected final Odv center;
	protected int currentZoomlevel = 0;
	private Matrix canvasMatrix;
	protected boolean fadeInEffectEnabled = true;
	
	public TiledLayer(final Context context, final View parent, final MapConfiguration config, final String baseUrl, final String extension, final boolean fadeInEffect)
	{
		// Uses a non-shared file system and the tile type "map".
		this(context, parent, config, baseUrl, extension, false, "map", fadeInEffect);
	}
		
	public TiledLayer(final Context context, final View parent, final MapConfiguration config, final String baseUrl, final String extension, final boolean sharedFileSystem, final String type, final boolean fadeInEffect)
	{
		super(config);
	    canvas = new Canvas();
		this.parentView = parent;
		tileManager = new TileManager(context, baseUrl, extension, this, sharedFileSystem, type);
		center = new Odv();
		this.fadeInEffectEnabled = fadeInEffect;
	}
	
	@Override
	void onNewMapConfig()
	{
	}

	@Override
	public void draw(final Canvas c)
	{
		if (c == null) return;
		boolean needsRepainting = false;
		System.currentTimeMillis();
		if (config != null)
		{
			final MapConfiguration.ZoomlevelConfiguration zoomlevelConfig = config.getZoomlevel(currentZoomlevel);
			if (zoomlevelConfig != null)
			{
				canvas.save();
				canvasMatrix = canvas.getMatrix();
				final float v[] = new float[9];
				canvasMatrix.getValues(v);
				int yOff = 0;
				// A vertical translation moves the rotation pivot, e.g. canvas height 1000,
				// translation 100 and view height 700 give belowY=200 and yOff=-100.
				if (v[Matrix.MTRANS_Y] != 0)
				{
					final int belowY = (int)(canvas.getHeight() - v[Matrix.MTRANS_Y] - viewHeight);
					yOff = (int)(v[Matrix.MTRANS_Y] - belowY);
					MDVLogger.v("TiledLayer", "yOff=" + v[Matrix.MTRANS_Y] + " - (" + canvas.getHeight() + " - " + v[Matrix.MTRANS_Y] + " - " + viewHeight + ") = " + yOff);
				}
				// Rotates by the negative layer rotation about (rotationCenterX,
				// rotationCenterY+yOff) by moving the pivot to the origin, rotating and moving it
				// back; a scale factor of -1.0 means no scaling.
				canvasMatrix.preTranslate(-rotationCenterX, -(rotationCenterY+yOff));
				canvasMatrix.postRotate(-getRotation());
				canvasMatrix.postTranslate(rotationCenterX, rotationCenterY+yOff);
				if (scaleFactor != -1.0d)
					canvasMatrix.postScale(scaleFactor, scaleFactor, rotationCenterX, rotationCenterY);
				canvas.setMatrix(canvasMatrix);
				MDVLogger.v("TiledLayer", "draw [" + minColumn + "-" + maxColumn + "],[" + minRow + "-" + maxRow + "] z" + currentZoomlevel);
				// The flag is cleared before drawing and set again below only while a tile is
				// still fading in.
				setNeedsRepaint(false);
				// The ranges are inclusive, so columns 3 to 7 give 5 columns.
				final int cols = maxColumn-minColumn+1;
				final int rows = maxRow-minRow+1;
				// Mark all tiles of the viewport as in use
				for (int x=0;x<cols;x++)
				{
					for (int y=0;y<rows;y++)
					{
						// Keys have the form row_column_zoomlevel, e.g. row 4, column 7 at zoom 12
						// gives 4_7_12; the lookup below builds the same key.
						final String key = String.valueOf(minRow+y) + "_" + (minColumn+x) + "_" + currentZoomlevel;
						tileManager.touchTile(key);
					}
				}
				int drawnTiles = 0;
				final Rect bitmapBounds = new Rect(0, 0, zoomlevelConfig.tilePixelWidth, zoomlevelConfig.tilePixelHeight);
				final Rect drawAreaBounds = new Rect(0, 0, zoomlevelConfig.tilePixelWidth, zoomlevelConfig.tilePixelHeight);
				for (int x=0;x<cols;x++)
				{
					for (int y=0;y<rows;y++)
					{
						String key;
							key = String.valueOf(minRow+y) + "_" + (minColumn+x) + "_" + currentZoomlevel;
						// Tiles are placed from the view center, not the layer center, plus the
						// origin offset plus the tile index times the tile pixel size.
						final int tileLeft = viewWidth/2 + pixelOriginOffsetX + zoomlevelConfig.tilePixelWidth*x;
						final int tileTop = viewHeight/2 + pixelOriginOffsetY + zoomlevelConfig.tilePixelHeight*y;
						// PolishedTiledLayer instances fetch tiles asynchronously; all other
						// layers use getTile.
						final Bitmap tile = this instanceof PolishedTiledLayer ? tileManager.getTileAsynchronously(key, false) : tileManager.getTile(key, false);
						if (tile != null)
						{
							drawnTiles++;
							// draw:
							bitmapBounds.right = tile.getWidth(); // bitmaps might be smaller than normal.
							bitmapBounds.bottom = tile.getHeight(); // bitmaps might be smaller than normal.
							// The destination always has the configured tile size while the source
							// has the bitmap's own size, so a smaller bitmap is stretched to fill
							// the tile.
							final int drawWidth = zoomlevelConfig.tilePixelWidth;
							final int drawHeight = zoomlevelConfig.tilePixelHeight;
							drawAreaBounds.left = tileLeft;
							drawAreaBounds.right = tileLeft+drawWidth;
							drawAreaBounds.top = tileTop;
							drawAreaBounds.bottom = tileTop+drawHeight;
							if (fadeInEffectEnabled)
							{
								paint.setAlpha(255);
								// Fade-in effect:
								if (availableBackgroundTilesRatio < 0.1f) // but only if fade-in-effect is actually needed, i.e. the base tiles are not there.
								{
									// Only when fewer than 10% of background tiles are present,
									// the tile's age from the tile manager is cast to int and used
									// as the alpha; below 255 a repaint stays requested so the
									// fade continues.
									final int alpha = (int)tileManager.ageOfTile(key);
									if (alpha < 255) needsRepainting = true;
									paint.setAlpha(alpha);
								}
							}
							try
							{
								// A failed drawBitmap is only logged; the tile has already been
								// counted as drawn.
								canvas.drawBitmap(tile, bitmapBounds, drawAreaBounds, paint);
							}
							catch (final RuntimeException e)
							{
								MDVLogger.e("TiledLayer", "Oops, drawing of bitmap failed: " + key);
							}
						}
					}
				}
				// E.g. 12 drawn tiles out of a 5x4 range give 0.6.
				availableTilesRatio = (float)drawnTiles / (float)(cols*rows);
		        // The matrix is restored before the bitmap is copied to the target canvas.
		        this.canvas.restore();
		        if (needsRepainting) setNeedsRepaint(true);
		        // When everything is done, the bitmap must be drawn to the screen
		        c.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new Rect(0,0, bitmap.getWidth(), bitmap.getHeight()), null);
			}
		}
	}
	
	public Canvas getCanvas()
	{
		return canvas;
	}

	@Override
	public void onHeartbeat(final long timeSinceLastHeartbeat)
	{
		// No actions here
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) 
	{
		return false;
	}
	
	public void removeCaches()
	{
		tileManager.removeCaches();
	}
	
	@Override
	public void reset()
	{
		tileManager.reset();
	}
	
	public void setAppContext(final Context appContext)
	{
		if (tileManager != null)
			tileManager.setContext(appContext);
	}
	
	@Override
	public void setMoving(final boolean isMoving){ /* We don't need to know if user is scrolling; we display tiles based on zoomlevel and coordinates only */ }
	
	@Override
	public void setNeedsRepaint()
	{
		MDVLogger.v("TiledLayer", "Needs repaint!");
		// postInvalidate asks the parent view to redraw and may be called from a non-UI thread.
		setNeedsRepaint(true);
		if (parentView != null)
			parentView.postInvalidate();
	}

	@Override
	public void setSize(final int width, final int height)
	{
		super.setSize(width, height);
		this.viewWidth = width;
		this.viewHeight = height;
		// The draw area uses the diagonal so that the rotated map still covers the whole view:
		this.layerWidth = width;
		this.layerHeight = height;
		// E.g. 480x800 gives a diagonal of 932, so the bitmap is 932x932.
		final int diagonal = (int)Math.sqrt(layerWidth*layerWidth + layerHeight*layerHeight);
		this.layerWidth = diagonal;
		this.layerHeight = diagonal;
		// The previous bitmap is recycled before it is replaced.
		if (bitmap != null) bitmap.recycle();
		bitmap = Bitmap.createBitmap(layerWidth, layerHeight, Bitmap.Config.ARGB_8888);
		canvas.setBitmap(bitmap);
		// Recomputes the tile range and offsets for the new layer size.
		updateViewport(center, currentZoomlevel);
		MDVLogger.v("TiledLayer", "Setting draw area to size " + layerWidth + "x" + layerHeight);
	}
	
	@Override
	public void updateViewport(final Odv center, final int zoomlevel)
	{
		if (center == null) return;
		if (config == null)
		{
			MDVLogger.d("TiledLayer", "config == null");
			return;
		}
		MDVLogger.v("TiledLayer", "Updating viewport");

		boolean isZoomLevelChange = false;
		if (currentZoomlevel != zoomlevel) isZoomLevelChange = true;
		final MapConfiguration.ZoomlevelConfiguration zoom = config.getZoomlevel(zoomlevel);
		// The ratio is reset on any zoom change, even when that zoom level has no configuration
		// and the method returns.
		if (isZoomLevelChange) availableTilesRatio = 0.0f;
		if (zoom == null) 
		{
			MDVLogger.d("TiledLayer", "zoom == null for zoomlevel " + zoomlevel);
			return;
		}
		// Copies the coordinates into the layer's own center object instead of keeping the
		// caller's instance.
		this.center.setCoords(center.getCoordX(), center.getCoordY());
		currentZoomlevel = zoomlevel;
		if (layerWidth > 0 && layerHeight > 0 && center != null && zoomlevel >= 0)
		{
			if (zoom == null)
			{
				MDVLogger.e("TiledLayer", "Could not find configuration for zoom level " + zoomlevel + "!");
			}
			else
			{
				if (isZoomLevelChange)
				{
					// On a zoom change the global request queue and the tile manager are cleared,
					// so requests for tiles of the old zoom level are dropped.
					RequestManager.getInstance().clearQueue();
					tileManager.clearQueue();
					tileManager.reset();
				}
				// Calculate offset inside total tiles:
				final double offsetX = center.getCoordX()-zoom.realOffsetX;
				final double offsetY = center.getCoordY()-zoom.realOffsetY;
				// Column and row are the offset from the grid origin divided by the tile's real
				// size, truncated, e.g. offset 2500 with tile width 1000 gives column 2.
				final int centerColumn = (int)(offsetX / zoom.getRealTileWidth());
				final int centerRow = (int)(offsetY / zoom.getRealTileHeight());
				// Calculate number of tiles needed:
				int numberOfColumns = layerWidth / zoom.tilePixelWidth + 2; // + 2 due to the shifts which are taking place
				int numberOfRows = layerHeight / zoom.tilePixelHeight + 2;
				tileManager.setNumberOfTiles(numberOfColumns*numberOfRows);
				// Calculate boundaries:
				minColumn = centerColumn-numberOfColumns/2;
				if (minColumn < 0) minColumn = 0;
				maxColumn = numberOfColumns/2+centerColumn;
				if (maxColumn >= zoom.numberOfTilesX) maxColumn = zoom.numberOfTilesX-1;
				minRow = centerRow-numberOfRows/2;
				if (minRow < 0) minRow = 0;
				maxRow = numberOfRows/2+centerRow;
				if (maxRow >= zoom.numberOfTilesY) maxRow = zoom.numberOfTilesY-1;
				// Calculate pixel offset of the top-left tile relative to the center:
				final double offsetX_ = minColumn*zoom.getRealTileWidth()+zoom.realOffsetX;
				final double offsetY_ = minRow*zoom.getRealTileHeight()+zoom.realOffsetY;
				// Pixels per map unit: the grid's total pixel width divided by its real width.
				final double zoomFactor = (zoom.tilePixelWidth*zoom.numberOfTilesX) / zoom.realWidth;
				// Adding the delta to the old value leaves the new offset itself, e.g. a tile
				// origin 500 units left of the center with a factor of 0.256 gives -128 pixels.
				final int pixelXDelta = (int)((offsetX_-this.center.getCoordX()) * zoomFactor) - pixelOriginOffsetX;
				pixelOriginOffsetX += pixelXDelta;
				final int pixelYDelta = (int)((offsetY_-this.center.getCoordY()) * zoomFactor) - pixelOriginOffsetY;
				pixelOriginOffsetY += pixelYDelta;
				setNeedsRepaint();
			}
		}
	}

	@Override
	Odv getCenter() 
	{
		return center;
	}

	@Override
	double getFactorX() {
		return 0;
	}

	@Override
	double getFactorY() {
		return 0;
	}

	@Override
	int getHeight() {
		return layerHeight;
	}

	@Override
	int getWidth() {
		return layerWidth;
	}

	public MapConfiguration getConfig() {
		return config;
	}

}
