/*
 * Callbacks for loading available and purchased tickets, with separate started and loaded
 * notifications, plus reports of a deleted purchased ticket and of ticketing exceptions.
 */
package com.ixvatro.efa.ticketing;

import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;

import java.util.List;

public interface TicketingManagerListener {
    public void onAvailableTicketsLoadingStarted();
    public void onAvailableTicketsLoaded(List<Ticket> tickets);
	
	public void onPurchasedTicketsLoadingStarted();
	public void onPurchasedTicketDeleted(Ticket ticket);
	public void onPurchasedTicketsLoaded(List<Ticket> tickets);
	public void onExceptionThrown(MobileTicketingException mex);
}
