/*
 * Shows a map as a stack of rotatable layers that all share one center coordinate, zoom level and
 * rotation. Viewport changes from touches, keys, flings, smooth scrolls, zooming and navigation
 * updates all end in updateAllLayers, which hands the center and zoom level to each layer and
 * flags it for repaint. The main loop's heartbeat then redraws the view when any layer asks for
 * it. Touch events go to a layer holding the exclusive lock if there is one; otherwise they go to
 * the gesture detector, then the layers from last to first, then the touch handler. Animations
 * post runnables on Handlers created on the calling thread, and a touch clears inScrollingMode to
 * stop flings and smooth scrolls.
 */
package com.ixvatro.common.map;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import com.ixvatro.common.map.layer.ILayer;
import com.ixvatro.common.map.layer.LineLayer;
import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.map.layer.PointLayer;
import com.ixvatro.common.map.layer.RotatableLayer;
import com.ixvatro.common.map.touchHandler.MapViewTouchHandler;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.MainLoop;
import com.ixvatro.efa.basic.Odv;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@TargetApi(11)
public class MapView extends View implements IMapView, MainLoop.HeartbeatListener, GlobalDataManager.CurrentOdvListener { 
	/**
	 * Replaced by setViewport(Odv) with the caller's own object and changed in place by moveView.
	 */
	private Odv center = new Odv();
	/**
	 * Copy-on-write, so loops in onDraw, onHeartbeat and the fling steps run over a snapshot while
	 * layers are added or removed. List order is paint order; touches and keys are offered from
	 * the last layer back to the first.
	 */
	private final List<RotatableLayer> layers = new CopyOnWriteArrayList<RotatableLayer>();
	/**
	 * In degrees, as moveViewByPixels converts it with PI/180.
	 */
	private float rotation = 0;
	/**
	 * Null means layers rotate about the middle of the view (see onSizeChanged).
	 */
	private Point rotationCenter = null;
	private MapViewTouchHandler touchHandler = null;
	private MapConfiguration config;
	private int zoomlevel = 0;
	private GestureDetector gestureDetector = null;
	private boolean inScrollingMode = false;
	private boolean navigationMode = false;
	/**
	 * Set on every touch and cleared by runnable 2000 ms after the last one; while set,
	 * onNewCurrentOdv and zoomToPoint do nothing.
	 */
	private boolean userIsInteracting = false;
	private Handler interactionHandler = null;
	private final Runnable runnable = new Runnable() {
		public void run() {
			userIsInteracting = false;
		}
	};
	private boolean hasMoved;
	/**
	 * Set together with movingRoute by acquireExclusiveTouchEventLock.
	 */
	private ILayer exclusiveTouchEventsLayer;
	private boolean movingRoute;
	private boolean isMapRotating;
	private long lastTabEvent;
	private int[] persistentZoomlevels;
	
	/**
	 * Leaves config null until setMapConfiguration, so every coordinate counts as valid and
	 * moveViewByPixels does nothing.
	 */
	public MapView(Context context, AttributeSet set) {
		super(context, set);
		
		isMapRotating = AppConfig.getInstance().Map_RotateToBearing;
		initTouchHandler();
		interactionHandler = new Handler();
	}
	
	/**
	 * With setTouchHandler false, touchHandler and interactionHandler stay null; onTouchEvent
	 * skips both.
	 */
	public MapView(Context context, AttributeSet set, MapConfiguration config, boolean setTouchHandler) {
		super(context, set);
		this.config = config;
		isMapRotating = AppConfig.getInstance().Map_RotateToBearing;
		if (setTouchHandler) {
			initTouchHandler();
			interactionHandler = new Handler();
		}
	}
			
	public MapView(Context context, MapConfiguration config, boolean setTouchHandler) {
		super(context);
		this.config = config;
		isMapRotating = AppConfig.getInstance().Map_RotateToBearing;
		if (setTouchHandler) {
			initTouchHandler();
			interactionHandler = new Handler();
		}
	}
	
