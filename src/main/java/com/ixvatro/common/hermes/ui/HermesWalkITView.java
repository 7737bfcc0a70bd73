/*
 * Shows a walking leg as a one-line action row with the remaining distance and, once expanded, a
 * map that turns with the device. The map shows the route, turn markers, the point held in
 * enterVehicleEvent, the current position, a progress bar and a warning banner. The route and
 * markers set by setDisplayedPartialTrip are read when setExpanded builds the map in a background
 * task, and the map is added to the layout on the UI thread. Later, newCurrentPosition recentres
 * the map, fills the progress bar and refreshes the distance text, while orientation events feed a
 * running average that rotates the map. Warnings are kept in fields, so one raised before the
 * banner exists is shown once the banner is built.
 */
package com.ixvatro.common.hermes.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.hermes.HermesListener.MessageHeaders;
import com.ixvatro.common.hermes.HermesTripEvent;
import com.ixvatro.common.map.MapView;
import com.ixvatro.common.map.layer.CurrentPositionLayer;
import com.ixvatro.common.map.layer.LineLayer;
import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.map.layer.PointLayer;
import com.ixvatro.common.map.layer.TiledLayer;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.LocationHelper;
import com.ixvatro.common.util.RunningAverage;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.efa.basic.TripEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * view to be displayed in hermes trips till the next leg is approaching.
 * Shows route to the next destination stop.
 */
public class HermesWalkITView extends HermesBasicView implements SensorEventListener

{
    /**
     * Null until the first expansion's background task builds it; it is replaced on each later
     * expansion, so callers check for null before use.
     */
    private MapView mapView;
    private MapConfiguration mapConfig;
    /**
     * Child events of this view's trip event, each drawn as a turn marker on the map;
     * approachingTripEvent matches against them by identifier.
     */
    private List<HermesTripEvent> turnInstructions = new ArrayList<HermesTripEvent>();
    /**
     * Its location is added as an extra map point after the turn markers; null adds nothing.
     */
    private HermesTripEvent enterVehicleEvent;
    /**
     * Registered for orientation events so it can follow the device heading; the layer built by
     * the last expansion is the one unregistered on detach.
     */
    private CurrentPositionLayer positionLayer;
    private Route route;
    private ProgressView progressView;
    /**
     * -1 means no distance has been recorded yet. The first distance seen while the progress bar
     * exists is stored here and kept for the life of this view as the 0% mark.
     */
    private double initialDistanceOfProgressView = -1;

    /**
     * Banner across the bottom of the map, created hidden in onPostExecute; null until then.
     */
    private TextView warningView;

    /**
     * Averages the last readings so small sensor jitter does not shake the map rotation.
     */
    private final RunningAverage rotation = new RunningAverage(10);

    /**
     * Last shown warning type, replayed by onPostExecute once the banner exists; BLANK means none
     * is pending.
     */
    private MessageHeaders warningType = MessageHeaders.BLANK;

    /**
     * Arguments of the last warning, passed along with warningType when it is replayed.
     */
    private Object[] warningData = new Object[0];

    TextView oneLineActionView;
    TextView remainingDistanceView;

    public HermesWalkITView(Context context, HermesTripEvent
            hermesTripEvent)
    {

        super(context, hermesTripEvent);

    }

