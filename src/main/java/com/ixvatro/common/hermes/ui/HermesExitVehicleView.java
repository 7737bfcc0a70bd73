/*
 * Extends the public-transport card for leaving a vehicle with the stops passed on the way: a
 * right-aligned count of remaining stops and, while expanded, a list of those stops with their
 * minutes. The constructor reads the child events after init() has already built the action and
 * location lines, then places the count beside them. setExpanded rebuilds the stop list,
 * timerUpdate refreshes its minutes, and currentTripEvent drops passed stops from the list and the
 * count.
 */
package com.ixvatro.common.hermes.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.hermes.HermesTripEvent;
import com.ixvatro.common.hermes.Log;
import com.ixvatro.common.util.ui.UIHelper;

import java.util.Iterator;
import java.util.List;

public class HermesExitVehicleView extends HermesPublicTransportView {

	TextView numberOfStopsView;

	private List<HermesTripEvent> passingThroughStops;

	/**
	 * When true, the exit stop is counted and listed after the passing stops; it is only read
	 * after the superclass constructor has returned and this initializer has run.
	 */
	boolean displayExitStopInPassingThroughView = true;

	/**
	 * Null while the view is collapsed, including when init() triggers timerUpdate() during
	 * construction.
	 */
	PassingTroughStopsView passingTroughStopsView;

	public HermesExitVehicleView(Context context, HermesTripEvent hermesTripEvent) {
		super(context, hermesTripEvent);
		// Assigned only after super() has run init(), so the inherited init() and its first
		// timerUpdate must not rely on it.
		this.passingThroughStops = hermesTripEvent.getChilds();

		// number of stops view
		if (passingThroughStops.size() > 0) {
			numberOfStopsView = new TextView(getContext());
			numberOfStopsView.setId(UIHelper.findUnusedId(containerLayout));
			int numberOfStops;
			// For example, three passing stops with the flag set give a count of 4.
			if (displayExitStopInPassingThroughView) {
				numberOfStops = passingThroughStops.size() + 1;
			} else {
				numberOfStops = passingThroughStops.size();
			}
			numberOfStopsView.setText(" " + String.valueOf(numberOfStops) + " " + getContext().getString(R.string.stops));
			numberOfStopsView.setTextSize(TypedValue.COMPLEX_UNIT_SP, locationFontSize);
			numberOfStopsView.setTextColor(locationColor);
			numberOfStopsView.setSingleLine();
			numberOfStopsView.setEllipsize(TextUtils.TruncateAt.END);
			numberOfStopsView.setGravity(Gravity.CENTER_VERTICAL);
			containerLayout.addView(numberOfStopsView);
		}
		// The count sits at the right edge, spanning the action line and, when present, the
		// location line; these params are only applied if the count view exists.
		RelativeLayout.LayoutParams numberOfStopsViewLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		numberOfStopsViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		numberOfStopsViewLayoutParams.addRule(RelativeLayout.ALIGN_TOP, oneLineActionView.getId());
		if (locationView != null) {
			numberOfStopsViewLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, locationView.getId());
		}

		if (numberOfStopsView != null) {
			numberOfStopsView.setLayoutParams(numberOfStopsViewLayoutParams);
		}

		// addView without params gave the action line RelativeLayout's default params, so this
		// cast holds; LEFT_OF makes the line ellipsize before reaching the count.
		RelativeLayout.LayoutParams oneLineActionViewLayoutParams = (RelativeLayout.LayoutParams) oneLineActionView.getLayoutParams();
		oneLineActionViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

		if (numberOfStopsView != null) {
			oneLineActionViewLayoutParams.addRule(RelativeLayout.LEFT_OF, numberOfStopsView.getId());
		}
		oneLineActionView.setLayoutParams(oneLineActionViewLayoutParams);

		if ((locationView != null) && (numberOfStopsView != null)) {
			RelativeLayout.LayoutParams locationViewLayoutParams = (RelativeLayout.LayoutParams) locationView.getLayoutParams();
			locationViewLayoutParams.addRule(RelativeLayout.LEFT_OF, numberOfStopsView.getId());
			locationView.setLayoutParams(locationViewLayoutParams);
		}

		if (HERMES_DEBUGGING_ENABLED && (numberOfStopsView != null))
			numberOfStopsView.setBackgroundColor(Color.RED);

	}

	@Override
	public void setExpanded(boolean expanded) {
		super.setExpanded(expanded);

		if (passingTroughStopsView != null) {
			containerLayout.removeView(passingTroughStopsView);
			passingTroughStopsView = null;
		}
		if (!expanded) {
			return;
		}

		passingTroughStopsView = new PassingTroughStopsView(getContext());
		LayoutParams layoutParamsStopsToLeavePassingTroughStopsView = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		layoutParamsStopsToLeavePassingTroughStopsView.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		if (locationView != null) {
			layoutParamsStopsToLeavePassingTroughStopsView.addRule(RelativeLayout.BELOW, locationView.getId());
		}

		passingTroughStopsView.setLayoutParams(layoutParamsStopsToLeavePassingTroughStopsView);
		containerLayout.addView(passingTroughStopsView);

		for (HermesTripEvent hermesTripEvent : passingThroughStops) {
			passingTroughStopsView.addStop(hermesTripEvent);
		}

		if (displayExitStopInPassingThroughView) {
			passingTroughStopsView.setExitStopTextColor(locationColor);
			// Outside the loop this is the field, so the view's own exit event is added last.
			passingTroughStopsView.addStop(hermesTripEvent);

		}

		// Fills in the minutes at once instead of waiting for the next timerUpdate.
		passingTroughStopsView.updateMinutes(System.currentTimeMillis());
		
		if (HERMES_DEBUGGING_ENABLED) {
			passingTroughStopsView.setBackgroundColor(Color.GREEN);
		
		}
	}

	@Override
	void timerUpdate(long currentTimeMillis) {
		super.timerUpdate(currentTimeMillis);
		if (passingTroughStopsView != null) {
			passingTroughStopsView.updateMinutes(currentTimeMillis);
		}
	}

	@Override
	public void currentTripEvent(HermesTripEvent current) {
		super.currentTripEvent(current);
		Iterator<HermesTripEvent> iter = passingThroughStops.iterator();

		int index = passingThroughStops.indexOf(current);

		Log.d("ExitVehicleView","currentTripEvent: " + current + " index: " + index);

		for (int i = 0; i < index; i++) {
			HermesTripEvent tripEvent = iter.next();
			Log.d("ExitVehicleView","removing tripevent from view: " + tripEvent);

			iter.remove();
			if (passingTroughStopsView != null) {
				passingTroughStopsView.removeStop(tripEvent);
			}

		}

		final int remainingStops;
		if (displayExitStopInPassingThroughView) {
			remainingStops = passingThroughStops.size() + 1;
		} else {
			remainingStops = passingThroughStops.size();
		}
		// the view only exists when there were passing-through stops at construction
		if (numberOfStopsView == null) {
			return;
		}
		// post runs the text change from the view's message queue on the UI thread.
		numberOfStopsView.post(new Runnable() {

			@Override
			public void run() {
				numberOfStopsView.setText(" " + String.valueOf(remainingStops) + " "
						+ HermesExitVehicleView.this.getContext().getString(R.string.stops) + " ");

			}
		});

	}
}
