/*
 * Draws a map scale bar in the bottom-right corner. The bar's length is the map distance for the
 * current zoom level times its pixels per map unit. updateViewport and onNewMapConfig derive the
 * factors from the zoom level config, and setSize supplies the layer size. Because draw indexes
 * the scales table by zoomlevel, updateViewport must first have set a level from 0 to 10.
 */
package com.ixvatro.common.map.layer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;

import com.ixvatro.efa.basic.Odv;

public class ScaleLayer extends RotatableLayer
{
	Paint paint = new Paint();
	private int width;
	private int height;
	private int zoomlevel = -1;
	/**
	 * Bar lengths in map units, indexed by zoom level. There are 11 entries.
	 */
	private int[] scales = { 50000, 20000, 10000, 5000, 2000, 1000, 500, 200,
			100, 50, 20 };
	double factorX, factorY;

	public ScaleLayer(MapConfiguration config)
	{
		super(config);

		init();
	}

	protected void init()
	{
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		paint.setStrokeWidth(2);
		paint.setTextSize(12);
	}

	public void draw(Canvas c)
	{
		// The right end of the bar sits 20 px in from the right and bottom edges.
		int xN = width - 20;
		int yN = height - 20;

		// The bar extends leftward by the scale value times factorX: 500 at 0.2 gives 100 px.
		int x = (int) (xN - (scales[zoomlevel] * factorX));
		int y = yN;
		c.drawLine(x, y, xN, y, paint);

		String unit;

		unit = (scales[zoomlevel]<1000) ? "m" : "km";
		
		
		// Values under 1000 are shown as metres, for example "500 m". Otherwise integer division
		// gives kilometres, so 5000 shows as "5 km".
		c.drawText(
				(scales[zoomlevel]<1000) ? scales[zoomlevel] + " " + unit : scales[zoomlevel] / 1000 + " "
						+ unit, x + 4, y + 14, paint);

		c.drawLine(x, y - 5, x, y + 5, paint);
		c.drawLine(xN, y - 5, xN, y + 5, paint);
				
	}

	public boolean onTouchEvent(MotionEvent event)
	{
		return false;
	}

	public void reset()
	{
	}

	public void setMoving(boolean moving)
	{
	}

	public void setSize(int w, int h)
	{
		width = w;
		height = h;
	}

	public void updateViewport(Odv center, int zlevel)
	{
		// The factors are recomputed only on a level change. If that level has no config, the
		// previous factors stay.
		if (this.zoomlevel != zlevel)
		{
			this.zoomlevel = zlevel;
			MapConfiguration.ZoomlevelConfiguration zoom = config.getZoomlevel(zlevel);

			if (zoom != null)
			{
				// Pixels per map unit: 4 tiles of 256 px over 1024 units gives 1.0.
				factorX = 1.0 * zoom.numberOfTilesX * zoom.tilePixelWidth / zoom.realWidth;

				factorY = 1.0 * zoom.numberOfTilesY * zoom.tilePixelHeight / zoom.realHeight;
			}
		}
		this.zoomlevel = zlevel;
	}

	public void onHeartbeat(long lastHeartbeat)
	{
	}

	@Override
	int getWidth()
	{
		return width;
	}

	@Override
	int getHeight()
	{
		return height;
	}

	@Override
	double getFactorX()
	{
		return factorX;
	}

	@Override
	double getFactorY()
	{
		return factorY;
	}

	@Override
	Odv getCenter()
	{
		return null;
	}

	@Override
	void onNewMapConfig()
	{
		// Recomputes the factors for the current level from the new config and flags a repaint.
		MapConfiguration.ZoomlevelConfiguration zoom = config.getZoomlevel(zoomlevel);

		if (zoom != null)
		{
			factorX = 1.0 * zoom.numberOfTilesX * zoom.tilePixelWidth / zoom.realWidth;

			factorY = 1.0 * zoom.numberOfTilesY * zoom.tilePixelHeight / zoom.realHeight;
		}

		setNeedsRepaint(true);
	}
}
