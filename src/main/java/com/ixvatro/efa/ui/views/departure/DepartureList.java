/*
 * Shows a vertical, collapsible list of departures for one stop: a header view at child index 0, a
 * spacer at index 1, then one view per entry of the departures list. The departures and
 * departureViews lists are kept parallel and in the same order as the attached views after the
 * spacer, so list position p maps to child index p+2. Every add, remove and next-stop expansion
 * edits both lists, and edits the layout only while the widget is expanded. Minimizing, triggered
 * from the header's icon or label, rebuilds the children from the lists in
 * updateDeparturesInternally. Every constructor needs a non-null spec, because initDefault reads
 * its resource IDs.
 */
package com.ixvatro.efa.ui.views.departure;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.ui.views.CompassButton;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Odv;

import java.util.ArrayList;

/**
 * Widget to display a list of departures. 
 *
 */
public class DepartureList extends LinearLayout {
	
  /**
   * Header row built in code and then filled by inflating a layout into it; the child views are
   * looked up by the IDs given to the constructor.
   */
  public class DepartureHeaderView extends LinearLayout{
    private int distance;
    private ImageView statusIcon;
    private TextView label = null; 
    private CompassButton mapButton = null;
    private String stopName;
    private final int statusIconID;
    private final int labelViewID;
    private final int buttonViewID;
    /**
     * Colors and sizes come only from the style array; with the first constructor they stay 0.
     */
    private int colorBold, colorDiscreet;
    private float fontSizeBold, fontSizeDiscreet;
    /**
     * Mirrors the outer list's minimized state, set from the return value of toggleMinimized.
     */
    protected boolean isMinimized;
    
    public DepartureHeaderView(Context c, int statusIconID, int labelViewID, int buttonViewID){
      super(c);
      this.statusIconID = statusIconID;
      this.labelViewID = labelViewID;
      this.buttonViewID = buttonViewID;    
    }
    
    public DepartureHeaderView(Context c, int statusIconID, int labelViewID, int buttonViewID, int style){
      super(c);
      this.statusIconID = statusIconID;
      this.labelViewID = labelViewID;
      this.buttonViewID = buttonViewID;
      
      // Parse style.
      TypedArray a = c.getResources().obtainTypedArray(style);
      // Entries 0 and 1 are colors and entries 2 and 3 are dimensions; a missing entry falls back
      // to red, 20 or 16.
      this.colorBold = a.getColor(0, Color.RED);
      this.colorDiscreet = a.getColor(1, Color.RED);
      this.fontSizeBold = a.getDimension(2, 20.0f);
      this.fontSizeDiscreet = a.getDimension(3, 16.0f);     
      // The TypedArray is returned to the pool once the four values are copied out.
      a.recycle();
    }
    
    public int getDistance() {
      return distance;
    }
    
    public CompassButton getMapButton() {
      return mapButton;
    }
    
