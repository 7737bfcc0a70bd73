/*
 * Ticketing backend that sells tickets by handing off to another app through a custom URI. Its
 * loader wraps the caller's callback: it tags each loaded ticket as purchasable with this backend
 * and caches the loader's places, which later feed the origin and destination options.
 * purchaseTicket turns a ticket into PurchaseParams, renders them as a URI, starts a VIEW intent
 * and reports the ticket as purchased straight away. Every ticket needs extra options, and they
 * count as valid only if each option is valid.
 */
package com.ixvatro.efa.ticketing.sbbmobile;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ixvatro.common.R;
import com.ixvatro.common.util.GenericCollectionLoaderListener;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.MobileTicketing;
import com.ixvatro.efa.ticketing.MobileTicketingCallback;
import com.ixvatro.efa.ticketing.TicketOption;
import com.ixvatro.efa.ticketing.TicketingStorageManager;
import com.ixvatro.efa.ticketing.availableTickets.AvailableTicketsLoader;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SBBMobileTicketing extends MobileTicketing {
	/**
	 * Ticket uids with special handling: when they have no validity start it defaults to now, and
	 * the UI offers date pickers for them, plus a time picker for the single ticket.
	 */
	public static final String TICKET_ID_TAGESTICKET = "55";
	public static final String TICKET_ID_TAGESTICKET_ZENTRUM = "53";
	public static final String TICKET_ID_EINZELTICKET = "61";

	/**
	 * Holds the purchase fields and renders them as the hand-off URI in toString; unset fields are
	 * left out, except accessid, which is always appended last.
	 */
	class PurchaseParams {
		public String url;
		public String article;
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
		public String accessID;
		/**
		 * -1 means no zone count, and only values above -1 are sent.
		 */
		public int zones = -1;
		public Date travelDate;
		public Date travelTime;
		public String fromName;
		public String toName;

		@Override
		public String toString() {
			StringBuffer retVal = new StringBuffer();
			retVal.append(url).append("://ticket?article=").append(article);
			if (travelDate != null) {
				// travelDate and travelTime can hold the same Date; the first is rendered as
				// yyyy-MM-dd only and the second as 24-hour HH:mm only.
				retVal.append("&traveldate=").append(dateFormat.format(travelDate));
			}
			if (travelTime != null) {
				retVal.append("&traveltime=").append(timeFormat.format(travelTime));
			}
			if (zones > -1) {
				retVal.append("&zones=").append(zones);
			}
			String encodedStr = null;
			if (fromName != null) {
				encodedStr = fromName;
				try {
					// URLEncoder turns spaces into +, which purchaseTicket later turns back into
					// spaces; if encoding failed, the raw name would be appended.
					encodedStr = URLEncoder.encode(fromName, "utf-8");
				} catch (UnsupportedEncodingException e) {
				}
				retVal.append("&from=").append(encodedStr);
			}
			if (toName != null) {
				encodedStr = toName;
				try {
					encodedStr = URLEncoder.encode(toName, "utf-8");
				} catch (UnsupportedEncodingException e) {
				}
				retVal.append("&to=").append(encodedStr);
			}
			retVal.append("&accessid=").append(accessID);

			return retVal.toString();
		}
	}

	/**
	 * Place names from the last ticket load; the list is empty until then and is handed out as the
	 * origin and destination choices.
	 */
	private List<String> places = new ArrayList<>();
	private Context context;
	/**
	 * URI of the most recent purchase, readable by subclasses through getCurrentTicketPurchaseUri.
	 */
	private String currentTicketPurchaseUri;
	
	@Override
	public void initStorageBackend(TicketingStorageManager storageManager) {
		context = storageManager.getContext();
	}

	@Override
	public boolean supportsPurchasedTicketsManagement() {
		return false;
	}
	 
	@Override
	public AvailableTicketsLoader getAvailableTicketsLoader(final AvailableTicketsLoader.AvailableTicketsLoaderCallback callback, Context context){

		// The returned loader reports to the wrapper set below rather than to the caller's
		// callback directly.
		AvailableTicketsLoader loader = new AvailableTicketsLoader();

		loader.setTicketingBackendIconResId(R.drawable.sbb_logo);

		loader.setCallback(new AvailableTicketsLoader.AvailableTicketsLoaderCallback() {
			
			// Trip ticket results are dropped and nothing is forwarded for them.
			@Override
			public void onTripTicketsLoaded(List<Ticket> tickets, AvailableTicketsLoader ticketsLoader) {
			}
			
			@Override
			public void onTicketsLoadingFailed() {
				callback.onTicketsLoadingFailed();
			}
			
			@Override
			public void onTicketsLoaded(List<Ticket> tickets, String regionName, AvailableTicketsLoader loader) {
				// Places are replaced with the loader's list before the tickets are passed on, so
				// option data matches the latest load.
				places = loader.getPlaces();
				for (Ticket ticket : tickets) {
					// Tags every ticket with this backend so that purchases are routed back here, and
					// offers it for sale.
					ticket.setPurchasable(true);
					ticket.setSelectedTicketingBackend(getName());
					ticket.setTicketingBackendIconResId(new int[] {R.drawable.sbb_logo});
				}
				// The region name and the loader are passed on as null.
				callback.onTicketsLoaded(tickets, null, null);
			}
			
			@Override
			public void onTicketLoadingStarted() {
				callback.onTicketLoadingStarted();
			}
		});
		
		return loader;
	}
	
	@Override
	public boolean purchaseRequiresAdditionalOptions(Ticket ticket) {
		// Every ticket goes through the additional-options step before purchase.
		return true;
	}

	@Override
	public void purchaseTicket(Ticket ticket, MobileTicketingCallback mobileTicketingCallback) {
		PurchaseParams params = new PurchaseParams();
		params.url = "sbbmobileb2c";
		params.accessID = "YOUR_ACCESS_ID";

		// fill ticket information as far as we have them
		params.article = ticket.getUid();
		// validFrom fills both fields; the URI keeps only the date part of one and the time part
		// of the other.
		params.travelDate = ticket.getValidFrom();
		params.travelTime = ticket.getValidFrom();
		// Throws NumberFormatException when the units are not an integer; without units no zones
		// are sent.
		if (ticket.getUnits() != null) {
			params.zones = Integer.parseInt(ticket.getUnits());
		}
		if (ticket.getOrigin() != null) {
			params.fromName = ticket.getOrigin().getName();
		}
		if (ticket.getDestination() != null) {
			params.toName = ticket.getDestination().getName();
		}

		// A missing start falls back to the current moment only for these three uids; any other
		// ticket without validFrom sends neither date nor time.
		if (ticket.getUid().equals(TICKET_ID_TAGESTICKET) || ticket.getUid().equals(TICKET_ID_TAGESTICKET_ZENTRUM) || ticket.getUid().equals(TICKET_ID_EINZELTICKET)) {
			if (params.travelDate == null) {
				params.travelDate = Calendar.getInstance().getTime();
				params.travelTime = Calendar.getInstance().getTime();
			}
		}

		// Undoes URLEncoder's space encoding, so from=Bern+Bahnhof becomes from=Bern Bahnhof; a
		// literal + in a name was encoded as %2B and is left as it is.
		currentTicketPurchaseUri = params.toString().replace("+", " ");
		Intent i = new Intent(Intent.ACTION_VIEW);
		// The target app's package and display name travel as extras alongside the URI.
		i.putExtra("com.ixvatro.ticketing.MissingAppPackage", "ch.sbb.mobile.android.b2c");
		i.putExtra("com.ixvatro.ticketing.MissingAppName", "SBB mobile");
		i.setData(Uri.parse(currentTicketPurchaseUri));

		mobileTicketingCallback.startIntent(i);
		// The ticket is reported as purchased right after the intent starts, without any result
		// from the other app.
		mobileTicketingCallback.ticketPurchased(ticket);
	}

	@Override
	public void ticketOptionsAreValid(Ticket ticket, MobileTicketingCallback mobileTicketingCallback) {
		boolean valid = true;
		// Once valid is false it stays false, and the && then skips further isValid calls; no
		// options leaves it true. Example: valid, invalid, valid ends false.
		for (TicketOption to : ticket.getTicketOptions()) {
			if (valid && to.isValid()) {
				valid = true;
			} else {
				valid = false;
			}
		}
		mobileTicketingCallback.ticketOptionsVerified(ticket, valid, null);
	}

	@Override
	public void loadDataForTicketOption(Ticket ticket, TicketOption ticketOption, GenericCollectionLoaderListener listener) {
		// Loading is synchronous: started and finished are both reported within this call.
		listener.onCollectionLoadingStarted();
		
		List<String> data = new ArrayList<String>();
		// Only origin and destination options get data, a copy of the cached places; any other
		// type gets an empty list.
		if (ticketOption.type.equals("origin") || ticketOption.type.equals("destination")) {
			data.addAll(places);
		}
		
		listener.onCollectionLoadingFinished(data);
	}

	protected String getCurrentTicketPurchaseUri() {
		return currentTicketPurchaseUri;
	}
	
}
