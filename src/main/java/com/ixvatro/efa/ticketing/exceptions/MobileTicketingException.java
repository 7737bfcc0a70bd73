/*
 * Checked base exception for ticketing errors; each constructor passes its message and cause
 * straight to Exception.
 */
package com.ixvatro.efa.ticketing.exceptions;

public class MobileTicketingException extends Exception {

	public MobileTicketingException() {
	}
	
	public MobileTicketingException(String msg) {
		super(msg);
	}

	public MobileTicketingException(Throwable e) {
		super(e);
	}
	
	public MobileTicketingException(String msg, Throwable e) {
		super(msg, e);
	}
}
