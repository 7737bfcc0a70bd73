/*
 * Checked exception for available-ticket loading, with only the implicit no-argument constructor.
 */
package com.ixvatro.efa.ticketing.exceptions;

public class AvailableTicketsLoadingException extends
		MobileTicketingException {

}