	/**
	 * While touchingMode is true, onTouchEvent sends every event only to this layer, so the layer
	 * must be non-null then. Passing false releases the lock whatever layer is given.
	 */
	public void acquireExclusiveTouchEventLock(boolean touchingMode, ILayer layer) {
		movingRoute = touchingMode;
		
		if (!touchingMode) {
			// releasing the lock
			exclusiveTouchEventsLayer = null;
		} else {
			exclusiveTouchEventsLayer = layer;
		}
	}
	
	/**
	 * The current rotation is pushed only while the map rotates. Size, rotation center and
	 * viewport are not pushed here; they arrive with the next onSizeChanged and updateAllLayers.
	 */
	public void addLayer(int index, RotatableLayer layer) {
		if (isMapRotating) {
			layer.setRotation(rotation);
		}
		setMapViewOf(layer);
		layers.add(index, layer);
	}
	
	/**
	 * Appended, so painted on top and asked first for touches and keys.
	 */
	public void addLayer(RotatableLayer layer) {
		if (isMapRotating) {
			layer.setRotation(rotation);
		}
		setMapViewOf(layer);
		layers.add(layer);
	}

	/**
	 * Point layers show their tooltips on this view, and line layers take its touch lock.
	 */
	private void setMapViewOf(RotatableLayer layer) {
		// Other layer types get no reference back to this view.
		if (layer instanceof PointLayer) {
			((PointLayer) layer).setMyMapView(this);
		} else if (layer instanceof LineLayer) {
			((LineLayer) layer).setMapView(this);
		}
	}

	/**
	 * Last scroller position seen by the fling steps; -1 means no earlier sample, so the next step
	 * only records a position.
	 */
	int prevFlingX = -1;
	int prevFlingY = -1;
	/**
	 * Kept so a new fling can drop every pending step of the previous one.
	 */
	private Handler flingHandler = null;
	
	@Override
	public void fling(float velocityX, float velocityY) {
		prevFlingX = -1;
		prevFlingY = -1;
		// Cleared by onTouchEvent; each later step then stops and clears the moving flag.
		inScrollingMode = true;
		if (flingHandler != null) {
			flingHandler.removeCallbacksAndMessages(null);
		}
		final Handler handler = new Handler();
		flingHandler = handler;
		Scroller scroller = new Scroller(getContext());
		// The fling is bounded to 500 pixels each way from the start.
		scroller.fling(0, 0, (int)velocityX, (int)velocityY, -500, 500, -500, 500);
		int duration = scroller.getDuration();
		final int stepMs = 30;
		final int runnables = duration / stepMs;
		for (int i=0;i<=runnables;i++) {
			class FlingRunnable implements Runnable {
				int index = 0;
				public FlingRunnable(int index) {
					this.index = index;
				}
				@Override
				public void run() {
					if (index == 0) {
						// mark layers as moving on the first run
						for (RotatableLayer layer : getLayers()) {
							layer.setMoving(true);
						}
					}
					if (inScrollingMode) {
						if (scroller.computeScrollOffset()) {
							if (prevFlingX != -1) {
								// Previous minus current, so a positive velocity moves the center
								// toward smaller coordinates.
								int dx = prevFlingX - scroller.getCurrX();
								int dy = prevFlingY - scroller.getCurrY();
								if (Math.abs(dx)>0 || Math.abs(dy)>0) {
									moveViewByPixels(dx, dy);
								}
							}
							prevFlingX = scroller.getCurrX();
							prevFlingY = scroller.getCurrY();
						} else {
							// Steps after the scroller has finished land here too and only reset
							// the sample.
							handler.removeCallbacks(this);
							prevFlingX = -1;
							prevFlingY = -1;
						}
						// The last scheduled step clears the flag even when the scroller finished
						// earlier.
						if (index == runnables) {
							// moving finished
							for (RotatableLayer layer : getLayers()) {
								layer.setMoving(false);
							}
						}
					} else {
						handler.removeCallbacks(this);
						// moving interrupted
						for (RotatableLayer layer : getLayers()) {
							layer.setMoving(false);
						}
					}
				}
			};
			FlingRunnable fr = new FlingRunnable(i);
			handler.postDelayed(fr, i*stepMs);
		}
	}
	
