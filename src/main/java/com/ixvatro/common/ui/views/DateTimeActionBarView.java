package com.ixvatro.common.ui.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.DateTimeHelper;

public class DateTimeActionBarView extends LinearLayout {

	private TextView date;
	private TextView time;
	
	/**
	 * Standard Constructor, internally setting the base information and initializing the Views
	 * @param context
	 */
	public DateTimeActionBarView(final Context context) {
		super(context);   
		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With a null parent the layout_ attributes of the XML root are not applied; the root is
		// added with default parameters.
		final LinearLayout root = (LinearLayout) inflater.inflate(R.layout.date_time_action, null);
		this.addView(root);
		date = (TextView) root.findViewById(R.id.date_time_action_date);
		time = (TextView) root.findViewById(R.id.date_time_action_time);
		this.postInvalidate();
	}
	
	/**
	 * Method, which is called for setting the date and time into the views 
	 * Receives a time stamp, creates dates and times and prints those correctly into the views
	 * @param timeStamp
	 */
	public void setDateTime(long timeStamp, boolean isArrivalTime){
		final String calcDate = DateTimeHelper.getDateString(timeStamp, getContext().getString(R.string.dateformat), false);
		final String todayDate = DateTimeHelper.getDateString(System.currentTimeMillis(), getContext().getString(R.string.dateformat), false);
		// Dates are compared as formatted strings, so any timestamp on the same day in dateformat
		// counts as today.
		if(todayDate.equals(calcDate))
			date.setText(I18n.get("Today"));
		else
			date.setText(calcDate);
		String status = isArrivalTime ? I18n.get("Arrival")+": " : I18n.get("Departure")+": ";
		final String calcTime = DateTimeHelper.getTimeString(timeStamp, getContext().getString(R.string.timeformat));
		final String todayTime = DateTimeHelper.getTimeString(System.currentTimeMillis(), getContext().getString(R.string.timeformat));
		// Times are compared at the precision of timeformat, so a timestamp on the same day
		// within the same displayed time shows as now.
		if(todayDate.equals(calcDate) && todayTime.equals(calcTime))
			time.setText(status + I18n.get("Now"));
		else
			time.setText(status + calcTime);
		this.postInvalidate();
	}
}
