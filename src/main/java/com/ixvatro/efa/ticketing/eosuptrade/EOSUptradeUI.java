/*
 * Ticketing UI that builds no views: both the ticket details view and the welcome dialog come back
 * as null, so callers always get null from this backend.
 */
package com.ixvatro.efa.ticketing.eosuptrade;

import android.app.Dialog;
import android.content.Context;
import android.widget.LinearLayout;

import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.AuthenticatorCallback;
import com.ixvatro.efa.ticketing.MobileTicketingUI;

public class EOSUptradeUI extends MobileTicketingUI {

	@Override
	public LinearLayout generateTicketDetailsView(Ticket t, Context context,
			TicketDetailsViewCallback callback) {
		return null;
	}

	@Override
	public Dialog generateWelcomeView(Context context, AuthenticatorCallback callback) {
		return null;
	}

}