	/**
	 * Layers stay in the list; only their own state is reset.
	 */
	public void freeMemory() {
		for (ILayer layer : layers) {
			layer.reset();
		}
	}

	/**
	 * Returns the live object, so changing it moves the center without the layers being told until
	 * updateAllLayers runs.
	 */
	public final Odv getCenter() {
		return center;
	}
	
	@Override
	public MapConfiguration getConfig() {
		return config;
	}
	
	public GestureDetector getGestureDetector() {
		return gestureDetector;
	}
	
	@Override
	public List<RotatableLayer> getLayers() {
		return layers;
	}

	public float getMapRotation() {
		return rotation;
	}

	@Override
	public final int getZoomlevel() {
		return zoomlevel;
	}

	public boolean hasLayers() {
		return !layers.isEmpty();
	}

	@Override
	public boolean hasMoved() {
		return hasMoved;
	}

	/**
	 * Loads the touch handler class by name: the multi-touch one from API level 5 (ECLAIR) on, the
	 * single-touch one below. Exceptions are only printed.
	 */
	protected void initTouchHandler() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
			try {
				touchHandler = (MapViewTouchHandler) Class.forName("com.ixvatro.common.map.touchHandler.MapViewMultiTouchHandler").newInstance();
			} catch (Exception e) { e.printStackTrace(); }
		} else {
			try {
				touchHandler = (MapViewTouchHandler)Class.forName("com.ixvatro.common.map.touchHandler.MapViewSingleTouchHandler").newInstance();
			} catch (Exception e) { e.printStackTrace(); }
		}
		touchHandler.setMapView(this);
	}

	@Override
	public boolean isMapRotating() {
		return isMapRotating;
	}
	
	/**
	 * True whenever config is null. Otherwise false when the current zoom level has no
	 * configuration, and false outside the inclusive rectangle from realOffset to realOffset plus
	 * realWidth or realHeight. Example: realOffsetX 1000 and realWidth 500 accept x from 1000 to
	 * 1500.
	 */
	protected boolean isValidCoordinate(double coordX, double coordY) {
		boolean validCoord = true;
		if (config != null) {
			MapConfiguration.ZoomlevelConfiguration zoomlevelConfig = config.getZoomlevel(zoomlevel);
			if (zoomlevelConfig == null) {
				validCoord = false;
			} else {
				if (coordX < zoomlevelConfig.realOffsetX
					|| coordX > (zoomlevelConfig.realOffsetX + zoomlevelConfig.realWidth)
					|| coordY < zoomlevelConfig.realOffsetY
					|| coordY > (zoomlevelConfig.realOffsetY + zoomlevelConfig.realHeight)) {
					validCoord = false;
				}
			}
	    }
		return validCoord;
	}
	
	/**
	 * EXACTLY and AT_MOST give the spec size; UNSPECIFIED gives Integer.MAX_VALUE.
	 */
	private int measureHeight(int measureSpec, int width) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		
		if (specMode == MeasureSpec.EXACTLY) {

			result = specSize;
		} else {

			result = Integer.MAX_VALUE;
			if (specMode == MeasureSpec.AT_MOST) {

				result = Math.min(result, specSize);
			}
		}

		return result;
	}
	
	private int measureWidth(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		
		if (specMode == MeasureSpec.EXACTLY) {

			result = specSize;
		} else {

			result = Integer.MAX_VALUE;
			if (specMode == MeasureSpec.AT_MOST) {

				result = Math.min(result, specSize);
			}
		}

		return result;
	}

	@Override
	public void moveView(double deltaX, double deltaY) {
		center.setCoordX(center.getCoordX()+deltaX);
		center.setCoordY(center.getCoordY()+deltaY);
		updateAllLayers();
	}
	
	@Override
	public void moveViewByPixels(double deltaX, double deltaY) {
		// Without a configuration, pixel deltas cannot be converted, so the call does nothing.
		if (getConfig() == null) return;
		
		MapConfiguration.ZoomlevelConfiguration zoomlevelConfig = getConfig().getZoomlevel(getZoomlevel());
		if (zoomlevelConfig != null) {
			// convert pixels to map units, rotating the delta when the map is rotated
			double factor = zoomlevelConfig.realWidth / (zoomlevelConfig.numberOfTilesX * zoomlevelConfig.tilePixelWidth);
			if (isMapRotating()) {
				float rot = (float) (getMapRotation() * Math.PI / 180);
				// Turns the screen delta by the map rotation. Example: at 90 degrees, deltaX 10
				// and deltaY 0 become about dx 0 and dy 10.
				double dx =  Math.cos(rot) * deltaX - Math.sin(rot) * deltaY;
				double dy =  Math.sin(rot) * deltaX + Math.cos(rot) * deltaY;
				
				MDVLogger.v("MapRotation", "rot=" +getMapRotation() + "/"+rot+", dx="+dx+", dy="+dy);
				moveView(dx * factor, dy * factor);
			} else {
				moveView(deltaX * factor, deltaY * factor);
			}
		}
	}
	
	/**
	 * While attached, the view gets the main loop's heartbeats, which repaint it whenever a layer
	 * needs it (for example when a tile has arrived).
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		MainLoop.getInstance().addListener(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		// Unregistered before super so no heartbeat reaches a detached view.
		MainLoop.getInstance().removeListener(this);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		for(RotatableLayer layer: layers) {
			
			if (!layer.isVisible()) continue;
			
			layer.draw(canvas);
		}
	}
	
	@Override
	public void onHeartbeat(long millisSinceLastHeartbeat) {
		boolean repaint = false;
		for(RotatableLayer layer: layers) {
			layer.onHeartbeat(millisSinceLastHeartbeat);
			repaint |= layer.needsRepaint();
		}
		
		if (repaint) {
			postInvalidate();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Keys are handled here only when the base class did not take them; config and a
		// configuration for the current zoom level must exist.
		boolean retval = super.onKeyDown(keyCode, event);
		
		if (!retval) {
			MapConfiguration.ZoomlevelConfiguration zoomlevelConfig = config.getZoomlevel(zoomlevel);
			double factor = zoomlevelConfig.realWidth / (zoomlevelConfig.numberOfTilesX * zoomlevelConfig.tilePixelWidth);
			// D-pad moves are 3 pixels converted with the zoom factor, without applying the map
			// rotation.
			int pixelsMoved = 3;
			// up  - 19
			// right - 22
			// left - 21
			// down - 20
			if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
				moveView(pixelsMoved * factor, 0);
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
				moveView(-pixelsMoved * factor, 0);
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
				moveView(0, -pixelsMoved * factor);
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
				moveView(0, pixelsMoved * factor);
			} else {
				// Other keys go to the layers from last to first; the first one to return true
				// stops the search.
				for (int i = layers.size()-1; i>=0; i--) {
					ILayer layer = layers.get(i);
					if (layer.onKeyDown(keyCode, event)) {
						retval = true;
						break;
					}
				}
			}
		}
		return retval;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Exceptions while measuring are only printed.
		try {
			int measuredWidth = measureWidth(widthMeasureSpec);
			int measuredHeight = measureHeight(heightMeasureSpec, measuredWidth);
			setMeasuredDimension(measuredWidth, measuredHeight);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onNewCurrentOdv(Odv currentOdv) {
		if (!navigationMode || userIsInteracting) return;
		
		this.setViewport(currentOdv.copy());
	}
	
	/**
	 * Visibility is set on all layers, so on resume a layer hidden before the pause becomes
	 * visible too.
	 */
	public void onPause() {
		// hide all layers while paused
		for(RotatableLayer layer: layers) {
			layer.setVisible(false);				
		}
	}
	
	public void onResume() {
		// show all layers again
		for(RotatableLayer layer: layers) {
			layer.setVisible(true);				
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		if (w != 0 || h != 0) {
			for(RotatableLayer layer: layers) {
				layer.setSize(getWidth(), getHeight());
				if (rotationCenter == null) {
					layer.setRotationCenter(getWidth()/2, getHeight()/2);
				} else {
					layer.setRotationCenter(rotationCenter.x, rotationCenter.y);
				}
			}
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean retVal = true;
		inScrollingMode = false;
		userIsInteracting = true;
		if (interactionHandler != null) {
			interactionHandler.removeCallbacks(runnable);
			interactionHandler.postDelayed(runnable, 2000);
		}
		
		if (movingRoute) {
			// a layer holds the exclusive touch lock
			exclusiveTouchEventsLayer.onTouchEvent(event);
			updateAllLayers();
		} else {
			boolean needsToBeUpdated = false;
			
			// the gesture detector gets the event first; layers and touch handler only if it didn't consume it
			if (gestureDetector == null || !gestureDetector.onTouchEvent(event)) {
				// Only one layer, the topmost that accepts it, gets the event; the touch handler
				// gets it whether or not a layer did.
				for(int i = layers.size()-1; i>=0; i--) {
					ILayer layer = layers.get(i);
					if (layer.onTouchEvent(event)) {
						needsToBeUpdated = true;
						break;
					}
				}
				
				if (touchHandler != null) {
					if(touchHandler.onTouchEvent(event)) {
						needsToBeUpdated = true;
					}
				}
				
				if (needsToBeUpdated) {
					updateAllLayers();
				}
				retVal = super.onTouchEvent(event);
				retVal = retVal || needsToBeUpdated; 
			}
		}
		return retVal;
	}
	
	@Override
	public void onUpdatesStopped() {
	}

	public void removeLayer(ILayer layer) {
		layers.remove(layer);
	}

	/**
	 * Turns 6 degrees every 10 ms until within 6 degrees of angle, then sets it exactly. Example:
	 * from 0 to 20 it goes 6, 12, 18, then 20. Stops at once if rotation is switched off.
	 */
	public void rotateSmoothlyTo(final float angle) {
		final Handler handler = new Handler();
		final int gradientsPerStep = 6;
		Runnable rotator = new Runnable() {
			@Override
			public void run() {
				if (!isMapRotating) {
					return;
				}
				if(rotation < angle-gradientsPerStep) {
					// A 6-degree step is above setMapRotation's 5-degree threshold, so each step
					// is applied.
					setMapRotation(rotation + gradientsPerStep);
					handler.postDelayed(this, 10);
				} else if (rotation > angle+gradientsPerStep) {
					setMapRotation(rotation - gradientsPerStep);
					handler.postDelayed(this, 10);
				} else {
					rotation = angle;
					for(RotatableLayer l: getLayers()){
						l.setRotation(rotation);
					}				
					postInvalidate();
				}
			}
		};
		
		handler.post(rotator);
	}
	
	/**
	 * Moves the center to the target in at most 50 steps, each through setViewport(double,
	 * double), so a step outside the current zoom level area is dropped. A touch stops it through
	 * inScrollingMode.
	 */
	public void scrollSmoothlyTo(final double coordX, final double coordY) {
		inScrollingMode = true;
		Handler handler = new Handler();
		// Inside this method the name refers to this local class, not android.widget.Scroller.
		class Scroller implements Runnable {
			final int MAX_STEPS = 50;
			double metersPerStepX = 10;
			double metersPerStepY = 10;
			int steps = 0;
			int index = 0;
			
			public Scroller() {
				double diffX = Math.abs(coordX-center.getCoordX());
				double diffY = Math.abs(coordY-center.getCoordY());
				
				// The longer distance over 10 units sets the step count, capped at 50; both axes
				// are then divided by it so they arrive together. Example: distances 200 and 50
				// give 20 steps of 10 and 2.5; a distance of 2000 gives 50 steps of 40. Under 10
				// units steps is 0 and run does nothing.
				steps = (int) (Math.max(diffX/metersPerStepX, diffY/metersPerStepY));
				steps = Math.min(steps, MAX_STEPS);
				metersPerStepX = diffX / steps;
				metersPerStepY = diffY / steps;
			}
			
			@Override
			public void run() {
				if (index < steps) {
					double newCoordX, newCoordY;
					if (center.getCoordX() < coordX) {
						newCoordX = center.getCoordX()+metersPerStepX;
					} else {
						newCoordX = center.getCoordX()-metersPerStepX;
					}
					if (center.getCoordY() < coordY) {
						newCoordY = center.getCoordY()+metersPerStepY;
					} else {
						newCoordY = center.getCoordY()-metersPerStepY;
					}
					index++;
					setViewport(newCoordX, newCoordY);
					int delay = 5;
					// 25 ms delays in the first 30% and last 20% of steps and 5 ms between, so the
					// scroll starts and ends slowly.
					if (index<(0.3*steps) || index>(0.8*steps)) {
						delay = 25;
					}
					if (inScrollingMode) {
						handler.postDelayed(this, delay);
					} else {
						handler.removeCallbacks(this);
					}
				} else {
					handler.removeCallbacks(this);
				}
			}
		}
		handler.post(new Scroller());
	}
	
	ContextMenuListener contextMenuListener;
	
	public void setContextMenuListener(ContextMenuListener listener) {
		this.contextMenuListener = listener;
	}
	
	public void setGestureDetector(GestureDetector gestureDetector) {
		this.gestureDetector = gestureDetector;
	}

	@Override
	public void setHasMoved(boolean hasMoved) {
		this.hasMoved = hasMoved;
	}

	public void setMapConfiguration(MapConfiguration config) {
		this.config = config;
	}
	
	public MapConfiguration getMapConfiguration() {
		return this.config;
	}
	
	public void setMapRotating(boolean isMapRotating) {
		this.isMapRotating = isMapRotating;
	}
	
	/**
	 * Turning it on registers this view with GlobalDataManager for current position updates, which
	 * onNewCurrentOdv follows; turning it off removes it.
	 */
	public void setNavigationMode(boolean navMode) {
		this.navigationMode = navMode;
		if (navMode) {
			GlobalDataManager.getInstance().startLocationListeners(this, Long.MAX_VALUE);
		} else {
			GlobalDataManager.getInstance().removeLocationListener(this);
		}
	}
	
	public void setPersistentZoomlevels(int[] zoomlevels) {
		this.persistentZoomlevels = zoomlevels;
		postInvalidate();
	}
	
	public void setMapRotation(float angle) {
		// Ignored unless the map rotates, and changes of 5 degrees or less are dropped. Example:
		// at 10 degrees, 14 is ignored and 16 is applied.
		if (isMapRotating) {
			float diffRot = Math.abs(this.rotation - angle);
			
			if (diffRot > 5) {
				MDVLogger.v("MapView", "Rotation="+angle+", diff="+diffRot);
				this.rotation = angle;
				for(RotatableLayer l: getLayers()){
					l.setRotation(angle);
				}				
				postInvalidate();
			}
		}
	}

	/**
	 * Kept so onSizeChanged gives it to layers again instead of the view's middle.
	 */
	public void setRotationCenter(int x, int y) {
		
		if (rotationCenter == null) {
			rotationCenter = new Point();
		}

		rotationCenter.x = x;
		rotationCenter.y = y;
		
		for(RotatableLayer l: getLayers()){
			l.setRotationCenter(x, y);
		}
	}

	@Override
	public void setScaleFactor(double factor) {
		for(RotatableLayer l: getLayers()){
			l.setScaleFactor((float) factor);
		}
	}

	/**
	 * Returns false and leaves the view unchanged when the point is outside the current zoom
	 * level's area.
	 */
	public boolean setViewport(double coordX, double coordY) {
		boolean valid = true;
		
		if (!isValidCoordinate(coordX, coordY)) {
			valid = false;
		} else {
			MDVLogger.d("MapView", "Set center "+coordX+","+coordY);
			Odv odv = new Odv();
			odv.setCoords(coordX, coordY);
			odv.setType(Odv.TYPE_ODV_COORD);
			setViewport(odv);
		}
		
		return valid;
	}
	
	/**
	 * The point is checked against the current zoom level, not the one being set.
	 */
	public boolean setViewport(double coordX, double coordY, int zoomlevel) {
		boolean valid = true;

		if (!isValidCoordinate(coordX, coordY)) {
			valid = false;
		} else {
			MDVLogger.d("MapView", "Set center "+coordX+","+coordY);
			Odv odv = new Odv();
			odv.setCoords(coordX, coordY);
			odv.setType(Odv.TYPE_ODV_COORD);
			setViewport(odv, zoomlevel);
		}

		return valid;
	}
	
	public void setViewport(Odv center) {
		// Stores the given object itself; later moveView calls change it in place.
		this.center = center;
		updateAllLayers();
		MDVLogger.d("MapView", "Viewport updated.");
	}
	
	public void setViewport(Odv center, int zoomlevel) {
		this.center = center;
		this.zoomlevel = zoomlevel;
		updateAllLayers();
		MDVLogger.d("MapView", "Viewport updated.");
	}
	
	/**
	 * Unlike zoomIn and zoomOut, the level is not checked against the configuration.
	 */
	public void setZoomlevel(int zoomlevel) {
		if (getZoomlevel() != zoomlevel) {
			setViewport(center, zoomlevel);
		}
	}
	
	/**
	 * Returns false when no listener is set, otherwise the listener's answer.
	 */
	public boolean showContextMenu(Odv center, double touchX, double touchY) {
		if (contextMenuListener != null) {
			return contextMenuListener.onContextMenuShown(this, center, touchX, touchY);
		} else {
			return false;
		}
	}

	/**
	 * Same 6-degree stepping as rotateSmoothlyTo, toward 0; rotation is switched off only after
	 * reaching it.
	 */
	public void turnRotationOff() {
		final Handler handler = new Handler();
		final int gradientsPerStep = 6;
		Runnable rotator = new Runnable() {
			@Override
			public void run() {
				if(rotation < -gradientsPerStep) {
					setMapRotation(rotation + gradientsPerStep);
					handler.postDelayed(this, 10);
				} else if (rotation > gradientsPerStep) {
					setMapRotation(rotation - gradientsPerStep);
					handler.postDelayed(this, 10);
				} else {
					rotation = 0;
					for(RotatableLayer l: getLayers()){
						l.setRotation(rotation);
					}				
					isMapRotating = false;
					postInvalidate();
				}
			}
		};
		
		handler.post(rotator);
	}
	
	public void turnRotationOn() {
		isMapRotating = true;
	}
	
	/**
	 * Each layer gets the shared center and zoom level and is flagged, so the next heartbeat
	 * repaints.
	 */
	public void updateAllLayers() {
		for(RotatableLayer layer: layers) {
			layer.updateViewport(center, zoomlevel);
			layer.setNeedsRepaint();
		}
	}

	@Override
	public void zoomIn() {
		int nextZoomlevel = zoomlevel + 1;
		
		MapConfiguration.ZoomlevelConfiguration nextZoomlevelConfig = config.getZoomlevel(nextZoomlevel);
		if (nextZoomlevelConfig != null) {
			MDVLogger.v("MapView", "Zooming in...");
			setViewport(center, nextZoomlevel);
			MDVLogger.d("MapView", "Zoom level is now: "+nextZoomlevel);
		}
		postInvalidate();
	}
	
	@Override
	public void zoomOut() {
		int nextZoomlevel = zoomlevel - 1;
		
		MapConfiguration.ZoomlevelConfiguration nextZoomlevelConfig = config.getZoomlevel(nextZoomlevel);
		if (nextZoomlevelConfig != null) {
			MDVLogger.v("MapView", "Zooming out...");
			setViewport(center, nextZoomlevel);
			MDVLogger.d("MapView", "Zoom level is now: "+nextZoomlevel);
		}
		postInvalidate();
	}
	
	/**
	 * Tries levels from the current one down to 1 and picks the first at which the destination
	 * falls strictly inside the view around its middle, after rotation. Example: 3000 units right
	 * of center on a 1080-pixel view at 0.5, 0.25 and 0.125 pixels per unit lands at 2040, 1290
	 * and 915, so the third level is chosen.
	 */
	public void zoomToPoint(double destX, double destY) {

		if(!userIsInteracting) {
			
			try {
				double deltaX = destX - getCenter().getCoordX();
				double deltaY = destY - getCenter().getCoordY();

				for (int i = (getZoomlevel()); i > 0; --i) {

					MapConfiguration.ZoomlevelConfiguration nextZoomlevelConfig = config.getZoomlevel(i);

					if (nextZoomlevelConfig != null) {

						double pixelsPerCoordSizeX = 1.0 * nextZoomlevelConfig.numberOfTilesX * nextZoomlevelConfig.tilePixelWidth / nextZoomlevelConfig.realWidth;
						double pixelsPerCoordSizeY = 1.0 * nextZoomlevelConfig.numberOfTilesY * nextZoomlevelConfig.tilePixelHeight / nextZoomlevelConfig.realHeight;
						
						double pixelDeltaX = deltaX * pixelsPerCoordSizeX;
						double pixelDeltaY = deltaY * pixelsPerCoordSizeY;

						float rot = getMapRotation();
						
						double deltaXRotated = RotatableLayer.getRotatedX(pixelDeltaX, pixelDeltaY, rot);
						double deltaYRotated = RotatableLayer.getRotatedY(pixelDeltaX, pixelDeltaY, rot);
						
						pixelDeltaX = deltaXRotated;
						pixelDeltaY = deltaYRotated;
						
						int pixelX = (int) (getWidth() / 2 + pixelDeltaX);
						int pixelY = (int) (getHeight() / 2 + pixelDeltaY);

						boolean xVisible = pixelX > 0 && pixelX < getWidth();
						boolean yVisible = pixelY > 0 && pixelY < getHeight();
						boolean isDstCoordVisible = xVisible && yVisible;
						
						MDVLogger.v("MapView", "Zooming to point: " + (isDstCoordVisible && i != getZoomlevel()) + " level: " + i + " pixelX: " + pixelX + " pixelY" + pixelY
								+ " deltaX: " + pixelDeltaX+ " deltaY: " + pixelDeltaY);

						// Already visible at the current level, so nothing changes.
						if (isDstCoordVisible && i == getZoomlevel()) {
							break;
						}

						if (isDstCoordVisible && i != getZoomlevel()) {
							setViewport(getCenter(), i);
							break;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				MDVLogger.e("MapView", "zoomToRoute failed", e);
			}
		}
	}


	/**
	 * The returned value becomes the result of showContextMenu.
	 */
	public interface ContextMenuListener {
		boolean onContextMenuShown(MapView mapView, Odv center, double coordX, double coordY);
	}
}
