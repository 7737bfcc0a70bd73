/*
 * Builds the extra-options view for SBB tickets: day tickets get a date picker, the single ticket
 * gets a time picker above a date picker, and every other ticket gets null, as do the details and
 * welcome views. The pickers start at the current moment and write each change straight into the
 * ticket's validFrom, which purchaseTicket then reads when it builds the URI.
 */
package com.ixvatro.efa.ticketing.sbbmobile;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.AdditionalTicketOptionCallback;
import com.ixvatro.efa.ticketing.AuthenticatorCallback;
import com.ixvatro.efa.ticketing.MobileTicketingUI;

import java.util.Calendar;

public class SBBMobileTicketingUI extends MobileTicketingUI {

	@Override
	public LinearLayout generateTicketDetailsView(Ticket t, Context context, TicketDetailsViewCallback callback) {
		return null;
	}

	@Override
	public Dialog generateWelcomeView(Context context, AuthenticatorCallback callback) {
		return null;
	}

	@Override
	public View generateAdditionalTicketOptionsView(Context context, Ticket ticket, AdditionalTicketOptionCallback callback) {
		LinearLayout ll = null;

		if (ticket.getUid().equals(SBBMobileTicketing.TICKET_ID_TAGESTICKET) || ticket.getUid().equals(SBBMobileTicketing.TICKET_ID_TAGESTICKET_ZENTRUM)) {
			ll = new LinearLayout(context);
			ll.setOrientation(LinearLayout.VERTICAL);
			// Padding is given in raw pixels.
			ll.setPadding(10, 10, 10, 10);

			Calendar cal = Calendar.getInstance();
			addDatePicker(ll, cal, ticket);
		} else if (ticket.getUid().equals(SBBMobileTicketing.TICKET_ID_EINZELTICKET)) {
			ll = new LinearLayout(context);
			ll.setOrientation(LinearLayout.VERTICAL);
			ll.setPadding(10, 10, 10, 10);

			// Both pickers share one Calendar, so a change in one keeps the other's fields;
			// picking 14:30 and then another day gives that day at 14:30.
			Calendar cal = Calendar.getInstance();
			addTimePicker(ll, cal, ticket);
			addDatePicker(ll, cal, ticket);
		}
		return ll;
	}

	protected void addDatePicker(LinearLayout ll, final Calendar cal, final Ticket ticket) {
		DatePicker dp = new DatePicker(ll.getContext());
		// Calendar months start at 0, as DatePicker months do, so no offset is needed either way.
		dp.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
			@Override
			public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				cal.set(Calendar.YEAR, year);
				cal.set(Calendar.MONTH, monthOfYear);
				cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);

				// validFrom is written only when the user moves a picker; an untouched view leaves
				// validFrom as it was.
				ticket.setValidFrom(cal.getTime());
			}
		});
		ll.addView(dp);
	}

	protected void addTimePicker(LinearLayout ll, final Calendar cal, final Ticket ticket) {
		TimePicker startTimePicker = new TimePicker(ll.getContext());
		// 24-hour mode matches HOUR_OF_DAY, which is used for both the start value and the
		// updates.
		startTimePicker.setIs24HourView(true);
		startTimePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
		startTimePicker.setCurrentMinute(cal.get(Calendar.MINUTE));

		startTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
				cal.set(Calendar.MINUTE, minute);

				ticket.setValidFrom(cal.getTime());
			}
		});

		ll.addView(startTimePicker);
	}

}
