/*
 * Keeps a list of map points, draws them onto the canvas using the inherited rotation and the
 * current zoom's pixel factors, and handles taps and long presses on them. updateViewport and
 * onNewMapConfig set the center and the pixels-per-unit factors that draw uses to place each
 * point. draw stores each point's screen position on its InteractablePoint, so onTouchEvent
 * hit-tests taps against where points were last drawn. Tooltips belong to single points and are
 * built from the layer-wide tooltip settings. One of two gesture listeners turns a long press into
 * map coordinates, and most methods that touch the point list synchronize on it.
 */
package com.ixvatro.common.map.layer;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.ixvatro.common.R;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.map.MapView;
import com.ixvatro.common.map.tooltip.NavigationTooltip;
import com.ixvatro.common.map.tooltip.Tooltip;
import com.ixvatro.common.map.tooltip.TooltipClickListener;
import com.ixvatro.common.map.tooltip.TooltipItem;
import com.ixvatro.common.map.tooltip.TooltipWithClickableItems;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.point.StopFinderRequest;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PointLayer extends RotatableLayer implements ILayer
{
	/**
	 * Half the side, in screen pixels, of the square around a drawn point in which a tap counts as
	 * hitting it.
	 */
	private static final int DEFAULT_SNAP_RADIUS = 40;
	private final Context context;
	private final int colorBold;
	private final int colorDiscreet;
	private final float fontSizeBold;
	private final float fontSizeDiscreet;
	private final Paint paint;

	private MapView myMapView;
	private GestureDetector.SimpleOnGestureListener gestureListener = null;
	private boolean isMoving;
	private int zoomlevel;
	/**
	 * Screen pixels per map unit along X for the current zoom level; 0 means not yet computed,
	 * which makes updateViewport compute it.
	 */
	private double factorX;
	private double factorY;
	private int width, height; 
	private Odv center = new Odv(); //this is the viewport's center in rl coordinates
	
	/**
	 * Point whose tooltip serves as a context menu; it is drawn after all other tooltips and is
	 * closed by the back key or by tapping its tooltip.
	 */
	private InteractablePoint contextMenu = null;
	private List<TooltipItem> contextMenuItems = null;
	
	//variables for locking the layer
	private boolean isDataLocked = false;
	
	//variables for all interactable points
	private final ArrayList<InteractablePoint> points = new ArrayList<InteractablePoint>();
	/**
	 * Point built from a stop-finder answer; it is never added to points, so draw and the tap hit
	 * test never see it.
	 */
	private InteractablePoint tempPoint;
	
	//variables for the tooltips
	private boolean tooltipHasNavigationLinks = false;
	/**
	 * When non-empty, tooltips are built with these clickable items instead of a plain or
	 * navigation tooltip.
	 */
	private List<TooltipItem> tooltipItems = null;
	private TooltipClickListener tooltipListener = null;

	public PointLayer(final Context context, MapConfiguration mapConfig, final int tooltipResourceId, boolean scrollLayerInForegroundWhenLongPressIsDetected)
	{
		super(mapConfig);
		this.context = context;
		
		// Entries 0 to 3 of the typed array are header color, description color, header font size
		// and description font size, with red, 20 and 16 as defaults.
		TypedArray ar = context.getResources().obtainTypedArray(tooltipResourceId);
		this.colorBold = ar.getColor(0, Color.RED);
		this.colorDiscreet = ar.getColor(1, Color.RED);
		this.fontSizeBold = ar.getDimension(2, 20f);
		this.fontSizeDiscreet = ar.getDimension(3, 16f);
		// The TypedArray must be recycled once read, which is why the four values are copied into
		// fields first.
		ar.recycle();
		
		paint = new Paint();
		paint.setColor(Color.RED);
		// The flag picks between the spinning-indicator listener, which asks the map view for a
		// context menu, and the listener that looks up the pressed place by stop finder.
		if (scrollLayerInForegroundWhenLongPressIsDetected)
		{
			gestureListener = new PointLayerGestureListenerWithIndicator();
		}
		else
		{
			gestureListener = new PointLayerGestureListener(context);
		}
	}

	/**
	 * A gesture listener is only created if enableUserInteraction is true.
	 */
	public PointLayer(final Context context, MapConfiguration mapConfig, final int tooltipResourceId, boolean scrollLayerInForegroundWhenLongPressIsDetected, boolean enableUserInteraction)
	{
		super(mapConfig);
		this.context = context;

		TypedArray ar = context.getResources().obtainTypedArray(tooltipResourceId);
		this.colorBold = ar.getColor(0, Color.RED);
		this.colorDiscreet = ar.getColor(1, Color.RED);
		this.fontSizeBold = ar.getDimension(2, 20f);
		this.fontSizeDiscreet = ar.getDimension(3, 16f);

		paint = new Paint();
		paint.setColor(Color.RED);
		ar.recycle();
		// With interaction disabled gestureListener stays null, and getGestureListener returns
		// null.
		if (enableUserInteraction)
		{
			if (scrollLayerInForegroundWhenLongPressIsDetected)
			{
				gestureListener = new PointLayerGestureListenerWithIndicator();
			}
			else
			{
				gestureListener = new PointLayerGestureListener(context);
			}
		}
	}
	
	public synchronized void addPoint(Odv p)
	{
		addPoint(p, false);
	}
	
	/**
	 * Locks both the layer and the point list; each call appends a new point even if an equal one
	 * exists, so duplicates are possible.
	 */
	public synchronized void addPoint(Odv p, boolean showTooltip)
	{
		synchronized (points)
		{
			final InteractablePoint ip = new InteractablePoint(p, DEFAULT_SNAP_RADIUS);
			points.add(ip);
			if (showTooltip)
			{
				// Tooltip width is limited to half the layer width; building a tooltip with items
				// or navigation links needs setMyMapView to have been called first.
				ip.showTooltip(getWidth()/2, tooltipListener, true);
				ip.tooltip.startMaximize(getMyMapView());
			}
		}
	}
	
	/**
	 * @param odv
	 * @return true if a point equal to the given Odv (ignoring its name) was found, false otherwise
	 */
	protected boolean containsPoint(Odv odv)
	{
		synchronized (points)
		{
			// Scans from the end, so recently added points are checked first; returns at the first
			// match.
			for (int i = points.size()-1; i >= 0; i--)
			{
				final InteractablePoint currentPoint = points.get(i);
				if (currentPoint.odv.equalsIgnoreName(odv))
					return true;
			}
		}
		return false;
	}

	public void draw(final Canvas canvas)
	{
		// Draws only while the inherited scaleFactor is -1; otherwise nothing is drawn and the
		// repaint flag is left as it is.
		if (scaleFactor == -1)
		{
			final long begin = System.currentTimeMillis();

			synchronized (points)
			{
				for (InteractablePoint ip : points)
				{
					final Odv p = ip.odv;
					final Bitmap icon = ip.getIcon();
					// Icon choice falls back from the mode-of-transport stop bitmap, to the
					// point's own icon, to a bitmap named after its type; with none, a 4-pixel
					// circle is drawn.
					final Bitmap pointBmp = icon != null ? icon : ImageHelper.getBitmap(context, p.getType());
					final int bitmapHeight = pointBmp != null ? pointBmp.getHeight() : 9;
					final int bitmapWidth = pointBmp != null ? pointBmp.getWidth() : 9;

					// The point's offset from the rotation center is rotated and subtracted back
					// from the center. With rotation 0 and rotation center (240, 400), a point at
					// pixel (300, 350) gives offset (-60, 50), which maps straight back to (300,
					// 350).
					double oldX = rotationCenterX - toPixelX(p.getCoordX());
					double oldY = rotationCenterY - toPixelY(p.getCoordY());
					double newX = RotatableLayer.getRotatedX(oldX, oldY, getRotation());
					double newY = RotatableLayer.getRotatedY(oldX, oldY, getRotation());
					// Positions are stored even for invisible points, so onTouchEvent can still
					// hit-test them.
					ip.pixelX = (int) (rotationCenterX - newX);
					ip.pixelY = (int) (rotationCenterY - newY);
					if (p.isVisible())
					{
						if (pointBmp != null) //thats a mappoint with icon
						{
							// The bitmap is centered on the point by shifting it left and up by
							// half its size.
							canvas.drawBitmap(pointBmp, ip.pixelX - bitmapWidth/2, ip.pixelY - bitmapHeight/2, paint);
						}
						else //thats a mappoint without icon
						{
							canvas.drawCircle(ip.pixelX, ip.pixelY, 4, paint);
						}
					}
				}
				//Draw tooltips after drawing all points to not cover them with circles & icons
				for (InteractablePoint ip : points)
				{
					if (ip.tooltip != null)
					{
						// Tooltips are placed on the positions just computed above, so they follow
						// rotation and panning on every frame.
						ip.tooltip.setTarget(ip.pixelX, ip.pixelY);
						ip.tooltip.draw(canvas, ip.pixelX, ip.pixelY);
					}
				}
				if (contextMenu != null)
				{
					// The context menu point is not in points, so its screen position is computed
					// here with the same rotation as above.
					double oldX = rotationCenterX - toPixelX(contextMenu.odv.getCoordX());
					double oldY = rotationCenterY - toPixelY(contextMenu.odv.getCoordY());
					double newX = RotatableLayer.getRotatedX(oldX, oldY, getRotation());
					double newY = RotatableLayer.getRotatedY(oldX, oldY, getRotation());
					contextMenu.pixelX = (int) (rotationCenterX - newX);
					contextMenu.pixelY = (int) (rotationCenterY - newY);
					contextMenu.tooltip.setTarget(contextMenu.pixelX, contextMenu.pixelY);
					contextMenu.tooltip.draw(canvas, contextMenu.pixelX, contextMenu.pixelY);
				}
			}
			setNeedsRepaint(false);

			MDVLogger.v("PointLayer", "draw() took "+(System.currentTimeMillis() - begin)+"ms.");
		}
	}

	protected Odv getCenter()
	{
		return center;
	}

	protected Context getContext()
	{
		return context;
	}

	protected double getFactorX()
	{
		return factorX;
	}

	protected double getFactorY()
	{
		return factorY;
	}

	public GestureDetector.SimpleOnGestureListener getGestureListener()
	{
		return this.gestureListener;
	}

	protected int getHeight()
	{
		return height;
	}

	public MapView getMyMapView()
	{
		return myMapView;
	}

	public ArrayList<InteractablePoint> getPoints()
	{
		return points;
	}

	public TooltipClickListener getTooltipListener()
	{
		return tooltipListener;
	}

	protected int getWidth()
	{
		return width;
	}

	protected int getZoomlevel()
	{
		return zoomlevel;
	}

	public boolean isDataLocked()
	{
		return isDataLocked;
	}

	protected boolean isMoving()
	{
		return isMoving;
	}

	public boolean isTooltipHasNavigationLinks()
	{
		return tooltipHasNavigationLinks;
	}

	@Override
	public void onHeartbeat(long since)
	{}

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Only the first back press (repeat count 0) closes the context menu; it consumes the
		// event only when a menu was open.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			if (this.contextMenu != null)
			{
				contextMenu.hideTooltip();
				contextMenu = null;
				setNeedsRepaint(true);
				return true;
			}
		}
		return false;
	}

	/**
	 * Screen position of the last ACTION_DOWN; reset to -1 after an ACTION_UP that no point or
	 * tooltip consumed.
	 */
	private float touchStartedAtX;
	private float touchStartedAtY;
	public boolean onTouchEvent(MotionEvent e)
	{
		int x = (int) e.getX();
		int y = (int) e.getY();
		if (e.getAction() == MotionEvent.ACTION_DOWN)
		{
			touchStartedAtX = x;
			touchStartedAtY = y;
		}
		else if (e.getAction() == MotionEvent.ACTION_UP)
		{
			// A release within 10 pixels of the press on both axes counts as a tap; anything
			// larger is treated as a drag and not consumed.
			if (Math.abs(touchStartedAtX-x) < 10 && Math.abs(touchStartedAtY-y) < 10)
			{ //the click was more or less at the same position as was the tap
				if (this.contextMenu != null)
				{
					if (contextMenu.tooltip.onClicked(x, y))
					{ //contextMenu was clicked
						contextMenu.hideTooltip();
						contextMenu = null;
						setNeedsRepaint();
						return true;
					}
				}
				synchronized (points)
				{
					InteractablePoint absNearestPoint = null;
					int absDist = Integer.MAX_VALUE;
					// Any open tooltip that is tapped is closed and ends the scan; in modal
					// tooltip mode any open tooltip is closed on any tap, even a tap beside it.
					for (InteractablePoint cp : points)
					{
						if (cp.tooltip != null)
						{
							if (cp.tooltip.onClicked(x, y))
							{ //tooltip was clicked
								cp.hideTooltip();
								setNeedsRepaint();
								return true;
							}
							else if (AppConfig.getInstance().Map_ModalTooltip)
							{
								cp.hideTooltip();
								setNeedsRepaint();
								return true;
							}
						}
						int dx = Math.abs(cp.pixelX - x);
						int dy = Math.abs(cp.pixelY - y);
						// Keeps the nearest point by dx+dy among those inside its snap square.
						// With the point at (100, 100) and a tap at (110, 95), dx=10 and dy=5 are
						// both under 40, giving distance 15.
						if (dx < cp.snapRadius && dy < cp.snapRadius && dx+dy < absDist)
						{
							absNearestPoint = cp;
							absDist = dx+dy;
						}
					}
					
					if (absNearestPoint != null)
					{ //something has been clicked
						// Tapping a point toggles its tooltip, except that points tagged
						// TAG_CONTEXT_MENU_PIVOT never open one.
						if (absNearestPoint.tooltip != null)
						{
							absNearestPoint.hideTooltip();
						}
						else
						{
							if (!absNearestPoint.odv.hasTag("TAG_CONTEXT_MENU_PIVOT"))
							{
								absNearestPoint.showTooltip(getWidth()/2, tooltipListener, true);
								if (myMapView != null)
								{
									// The maximize animation is started only when a map view is
									// set.
									absNearestPoint.tooltip.startMaximize(myMapView);
								}
							}
						}
						setNeedsRepaint();
						return true;
					}
				}
			}
			touchStartedAtX = -1;
			touchStartedAtY = -1;
		}
		return false;
	}
	
	public void removeAll()
	{
		synchronized (points)
		{
			points.clear();
		}
	}
	
	public void removePoint(Odv p)
	{
		synchronized (points)
		{
			// Iterates backwards so removing by index does not shift the points still to be
			// checked; every point equal to p, ignoring name, is removed.
			for (int i = points.size()-1; i >= 0; i--)
			{
				final InteractablePoint currentPoint = points.get(i);
				if (currentPoint.odv.equalsIgnoreName(p))
				{
					points.remove(i);
				}
			}
		}
	}
	
	/**
	 * All points with the given tag will be deleted
	 * @param tag the tag of the points to remove
	 */
	public void removePointWithTag(String tag)
	{
		synchronized (points)
		{
			// Removes through the iterator so the list can change during the loop without a
			// ConcurrentModificationException.
			final Iterator<InteractablePoint> iter = points.iterator();
			while (iter.hasNext())
			{
				final InteractablePoint currentPoint = iter.next();
				if (currentPoint.odv.hasTag(tag))
				{
					iter.remove();
				}
			}
		}
	}

	public void reset()
	{
		// While data is locked, reset keeps all points.
		if (!isDataLocked)
		{
			removeAll();
		}
	}
	
	public synchronized void resetPointIcons()
	{
		synchronized (points)
		{
			for (InteractablePoint ip : points)
			{
				// Icons are cleared first, so every point that is not a POI with a POI_DRAW_CLASS
				// attribute ends up with no icon of its own.
				ip.odv.setIcon(null);
				if (ip.odv.getType().startsWith("poi"))
				{
					if (ip.odv.getAttributes().containsKey("POI_DRAW_CLASS"))
					{
						final String poiClass = ip.odv.getAttributes().get("POI_DRAW_CLASS").toLowerCase();
						// The class is lowercased into a bitmap name, so "Bank" becomes
						// "poi_bank"; if no such bitmap exists, the icon stays null.
						final Bitmap bmp = ImageHelper.getBitmap(context, "poi_"+poiClass);
						if (bmp != null)
						{
							ip.odv.setIcon(bmp);
						}
					}
				}
			}
		}
	}

	protected void setCenter(Odv center)
	{
		this.center = center;
	}

	public void setContextMenuItems(List<TooltipItem> contextMenuItems)
	{
		this.contextMenuItems = contextMenuItems;
	}

	public void setDataLocked(boolean isDataLocked)
	{
		this.isDataLocked = isDataLocked;
	}

	protected void setFactorX(double factorX)
	{
		this.factorX = factorX;
	}

	protected void setFactorY(double factorY)
	{
		this.factorY = factorY;
	}

	public void setMoving(boolean isMoving)
	{
		this.isMoving = isMoving;
	}

	public void setMyMapView(MapView myMapView)
	{
		this.myMapView = myMapView;
	}

	public void setSize(int w, int h)
	{
		super.setSize(w, h);
		this.width = w;
		this.height = h;

		//Go through all points to correct the tooltip location
		synchronized (points)
		{
			for (InteractablePoint cp : points)
			{
				if (cp.tooltip != null)
				{
					// Each open tooltip is rebuilt so its width follows the new half-width of the
					// layer.
					cp.showTooltip(getWidth()/2, tooltipListener, true);
				}
			}
		}
	}

	public void setTooltipHasNavigationLinks(boolean tooltipHasNavigationLinks)
	{
		this.tooltipHasNavigationLinks = tooltipHasNavigationLinks;
	}

	public void setTooltipItems(List<TooltipItem> tooltipItems)
	{
		this.tooltipItems = tooltipItems;
	}

	public void setTooltipListener(TooltipClickListener tooltipListener)
	{
		this.tooltipListener = tooltipListener;
	}
	
	protected void setZoomlevel(int zoomlevel)
	{
		this.zoomlevel = zoomlevel;
	}
	
	public void showTooltipOfPoint(int pointIndex)
	{
		synchronized (points)
		{
			// Out-of-range indices are ignored; a valid index opens the tooltip without animation
			// and smoothly scrolls the map to the point.
			if (pointIndex >= 0 && pointIndex < points.size())
			{
				final InteractablePoint cp = points.get(pointIndex);
				cp.showTooltip(getWidth()/2, tooltipListener, false);
				cp.tooltip.startMaximize(getMyMapView());
				myMapView.scrollSmoothlyTo(cp.odv.getCoordX(), cp.odv.getCoordY());
			}
		}
	}

	/**
	 * Recomputes the pixel factors for the current zoom level.
	 */
	@Override
	void onNewMapConfig()
	{
		final MapConfiguration.ZoomlevelConfiguration zoom = config.getZoomlevel(zoomlevel);
		if (zoom != null)
		{
			// Pixels per map unit is the zoom's total pixel width over its real width. With 4
			// tiles of 256 pixels over 2048 units this gives 0.5. If the level has no
			// configuration, the old factors stay.
			factorX = 1.0 * zoom.numberOfTilesX * zoom.tilePixelWidth / zoom.realWidth;
			factorY = 1.0 * zoom.numberOfTilesY * zoom.tilePixelHeight / zoom.realHeight;
		}
		
		setNeedsRepaint();
	}

	@Override
	public void updateViewport(Odv center, int level)
	{
		if (this.center != null && center != null)
		{
			// Copies coordinates into the existing center object instead of replacing it, so any
			// holder of getCenter sees the new center.
			this.center.setCoords(center.getCoordX(), center.getCoordY());

			// Factors are recomputed only when the level changes or a factor is still 0; a null
			// center does nothing at all.
			if (this.zoomlevel != level || factorX == 0 || factorY == 0)
			{
				this.zoomlevel = level;
				final MapConfiguration.ZoomlevelConfiguration zoom = config.getZoomlevel(level);
				if (zoom != null)
				{
					factorX = 1.0 * zoom.numberOfTilesX * zoom.tilePixelWidth / zoom.realWidth;
					factorY = 1.0 * zoom.numberOfTilesY * zoom.tilePixelHeight / zoom.realHeight;
				}
			}
			setNeedsRepaint();
		}
	}

	/**
	 * pixelX and pixelY hold the position from the most recent draw; the tap hit test reads them.
	 */
	class InteractablePoint
	{
		final Odv odv;

		Tooltip tooltip = null;
		int pixelX, pixelY;
		final int snapRadius;

		public InteractablePoint(Odv p, int snapRadius)
		{
			this.odv = p;
			this.snapRadius = snapRadius;
		}

		public Bitmap getIcon()
		{
			if (odv.getMajorMot() != -1)
			{
				// A point with a major mode of transport other than -1 prefers the bitmap named
				// "stop" plus that number, such as "stop5", if one exists.
				final Bitmap motBmp = ImageHelper.getBitmap(getContext(), "stop"+odv.getMajorMot());
				if (motBmp != null)
				{
					return motBmp;
				}
			}
			return odv.getIcon();
		}

		private void hideTooltip()
		{
			// aboutToHide is called on the tooltip before the reference is dropped.
			tooltip.aboutToHide();
			tooltip = null;
		}
		
		private void initTooltip()
		{
			tooltip.setHeader(odv.getName());
			tooltip.setDescription(odv.getDescription());
			tooltip.setOdv(odv);
			tooltip.setListener(tooltipListener);
			tooltip.setFontColorHeader(colorBold);
			tooltip.setFontSizeHeader(fontSizeBold);
			tooltip.setFontColorDescription(colorDiscreet);
			tooltip.setFontSizeDescription(fontSizeDiscreet);
			tooltip.refresh();
		}
		
		private void showTooltip(int maxWidth, TooltipClickListener listener, boolean animationEnabled)
		{
			// Picks the tooltip kind: navigation links without items gives a NavigationTooltip, no
			// links and no items gives a plain Tooltip, and any items give a
			// TooltipWithClickableItems.
			if (tooltipHasNavigationLinks && (tooltipItems == null || tooltipItems.isEmpty()))
			{
				final int index = points.indexOf(this);
				int previousIndex = index-1;
				// Previous and next are neighbor indices in points; next becomes -1 when this is
				// the last point. For the first of three points, previousIndex is -1 and nextIndex
				// is 1.
				int nextIndex = index < points.size() ? index+1 : -1;
				if (nextIndex >= points.size())
				{
					nextIndex = -1;
				}
				tooltip = new NavigationTooltip(myMapView.getContext(), PointLayer.this, maxWidth, true, previousIndex, nextIndex);
			}
			else if (!tooltipHasNavigationLinks && (tooltipItems == null || tooltipItems.isEmpty()))
			{
				tooltip = new Tooltip(maxWidth);
			}
			else
			{ //we got items to show. So create a tooltip for that
				final TooltipWithClickableItems t = new TooltipWithClickableItems(myMapView.getContext(), maxWidth, tooltipHasNavigationLinks);
				t.addTooltipItems(tooltipItems);
				tooltip = t;
			}
			
			// An interactive description replaces whatever tooltip was chosen above with one
			// clickable item holding the description.
			if (odv.descriptionIsInteractive())
			{
				final TooltipWithClickableItems t = new TooltipWithClickableItems(myMapView.getContext(), maxWidth, tooltipHasNavigationLinks);
				final List<TooltipItem> dataSource = new ArrayList<TooltipItem>();
				dataSource.add(new TooltipItem(odv.getDescription()));
				t.addTooltipItems(dataSource);
				tooltip = t;
			}
			
			// Header, description, listener, colors and sizes are applied to whichever tooltip was
			// chosen, then it is refreshed.
			initTooltip();
		}

		public void showTooltipAsContextMenu(int maxWidth, TooltipClickListener listener, boolean animationEnabled)
		{
			// Context menu tooltips never carry navigation links; they show contextMenuItems when
			// present, otherwise a plain tooltip.
			if (PointLayer.this.contextMenuItems == null || PointLayer.this.contextMenuItems.isEmpty())
			{ //create a generic tooltip
				tooltip = new Tooltip(maxWidth);
			}
			else
			{ //we got items to show. So create a tooltip for that
				final TooltipWithClickableItems t = new TooltipWithClickableItems(myMapView.getContext(), maxWidth, false);
				t.addTooltipItems(PointLayer.this.contextMenuItems);
				tooltip = t;
			}

			initTooltip();
		}
	}

	/**
	 * This gesture listener shows a rotating indicator popup while waiting for the long press.
	 * When the long press is detected, a context menu is shown for the pressed location.
	 */
	private class PointLayerGestureListenerWithIndicator extends GestureDetector.SimpleOnGestureListener
	{
		private float downEventX;
		private float downEventY;
		private PopupWindow indicatorPopup = null;

		Handler handler = new Handler();
		/**
		 * Delay in milliseconds between frames of the indicator animation.
		 */
		int progressStep = 100;
		Runnable runnable = new Runnable() {
			Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.long_press_indicator);
			float currentDegrees = 0.0f;
			ImageView imageView = null;
			// The indicator makes one full turn during the long-press timeout. With a 500 ms
			// timeout there are 5 steps of 72 degrees each.
			int numberOfSteps = ViewConfiguration.getLongPressTimeout() / progressStep;
			float rotationDegrees = 360f / numberOfSteps;

			@Override
			public void run() 
			{
				// The first run creates and shows the popup at the press point; later runs rotate
				// the image.
				if (indicatorPopup == null)
				{
					currentDegrees = 0.0f;
					indicatorPopup = new PopupWindow(getContext());
					imageView = new ImageView(getContext());
					imageView.setImageDrawable(new BitmapDrawable(bitmap));
					indicatorPopup.setContentView(imageView);
					indicatorPopup.setBackgroundDrawable(null);
					indicatorPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
					indicatorPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
					indicatorPopup.showAtLocation(myMapView, 0, (int) downEventX, (int) downEventY);
					indicatorPopup.setOutsideTouchable(true);
				}
				else
				{
					currentDegrees += rotationDegrees;
					Matrix mtx = new Matrix();
					// Each frame rotates the untouched source bitmap by the total angle so far,
					// not the previous frame, so the image does not degrade over time.
					mtx.postRotate(currentDegrees, bitmap.getWidth()/2, bitmap.getHeight()/2);
					Bitmap rotatedBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mtx, true);
					imageView.setImageDrawable(new BitmapDrawable(rotatedBmp));
				}
				// The popup is shifted half the bitmap width left and half its height down from
				// the press point.
				int correctedX = (int) (downEventX - bitmap.getWidth()/2);
				int correctedY = (int) (downEventY + bitmap.getHeight()/2);
				indicatorPopup.showAtLocation(myMapView, 0, correctedX, correctedY);
				// The runnable posts itself again, so it runs every step until
				// dismissPopupAndCancelRunnable removes it.
				handler.postDelayed(runnable, progressStep);
			}
		};

		@Override
		public boolean onDoubleTap(MotionEvent e)
		{
			dismissPopupAndCancelRunnable();
			return super.onDoubleTap(e);
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent e)
		{
			dismissPopupAndCancelRunnable();
			return super.onDoubleTapEvent(e);
		}

		@Override
		public boolean onDown(MotionEvent e)
		{
			// Records the press point for the indicator and restarts the animation after one step.
			downEventX = e.getX();
			downEventY = e.getY();
			dismissPopupAndCancelRunnable();
			handler.postDelayed(runnable, progressStep);
			return super.onDown(e);
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			dismissPopupAndCancelRunnable();
			return super.onFling(e1, e2, velocityX, velocityY);
		}

		@Override
		public void onLongPress(MotionEvent e)
		{
			// The indicator is removed before the context menu appears.
			dismissPopupAndCancelRunnable();

			int x = (int) e.getX();
			// The point is taken 25 pixels above the finger. Its offset from the screen center is
			// then rotated back by the map rotation.
			int y = (int) e.getY()-25;
			int offX = x-getWidth()/2;
			int offY = y-getHeight()/2;
			// The unrotated X offset is saved because offX is overwritten before it is needed to
			// rotate Y.
			final int tapOffX = offX;
			offX = (int) RotatableLayer.getRotatedX(offX, offY, -getRotation());
			offY = (int) RotatableLayer.getRotatedY(tapOffX, offY, -getRotation());
			x = offX+getWidth()/2;
			y = offY+getHeight()/2;
			
			//The distance to the center in "screen-pixels"
			int dx = x-getWidth()/2;
			int dy = y-getHeight()/2;
			//The distance to the center in "map-pixels"
			double realDiffX = 1.0*dx/factorX;
			double realDiffY = 1.0*dy/factorY;
			//The correct coordinate on the map
			double realX = center.getCoordX()+realDiffX;
			double realY = center.getCoordY()+realDiffY;
			
			Odv odv = new Odv();
			odv.setCoords(realX, realY);
			odv.setName(I18n.get("UnknownPoint"));

			// The same conversion is repeated for the screen's top-left corner (0, 0), which is
			// passed to showContextMenu with the pressed point.
			offX = 0-getWidth()/2;
			offY = 0-getHeight()/2;
			final int cornerOffX = offX;
			offX = (int) RotatableLayer.getRotatedX(offX, offY, -getRotation());
			offY = (int) RotatableLayer.getRotatedY(cornerOffX, offY, -getRotation());
			x = offX+getWidth()/2;
			y = offY+getHeight()/2;
			
			//The distance to the center in "screen-pixels"
			dx = x-getWidth()/2;
			dy = y-getHeight()/2;
			//The distance to the center in "map-pixels"
			realDiffX = 1.0*dx/factorX;
			realDiffY = 1.0*dy/factorY;
			//The correct coordinate on the map
			double topLeftX = center.getCoordX()+realDiffX;
			double topLeftY = center.getCoordY()+realDiffY;

			myMapView.showContextMenu(odv, topLeftX, topLeftY);
			setNeedsRepaint(true);
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
		{
			dismissPopupAndCancelRunnable();
			return super.onScroll(e1, e2, distanceX, distanceY);
		}

		@Override
		public void onShowPress(MotionEvent e)
		{
			super.onShowPress(e);
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e)
		{
			dismissPopupAndCancelRunnable();
			return super.onSingleTapConfirmed(e);
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e)
		{
			dismissPopupAndCancelRunnable();
			return super.onSingleTapUp(e);
		}
		
		protected void dismissPopupAndCancelRunnable()
		{
			// Removing the callback stops the self-posting loop. Clearing indicatorPopup makes the next run
			// build a fresh popup.
			handler.removeCallbacks(runnable);
			if (indicatorPopup != null)
			{
				indicatorPopup.dismiss();
				indicatorPopup = null;
			}
		}
	}
	
	private class PointLayerGestureListener extends GestureDetector.SimpleOnGestureListener implements IHttpListener
	{
		private Context context = null;
		/**
		 * The Handler binds to the thread that built the listener; all dialog and tooltip work is
		 * posted through it.
		 */
		private final Handler uiThread = new Handler();
		private ProgressDialog pleaseWait;

		public PointLayerGestureListener(Context context)
		{
			this.context = context;
		}

		@Override
		public void onAborted(final HttpRequest feedback)
		{
			uiThread.post(new Runnable(){public void run()
			{
				try
				{
					// Any exception from dismissing the dialog is ignored.
					pleaseWait.dismiss();
				}
				catch (Exception e) {}
			}});
			Odv odv = new Odv();
			odv.setName(I18n.get("UnknownPoint"));
			// An aborted lookup still opens a tooltip, naming the place as an unknown point.
			this.triggerTooltip(odv);
		}
		
		@Override
		public void onContentUpdate(HttpRequest feedback)
		{}

		@Override
		public void onLongPress(MotionEvent e)
		{
			int x = (int) e.getX();
			// Converts the press to map coordinates in the same way as the indicator listener,
			// including the 25-pixel lift and the reverse rotation.
			int y = (int) e.getY()-25;
			int offX = x-getWidth()/2;
			int offY = y-getHeight()/2;
			final int tapOffX = offX;
			offX = (int) RotatableLayer.getRotatedX(offX, offY, -getRotation());
			offY = (int) RotatableLayer.getRotatedY(tapOffX, offY, -getRotation());
			x = offX+getWidth()/2;
			y = offY+getHeight()/2;

			//The distance to the center in "screen-pixels"
			int dx = x-getWidth()/2;
			int dy = y-getHeight()/2;
			//The distance to the center in "map-pixels"
			double realDiffX = 1.0*dx/factorX;
			double realDiffY = 1.0*dy/factorY;
			//The correct coordinate on the map
			double realX = center.getCoordX()+realDiffX;
			double realY = center.getCoordY()+realDiffY;
			
			uiThread.post(new Runnable(){public void run()
			{
				// The progress dialog is posted before the request starts, so a dismiss posted
				// later from a callback is queued behind it.
				pleaseWait = ProgressDialog.show(context, "", I18n.get("LookingForAddress"));
			}});
			
			uiThread.post(new Runnable(){public void run()
			{
			}});

			String mapName = AppConfig.getInstance().Map_Name;
			// This listener receives the stop finder's callbacks.
			StopFinderRequest nameVerifier = new StopFinderRequest(realX, realY, mapName, true, this);
			nameVerifier.start();
		}

		@Override
		public void onResponseReceived(final HttpRequest feedback)
		{
			if (feedback instanceof StopFinderRequest)
			{
				uiThread.post(new Runnable(){public void run()
				{
					try
					{
						pleaseWait.dismiss();
					}
					catch (Exception e) {}
				}});
				
				StopFinderRequest nameVerifier = (StopFinderRequest) feedback;
				// The first possible match is used; an empty or null match list falls back to an
				// unknown point.
				if (nameVerifier.getPossibleMatches() != null && nameVerifier.getPossibleMatches().size() > 0)
				{
					Odv match = nameVerifier.getPossibleMatches().get(0);
					this.triggerTooltip(match);
				}
				else
				{
					Odv odv = new Odv();
					odv.setName(I18n.get("UnknownPoint"));
					this.triggerTooltip(odv);
				}
			}
		}

		protected void triggerTooltip(final Odv odv)
		{
			uiThread.post(new Runnable(){public void run()
			{
				// The point is shown through a simulated click at its tooltip's own position,
				// after the tooltip is built on the UI thread.
				tempPoint = new InteractablePoint(odv, DEFAULT_SNAP_RADIUS);
				tempPoint.showTooltip(getWidth()/2, tooltipListener, true);
				tempPoint.tooltip.onClicked(tempPoint.tooltip.getPosX(), tempPoint.tooltip.getPosY());
			}});
		}
	}
}
