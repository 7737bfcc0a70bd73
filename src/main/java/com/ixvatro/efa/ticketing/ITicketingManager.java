package com.ixvatro.efa.ticketing;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.LinearLayout;

import com.ixvatro.common.util.GenericCollectionLoaderListener;
import com.ixvatro.common.util.IGenericProgressListener;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;

import java.util.List;
import java.util.Map;

/**
 * Facade the UI uses to reach one ticketing system: authentication, settings, available and
 * purchased tickets, ticket options, the shopping cart and purchasing. Call setContext before
 * anything else, and call teardown when the activity is destroyed so running work stops. Load
 * results arrive through the listener passed to each call, not as return values. Purchase outcomes
 * reach every TicketPurchaseListener registered with addTicketPurchaseListener, and
 * purchaseTickets must notify all of them. createTicketOptionsView returns null when the user may
 * not change options, and getTicketAboutToPurchase may return null. The ticket about to purchase
 * is held here so the options view and the main view see the same ticket. When
 * supportsPurchasedTicketsManagement is false, the delete option should be disabled in the UI.
 * additionalTicketOptionsFooterViewEnabled must be true for ticket variants, because they need the
 * reset button.
 */
public interface ITicketingManager {
	/** Sets the context the ticketing manager works with */
	public void setContext(Context context) throws MobileTicketingException;

	/** Called once an activity is destroyed; the ticketing manager should stop any running process */
	public void teardown();
	
	/** Checks whether ticketing is enabled at all */
	public boolean isTicketingEnabled();
	
	/** creates an authentication dialog in order for the user to login */
	public Dialog createAuthenticationView(Context context, AuthenticatorCallback authenticatorCallback, Ticket saveTicket);
	
	/** checks whether a -ticketing system specific- used id is allowed to perform any ticketing activity */
	public boolean userIsAllowedToUseTicketingSystem(String userId);
	
	/** Loads the use preferences for this ticketing system */
	public void loadSettings(List<PreferenceCategory> categories);
	
	/** Saves the user preferences for this ticketing system; preferences need to be updated*/
	public void saveSettings(List<PreferenceCategory> categories, SharedPreferences sharedPreferences);
	
	/** Creates the preference categories for reading and storing user settings */
	public List<PreferenceCategory> createPreferenceCategories(Context context, PreferenceScreen screen);
	
	/** listeners get notified of every ticket purchase */
	public void addTicketPurchaseListener(TicketPurchaseListener listener);
	
	/** remove ticket purchase listener from ticketing manager, to stop it from getting ticket purchase events */
	public void removeTicketPurchaseListener(TicketPurchaseListener listener);
	
	/** is ticket purchasing going on right now? */
	public boolean isPurchasingGoingOn();
	
	/** Loads the corresponding trip's available tickets */
	public void loadAvailableTickets(TicketingManagerListener ticketingManagerListener, Trip trip, Context context);
	
	/** Load all the purchased tickets */
	public void getPurchasedTickets(TicketingManagerListener listener);
	
	/** Creates a TicketOptionsView, if the user is allowed to change various options of this ticket before buying; returns null otherwise */
	public View createTicketOptionsView(Context context, Ticket ticket, AdditionalTicketOptionCallback callback);
	
	/** Check if an additionalTicketOptionsFooter view has to be enabled for the additionalTicketOptions view. 
	 *  For ticket variants the return value has to be true, as the button 'reset' has to be displayed
	 */
	public boolean additionalTicketOptionsFooterViewEnabled(Ticket ticket);

	/** Checks whether ticket purchases require additional options by user before purchase */
	public boolean purchaseRequiresAdditionOptions(Ticket ticket);
	
	/** Generates the visual representation of the ticket details for this ticketing system; 
	 * must use {@link MobileTicketingUI.TicketDetailsViewCallback} to forward action on the returned view */
	public LinearLayout createTicketView(Context context, Ticket ticket, MobileTicketingUI.TicketDetailsViewCallback callback);
	
	/** Checks whether this ticketing system allows is to delete purchased tickets. If permission is denied, the delete option should be disabled in the ui */
	public boolean supportsPurchasedTicketsManagement(String directory);

	/** Deletes a purchased ticket from the list of purchased tickets this mobile ticketing class provided. */
	public void deletePurchasedTicket(Ticket t, TicketingManagerListener ticketingManagerListener);
	
	/** Define the list of actions for this ticket object. */
	public List<TicketActions> getTicketActions(Ticket ticket);
	
	/** Get the tickets currently in the shopping cart */
	public List<ShoppingCart.ShoppingCartItem> getTicketsInShoppingCart();
	
	/** Add a ticket to the shopping cart */
	public void addToCart(Ticket ticket);
	
	/** Removes all items from the shopping cart */
	public void clearShoppingCart();
	
	/** Store the ticket the user is currently about to purchase (mainly needed to 
	 * pass the ticket from the additional ticket options view to the mainview) */
	public void setTicketAboutToPurchase(Ticket ticket);	
	
	/** Receive the ticket the user is currently about to purchase. Can be null.*/
	public Ticket getTicketAboutToPurchase();	
	
	/** Purchases the tickets. Needs to notify all TicketPurchaseListeners which are registered with the TicketingManager. */
	public void purchaseTickets();
	
	/** 
	 * Purchases a ticket that was already once part of the purchased tickets. Most commonly, the user presses the repurchase ticket button.
	 */
	public Ticket purchaseTicketAgain(Ticket purchasedTicket);
	
	/** Defines whether the ticket option creation is enabled or not. */
	public boolean isTicketOptionEnabled(Ticket ticket, TicketOption ticketOption);
	
	/** Updates the ticket options of the given ticket */
	public void updateTicketOptions(Ticket ticket);
	
	/** Verify ticket options validity at the backend */
	public void verifyTicketOptions(Ticket ticket, IGenericProgressListener listener);
	
	/**
	 * get Data from backend belonging to a ticket option (for example a list of fare zones)
	 * @param ticketOptionID ID of the ticket option to load data for
	 */
	public void loadDataForTicketOption(int ticketOptionID, GenericCollectionLoaderListener listener, Map<String, String> additionalData);
	
	/** should the ticket settings view show a buttonbar, including a reset and a purchase button? */
	public boolean showButtonbarOnAdditionalTicketOptionsActivity();
	
    /** Create a footer for the ticket options view */
	public LinearLayout createShoppingCartDisclaimerView(Context context);
	
	/** An enum defining all the possible actions on a ticket.
	 */
	public enum TicketActions {
		 /**
		  * These are the actions a ticket details view can offer, matching
		  * TicketDetailsViewCallback's delete and repurchase handlers. An empty list from
		  * getTicketActions shows no actions at all.
		  */
		 DELETE, REPURCHASE		 
	}
	
}