    @Override
    protected void init()
    {
        super.init();

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        remainingDistanceView = new TextView(getContext());
        // The ids let RelativeLayout rules in this method and in the map layout point at these
        // views.
        remainingDistanceView.setId(UIHelper.findUnusedId(containerLayout));
        // Placeholder until newCurrentPosition writes the first distance.
        remainingDistanceView.setText("(n/a)");
        remainingDistanceView.setTextColor(locationColor);
        remainingDistanceView.setTextSize(TypedValue.COMPLEX_UNIT_SP, normalFontSize);
        remainingDistanceView.setGravity(Gravity.CENTER_VERTICAL);
        remainingDistanceView.setLayoutParams(layoutParams);
        containerLayout.addView(remainingDistanceView);
        remainingDistanceView.setLayoutParams(layoutParams);

        RelativeLayout.LayoutParams oneLineActionViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        oneLineActionViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // The action text fills the space left of the distance and is cut with an ellipsis, so the
        // distance stays fully visible.
        oneLineActionViewLayoutParams.addRule(RelativeLayout.LEFT_OF, remainingDistanceView.getId());

        oneLineActionView = new TextView(getContext());
        oneLineActionView.setId(UIHelper.findUnusedId(containerLayout));
        oneLineActionView.setTextColor(textColor);
        oneLineActionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, normalFontSize);
        oneLineActionView.setGravity(Gravity.CENTER_VERTICAL);
        oneLineActionView.setLayoutParams(oneLineActionViewLayoutParams);
        oneLineActionView.setSingleLine(true);
        oneLineActionView.setEllipsize(TextUtils.TruncateAt.END);
        containerLayout.addView(oneLineActionView);

