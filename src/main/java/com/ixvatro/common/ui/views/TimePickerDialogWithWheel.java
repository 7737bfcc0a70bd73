/*
 * Replaces the date and time pickers with three wheels: a day wheel centred on today, plus hour
 * and minute wheels. It swaps in its own layout, fills the wheels from the start time in
 * initDatePickerViews, and on Set turns the wheel positions back into a time relative to the
 * current day. Checkboxes, Cancel and Now come unchanged from TimePickerDialog.
 */
package com.ixvatro.common.ui.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ixvatro.common.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class TimePickerDialogWithWheel extends TimePickerDialog {
	
	/**
	 * The day wheel holds daysCount + 1 = 301 items; item 150 is today, so it reaches 150 days
	 * back and 150 days ahead.
	 */
	private final int daysCount = 300;

	public TimePickerDialogWithWheel(Context context, Long timeInMilliSeconds, boolean isArrival) {
		super(context, timeInMilliSeconds, isArrival);
	}

	public TimePickerDialogWithWheel(Context context, Long timeInMilliSeconds, boolean isArrival, int theme) {
		super(context, timeInMilliSeconds, isArrival, theme);
	}

	public TimePickerDialogWithWheel(Context context, boolean cancelable, OnCancelListener cancelListener, Long timeInMilliSeconds, boolean isArrival) {
		super(context, cancelable, cancelListener, timeInMilliSeconds, isArrival);
	}

	@Override
	protected int getContentViewResId() {
		return R.layout.date_time_dialog_with_wheel;
	}

	
	/**
	 * Adapter for the day wheel. Highlights the day of the given calendar.
	 */
	private class DayArrayAdapter extends AbstractWheelTextAdapter {
		/**
		 * Base day the offsets are counted from; it is cloned for each item and never changed.
		 */
		Calendar calendar;

		protected DayArrayAdapter(Context context, Calendar calendar) {
			super(context, R.layout.date_time_dialog_with_wheel_day, NO_RESOURCE);
			this.calendar = calendar;

			setItemTextResource(R.id.time2_monthday);
		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			// Index 150 gives offset 0; for example, index 147 is three days before the base day.
			int day = index - daysCount / 2;
			Calendar newCalendar = (Calendar) calendar.clone();
			newCalendar.add(Calendar.DAY_OF_YEAR, day);
			
			View view = super.getItem(index, cachedView, parent);
			
			TextView weekday = (TextView) view.findViewById(R.id.time2_weekday);
			// Offset 0 shows no weekday and the 'today' string in blue; other days show a short
			// weekday and month-day in dark grey.
			if (day == 0) {
				weekday.setText("");
			}
			else {
				SimpleDateFormat sdf = new SimpleDateFormat("EEE");
				weekday.setText(sdf.format(newCalendar.getTime()));
			}
			
			TextView monthday = (TextView) view.findViewById(R.id.time2_monthday);
			if (day == 0) {
				monthday.setText(R.string.today);
				monthday.setTextColor(0xFF0000F0);
			}
			else {
				SimpleDateFormat sdf = new SimpleDateFormat("MMM d");
				monthday.setText(sdf.format(newCalendar.getTime()));
				monthday.setTextColor(0xFF111111);
			}
			
			return view;
		}

		@Override
		public int getItemsCount() {
			return daysCount + 1;
		}

		@Override
		protected CharSequence getItemText(int index) {
			// Text is filled in getItem, so the generic item text stays empty.
			return "";
		}
	}

	
	
	
	@Override
	protected void initDatePickerViews(Long timeInMS) {
		Calendar calendar = Calendar.getInstance();
		// timeInMS is unboxed here, so it has to be non-null for this dialog.
		calendar.setTimeInMillis(timeInMS);
		
		// hours
        WheelView hours = (WheelView) this.findViewById(R.id.hour);
        NumericWheelAdapter hourAdapter = new NumericWheelAdapter(this.getContext(), 0, 23);
        hourAdapter.setItemResource(R.layout.wheel_text_item);
        hourAdapter.setItemTextResource(R.id.text);
        hours.setViewAdapter(hourAdapter);

        // mins
        WheelView mins = (WheelView) this.findViewById(R.id.mins);
        NumericWheelAdapter minAdapter = new NumericWheelAdapter(this.getContext(), 0, 59, "%02d");
        minAdapter.setItemResource(R.layout.wheel_text_item);
        minAdapter.setItemTextResource(R.id.text);
        mins.setViewAdapter(minAdapter);
        // Minutes wrap from 59 to 00; hours do not.
        mins.setCyclic(true);

        // day
        WheelView day = (WheelView) this.findViewById(R.id.day);
        // The day wheel counts from the current moment, not from timeInMS.
        day.setViewAdapter(new DayArrayAdapter(getContext(), Calendar.getInstance()));
        
        hours.setCurrentItem(calendar.get(Calendar.HOUR_OF_DAY));
        mins.setCurrentItem(calendar.get(Calendar.MINUTE));

        // Day difference from today, e.g. day 40 with today at day 38 gives 2, so item
        // 152. Year lengths are added when the years differ.
        Calendar today = Calendar.getInstance();
        int diff = calendar.get(Calendar.DAY_OF_YEAR) - today.get(Calendar.DAY_OF_YEAR);
        // Crossing into later years adds each full year's length. With today on Dec 30 of a
        // 365-day year and a target of Jan 3, 3 - 364 = -361, plus 365 gives 4 days, so item 154.
        while (today.get(Calendar.YEAR) < calendar.get(Calendar.YEAR)) {
            diff += today.getActualMaximum(Calendar.DAY_OF_YEAR);
            today.add(Calendar.YEAR, 1);
        }
        // For an earlier year, the length of each year stepped back is subtracted.
        while (today.get(Calendar.YEAR) > calendar.get(Calendar.YEAR)) {
            today.add(Calendar.YEAR, -1);
            diff -= today.getActualMaximum(Calendar.DAY_OF_YEAR);
        }

        day.setCurrentItem(diff + daysCount/2);
	}
	
	@Override
	protected View.OnClickListener getOkButtonClickListener(Long timeInMilliSeconds) {
		return new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The new time is based on now; the time passed to the dialog is not used, so
				// seconds and milliseconds are the current ones.
				Calendar calendar = Calendar.getInstance();
				
				CheckBox arrivalCheck = (CheckBox) TimePickerDialogWithWheel.this.findViewById(R.id.arrival_checkbox);
				
				WheelView days = (WheelView) TimePickerDialogWithWheel.this.findViewById(R.id.day);
				WheelView hours = (WheelView) TimePickerDialogWithWheel.this.findViewById(R.id.hour);
				WheelView mins = (WheelView) TimePickerDialogWithWheel.this.findViewById(R.id.mins);

				
				int day = days.getCurrentItem();
				int hour = hours.getCurrentItem();
				int min = mins.getCurrentItem();
				
				// Turns the item back into an offset from today's day of year: item 152 on day 38
				// gives day 40. The default lenient Calendar carries values past the year's end
				// into the next year.
				calendar.set(Calendar.DAY_OF_YEAR, day - daysCount/2 + calendar.get(Calendar.DAY_OF_YEAR));
				calendar.set(Calendar.HOUR_OF_DAY, hour);
				calendar.set(Calendar.MINUTE, min);
				// Here dismissing comes before the listener and is not wrapped in a try.
				TimePickerDialogWithWheel.this.dismiss();
				if (listener != null) {
					listener.onTimePickerDialogTimeSelected(calendar.getTimeInMillis(), arrivalCheck.isChecked());
				}
			}
		};
	}

	
}
