/*
 * Ticketing backend that keeps at most one purchased ticket in memory. purchaseTicket stores the
 * ticket and reports it at once, and getPurchasedTickets hands back a list holding that ticket or
 * nothing. Only tickets keyed SINGLE_TICKET ask for extra purchase options. The available-tickets
 * method checks that the raw resource mvv_tickets exists before it returns.
 */
package com.ixvatro.efa.ticketing.mvgvendingmachine;

import android.content.Context;

import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.MobileTicketing;
import com.ixvatro.efa.ticketing.MobileTicketingCallback;
import com.ixvatro.efa.ticketing.TicketingStorageManager;
import com.ixvatro.efa.ticketing.availableTickets.AvailableTicketsLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MVGQRCodeTicketing extends MobileTicketing {

	private Context context;
	/**
	 * Only the latest purchase is kept; each purchaseTicket call replaces it.
	 */
	Ticket purchasedTicket = null;

	@Override
	public void initStorageBackend(TicketingStorageManager storageManager) {
		context = storageManager.getContext();
	}

	@Override
	public boolean supportsPurchasedTicketsManagement() {
		return false;
	}

	@Override
	public AvailableTicketsLoader getAvailableTicketsLoader(final AvailableTicketsLoader.AvailableTicketsLoaderCallback callback, Context context) {
		int resourceId = context.getResources().getIdentifier("mvv_tickets", "raw", context.getPackageName());
		// getIdentifier yields 0 when no raw resource with that name exists in the app package, so
		// a missing file fails here with IllegalStateException.
		if (resourceId == 0) {
			throw new IllegalStateException("need a mvv_ticket.json asset file to work with");
		}
		return null;
	}

	@Override
	public boolean purchaseRequiresAdditionalOptions(Ticket ticket) {
		String[] filteredTickets = new String[] { "SINGLE_TICKET" };
		// sort the array to ensure we have a sorted data structure for binarySearch
		Arrays.sort(filteredTickets);
		// binarySearch returns a negative value for an absent key, so > -1 means found; with one
		// entry this is an equality test against SINGLE_TICKET.
		return Arrays.binarySearch(filteredTickets, ticket.getKey()) > -1;
	}

	@Override
	public void purchaseTicket(Ticket ticket, MobileTicketingCallback mobileTicketingCallback) {
		purchasedTicket = ticket;
		mobileTicketingCallback.ticketPurchased(ticket);
	}

	@Override
	public void getPurchasedTickets(MobileTicketingCallback callback) {
		List<Ticket> purchasedTickets = new ArrayList<>();
		if (purchasedTicket != null) {
			purchasedTickets.add(purchasedTicket);
		}
		callback.purchasedTicketsLoaded(purchasedTickets);
	}
}