        if (HERMES_DEBUGGING_ENABLED)
        {
            oneLineActionView.setBackgroundColor(Color.BLUE);
            remainingDistanceView.setBackgroundColor(Color.MAGENTA);
        }
    }

    @Override
    public void setExpanded(boolean expanded)
    {
        super.setExpanded(expanded);

        if (expanded)
        {
            // A repeated expansion replaces the map, progress bar and banner of the last one.
            if (mapView != null)
            {
                containerLayout.removeView(mapView);
                containerLayout.removeView(progressView);
                containerLayout.removeView(warningView);
            }

            // The map, its configuration and its layers are built off the UI thread. Insertion
            // into containerLayout waits for onPostExecute.
            AsyncTask<Void, Void, Void> paintViewTask = new AsyncTask<Void, Void, Void>()
            {
                @Override
                protected Void doInBackground(Void... params)
                {
                    String mapBaseUrl = AppConfig.getInstance().Map_Layer1_BaseUrl;
                    String mapConfigFile = AppConfig.getInstance().Map_Layer1_ConfigFile;
                    String tiledLayerExtension = AppConfig.getInstance().Map_Layer1_Extension;

                    // The callback applies the configuration and the start viewport when loading
                    // finishes, if the map view exists by then.
                    mapConfig = new MapConfiguration(mapConfigFile, new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // A configuration read at once (not over http) arrives before the map
                            // view exists; the view is then built with it below.
                            if (mapView == null)
                            {
                                return;
                            }
                            mapView.setMapConfiguration(mapConfig);

                            // Centres on the first route point at the highest zoom level the
                            // configuration allows.
                            if (route != null && route.getNumRoutePoints() > 0)
                            {
                                RoutePoint rp = route.getPoint(0);
                                int x = (int) rp.getX();
                                int y = (int) rp.getY();
                                int zoomlevel = mapConfig.getMaxZoomlevel();
                                mapView.setViewport(x, y, zoomlevel);
                            }

                        }
                    });
                    mapConfig.startLoading(getContext());

                    RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    // The map sits below the action row and reaches the container's bottom edge.
                    containerParams.addRule(RelativeLayout.BELOW, oneLineActionView.getId());
                    containerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    containerParams.topMargin = viewPadding;

                    mapView = new MapView(getContext(), mapConfig, false);
                    mapView.setMapRotating(true);
                    mapView.setId(UIHelper.findUnusedId(containerLayout));
                    mapView.setLayoutParams(containerParams);

                    // Base tile layer added first; the route line, points and position marker are
                    // added after it, in that order.
                    TiledLayer layer = new TiledLayer(getContext(), containerLayout, mapConfig, mapBaseUrl, tiledLayerExtension, false, "map", true);
                    mapView.addLayer(layer);

                    // Without a route no line layer is added, but markers and position are still
                    // shown.
                    if (route != null)
                    {
                        LineLayer lineLayer = new LineLayer(getContext(), mapConfig);
                        int routeColor = getResources().getColor(R.color.mot100);
                        lineLayer.addPath(route, routeColor, false);
                        mapView.addLayer(lineLayer);
                    }

                    PointLayer pointLayer = new PointLayer(getContext(), mapConfig, R.style.TooltipView, false, false);

                    // Every turn instruction gets the same icon here; approachingTripEvent later
                    // swaps in a selected icon for the one being approached. If the bitmap is
                    // missing, the point keeps its default icon.
                    for (HermesTripEvent tripEvent : turnInstructions)
                    {
                        Odv odv = tripEvent.getTripEvent().getLocation();
                        Bitmap bitmap = ImageHelper.getBitmap(getContext(), "turn_instruction");
                        if (bitmap != null)
                        {
                            odv.setIcon(bitmap);
                        }
                        pointLayer.addPoint(odv, false);
                    }

                    if (enterVehicleEvent != null)
                    {
                        Odv odv = enterVehicleEvent.getTripEvent().getLocation();
                        pointLayer.addPoint(odv, false);
                    }

                    mapView.addLayer(pointLayer);
                    // The position layer from an earlier expansion is unregistered before it is
                    // replaced, so orientation events stop going to it.
                    if (positionLayer != null)
                    {
                        ((SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE)).unregisterListener(positionLayer);
                    }
                    positionLayer = new CurrentPositionLayer(getContext(), mapConfig, 0x11ff0000, 0xffff0000, true);
                    mapView.addLayer(positionLayer);

                    // The same start viewport is also set by the configuration callback, so the
                    // view starts on the route whichever of the two finishes last.
                    if (route != null && route.getNumRoutePoints() > 0)
                    {
                        RoutePoint rp = route.getPoint(0);
                        int x = (int) rp.getX();
                        int y = (int) rp.getY();
                        int zoomlevel = mapConfig.getMaxZoomlevel();
                        mapView.setViewport(x, y, zoomlevel);
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void result)
                {
                    // Runs on the UI thread. This is why all view insertion happens here and not
                    // in doInBackground.
                    // The row changes from MATCH_PARENT to WRAP_CONTENT height, so it shrinks to
                    // its text and leaves the rest of the container for the map.
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) oneLineActionView.getLayoutParams();
                    layoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                    oneLineActionView.setLayoutParams(layoutParams);

                    RelativeLayout.LayoutParams remainingDistanceParams = (RelativeLayout.LayoutParams) remainingDistanceView.getLayoutParams();
                    remainingDistanceParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                    remainingDistanceView.setLayoutParams(remainingDistanceParams);

                    // The map's layout rules refer to oneLineActionView by id, which init has
                    // already assigned.
                    containerLayout.addView(mapView);

                    mapView.getMeasuredHeight();
                    mapView.getHeight();

                    // Progress bar 10 dp wide, pinned to the map's right edge and stretched from
                    // its top to its bottom.
                    int progressWidth = UIHelper.convertDpToPixelAsInt(10, getContext());
                    // add progress indicator
                    progressView = new ProgressView(getContext());
                    RelativeLayout.LayoutParams progressLayout = new RelativeLayout.LayoutParams(progressWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    progressLayout.addRule(RelativeLayout.ALIGN_TOP, mapView.getId());
                    progressLayout.addRule(RelativeLayout.ALIGN_BOTTOM, mapView.getId());
                    progressLayout.addRule(RelativeLayout.ALIGN_RIGHT, mapView.getId());
                    progressView.setLayoutParams(progressLayout);
                    containerLayout.addView(progressView);

                    // Banner spanning the map's width at its bottom; it stays GONE until
                    // showWarning makes it visible.
                    warningView = new TextView(getContext());
                    RelativeLayout.LayoutParams warningLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    warningLayout.addRule(RelativeLayout.ALIGN_BOTTOM, mapView.getId());
                    warningLayout.addRule(RelativeLayout.ALIGN_LEFT, mapView.getId());
                    warningLayout.addRule(RelativeLayout.ALIGN_RIGHT, mapView.getId());
                    warningView.setLayoutParams(warningLayout);

                    int padding = viewPadding / 2;
                    warningView.setPadding(padding, padding, padding, padding);

                    warningView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    warningView.setTextColor(Color.WHITE);
                    warningView.setBackgroundColor(0xcc1a1a1a);
                    warningView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                    warningView.setVisibility(View.GONE);
                    containerLayout.addView(warningView);

                    setHeader(R.string.now);

                    // A warning that arrived before the banner existed was stored by showWarning
                    // and is shown now.
                    if (MessageHeaders.BLANK != warningType)
                    {
                        showWarning(warningType, warningData);
                    }

                    // attach position layer to orientation event, now that it exists
                    SensorManager sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
                    // A null window token means the view is not attached; onAttachedToWindow then
                    // registers the position layer when attachment happens.
                    if (getWindowToken() != null)
                    {
                        sensorManager.registerListener(positionLayer, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);
                    }
                }
            };

            // The task runs asynchronously, so mapView, progressView and warningView can still be
            // null or stale right after this call.
            paintViewTask.execute();

            {
                SensorManager sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
                // This view itself listens for orientation changes to rotate the map through
                // onSensorChanged.
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);
            }

        }

    }

    public void setDisplayedPartialTrip(HermesTripEvent nextLeaveAt, Route route)
    {
        // The markers come from this view's own trip event's children, not from nextLeaveAt. A
        // null child list leaves no turn markers.
        if (hermesTripEvent.getChilds() == null)
        {
            turnInstructions.clear();
        }
        else
        {
            turnInstructions = hermesTripEvent.getChilds();
        }

        // Kept only for the map build; calling this after expansion does not change a map that is
        // already built.
        enterVehicleEvent = nextLeaveAt;

        this.route = route;

        // A fresh WALK event supplies only the localized action word. For example, the row reads
        // that word followed by a space and this view's location text.
        TripEvent tripEvent = new TripEvent(TripEvent.Action.WALK);

        String action = tripEvent.getActionText() + " " + hermesTripEvent.getTripEvent().getLocationText();
        oneLineActionView.setText(action);
    }

    @Override
    public void approachingTripEvent(HermesTripEvent hermesTripEvent)
    {
        super.approachingTripEvent(hermesTripEvent);

        // Only the first child with an equal identifier gets the selected icon; the loop stops
        // there.
        if (turnInstructions != null)
        {
            for (HermesTripEvent tripEvent : turnInstructions)
            {
                if (hermesTripEvent.getIdentifier().equals(tripEvent.getIdentifier()))
                {
                    Odv odv = tripEvent.getTripEvent().getLocation();
                    Bitmap bitmap = ImageHelper.getBitmap(getContext(), "turn_instruction_selected");
                    if (bitmap != null)
                    {
                        odv.setIcon(bitmap);
                        // The icon is changed on the shared location object, so a redraw lets the
                        // point layer show it.
                        postInvalidate();
                    }
                    break;
                }
            }
        }

    }

    public void newCurrentPosition(Odv currentPosition)
    {
        // Coordinates and progress are used only while expanded and with valid coordinates, but
        // the distance text below updates in every case.
        if (isExpanded() && currentPosition.hasValidCoordinates())
        {
            // the map is created asynchronously after expanding
            if (mapView != null)
            {
                // Centres on a copy of the position; the viewport is not given the caller's object
                // itself.
                mapView.setViewport(currentPosition.copy());
            }

            if (progressView != null)
            {
                // Distance to this view's trip event, which is the goal of the walk.
                double currentDistance = hermesTripEvent.getDistanceFromCurrentPosition();

                if (initialDistanceOfProgressView == -1)
                {
                    initialDistanceOfProgressView = currentDistance;
                }

                // Progress changes only when closer than the first distance. Example: a first
                // distance of 400 and a current one of 100 give 1 - 100/400 = 0.75. Moving farther
                // away leaves the bar as it was.
                if (currentDistance < initialDistanceOfProgressView)
                {
                    // progress bar will be filled from right to left. So we need to invert the linear
                    // function (equivalent a*x+b = -a*x+1 => a = -1; b = 1)
                    float progress = 1 - (float) (currentDistance / initialDistanceOfProgressView);
                    progressView.setProgress(progress);
                }

            }
        }

        // Runs even when collapsed, so the row always shows the latest distance text.
        String remainingDistance = LocationHelper.distance2String(hermesTripEvent.getDistanceFromCurrentPosition());
        remainingDistanceView.setText(" " + remainingDistance);
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Sensors are registered again only for an expanded view, matching their removal in
        // onDetachedFromWindow.
        if (isExpanded())
        {

            SensorManager sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);

            // attach position layer to orientation event
            sensorManager.registerListener(positionLayer, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);

        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        // Both listeners are removed on every detach, expanded or not.
        SensorManager sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        sensorManager.unregisterListener(this);
        sensorManager.unregisterListener(positionLayer);
    }

    @Override
    public void showWarning(MessageHeaders messageId, Object... data)
    {
        super.showWarning(messageId, data);

        // Stored before the null check, so a warning raised while the banner does not yet exist is
        // replayed by onPostExecute.
        this.warningType = messageId;
        this.warningData = data;

        if (warningView != null)
        {
            // Only off-track and delayed warnings change the banner; other types are stored but
            // show nothing here.
            if (MessageHeaders.STATUS_OFF_TRACK == warningType)
            {
                warningView.setVisibility(View.VISIBLE);
                warningView.setText(R.string.hermes_off_track);
            }
            else if (MessageHeaders.STATUS_DELAYED == warningType)
            {
                // The caller must pass a Boolean as the first argument for STATUS_DELAYED. Only a
                // non-critical delay shows the speed-up text; a critical one leaves the banner as
                // it was.
                boolean critical = (Boolean) data[0];
                if (critical == false)
                {
                    warningView.setVisibility(View.VISIBLE);
                    warningView.setText(R.string.hermes_speed_up);
                }
            }
        }

    }

    /**
     * Hides only when the id matches the last warning shown. warningType is then reset to BLANK.
     */
    @Override
    public void hideWarning(MessageHeaders messageId, Object... objects)
    {
        super.hideWarning(messageId, objects);

        // A hide for a type other than the one last shown leaves the banner and warningType
        // unchanged.
        if (warningType == messageId)
        {
            warningType = MessageHeaders.BLANK;
            if (warningView != null)
            {
                warningView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    void timerUpdate(long timestamp)
    {

        // Example: before the event time and expanded, the header reads "now". Otherwise it shows
        // the long duration text between the timestamp and the event time.
        if (timestamp < hermesTripEvent.getTripEvent().getTime() && isExpanded())
        {
            setHeader(R.string.now);
        }
        else
        {
            String duration = DateTimeHelper.getDurationStringLong(timestamp, hermesTripEvent.getTripEvent().getTime(), true);
            setHeader(duration);
        }
    }

    // SENSOR EVENT HANDLING : START

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
        // ignore it
    }

    @Override
    public void onSensorChanged(SensorEvent event)
    {
        if (event.sensor.getType() == Sensor.TYPE_ORIENTATION)
        {
            // The orientation sensor's first value is the heading in degrees, from 0 to 360.
            float rot = event.values[0];

            // correct angle to stay between -180 and +180 degrees, to prevent jumping of
            // compass back from 360 to 0, every time the 360 degree rotation is reached
            if (rot > 180)
            {
                // Example: 350 becomes -10, so headings near north average close to 0 instead of
                // near 180.
                rot = rot - 360f;
            }

            // reset running average if sign changes
            if (rot < 0 && rotation.get() > 0 || rot > 0 && rotation.get() < 0)
            {
                // Averaging across the sign change, for example +170 with -170, would give a
                // heading near 0 pointing the wrong way, so the history is dropped first.
                rotation.reset();
            }

            rotation.addValue(rot);

            if (mapView != null)
            {
                // Events that arrive before the map is built still update the average, so the map
                // starts with a settled heading.
                mapView.setMapRotation((float) rotation.get());
            }
        }

    }

}
// SENSOR EVENT HANDLING : END
