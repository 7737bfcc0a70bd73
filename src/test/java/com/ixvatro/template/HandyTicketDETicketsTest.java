/*
 * Drives the trip's ticket list through HandyTicketDE purchases in Robolectric. Each test runs
 * against a HandyTicketServer started by TicketingTestSupport. setUp calls open, which first ends
 * any earlier list and server, so a test can switch servers midway; the bought-ticket test does
 * this with PaidHandyTicketServer. Tests press a buy button, fill the authentication dialog
 * through activate, then wait on the TicketingManager singleton's cart or purchased list, and
 * purchasedTickets turns the manager's callback into a blocking call. The options and details
 * screens are built by hand from the intent the list started, and their result is fed back with
 * receiveResult.
 */
package com.ixvatro.template;

import static com.ixvatro.efa.ticketing.TicketingTestSupport.buyButton;
import static com.ixvatro.efa.ticketing.TicketingTestSupport.checkout;
import static com.ixvatro.efa.ticketing.TicketingTestSupport.find;
import static com.ixvatro.efa.ticketing.TicketingTestSupport.findText;
import static com.ixvatro.efa.ticketing.TicketingTestSupport.pick;
import static com.ixvatro.efa.ticketing.TicketingTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.ixvatro.common.R;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.ticketing.DefaultTicketingManagerListener;
import com.ixvatro.efa.ticketing.ITicketingManager;
import com.ixvatro.efa.ticketing.TicketingManager;
import com.ixvatro.efa.ticketing.PaidHandyTicketServer;
import com.ixvatro.efa.ticketing.TicketingShadowActivity;
import com.ixvatro.efa.ticketing.TicketingTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import stubs.handyticket.HandyTicketServer;

