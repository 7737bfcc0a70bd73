/*
 * Adapter that exposes a list of departures to an AdapterView, making one styled departure view
 * per row and reusing recycled rows. A null list is treated as empty.
 */
package com.ixvatro.efa.ui.views.departure;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Departure;

import java.util.ArrayList;

public class DepartureListAdapter extends BaseAdapter {

  private ArrayList<Departure> departures;
  private Context context = null;
  private final int departureViewStyle;

  public DepartureListAdapter(ArrayList<Departure> departures, Context context, int departureViewStyle) {
    this.departures = departures;
    this.context = context;
    this.departureViewStyle = departureViewStyle;
  }

  public int getCount() {
    return departures != null ? departures.size() : 0;
  }

  public Object getItem(int position) {
    return departures != null ? departures.get(position) : null;
  }

  /**
   * The row position serves as the ID, so IDs are not stable when the list changes.
   */
  public long getItemId(int position) {
    return position;
  }

  /**
   * Recycled views are cast to DepartureView, so this adapter must only receive its own views
   * back. Any exception is printed and rethrown with its cause.
   */
  public View getView(int position, View convertView, ViewGroup parent) {
    // A recycled view is refilled in place; a new one is only created when none is given.
    DepartureView dv;
    try {        
      if (convertView != null){
        dv = (DepartureView)convertView;
      } else {
        dv = new DepartureView(this.context, departureViewStyle);
      }
      // With a null list, a recycled view keeps whatever it showed before.
      if(departures != null){
        Departure d = departures.get(position);
        dv.setDeparture(d, ImageHelper.getLineIcon(context, d.getLineName(), d.getLineIDFields(0), d.getMot()));
        dv.setPadding(5,5,5,10);
      }      
      return dv;
    } catch (Exception e){
      e.printStackTrace();
      throw new RuntimeException(e);
    }
  }
  
  /**
   * Only swaps the reference and does not call notifyDataSetChanged, so the caller must do that to
   * refresh the rows.
   */
  public void setDepartures(ArrayList<Departure> departures){
    this.departures = departures;
  }
}
