/*
 * Fills the container with an action line built from the event's action, its line name and, when
 * entering a vehicle, its direction, plus an optional location line below it. The header shows the
 * time left until the event and any deviation from the planned time. It is set at the end of
 * init() and again on each timerUpdate.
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
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.TripEvent;

public class HermesPublicTransportView extends HermesBasicView {

	/**
	 * Both fields are assigned in init() during the base constructor; neither may get an
	 * initializer, or it would reset the field after init() set it.
	 */
	TextView oneLineActionView;
	TextView locationView;

	public HermesPublicTransportView(Context context, HermesTripEvent hermesTripEvent) {
		super(context, hermesTripEvent);
	}

	protected void init() {
		super.init();

		String action = hermesTripEvent.getActionText();

		action += " " + hermesTripEvent.getTripEvent().getLongLineName();

		if (hermesTripEvent.getTripEvent().getAction().equals(TripEvent.Action.ENTER_VEHICLE)) {
			action += " " + hermesTripEvent.getTripEvent().getTowardsText();
		}

		oneLineActionView = new TextView(getContext());
		oneLineActionView.setId(UIHelper.findUnusedId(containerLayout));
		oneLineActionView.setText(action);
		oneLineActionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, normalFontSize);
		oneLineActionView.setTextColor(textColor);
		oneLineActionView.setSingleLine();
		oneLineActionView.setEllipsize(TextUtils.TruncateAt.END);
		containerLayout.addView(oneLineActionView);

		// The location line is built only for a non-empty location; otherwise locationView stays
		// null, and subclasses check for that.
		String location = hermesTripEvent.getTripEvent().getLocationText();

		if (location != null && location.length() > 0) {
			location = I18n.get("atLocation") + " " + location;
			locationView = new TextView(getContext());
			locationView.setId(UIHelper.findUnusedId(containerLayout));

			locationView.setText(location);
			locationView.setTextSize(TypedValue.COMPLEX_UNIT_SP, locationFontSize);
			locationView.setTextColor(locationColor);
			locationView.setSingleLine();
			locationView.setEllipsize(TextUtils.TruncateAt.END);
			containerLayout.addView(locationView);

			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.BELOW, oneLineActionView.getId());
			locationView.setLayoutParams(layoutParams);
		}
		containerLayout.setGravity(Gravity.CENTER_VERTICAL);
		
		if (HERMES_DEBUGGING_ENABLED) {
			oneLineActionView.setBackgroundColor(Color.BLUE);
			if (locationView != null) {
				locationView.setBackgroundColor(Color.CYAN);
			}
		}

		// Fills the header immediately; an overriding timerUpdate runs here before its subclass
		// constructor body has run.
		timerUpdate(System.currentTimeMillis());
	}

	void timerUpdate(long currentTimeMillis) {

		String updatedRemainingDurationString = DateTimeHelper.getDurationStringLong(currentTimeMillis, hermesTripEvent
				.getTripEvent().getTime(), true);
		// delta is planned minus actual time. An actual time after the planned one gives a
		// negative delta and a too-late suffix, an earlier one gives a too-early suffix, and equal
		// times give none. For example, an actual time three MS_PER_MIN after the planned time
		// gives "(3" plus the too-late text.
		final long plannedTime = hermesTripEvent.getTripEvent().getPlannedTime();
		final long time = hermesTripEvent.getTripEvent().getTime();
		long delta = plannedTime - time;
		if (delta < 0) {
			updatedRemainingDurationString += " (" + Math.abs(delta / DateTimeHelper.MS_PER_MIN)
					+ getContext().getString(R.string.minutes_too_late) + ")";
		} else if (delta > 0) {
			updatedRemainingDurationString += " (" + Math.abs(delta / DateTimeHelper.MS_PER_MIN)
					+ getContext().getString(R.string.minutes_too_early) + ")";
		}

		setHeader(updatedRemainingDurationString);

	}
}
