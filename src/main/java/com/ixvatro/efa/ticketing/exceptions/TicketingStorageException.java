/*
 * Checked exception for storage failures, built from a message or a wrapped exception.
 */
package com.ixvatro.efa.ticketing.exceptions;

public class TicketingStorageException extends MobileTicketingException {

	public TicketingStorageException(String msg) {
		super(msg);
	}

	public TicketingStorageException(Exception e) {
		super(e);
	}

}
