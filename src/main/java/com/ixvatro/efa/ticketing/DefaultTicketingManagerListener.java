package com.ixvatro.efa.ticketing;

import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;

import java.util.List;

/**
 * Default implementation for ticketing manager listener; all methods do not really do anything, please override the 
 * methods you really need.
 * 
 */
public class DefaultTicketingManagerListener implements TicketingManagerListener {

	/**
	 * Every callback is a no-op, so subclasses override only what they need. Loaded lists are
	 * ignored unless a method is overridden.
	 */
	@Override
	public void onAvailableTicketsLoadingStarted() {
	}

	@Override
	public void onAvailableTicketsLoaded(List<Ticket> availableTickets) {
	}

	@Override
	public void onPurchasedTicketsLoadingStarted() {
	}

	@Override
	public void onPurchasedTicketsLoaded(List<Ticket> purchasedTickets) {
	}

	/**
	 * Exceptions are dropped silently unless this method is overridden.
	 */
	@Override
	public void onExceptionThrown(MobileTicketingException mobileTicketingException) {
	}

	@Override
	public void onPurchasedTicketDeleted(Ticket ticket) {
	}

}
