/*
 * Checks three ticketing rules under Robolectric. First, a purchase queue holding a refused ticket
 * still buys the rest and reports the refusal after finishing. Second, the cart view sums its
 * items' fares. Third, a purchased ticket's view shows the hours left while it is valid, and the
 * invalid text once its end has passed. Only the queue test needs the HandyTicket server;
 * TicketingTestSupport.start resets the shared TicketingManager before the test touches it, and
 * finally stops the server even when an assertion fails.
 */
package com.ixvatro.efa.ticketing;

import static com.ixvatro.efa.ticketing.TicketingTestSupport.findText;
import static com.ixvatro.efa.ticketing.TicketingTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.HandyTicketDE.HandyTicketDE;
import com.ixvatro.efa.ticketing.HandyTicketDE.HandyTicketDESettings;
import com.ixvatro.efa.ui.views.ticket.ShoppingCartView;
import com.ixvatro.efa.ui.views.ticket.TicketingUIHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import stubs.handyticket.HandyTicketServer;

/** The rules the ticket jobs rest on: the purchase queue, the cart total, the validity shown. */
@RunWith(RobolectricTestRunner.class)
public class TicketingRulesTest {
	/**
	 * The Robolectric application, used both as the manager's context and to build the ticket
	 * views.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void theQueueGoesOnAfterARefusedPurchaseAndKeepsNoRefusedTicket() throws Exception {
		// Two backends are configured, so the manager gets a HandyTicketDE backend and an
		// MVGQRCode one.
		HandyTicketServer server = TicketingTestSupport.start("HandyTicketDE", "MVGQRCode");
		try {
			// The cast gives access to manager fields that the test reads directly, such as
			// purchasedTickets.
			TicketingManager manager = (TicketingManager) TicketingManager.getInstance();
			manager.setContext(context);
			List<Ticket> offered = new ArrayList<>();
			// Tickets load asynchronously; the listener collects them, and waitFor keeps running
			// the main looper until at least one ticket has arrived.
			manager.loadAvailableTickets(new DefaultTicketingManagerListener() {
				@Override
				public void onAvailableTicketsLoaded(List<Ticket> tickets) {
					offered.addAll(tickets);
				}
			}, null, context);
			waitFor(() -> !offered.isEmpty());
			TicketingManager.TicketingBackend handyTicket = manager.getTicketingBackendsMap().get("HandyTicketDE");
			// The MSISDN and PIN go into the settings before activateMobile is called, and the
			// test waits for onUserActivated so the purchase below runs for an activated user.
			HandyTicketDESettings settings = (HandyTicketDESettings) handyTicket.ticketingSettings;
			settings.setMsisdn("01701234567");
			settings.setPin("1234");
			// A one-element array, because the anonymous callback can only change state held in an
			// effectively final variable.
			boolean[] activated = { false };
			((HandyTicketDE) handyTicket.mobileTicketing).activateMobile(new AuthenticatorCallback() {
				@Override
				public void onUserActivated() {
					activated[0] = true;
				}
			});
			waitFor(() -> activated[0]);

			Ticket refused = null;
			// The loop keeps the last offered ticket named Kurzstrecke and copies it; if none is
			// offered, refused stays null.
			for (Ticket t : offered) {
				if (t.getName().equals("Kurzstrecke")) {
					refused = new Ticket(t);
				}
			}
			// A ticket built by hand and routed to the MVGQRCodeTicketing backend, which buys
			// locally.
			Ticket local = new Ticket();
			local.setName("Tagesticket");
			local.setSelectedTicketingBackend("MVGQRCodeTicketing");
			// Synchronized because the listener adds entries while waitFor reads the size on the
			// test thread.
			List<String> events = Collections.synchronizedList(new ArrayList<>());
			manager.addTicketPurchaseListener(new TicketPurchaseListener() {
				public void onStartIntent(Intent intent) {}
				public void onThirdPartyAppNotFound(String orgId, String description) {}
				public void onShoppingCartChanged(List<ShoppingCart.ShoppingCartItem> shoppingCart) {}
				public void onPurchasingTicketFailed(Ticket ticket) { events.add("failed " + ticket.getName()); }
				public void onPurchasingStarted() { events.add("started"); }
				public void onPurchasingFinished() { events.add("finished"); }
				public void onPurchasedTicketsChanged(List<Ticket> purchasedTickets) { events.add("changed"); }
			});
			// Cart order sets queue order: the refused ticket is handled first, then the local
			// one.
			manager.addToCart(refused);
			manager.addToCart(local);
			manager.purchaseTickets();
			// Waits for exactly four events; the assertion below then fixes their order.
			waitFor(() -> events.size() == 4);

			// the stand-in refuses the first; the second is bought locally; the failure is told last
			assertEquals(Arrays.asList("started", "changed", "finished", "failed Kurzstrecke"), events);
			// The refused ticket must not end up among the purchased tickets, and the purchasing
			// flag must be cleared again.
			assertFalse(manager.purchasedTickets.contains(refused));
			assertFalse(manager.isPurchasingGoingOn());
		} finally {
			server.stop();
		}
	}

	@Test
	public void theCartTotalsItsItems() throws Exception {
		// The view is placed in a set-up activity because findText only matches views that are
		// shown.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ShoppingCartView cart = new ShoppingCartView(activity);
		activity.setContentView(cart);
		Ticket a = new Ticket();
		a.setFare(1.6f);
		Ticket b = new Ticket();
		b.setFare(2.5f);
		// 1.6 + 2.5 = 4.1, which the cart is expected to display with two decimals as 4.10.
		cart.setItems(Arrays.<ShoppingCart.ShoppingCartItem>asList(a, b));
		waitFor(() -> findText(cart, TextView.class, "4.10") != null);
	}

	@Test
	public void aRunningTicketShowsItsRemainderAndAnExpiredOneItsEnd() {
		long now = System.currentTimeMillis();
		// Valid from one hour ago until 2 h 1 min from now; the extra minute keeps the time left
		// above two full hours while the view is built.
		View running = TicketingUIHelper.createPurchasedTicketView(context, null, ticket(now - 3600000, now + 2 * 3600000 + 60000));
		assertEquals("2", ((TextView) running.findViewById(R.id.remainder)).getText().toString());
		assertEquals(context.getString(R.string.hours_abbreviation).toUpperCase(), ((TextView) running.findViewById(R.id.remainderUnit)).getText().toString());

		// Valid from two hours ago until one hour ago, so it has expired: no remainder is shown
		// and the date field carries the invalid text.
		View expired = TicketingUIHelper.createPurchasedTicketView(context, null, ticket(now - 7200000, now - 3600000));
		assertEquals("", ((TextView) expired.findViewById(R.id.remainder)).getText().toString());
		assertEquals(context.getString(R.string.ticket_invalid), ((TextView) expired.findViewById(R.id.validDate)).getText().toString());
	}

	/**
	 * The purchase time and the start of validity are the same instant.
	 */
	private static Ticket ticket(long from, long to) {
		Ticket t = new Ticket();
		t.setName("Tageskarte");
		t.setPurchasedAt(new Date(from));
		t.setValidFrom(new Date(from));
		t.setValidTo(new Date(to));
		return t;
	}
}
