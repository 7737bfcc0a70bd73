/*
 * Wraps a TripView and a checkbox inflated from one layout, keeps the selection state only in the
 * checkbox, and reports each change of that checkbox to an optional listener.
 */
package com.ixvatro.efa.ui.views.trip;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.ixvatro.common.R;
import com.ixvatro.efa.basic.Trip;

public class SelectableTripView extends LinearLayout implements CompoundButton.OnCheckedChangeListener {
    /**
     * Called with this view whenever the checkbox state changes, whether from a tap or from
     * setSelected or setTrip.
     */
    public interface SelecetionListener{
        public void onSelectionChanged(SelectableTripView selectableTripView);
    }
    private TripView tripView;
    private CheckBox checkbox;
    private SelecetionListener listener = null;

    public SelectableTripView(Context context, int theme) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View root = inflater.inflate(R.layout.selectable_trip_view, null);

        tripView = (TripView)root.findViewById(R.id.selectable_trip_view);
        tripView.setPadding(10, 10, 10, 10);
        checkbox = (CheckBox) root.findViewById(R.id.selectable_trip_checkbox);
        checkbox.setOnCheckedChangeListener(this);
        addView(root);
    }

    /**
     * Answers from the checkbox, not from View's own selected flag.
     */
    public boolean isSelected() {
        return checkbox.isChecked();
    }

    public void setSelected(boolean selected) {
        checkbox.setChecked(selected);
    }

    /**
     * A new trip starts unchecked; if the box was checked, clearing it fires the listener once.
     */
    public void setTrip(Trip trip) {
        tripView.setTrip(trip);
        checkbox.setChecked(false);
        postInvalidate();
    }

    public Trip getTrip() {
        return tripView.getTrip();
    }

    public void setListener(SelecetionListener listener) {
        this.listener = listener;
    }

    /**
     * Fires for changes made in code as well as by the user.
     */
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if(listener != null)
            listener.onSelectionChanged(this);
    }
}
