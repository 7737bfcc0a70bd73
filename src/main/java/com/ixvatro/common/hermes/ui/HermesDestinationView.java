/*
 * Shows a fixed arrival text, centred vertically in the container, under a "destination" header;
 * with nothing time-dependent, timerUpdate leaves it unchanged.
 */
package com.ixvatro.common.hermes.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.hermes.HermesTripEvent;

public class HermesDestinationView extends HermesBasicView {

	public HermesDestinationView(Context context, HermesTripEvent hermesTripEvent) {
		super(context, hermesTripEvent);
	}

	@Override
	protected void init() {
		// Must come first, because containerLayout, to which the text is added, is created there.
		super.init();

		TextView destinationTextView = new TextView(getContext());
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		destinationTextView.setLayoutParams(layoutParams);
		destinationTextView.setText(R.string.trip_arrival);

		destinationTextView.setTextColor(textColor);
		destinationTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, normalFontSize);
		destinationTextView.setGravity(Gravity.CENTER_VERTICAL);

		if (HERMES_DEBUGGING_ENABLED) {
			destinationTextView.setBackgroundColor(Color.CYAN);
		}
		
		containerLayout.setGravity(Gravity.CENTER_VERTICAL);
		containerLayout.addView(destinationTextView);

		// Set without a fade, because the header is still empty at this point.
		setHeader(getContext().getString(R.string.destination));

	}

	@Override
	void timerUpdate(long currentTimeMillis) {
		// nothing to do here
	}

}
