/*
 * Draws routes on a map layer as screen-space polylines and lets the user long-press a route and
 * drag a bend point on it. addPath wraps each route with a color and a cache of projected,
 * rotated, thinned pixel points. draw rebuilds that cache when requiresRecalculation has been set
 * by viewport, zoom, rotation or movement changes, then strokes each path. onTouchEvent detects a
 * long press, routeTouched looks for a cached point inside the snap box and takes the map's
 * exclusive touch lock, and while that mode lasts draw renders the touched route through the
 * finger. The paths list is the shared lock for all of these steps.
 */
package com.ixvatro.common.map.layer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;

import com.ixvatro.common.map.MapView;
import com.ixvatro.common.map.tooltip.Tooltip;
import com.ixvatro.common.map.tooltip.TooltipClickListener;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.RoutePoint;

import java.util.ArrayList;

public class LineLayer extends RotatableLayer {

	/**
	 * Half-size in pixels of the square box around a touch inside which a cached route point
	 * counts as hit; x and y are tested separately.
	 */
	private static final int DEFAULT_SNAP_RADIUS = 20;
	private static final String LOG_TAG = "LineLayer";

	private long mTouchDownBegin;
	/**
	 * mTouchDownX and mTouchDownY hold the press position after ACTION_DOWN, then the finger
	 * position during a drag, which draw uses as the bend point.
	 */
	private float mTouchDownX;
	private float mTouchDownY;
	
	private final Context context;
	private Odv center = new Odv();
	/**
	 * Pixels per world unit for the current zoom level, set in updateViewport and onNewMapConfig;
	 * zero until a zoom-level configuration is found.
	 */
	private double factorX;
	private double factorY;

	private int height;
    private int width;
	private final ArrayList<InteractablePath> paths = new ArrayList<InteractablePath>();
    /**
     * Set whenever projection inputs change; cleared only at the end of draw when not moving and
     * the width is at least 240 pixels, so narrower layers re-project on every draw.
     */
    private boolean requiresRecalculation = true;
    private Paint paint;

	private boolean isMoving;
	private int zoomlevel;
	private boolean mTouchingMode;
	/**
	 * Index into paths of the route being dragged; only read while mTouchingMode is true.
	 */
	private int mTouchedPathIndex;
    private TooltipClickListener tooltipListener = null;
    private MapView mMapView;
    /**
     * Turned on by adding any touchable route and off only by removeAll; while false, onTouchEvent
     * ignores every event.
     */
    private boolean mMovingOfRouteEnabled = false;

	public LineLayer(Context context, MapConfiguration config) {
		super(config);

		this.context = context;
		initPaints();
	}

	/**
	 * A route may be added more than once, and each entry is drawn separately; adding a
	 * non-touchable route never turns dragging off. Locking on paths as well keeps this from
	 * running alongside draw or routeTouched.
	 */
	public synchronized void addPath(Route path, int color, boolean isTouchable) {
		
		if (isTouchable) {
			mMovingOfRouteEnabled = true;
		}

		synchronized (paths) {
			InteractablePath pathInfo = new InteractablePath(path, color);
			paths.add(pathInfo);
		}
		
	}

	/**
	 * Matches by reference, not by equals.
	 */
	protected boolean containsPath(Route path) {
        synchronized (paths) {
            for (int i = paths.size()-1; i >= 0; i--) {
                InteractablePath pathInfo = paths.get(i);
                if (pathInfo.route == path) {
                    return true;
                }
            }
        }
        return false;
    }
	
