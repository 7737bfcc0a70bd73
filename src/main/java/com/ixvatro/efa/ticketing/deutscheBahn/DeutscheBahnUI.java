/*
 * User interface for the DeutscheBahn backend: the ticket details view and the welcome dialog both
 * come back as null, so callers get no view or dialog from it.
 */
package com.ixvatro.efa.ticketing.deutscheBahn;

import android.app.Dialog;
import android.content.Context;
import android.widget.LinearLayout;

import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.AuthenticatorCallback;
import com.ixvatro.efa.ticketing.MobileTicketingUI;

public class DeutscheBahnUI extends MobileTicketingUI{


    @Override
    public LinearLayout generateTicketDetailsView(Ticket ticket, Context context, TicketDetailsViewCallback mCallback) {
        return null;
    }

    @Override
    public Dialog generateWelcomeView(Context context, AuthenticatorCallback callback) {
        return null;
    }
}
