/*
 * Callbacks for reporting a ticket purchase: intents to launch, failures, a missing third-party
 * app, start and end, and changes to purchased tickets and the cart.
 */
package com.ixvatro.efa.ticketing;

import android.content.Intent;

import com.ixvatro.efa.basic.Ticket;

import java.util.List;

public interface TicketPurchaseListener {
    public void onStartIntent(Intent intent);
    public void onPurchasingTicketFailed(Ticket ticket);
    public void onThirdPartyAppNotFound(String orgId, String description);
    public void onPurchasingStarted();
    public void onPurchasingFinished();

    public void onPurchasedTicketsChanged(List<Ticket> purchasedTickets);
    public void onShoppingCartChanged(List<ShoppingCart.ShoppingCartItem> shoppingCart);
}