    @Override
    public void onFinishInflate() {
      // Must run after inflation, because the IDs only resolve once the layout's children exist;
      // the outer class calls this method itself.
      statusIcon = (ImageView) DepartureHeaderView.this.findViewById(statusIconID);       
      label = (TextView) DepartureHeaderView.this.findViewById(labelViewID);
      mapButton = (CompassButton) DepartureHeaderView.this.findViewById(buttonViewID);
      // The icon and the label both toggle the outer list and store the new state here.
      statusIcon.setOnClickListener(new View.OnClickListener(){
        public void onClick(View v){
          long start = System.currentTimeMillis();
          isMinimized = toggleMinimized();
          Log.d("DepartureList", "Toggle minimized took " + (System.currentTimeMillis() - start) + "ms.");
        }
      });
      label.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeBold);
      label.setTextColor(colorBold);
      label.setTypeface(Typeface.DEFAULT_BOLD);
      label.setOnClickListener(new View.OnClickListener(){
        public void onClick(View v) {
          long startTime = System.currentTimeMillis();
          isMinimized = toggleMinimized();
          Log.d("DepartureList", "Toggle minimized took " + (System.currentTimeMillis() - startTime) + "ms.");
        }
      });
      mapButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeDiscreet);
      mapButton.setTextColor(colorDiscreet);
    }
    
    /**
     * A negative distance clears the text. Metric example: 2345 gives km=2 and dkm=3, shown as
     * "2,3km"; 12500 gives "12km" without a decimal. Feet example: 500 becomes 1640 and is shown
     * as "1640ft"; 2000 becomes 6561, which is 5280 or more, so it is shown as "1mi".
     */
    public void setDistance(int distance){
      this.distance = distance;
      if(distance < 0){
        // The map button must already be found, so this must not be called before onFinishInflate.
        mapButton.setText("");
      } else {
        int d;
        // If unit 'ft' is specified use it, else use the default metric unit.
        String unit = AppConfig.getInstance().I18n_LengthUnit;
        if(unit != null && unit.equals("ft")){
          /* From meters to feet. */
          d = (int) (distance * 3.2808399d);
          if (d < 5280.0){
            mapButton.setText(d + "ft");
          } else {
            /*  From feet to miles. */
            d = ((int) (d / 5280d));
            mapButton.setText(d + "mi");
          }
        } else {
          if(distance < 1000){
            mapButton.setText(distance + "m");
          } else {
            int km  = distance / 1000;
            int dkm = (distance - km * 1000) / 100;
            String ret = "" + km;
            if(km < 10){
              // Add decimals beneath 10km.
              ret = ret + "," + dkm;
            }
            ret = ret + "km";
            mapButton.setText(ret);
          }
        }
      }
    }
    
    public void setHeader(String headerString){
      this.stopName = headerString;
      label.setText(headerString);
      this.postInvalidate();
    }
    
    /**
     * Safe to call before onFinishInflate; the listener is then simply not attached.
     */
    public void setListener(View.OnClickListener listener){
       if(mapButton != null){
        mapButton.setOnClickListener(listener);
       }
    }
    
    public void setMapButton(CompassButton button) {
      this.mapButton = button;
    }
    
    public void setTarget(Odv address){
      if(mapButton != null){
        mapButton.setTarget(address);
      }
    }
  }

  /* Members. */
  
  private ArrayList<Departure> departures;
  /**
   * Parallel to departures, index for index, including the next-stop child views.
   */
  private ArrayList<DepartureView> departureViews;
  private DepartureHeaderView header = null;
  private Odv departurePoint;
  private boolean isMinimized = false;
  private View.OnClickListener listener = null;
  /**
   * Swapped into the header's status icon on each rebuild to show the current state.
   */
  private Bitmap minimizedIcon, maximizedIcon;
  private Animation growAnimation;
  private DepartureListSpec spec = null;
  /**
   * Kept as a field so every rebuild can re-add the same spacer after the header.
   */
  private LinearLayout spacer;

  /* Methods. */
  
  public DepartureList(Context c, AttributeSet attrs, DepartureListSpec spec, View.OnClickListener listener){
    super(c, attrs);
    this.spec = spec;
    this.listener = listener;
    initDefault(c);
  }
  
  /**
   * Construct a new departure list with the given departures.
   */
  public DepartureList(Context c, AttributeSet attrs, String header, ArrayList<Departure> departures, DepartureListSpec spec, View.OnClickListener listener){
    super(c, attrs);
    this.spec = spec;
    this.listener = listener;
    initDefault(c);
    setHeader(header);
    setDepartures(departures);
  }
  
  public DepartureList(Context c, DepartureListSpec spec, View.OnClickListener listener){
    super(c);
    this.spec = spec;
    this.listener = listener;
    initDefault(c);
  } 
  
  /**
   * Inserts the departure sorted by time, using realtime times unless the display type starts with
   * "DelayOnly". Example: with times 100, 200 and 300, a new 250 is inserted at position 2; a new
   * 300 is not less than any time, so it is appended after the existing 300. Both lists are
   * created on the first call.
   */
  public synchronized void addDeparture(final Departure departure){
    if (departures == null){
      departures = new ArrayList<Departure>();
      departureViews = new ArrayList<DepartureView>();
    }
    // The first view gets more top padding than the rest.
    int paddingTop = departureViews.size() == 0 ? 10 : 5; 

    boolean isRealtime = !(AppConfig.getInstance().Departures_DisplayType != null && AppConfig.getInstance().Departures_DisplayType.startsWith("DelayOnly"));

    // Insert incoming departures sorted by time.
    DepartureView dv;
    int index = 0;
    long newTimestamp = isRealtime ? departure.getRealtimeDepartureTime() : departure.getPlannedDepartureTime(); 
    
    // Create our new DepartureView with our spec's style.
    dv = new DepartureView(getContext(), spec.departureViewStyle);
    // The view is built before the insert position is known, so the same view goes into either
    // branch below.
    dv.setDeparture(departure, ImageHelper.getLineIcon(getContext(), departure.getLineName(), departure.getLineIDFields(0), departure.getMot()));
    dv.setPadding(5, paddingTop, 5, 10);
    dv.setOnClickListener(listener);
    boolean isNewSmallest = false;
    
    // Insert new departure at the right position. 
    int i;
    for(i = 0; i < departures.size(); i++){
      Departure d  = departures.get(i);
      long time = isRealtime ? d.getRealtimeDepartureTime() : d.getPlannedDepartureTime();
      if(newTimestamp < time){
        // Insert here. 
        departures.add(i, departure);
        departureViews.add(i, dv);
        index = i;
        isNewSmallest = true;
        break;
      }
    }
    if(!isNewSmallest){
      // First or largest ever - just append.
      index = departures.size();
      departures.add(departure);
      departureViews.add(dv);
    }
    
    // Do not add the view while this widget is minimized. The header and the spacer come first.
    if(!isMinimized){
      // Offset by two because the header and the spacer are the first two children.
      addView(dv, index+2);
      this.postInvalidate();
    }
  }
  
  /**
   * Removes the next-stop entries that showNextStopsForDeparture stored after the parent. Matching
   * is by identity, so the first match is the parent itself and not one of its copies. Nothing
   * happens unless the parent is flagged as showing its stops.
   */
  public void hideNextStopsForDeparture(Departure departure){
    int pos = -1;
    int i;
    
    for(i = 0; i < departures.size(); i++){
      if(departures.get(i) == departure){
        pos = i;
        break;
      }
    }
    
    if(pos > -1 && departureViews.get(pos).areChildEventsShown()){
      // Clear next stop information from departure list.
      DepartureView dv = departureViews.get(pos); 
      for(i = 0; i < departure.getNextStops().size(); i++){
        if(!isMinimized){
          // Always removes at pos+3, because each removal shifts the following children up by one.
          // Views are only detached while expanded; while minimized they are not attached at all.
          removeViewAt(pos+3);
        }
        // Removes one entry per next stop from just after the parent, undoing what
        // showNextStopsForDeparture stored.
        departures.remove(pos+1);
        departureViews.remove(pos+1);
      }
      
      // Set visibility flag for our child events.
      dv.setChildEventsShown(false);
    }
    
    this.postInvalidate();
  }
  
  /**
   * Expands the departure by inserting one plain-text view per next stop directly after it, both
   * in the lists and in the layout.
   */
  public void showNextStopsForDeparture(Departure departure){
    // Find position of departure. 
    int pos = -1;
    int i;
    
    for(i = 0; i < departures.size(); i++){
      if(departures.get(i) == departure){
        pos = i;
        break;
      }
    }
    
    if(pos > -1){      
      DepartureView dv = departureViews.get(pos);
      
      // Add views for next stops to departure list.
      long delay = departure.getRealtimeDepartureTime() - departure.getPlannedDepartureTime();
      for(i = 0; i < departure.getNextStops().size(); i++){
        // If no realtime data available for event, use delay from parent departure.
        Odv point = departure.getNextStops().get(i);
        if(point.getRealTime() == -1 && delay > 0 && !AppConfig.getInstance().TripEvents_DisplayType.startsWith("DelayOnly")){
          point.setRealTime(point.getPlannedTime() + delay);
        }
        
        // Instantiate view.
        PlainTextDepartureView child = new PlainTextDepartureView(this.getContext(), R.style.EfaView);
        child.setOnClickListener(listener);
        child.setDeparture(departure, null);
        child.setDeparturePoint(point, point.getRealTime() != -1);
        // The first and last flags let the child view style both ends of the group.
        child.setFirstInList(i == 0);
        child.setLastInList(i == departure.getNextStops().size() - 1);
        
        // Add only if currently not minimized.
        if(!isMinimized){
          // Positions start at pos+3 because of the header, the spacer and the parent view.
          child.startAnimation(growAnimation);
          addView(child, pos + i + 3);
        }
        // Each next stop is stored as another copy of the parent departure with its own view,
        // placed directly after it. This keeps the lists parallel, the identity search still
        // finds the parent first, and a rebuild shows the stops again.
        departures.add(pos + i + 1, departure);
        departureViews.add(pos + i + 1, child);
      }
      
      // Add flag for child events to parent.
      dv.setChildEventsShown(true);
    }
    
    this.postInvalidate();
  }

  public synchronized int getDepartureCount() {
    return departures.size();
  }
  
  public Odv getDeparturePoint() {
    return departurePoint;
  }

  public DepartureHeaderView getHeader(){
    return header;
  }

  /**
   * Also called from the constructors. Builds the header, the spacer and the icons, and ends with
   * an empty list. The growing animation is created here, so it exists before any stops are shown.
   */
  protected void initDefault(Context context){
    // Reset ourselves.
    removeAllViews();
    setOrientation(LinearLayout.VERTICAL);
    setPadding(0,0,0,10);
    
    maximizedIcon = BitmapFactory.decodeResource(this.getResources(), spec.maximizedIconID); 
    minimizedIcon = BitmapFactory.decodeResource(this.getResources(), spec.minimizedIconID);
    
    // Construct and add our header view. 
    header = new DepartureHeaderView(context, spec.statusIconID, spec.headerLabelID, spec.headerButtonID, spec.departureHeaderStyle);
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(spec.headerViewID, header);
    // Called explicitly after inflate has filled the header, so that its child lookups and click
    // handlers are set up before setListener attaches the listener to the map button.
    header.onFinishInflate();
    header.setListener(listener);
    addView(header);
    
    // Add spacer between header and departure list.
    spacer = new LinearLayout(getContext());
    spacer.setMinimumHeight(20);
    addView(spacer);
    
    // Add the empty list of departures. 
    setDepartures(null);
    
    // Initialize growing animation for child events.
    growAnimation = new ScaleAnimation(1, 1, 0, 1);
    growAnimation.setDuration(300);
  }
  
  /**
   * Called when we update our view. Do not draw ANYTHING else.
   */
  @Override
  public void onDraw(Canvas canvas) {
    // Do not call super method.
  }
  
  /**
   * Collapses the departure's next stops first. They sit after it, so index i stays valid for the
   * removals that follow.
   */
  public synchronized void  removeDeparture(Departure departure){
    int i = departures.indexOf(departure);
    // Make sure we have an departure in our list. 
    if(i != -1){
      // Remove the next stops of this departure first.
      hideNextStopsForDeparture(departure);
      removeView(departureViews.get(i));
      departures.remove(i);
      departureViews.remove(i);
    }
  }
  
  /**
   * The distance is shown only if an origin is known (the global "Origin", otherwise the current
   * position), it has coordinates other than -1 and its map name is not "NETWORK"; in any other
   * case the distance text is cleared. If both are the same stop, the distance is 0.
   */
  public void setDeparturePoint(Odv point, boolean updateHeaderString){
    departurePoint = point;
    if (updateHeaderString) {
      String s = point.getName();
      header.setTarget(point);
      Odv current = (Odv) GlobalDataManager.getInstance().getGlobalValue("Origin");
      if(current == null){
        current = GlobalDataManager.getInstance().getCurrentOdv();
      }
      if(current != null && current.getCoordX() != -1 && current.getCoordY() != -1 && !current.getMapName().equals("NETWORK")){
          int distance = current.distanceTo(point);
          if(current.getType().equals(Odv.TYPE_ODV_STOP) && point.getID().equals(current.getID())){
            distance = 0;
          }
          header.setDistance(distance);
      } else {
        header.setDistance(-1);
      }
      header.setHeader(s);
    }
  }
  
  /**
   * Replaces the whole content. Passing null leaves the list empty and leaves both lists null
   * until the next addDeparture.
   */
  public void setDepartures(ArrayList<Departure> aList){
    departures = null;
    departureViews = null;
    updateDeparturesInternally();
    if(aList != null){
      for(Departure departure : aList){
        addDeparture(departure);
      }
    }
  }
  
  /**
   * Only swaps the reference; the new header is attached at the next rebuild.
   */
  public void setHeader(DepartureHeaderView anHeader){ 
    header = anHeader;
  }
  
  public void setHeader(String headerString){
    header.setHeader(headerString);
  }
  
  /**
   * The return value is what the header's click handlers store in their own flag.
   */
  public boolean toggleMinimized(){
     isMinimized = !isMinimized;
     updateDeparturesInternally();
     return isMinimized;
  }
  
  /**
   * Rebuilds all children from the lists. When minimized, only the header remains, showing the
   * minimized icon. When expanded, the spacer and every stored view (next-stop children included)
   * are added in list order, which restores the index offset of two.
   */
  protected void updateDeparturesInternally(){
    removeAllViews();
    // Add header, if not null.
    if(header != null){
      addView(header);
    }
    DepartureView dv;
    if(!isMinimized){
      header.statusIcon.setImageBitmap(maximizedIcon);
      addView(spacer);
      // Add departure list.
      if(departureViews != null){
        for(int i = 0; i < departureViews.size();i++){
          dv = departureViews.get(i);
          addView(dv);
        }
      }
    } else {
      header.statusIcon.setImageBitmap(minimizedIcon);
    }

    postInvalidate();
  }
}
