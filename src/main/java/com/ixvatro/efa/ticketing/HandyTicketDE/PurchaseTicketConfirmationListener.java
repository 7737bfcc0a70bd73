/*
 * Completes a purchase once the confirmation request answers: the ticket is saved to
 * HandyTicketDE's storage backend before ticketPurchased is called. A storage failure or an
 * aborted request goes to callback.exceptionThrown, and an abort passes on the request's error
 * text. HandyTicketDE's storage backend must be initialized first.
 */
package com.ixvatro.efa.ticketing.HandyTicketDE;

import com.ixvatro.common.http.HttpListenerHelper;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.HandyTicketDE.requests.PurchaseTicketConfirmationRequest;
import com.ixvatro.efa.ticketing.MobileTicketingCallback;
import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;
import com.ixvatro.efa.ticketing.exceptions.TicketingStorageException;

class PurchaseTicketConfirmationListener extends HttpListenerHelper {
	final HandyTicketDE handyTicketDE;
	final Ticket ticket;
	final MobileTicketingCallback callback;
	
	PurchaseTicketConfirmationListener(HandyTicketDE handyTicketDE, Ticket ticket, MobileTicketingCallback callback) {
		super();
		this.handyTicketDE = handyTicketDE;
		this.ticket = ticket;
		this.callback = callback;
	}
	
	@Override
	public void onResponseReceived(HttpRequest request) {
		try {
			handyTicketDE.storageBackend.savePurchasedTicket(ticket);
			callback.ticketPurchased(ticket);
		} catch (TicketingStorageException e) {
			callback.exceptionThrown(e);
		}
	}
	@Override
	public void onAborted(HttpRequest request) {
		// Expects to be attached only to a PurchaseTicketConfirmationRequest, because of this
		// cast.
		String error = ((PurchaseTicketConfirmationRequest) request).getError();
		callback.exceptionThrown(new MobileTicketingException(error));
	}
}