	@Override
	public void draw(Canvas canvas) {

		// Nothing is drawn whenever the inherited scaleFactor is anything other than -1.
		if (scaleFactor != -1) {
			return;
		}

		// Width and height are copied once, so every route in this pass is projected with the same
		// size.
		int height = this.height;
		int width = this.width;

		synchronized (paths) {
		    
    		for (int i = 0; i < paths.size(); i++) {
    
    			InteractablePath pathInfo = paths.get(i);
    
    			// Failures are caught per route, so one bad route is logged and skipped while the
    			// remaining routes still draw.
    			try {
    
    				Route path = pathInfo.route;
    				if (path == null) {
    					continue;
    				}
    
    				//Draw
    				paint.setColor(pathInfo.color);
    
    				//Recalculate position?
    				if (requiresRecalculation || pathInfo.points.size() == 0) {
    					// An empty cache is rebuilt even without the flag, which covers newly
    					// added routes.
    					generatePath(pathInfo, width, height);
    				}
                    
    				
        			// While dragging, the touched route is replaced by two straight segments from
        			// its first cached point through the finger to its last cached point.
        			if (mTouchingMode && i == mTouchedPathIndex) {
        				
        				Path drawablePath = new Path();
        				Point startPoint = pathInfo.points.get(0);
        				Point endPoint = pathInfo.points.get(pathInfo.points.size() - 1);
        
        				drawablePath.moveTo(startPoint.x, startPoint.y);
        				drawablePath.lineTo(mTouchDownX, mTouchDownY);
        				drawablePath.lineTo(endPoint.x, endPoint.y);
        				
        				canvas.drawPath(drawablePath, paint);
        				
        			} else {        			    
	
        				Path drawablePath = new Path();
        				
        				// The first point starts the subpath and every later one extends it,
        				// giving an open polyline.
        				for (int j = 0; j < pathInfo.points.size(); j++) {
        
        					Point currentPoint = pathInfo.points.get(j);
        
        					int x = currentPoint.x;
        					int y = currentPoint.y;
        
        					if (j > 0) {
        						drawablePath.lineTo(x, y);
        					} else
        						drawablePath.moveTo(x, y);
        				}    				
    				
        				canvas.drawPath(drawablePath, paint);
        			}
    
    			} catch (Exception ex) {
    				Log.w(LOG_TAG, "Exception: " + ex.toString());
    			}
    		}
		}
		
		setNeedsRepaint(false);

		// Keeping the flag set while moving makes each frame re-project against the changing
		// viewport.
		if (!isMoving) {
			if (width >= 240) {
				requiresRecalculation = false;
			}
		}
	}

	/**
	 * Projects each route point with the inherited toPixelX and toPixelY and rotates it around the
	 * rotation center by the current rotation. A point is kept only if it is the first or lies
	 * more than twice the stroke width from the last kept point on either axis. With stroke width
	 * 8 the threshold is 16: after a kept point at (100,100), (110,112) is dropped, while
	 * (100,120) is kept.
	 */
	protected void generatePath(InteractablePath pathInfo, int width, int height) {
		
		Route path = pathInfo.route;
		if (path != null) {
			
			int lastX = 0;
			int lastY = 0;
            
            pathInfo.points.clear();

			for (int j = 0; j < path.getNumRoutePoints(); j++) {

				RoutePoint currentPoint = path.getPoint(j);

				// The offset from the rotation center is rotated and then subtracted from the
				// center again, so the rotation pivots on that center rather than on the origin;
				// the results are truncated to int.
				double tempX = (rotationCenterX - toPixelX(currentPoint.x));
				double tempY = (rotationCenterY - toPixelY(currentPoint.y));
				double tempRotatedX = RotatableLayer.getRotatedX(tempX, tempY, getRotation());
				double tempRotatedY = RotatableLayer.getRotatedY(tempX, tempY, getRotation());

				int x = (int) (rotationCenterX - tempRotatedX);
				int y = (int) (rotationCenterY - tempRotatedY);

				if (j == 0 || Math.abs(x-lastX) > paint.getStrokeWidth() * 2 || Math.abs(y - lastY) > paint.getStrokeWidth() * 2) {
					
				    if (pathInfo.points.size() > j) {
				        pathInfo.points.get(j).x = x;
				        pathInfo.points.get(j).y = y;
				    } else {
                        Point pointToAdd = new Point(x, y);
                        pathInfo.points.add(pointToAdd);
				    }
					
					lastX = x;
					lastY = y;
				}
			}
			
			while (pathInfo.points.size() > path.getNumRoutePoints()) {
			    pathInfo.points.remove(pathInfo.points.size()-1);
			}
		}
	}

	@Override
	protected Odv getCenter() {
		return center;
	}

	@Override
	protected double getFactorX() {
		return factorX;
	}

