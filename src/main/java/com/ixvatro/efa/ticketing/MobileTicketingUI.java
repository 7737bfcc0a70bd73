package com.ixvatro.efa.ticketing;

import android.app.Dialog;
import android.content.Context;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.LinearLayout;

import com.ixvatro.efa.basic.Ticket;

/**
 * This class returns all the views and dialogs
 * Backend specific view are returned from here 
 */
public abstract class MobileTicketingUI {
		
	/** Called after generation of ticket options to change settings of ticket option, for example initial value, icon ids, etc. */
	public void initSettings(PreferenceCategory ticketingCategory){}
	
	/** Directly part of the ticket settings view; return null, if you want to disable the view footer */
	public LinearLayout generateShoppingCartDisclaimer(Context ctx){return null;}
	
	/** Defined a customized preference category for the general PreferenceScreen 
	 *  (not part of ticketing options -> global app settings);
	 *  Return null if your ticketing subsystem doesn't provide local settings */
	public PreferenceCategory generatePreferenceCatgory(Context ctx, PreferenceScreen pscreen){return null;}
	
	/** Returns a view for setting additional ticket options for a ticket;
	 *  Return null if your ticketing subsystem doesn't support additional ticket options */
	public View generateAdditionalTicketOptionsView(Context ctx, Ticket t, AdditionalTicketOptionCallback callback){return null;}
	
	/** Should the purchase button in the buttonbar of the additional ticket options view be displayed? */
	public boolean showButtonbarOnAdditionalticketOptionsView(){return true;}
	
	/**
	 * Defines if an additionalTicketOptionsFooterView must be created for the ticket options creator view. This is necessary for version tickets,
	 * in which case a reset button is required.
	 * @return true or false
	 */
	public boolean additionalTicketOptionsFooterViewEnabled(final Ticket t) {
		// The default is false, which means no footer and therefore no reset button. Ticket
		// variants need an override returning true. The other hooks here default to null (no view)
		// or true (buttonbar shown). Only generateWelcomeView and generateTicketDetailsView have
		// to be implemented.
		return false;
	}
	
	/** Creates a Dialog, which generally represents a welcome page */
	public abstract Dialog generateWelcomeView(Context ctx,  AuthenticatorCallback authenticatorCallback);
	
	/** Interface which defines a callback for any activity (view)
	 * tickets details view should communicate with. */
	public interface TicketDetailsViewCallback {

		/**
		 * Is triggered if the user wants to purchase the ticket (again).
		 * @param v - calling view
		 * @param t - Ticket
		 */		
		public void onTicketDetailsActionRepurchaseTicket(View v, Ticket t);
		/**
		 * Is triggered if the user wants to delete the ticket.
		 * @param v - calling view
		 * @param t - Ticket
		 */
		public void onTicketDetailsActionDeleteTicket(View v, Ticket t);

	}
	
	/** Generates the ticket details view for the given ticket
	 * 
	 */
	public abstract LinearLayout generateTicketDetailsView(Ticket t, Context context, TicketDetailsViewCallback callback);
		
}
