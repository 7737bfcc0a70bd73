package com.ixvatro.efa.ticketing;

import android.view.View;

import com.ixvatro.efa.basic.Ticket;

/**
 * Told when a ticket option in a backend's own options view is clicked.
 */
public interface AdditionalTicketOptionCallback {
	public void onAdditionalTicketOptionClicked(View view, Ticket ticket);
}
