package com.ixvatro.efa.ticketing;

import android.content.Context;

import com.ixvatro.common.util.GenericCollectionLoaderListener;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.ticketing.availableTickets.AvailableTicketsLoader;
import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;
import com.ixvatro.efa.ticketing.exceptions.TicketingStorageException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Abstract MobileTicketing class provides the basic structure to extend in order to add another
 * ticketing system to the mobile application.
 */
public abstract class MobileTicketing {

	/** All the tickets available for the selected trip. Synchronized list. */
	protected List<Ticket> availableTickets = Collections.synchronizedList(new LinkedList<Ticket>());

	// =============== INITIALIZATION METHODS =========================================================================

	/** Initializes the storage backend of this ticketing system. */
	public abstract void initStorageBackend(TicketingStorageManager storageManager)
			throws TicketingStorageException;

	// =============== PURCHASE, REMOVE, FIND TICKETS =========================================================================
	
	/** Purchases the ticket. */
	public void purchaseTicket(final Ticket t, final MobileTicketingCallback ticketingCallback)
	{
		// by default do nothing;
	}
	
	/** Remove a ticket */
	public void deletePurchasedTicket(Ticket t) throws MobileTicketingException
	{
		// by default do nothing;
	};
	
	/** Retrieve a stored ticket object of this ticketing system (i.e. with in-depth ticket information),
	 *  which has the given ticket object's ID. */
	public Ticket findTicket(Ticket ticketObject)
	{
		// default: return null
		return null;
	}
	// =============== ACTIONS =========================================================================
	
	/** Define the list of actions for this ticket object. */
	public List<ITicketingManager.TicketActions> getTicketActions(final Ticket t) {
		
		// by default return an empty list to not show any actions;
		return  new ArrayList<ITicketingManager.TicketActions>();
	}
	
	// =============== OTHER METHODS =========================================================================
	
	/** 
	 * Indicates to the MobileTicketingManager whether a user should be redirected to  
	 * the login activity instead of the ticketing options activity.
	 */
	public boolean userIsAuthenticated() {
		
		// by default return false
		return false;
	}

	/** Checks whether the purchase of this ticket requires additional options by the user. */
	public boolean purchaseRequiresAdditionalOptions(Ticket t) {
		// No additional options are required by default, so a purchase can go ahead without the
		// options view.
		return false;
	}
	
	/**
	 * Tell the ticket options creator which options are valid, if the set option is changed. E.g.
	 * the ticket constructor option should be ticked, which are allowed for the chosen travelling
	 * means. isTicketOptionEditable() is evaluated after this method call.
	 */
	public void updateTicketOptions(Ticket t) {
	}
	
	/** get Data from backend belonging to a ticket option (for example a list of fare zones) */
	public void loadDataForTicketOption(final Ticket t, final TicketOption to, final GenericCollectionLoaderListener listener){
		
	}
	
	/** Verify ticket options validity at the backend */
	public void ticketOptionsAreValid(final Ticket t, final MobileTicketingCallback ticketingCallback){
		// The default verification always succeeds, and it is synchronous: the callback fires
		// before this method returns, with success true and a null message. ticketingCallback must
		// not be null.
		ticketingCallback.ticketOptionsVerified(t, true, null);
	}

	/** Whether this ticketing system manages purchased tickets; true by default. */
	public boolean supportsPurchasedTicketsManagement() {
		// The default is true. Override it to return false for backends that cannot list or delete
		// purchased tickets.
		return true;
	}
	
	/** Specifies whether a certain ticket option is active. */
	public boolean ticketOptionActive(Ticket ticket, TicketOption to){
			// Every option counts as active unless a subclass narrows this.
			return true;
	}
	
	/** 
	 * (re)load tickets from the backend/from server
	 */
	public void getPurchasedTickets(final MobileTicketingCallback ticketingCallback) {
	}
	
	/** loads available tickets from server
	 * 
	 *  @param availableTicketsLoaderCallback : Callback methods for loading tickets
	 *  @param trip : Associated {@link Trip}
	 *  @param context : Context in which the operation is started
	 *  */
	public void loadAvailableTickets(
			final AvailableTicketsLoader.AvailableTicketsLoaderCallback availableTicketsLoaderCallback,
			final Trip trip, final Context context) {
		// Backends that offer only a loader load through it; they offer the same tickets with or
		// without a trip. A backend without a loader has no tickets to offer.
		AvailableTicketsLoader loader = getAvailableTicketsLoader(availableTicketsLoaderCallback, context);
		if (loader == null) {
			availableTicketsLoaderCallback.onTicketsLoaded(new ArrayList<Ticket>(), null, null);
			return;
		}
		if (loader.getCallback() == null) {
			loader.setCallback(availableTicketsLoaderCallback);
		}
		loader.loadTickets(context, null);
	}
	
	// ======================================= Convenience methods =========================================	
	
	public void setLocale(Locale locale)
	{
		// must be overridden to do something
	}
	
	/** Returns a loader for the available tickets; null by default. */
		public  AvailableTicketsLoader getAvailableTicketsLoader(final AvailableTicketsLoader.AvailableTicketsLoaderCallback availableTicketsLoaderCallback, final Context context) {
			// Null means this system offers no loader, so callers must check for it before use.
			return null;
		}

	/** Called once an activity is destroyed */
	public void teardown() {}
	
	/**  Can return a unique, readable name for this ticketing backend
	 * (by default, returns the class name, but it is strongly recommended to overwrite this!). 
	 */
	public String getName() {
		// The default is the simple class name, so a subclass FooTicketing yields "FooTicketing",
		// and all instances of one class share a name.
		return this.getClass().getSimpleName();
	}
	
}
