package com.ixvatro.efa.ticketing;

import android.content.Intent;

import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;

import java.util.List;

/**
 * This class is coordinates ticketing events.
 * Each event is dispatched thrue one of these methods
 */
public abstract class MobileTicketingCallback {
		
	/** this method is used to notify the UI when available tickets loading has terminated */ 
	public void availableTicketsLoaded(List<Ticket> tickets) {}

	/** this method is used to notify the UI when purchased tickets loading has terminated */	
	public void purchasedTicketsLoaded(List<Ticket> tickets) {}
	
	/** this method is used to notify the UI when a ticket purchase operations has terminated */ 
	public void ticketPurchased(Ticket ticket) {}
	
	/** this method is used to notify the UI when a purchased ticket was deleted */ 
	public void purchasedTicketDeleted(Ticket ticket) {}
	
	/** this method is used to notify the UI that an exception has occurred the operation could not complete */ 
	public void exceptionThrown(MobileTicketingException e) {}
	
	/** this method is used to notify the UI that a ticketing manager operations wishes to start an activity */ 
	public void startIntent(Intent intent) {}
	
	/** this method is used to notify the UI, that the ticket options were verified at the backend */
	public void ticketOptionsVerified(Ticket ticket, Boolean success, String errorMessage) {}
}
