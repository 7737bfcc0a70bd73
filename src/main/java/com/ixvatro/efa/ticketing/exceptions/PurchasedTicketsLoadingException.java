/*
 * Checked exception for failed purchased-ticket loading, built from a message or a cause.
 */
package com.ixvatro.efa.ticketing.exceptions;

public class PurchasedTicketsLoadingException extends
		MobileTicketingException {
	
	public PurchasedTicketsLoadingException(Throwable e) {
		super(e);
	}
	
	public PurchasedTicketsLoadingException(String msg) {
		super(msg);
	}

	/**
	 * Chosen over the Throwable overload for storage errors, with the same effect.
	 */
	public PurchasedTicketsLoadingException(TicketingStorageException e) {
		super(e);
	}
}