/** The HandyTicketDE jobs, from the trip's ticket list, against the stand-in that refuses payment. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TicketingShadowActivity.class)
public class HandyTicketDETicketsTest {
	private HandyTicketServer server;
	private ActivityController<TicketListActivity> controller;
	private TicketListActivity list;
	/**
	 * The manager is a singleton, so tests check outcomes by reading its cart and purchased
	 * tickets rather than the views.
	 */
	private final ITicketingManager manager = TicketingManager.getInstance();

	@Before
	public void setUp() throws Exception {
		open(new HandyTicketServer(0));
	}

	/**
	 * Ends the previous activity lifecycle and server first, because a test may call this again
	 * after setUp has run. It then starts the given server under the HandyTicketDE backend and
	 * waits until the Kurzstrecke buy button exists, so every test starts from a loaded offer
	 * list.
	 */
	private void open(HandyTicketServer stand_in) throws Exception {
		if (controller != null) {
			controller.pause().stop().destroy();
			server.stop();
		}
		server = TicketingTestSupport.start(stand_in, "HandyTicketDE");
		controller = TicketingTestSupport.openTicketList(new Trip());
		list = controller.get();
		waitFor(() -> buyButton(root(list), "Kurzstrecke") != null);
	}

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
		server.stop();
	}

	@Test
	public void activatedCheckoutIsRefusedUnpaidAndNoTicketIsKept() {
		buyButton(root(list), "Kurzstrecke").performClick();
		activate();
		// the activation answers the purchase flow: the ticket is in the cart
		waitFor(() -> manager.getTicketsInShoppingCart().size() == 1);
		// the disclaimer carries the account balance
		checkout(list, "0,00 EUR");

		// Completion is judged by an ImageButton appearing in the action bar container. Only then
		// are the empty cart and empty purchase list asserted, because checking earlier could pass
		// before the checkout had finished.
		View actions = list.findViewById(R.id.action_bar_action_container);
		waitFor(() -> find(actions, ImageButton.class, v -> true) != null);
		assertTrue(manager.getTicketsInShoppingCart().isEmpty());
		assertTrue(purchasedTickets().isEmpty());
	}

	@Test
	public void routeTicketOptionsAreSearchedAndPriced() {
		buyButton(root(list), "Streckenticket").performClick();
		activate();
		waitFor(() -> manager.getTicketsInShoppingCart().size() == 1);
		// now activated, the ticket goes to its options
		buyButton(root(list), "Streckenticket").performClick();
		// Robolectric records the start of the options screen without running it, so the screen is
		// built here from that intent. Its result is passed back to the list later by
		// receiveResult.
		Intent optionsIntent = shadowOf(list).getNextStartedActivityForResult().intent;
		ActivityController<AdditionalTicketOptionsActivity> options = Robolectric.buildActivity(AdditionalTicketOptionsActivity.class, optionsIntent).setup();
		Activity o = options.get();
		Button ok = o.findViewById(R.id.ok_button);
		// OK starts disabled; after the three picks below it is awaited as enabled.
		assertTrue(!ok.isEnabled());

		pick(o, 0, "Nord", "Bahn", "Nordstadt, Bahnhof");
		pick(o, 1, "Sued", "Sch", "Suedstadt, Schule");
		pick(o, 2, null, null, "Bahnhof - Hafen - Schule");
		waitFor(ok::isEnabled);
		// After the picks, the ticket being bought carries the priced result: via Hafen, a fare of
		// 10.8 compared within 0.001 because it is a float, and the tariff text.
		Ticket ticket = manager.getTicketAboutToPurchase();
		assertEquals("Hafen", ticket.getVia());
		assertEquals(10.8f, ticket.getFare(), 0.001f);
		assertEquals("Valid in price level 2", ticket.getTariffInfo());

		ok.performClick();
		// Handing the options result back makes the list add the configured ticket, so the cart
		// grows from one to two.
		shadowOf(list).receiveResult(optionsIntent, shadowOf(o).getResultCode(), null);
		assertEquals(2, manager.getTicketsInShoppingCart().size());
		options.destroy();
	}

	@Test
	public void optionsThatNoTicketHasKeepTheChoice() {
		buyButton(root(list), "Einzelfahrt").performClick();
		activate();
		waitFor(() -> manager.getTicketsInShoppingCart().size() == 1);
		buyButton(root(list), "Einzelfahrt").performClick();
		Intent optionsIntent = shadowOf(list).getNextStartedActivityForResult().intent;
		ActivityController<AdditionalTicketOptionsActivity> options = Robolectric.buildActivity(AdditionalTicketOptionsActivity.class, optionsIntent).setup();
		Activity o = options.get();
		// no single ticket is for a child in the region
		pick(o, 2, null, null, "Kind");
		// Choosing Region after Kind must not reset the user option, so both selections are read
		// back from the ticket by option type.
		pick(o, 0, null, null, "Region");
		Ticket ticket = manager.getTicketAboutToPurchase();
		assertEquals("Region", ticket.findTicketOptionByType("zone").selectedData);
		assertEquals("Kind", ticket.findTicketOptionByType("user").selectedData);
		options.destroy();
	}

	@Test
	public void aBoughtTicketIsListedAndItsExpiredDetailsOfferItAgain() throws Exception {
		// paid only by the test's own stand-in
		open(new PaidHandyTicketServer());
		buyButton(root(list), "Kurzstrecke").performClick();
		activate();
		waitFor(() -> manager.getTicketsInShoppingCart().size() == 1);
		checkout(list, null);

		// The purchased list is the ListView whose adapter holds exactly one row. The same
		// predicate is used first to wait for it and then to fetch it.
		waitFor(() -> find(root(list), ListView.class, v -> v.getAdapter() != null && v.getAdapter().getCount() == 1) != null);
		ListView purchased = find(root(list), ListView.class, v -> v.getAdapter() != null && v.getAdapter().getCount() == 1);
		// Clicking row 0 starts the details screen for a result, which is built by hand like the
		// options screen.
		purchased.performItemClick(purchased.getAdapter().getView(0, null, purchased), 0, 0);
		waitFor(() -> shadowOf(list).peekNextStartedActivityForResult() != null);
		Intent detailsIntent = shadowOf(list).getNextStartedActivityForResult().intent;
		ActivityController<TicketDetailsActivity> details = Robolectric.buildActivity(TicketDetailsActivity.class, detailsIntent).setup();
		waitFor(() -> findText(root(details.get()), Button.class, list.getString(R.string.repurchase_ticket)) != null);
		findText(root(details.get()), Button.class, list.getString(R.string.repurchase_ticket)).performClick();
		// Returning the details result, with its intent, to the list is what puts the ticket back
		// into the cart.
		shadowOf(list).receiveResult(detailsIntent, shadowOf(details.get()).getResultCode(), shadowOf(details.get()).getResultIntent());
		details.destroy();
		// offered again: the same ticket is back in the cart
		assertEquals("Kurzstrecke", ((Ticket) manager.getTicketsInShoppingCart().get(0)).getName());
		// Repurchasing adds no second purchased ticket, so the list still holds one.
		assertEquals(1, purchasedTickets().size());
	}

	/** Fills phone number and PIN into the authentication dialog and activates. */
	private void activate() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		View content = dialog.getWindow().getDecorView();
		List<EditText> fields = new ArrayList<>();
		// ArrayList.add returns true, so the predicate is always false. No view matches, and find
		// collects every EditText it visits in fields in tree order. The first field is taken as
		// the phone number and the second as the PIN.
		find(content, EditText.class, v -> !fields.add(v));
		fields.get(0).setText("01701234567");
		fields.get(1).setText("1234");
		findText(content, Button.class, list.getString(R.string.activate)).performClick();
	}

	/**
	 * Turns the manager's asynchronous getPurchasedTickets into a blocking call. The listener
	 * copies the list and sets a flag kept in a one-element array, because the lambda passed to
	 * waitFor can only capture effectively final variables.
	 */
	private List<Ticket> purchasedTickets() {
		List<Ticket> result = new ArrayList<>();
		boolean[] done = { false };
		manager.getPurchasedTickets(new DefaultTicketingManagerListener() {
			@Override
			public void onPurchasedTicketsLoaded(List<Ticket> tickets) {
				result.addAll(tickets);
				done[0] = true;
			}
		});
		waitFor(() -> done[0]);
		return result;
	}

	/**
	 * Searches start from the decor view, so views anywhere in the activity's window, the action
	 * bar included, can be reached.
	 */
	private static View root(Activity a) {
		return a.getWindow().getDecorView();
	}
}