	@Override
	protected double getFactorY() {
		return factorY;
	}

	@Override
	protected int getHeight() {
		return height;
	}
	
	/**
     * @return the tooltipListener
     */
    public TooltipClickListener getTooltipListener() {
        return tooltipListener;
    }

    @Override
    protected int getWidth() {
		return width;
	}
	
	/**
	 * Stroke width 8 also sets the thinning threshold in generatePath. setColor in draw replaces
	 * the alpha set here with the route color's own alpha.
	 */
	protected void initPaints() {
		paint = new Paint();
		paint.setStrokeWidth(8);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setAntiAlias(true);
		paint.setAlpha(96);
	}
	protected boolean isMoving() {
	    return isMoving;
	}
	
	@Override
	public void onHeartbeat(long timeSinceLastHeartbeat) {
	}
	
	/**
	 * Scans routes from the last added to the first, so when routes overlap the most recently
	 * added one wins. Only the thinned cached points are tested, so a touch on a long segment far
	 * from its vertices is not a hit. On a hit it enters touching mode, records the route index
	 * and takes the map's exclusive touch lock.
	 */
	protected boolean routeTouched(MotionEvent event) {
		
		boolean touched = true;
		
		// find out if a route point was pressed
		synchronized(paths) {
			
			Log.d("LineLayer", "paths size: " + paths.size());
			
			for (int i = paths.size()-1; i>=0; i--) {
				
				InteractablePath path = paths.get(i);
				
				Log.d("LineLayer", "points size: " + path.points.size());
				
				// find out point of route
				for (Point pointFromPath : path.points) {
					
					int dx = (int)Math.abs(event.getX() - pointFromPath.x);
					int dy = (int)Math.abs(event.getY() - pointFromPath.y);
					
					// is route within tap radius?
					if (dx < DEFAULT_SNAP_RADIUS && dy < DEFAULT_SNAP_RADIUS) {
						mTouchingMode = true;
						mTouchedPathIndex = i;
						
						if (mMapView != null) {
						    mMapView.acquireExclusiveTouchEventLock(true, this);
						}
						
						return touched;
					}
				}
			}
		}
		
		touched = false;
		
		return touched;
	}

