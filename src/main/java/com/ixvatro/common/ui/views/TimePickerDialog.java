/*
 * Shows a dialog for picking a date and time and whether it is an arrival or a departure, then
 * reports the choice to a listener. Each constructor calls init, which loads the layout from
 * getContentViewResId, sets up the two checkboxes, fills the pickers from the start time and wires
 * the Set, Cancel and Now buttons. getContentViewResId, initDatePickerViews and
 * getOkButtonClickListener are hooks a subclass can override. Because they run inside this
 * constructor, overrides run before the subclass's own constructor body. If no listener is set,
 * every button just closes the dialog.
 */
package com.ixvatro.common.ui.views;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;

import java.util.Calendar;

public class TimePickerDialog extends Dialog {
	public interface TimePickerDialogListener {
		public void onTimePickerDialogTimeSelected(Long timeInMilliSeconds, boolean isArrival);
		public void onTimePickerDialogNowSelected();		
	}
	
	
	/**
	 * Receives the results; null is allowed and skips the callbacks.
	 */
	TimePickerDialogListener listener;
	
	public TimePickerDialog(Context context, Long timeInMilliSeconds, boolean isArrival) {
		super(context);
		init(timeInMilliSeconds, isArrival);
	}

	public TimePickerDialog(Context context, Long timeInMilliSeconds, boolean isArrival, int theme) {
		super(context, theme);
		init(timeInMilliSeconds, isArrival);
	}

	public TimePickerDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener, Long timeInMilliSeconds, boolean isArrival) {
		super(context, cancelable, cancelListener);
		init(timeInMilliSeconds, isArrival);
	}

	protected int getContentViewResId() {
		return R.layout.date_time_dialog;
	}
	
	/**
	 * Keeps the two boxes exclusive: checking one unchecks the other, but unchecking one leaves
	 * both unchecked. The initial check is applied after the listeners are attached, so it goes
	 * through the same rule.
	 */
	protected void initCheckBoxes(boolean isArrival) {
		final CheckBox departureCheck = (CheckBox) this.findViewById(R.id.departure_checkbox);
		departureCheck.setText(I18n.get("Departure"));
		final CheckBox arrivalCheck = (CheckBox) this.findViewById(R.id.arrival_checkbox);
		arrivalCheck.setText(I18n.get("Arrival"));
		
		departureCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					arrivalCheck.setChecked(false);
				}
			}
		});
		arrivalCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					departureCheck.setChecked(false);
				}
			}
		});
		if (isArrival) {
			arrivalCheck.setChecked(true);
		} else {
			departureCheck.setChecked(true);
		}
	}
	
	public void init(Long timeInMilliSeconds, boolean isArrival) {
		setTitle(I18n.get("PleaseChooseTime"));
        
		// The content view has to be set before any findViewById below, since those lookups search
		// this layout.
		setContentView(getContentViewResId());
		
		initCheckBoxes(isArrival);
		initDatePickerViews(timeInMilliSeconds);
        Button ok = (Button) this.findViewById(R.id.ok_button);
        ok.setText(I18n.get("Set"));
        // The OK listener keeps the start time, so fields the pickers do not show, such as
        // seconds, come from it.
        ok.setOnClickListener(getOkButtonClickListener(timeInMilliSeconds));
		
        initCancelButton();
        
        initNowButton();
	}
	
    @TargetApi(11)
	protected void initDatePickerViews(Long currentTimeInMS) {
		TimePicker timePicker = (TimePicker) this.findViewById(R.id.time_picker);
        String timeFormat = getContext().getResources().getString(R.string.timeformat);
        // Uses the 24-hour view when the app's time format has no 'a' (AM/PM) letter: "HH:mm"
        // gives 24-hour and "h:mm a" keeps 12-hour. The system setting decides only when the
        // format is null.
        if((timeFormat == null && DateFormat.is24HourFormat(getContext())) || (timeFormat != null && timeFormat.contains("a") == false)) {
            timePicker.setIs24HourView(true);
        }
        
		DatePicker datePicker = (DatePicker) this.findViewById(R.id.date_picker);
        // setCalendarViewShown exists from API 11 on, hence the version check and the TargetApi
        // annotation.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {           
            datePicker.setCalendarViewShown(false);
        }
        // With a null time the pickers keep their own initial values.
        if (currentTimeInMS != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(currentTimeInMS);
            timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
            timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));
            // Calendar.MONTH is zero-based, as DatePicker expects, so it is passed unchanged.
            datePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        }
	}
	
	protected View.OnClickListener getOkButtonClickListener(Long timeInMilliSeconds) {
		final Long dt = timeInMilliSeconds;
        return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                TimePicker timePicker = (TimePicker) findViewById(R.id.time_picker);
                DatePicker datePicker = (DatePicker) findViewById(R.id.date_picker);
                CheckBox arrivalCheck = (CheckBox) findViewById(R.id.arrival_checkbox);
                timePicker.requestFocus(View.FOCUS_DOWN);
                datePicker.requestFocus(View.FOCUS_DOWN);
                int hourOfDay = timePicker.getCurrentHour();
                int minute = timePicker.getCurrentMinute();
                int year = datePicker.getYear();
                int monthOfYear = datePicker.getMonth();
                int dayOfMonth = datePicker.getDayOfMonth();
                

                // Starts from the original time, or from now when it was null, so seconds and
                // milliseconds come from that base while the five picked fields replace the rest.
                Calendar cal = Calendar.getInstance();            
                if (dt != null) {
                	cal.setTimeInMillis(dt);
                }
                cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                cal.set(Calendar.MINUTE, minute);                
                cal.set(Calendar.YEAR, year);
                cal.set(Calendar.MONTH, monthOfYear);
                cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                
                // The listener is called before dismissing; any exception from dismiss is ignored.
                if (listener != null) {
                	listener.onTimePickerDialogTimeSelected(cal.getTimeInMillis(), arrivalCheck.isChecked());
                }
                try {
					dismiss();
				} catch(Exception ex) {
					
				}
            }
		};        
	}
	
	
	/**
	 * Now dismisses first and then notifies the listener, without passing a time.
	 */
	private void initNowButton() {
        Button now = (Button) this.findViewById(R.id.now_button);
        now.setText(I18n.get("Now"));
        try {
        	now.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try{
						dismiss();
					 }catch(Exception ex) {
							
					}
					if (listener != null) {
						listener.onTimePickerDialogNowSelected();
					}
				}
        	});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Cancel only closes the dialog; the listener is not told.
	 */
	private void initCancelButton() {
        Button cancel = (Button) this.findViewById(R.id.cancel_button);
        cancel.setText(I18n.get("Cancel"));
        cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try{
					dismiss();
				 }catch(Exception ex) {
						
				}
				
			}
		});
	}

	public TimePickerDialogListener getListener() {
		return listener;
	}

	public void setListener(TimePickerDialogListener listener) {
		this.listener = listener;
	}
}