    @Override
	public boolean onTouchEvent(MotionEvent event) {
	    
	    boolean touchedRoute = false;
	    
		// A long press is an ACTION_MOVE less than 10 pixels from the ACTION_DOWN position on both
		// axes, arriving more than 250 ms after the press; only then is routeTouched tried.
		// Returns true only for the ACTION_UP that ends a drag.
		if (mMovingOfRouteEnabled) {
			
			if (mTouchingMode && event.getAction() == MotionEvent.ACTION_UP) {
			
				mTouchDownBegin = -1;
				mTouchingMode = false;
				touchedRoute = true;
				
				// release lock
				if (mMapView != null) {
				    // Releases the exclusive lock taken in routeTouched.
				    mMapView.acquireExclusiveTouchEventLock(false, null);
				}
			}
            else {
                
				// Drag events move the bend point; the long-press check below then does nothing,
				// because touching mode is already on.
				if (mTouchingMode && event.getAction() == MotionEvent.ACTION_MOVE) {
					
					mTouchDownX = event.getX();
					mTouchDownY = event.getY();
				}
				
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					
					mTouchDownBegin = SystemClock.elapsedRealtime();
					mTouchDownX = event.getX();
					mTouchDownY = event.getY();
				}
				
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
										
					float dx = Math.abs(mTouchDownX - event.getX());
					float dy = Math.abs(mTouchDownY - event.getY());
					float time = SystemClock.elapsedRealtime() - mTouchDownBegin;
					
					if (!mTouchingMode && dx < 10 && dy < 10 && time > 250) {
						routeTouched(event);
					}                    
				}
				
				if (event.getAction() == MotionEvent.ACTION_UP) {
	                
	                mTouchDownBegin = -1;
	                mTouchingMode = false;
	                
	                // release lock
	                if (mMapView != null) {
	                    // mTouchingMode was just set to false, so this call releases the lock as
	                    // well.
	                    mMapView.acquireExclusiveTouchEventLock(mTouchingMode, null);
	                }
				}
			}
		}

		return touchedRoute;
	}
	
	public void removeAll() {
		
		mMovingOfRouteEnabled = false;
		
        synchronized(paths) {
            
            paths.clear();
        }
    }

	/**
	 * Removes every entry holding this exact route reference; walking backwards keeps the indices
	 * of unvisited entries valid after a removal.
	 */
	public void removePath(Route path) {

		synchronized (paths) {
			for (int i = paths.size()-1; i >= 0; i--) {
				InteractablePath pathInfo = paths.get(i);
				if (pathInfo.route == path) {
					paths.remove(i);
				}
			}
		}
	}

    @Override
    public void reset() {
        removeAll();
    }

    protected void setCenter(Odv center) {
		this.center = center;
	}

	protected void setFactorX(double factorX) {
		this.factorX = factorX;
	}

	protected void setFactorY(double factorY) {
		this.factorY = factorY;
	}
	
	@Override
	public void setMoving(final boolean isMoving) {
	    this.isMoving = isMoving;

        // Only starting a move forces re-projection; stopping leaves the flag for draw to clear.
        if (this.isMoving) {
            requiresRecalculation = true;
        }
    }

	@Override
    public void setRotation(float rotation) {
        super.setRotation(rotation);
        requiresRecalculation = true;
        setNeedsRepaint();
    }
	
	@Override
	public void setSize(int width, int height) {
		super.setSize(width, height);
		this.width = width;
		this.height = height;
	}

	/**
     * @param tooltipListener the tooltipListener to set
     */
    public void setTooltipListener(TooltipClickListener tooltipListener) {
        this.tooltipListener = tooltipListener;
    }

    @Override
	public void updateViewport(Odv location, int zoomlevel) {
		
		// center is the layer's own Odv; its coordinates are overwritten in place rather than
		// replaced by location.
		if (center == null || location == null) {
			return;
		}

		if (getCenter().getCoordX() != location.getCoordX() || 
		        getCenter().getCoordY() != location.getCoordY()) {
			center.setCoords(location.getCoordX(), location.getCoordY());
			requiresRecalculation = true;
		}
		
		// Factors are also recomputed while either is zero, so a level whose configuration was
		// missing is looked up again. For example, 4 tiles of 256 pixels over a real width of 1024
		// give factorX = 4 * 256 / 1024 = 1.0. If the level has no configuration, the stored zoom
		// level still changes but the factors keep their old values.
		if (this.zoomlevel != zoomlevel || factorX == 0 || factorY == 0) {

			this.zoomlevel = zoomlevel;

			MapConfiguration.ZoomlevelConfiguration config = this.config.getZoomlevel(zoomlevel);
			if (config != null) {
				factorX = 1.0 * config.numberOfTilesX * config.tilePixelWidth / config.realWidth;
				factorY = 1.0 * config.numberOfTilesY * config.tilePixelHeight / config.realHeight;
				requiresRecalculation = true;
			}
		}
		setNeedsRepaint();
	}

	@Override
	void onNewMapConfig() {

    	// Recomputes the factors for the stored zoom level. The updateViewport call below passes
    	// the layer's own center, so it changes no coordinates and mainly requests a repaint.
    	MapConfiguration.ZoomlevelConfiguration config = this.config.getZoomlevel(zoomlevel);
    	if (config != null) {
    		factorX = 1.0 * config.numberOfTilesX * config.tilePixelWidth / config.realWidth;
    		factorY = 1.0 * config.numberOfTilesY * config.tilePixelHeight / config.realHeight;
    	}
    	requiresRecalculation = true;
    	updateViewport(getCenter(), zoomlevel);
	}
		
    public void setMapView(MapView mapView) {
        this.mMapView = mapView;
    }

	/**
	 * Entry per added route: the route, its stroke color, and its cached pixel points rebuilt by
	 * generatePath.
	 */
	private class InteractablePath {
		
		private final Route route;
		private final int color;
		private final ArrayList<Point> points = new ArrayList<Point>();
		@SuppressWarnings("unused")
        private final Tooltip tooltip = null;
		
		public InteractablePath(Route path, int color) {
			
		    this.route = path;
			this.color = color;
		}
	}
}
