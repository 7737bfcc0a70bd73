package com.ixvatro.efa.ticketing.dummy;

import static com.ixvatro.efa.ticketing.TicketingTestSupport.buyButton;
import static com.ixvatro.efa.ticketing.TicketingTestSupport.find;
import static com.ixvatro.efa.ticketing.TicketingTestSupport.findText;
import static com.ixvatro.efa.ticketing.TicketingTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.ticketing.TicketingManager;
import com.ixvatro.efa.ticketing.TicketingShadowActivity;
import com.ixvatro.efa.ticketing.TicketingTestSupport;
import com.ixvatro.template.ShoppingCartActivity;
import com.ixvatro.template.TicketDetailsActivity;
import com.ixvatro.template.TicketListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Random;

import stubs.handyticket.HandyTicketServer;

/** The simulated backend: login, cart, purchase and purchased tickets, all local. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TicketingShadowActivity.class)
public class AsyncDummyTicketsTest {
	private HandyTicketServer server;
	private ActivityController<TicketListActivity> controller;

	@Before
	public void setUp() throws Exception {
		server = TicketingTestSupport.start("AsyncDummy");
		AsyncDummyMobileTicketing backend = (AsyncDummyMobileTicketing) ((TicketingManager) TicketingManager.getInstance())
				.getTicketingBackendsMap().get("AsyncDummyMobileTicketing").mobileTicketing;
		// the simulation fails one time in four at random; this run draws no failure
		Random noFailure = new Random() {
			@Override
			public int nextInt(int bound) {
				return 0;
			}
		};
		backend.random = noFailure;
		backend.authenticator.random = noFailure;
		GlobalDataManager.getInstance().saveGlobalValue("SelectedTrip", new Trip());
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TicketListActivity.class);
		intent.putExtra(TicketListActivity.INTENT_EXTRA_TRIP_SELECTED, true);
		controller = Robolectric.buildActivity(TicketListActivity.class, intent).setup();
	}

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
		server.stop();
	}

	@Test
	public void loginCheckoutAndThePurchasedTicketShows() {
		TicketListActivity list = controller.get();
		View root = list.getWindow().getDecorView();
		waitFor(() -> buyButton(root, "Einzelfahrschein") != null);
		buyButton(root, "Einzelfahrschein").performClick();

		Dialog login = ShadowDialog.getLatestDialog();
		View content = login.getWindow().getDecorView();
		find(content, EditText.class, v -> true).setText("Funny Name");
		findText(content, Button.class, "Login").performClick();
		waitFor(() -> TicketingManager.getInstance().getTicketsInShoppingCart().size() == 1);

		findText(root, Button.class, list.getString(R.string.ticket_purchase_checkout)).performClick();
		Intent cartIntent = shadowOf(list).getNextStartedActivityForResult().intent;
		ActivityController<ShoppingCartActivity> cart = Robolectric.buildActivity(ShoppingCartActivity.class, cartIntent).setup();
		findText(cart.get().getWindow().getDecorView(), Button.class, list.getString(R.string.purchase_now)).performClick();
		shadowOf(list).receiveResult(cartIntent, shadowOf(cart.get()).getResultCode(), null);
		cart.destroy();

		// the purchased tab lists the bought ticket beside the two the backend keeps
		waitFor(() -> find(root, ListView.class, v -> v.getAdapter() != null && v.getAdapter().getCount() == 3) != null);
		ListView purchased = find(root, ListView.class, v -> v.getAdapter() != null && v.getAdapter().getCount() == 3);
		assertEquals("Einzelfahrschein", ((Ticket) purchased.getAdapter().getItem(0)).getName());
		purchased.performItemClick(purchased.getAdapter().getView(0, null, purchased), 0, 0);
		waitFor(() -> shadowOf(list).peekNextStartedActivityForResult() != null);
		Intent details = shadowOf(list).getNextStartedActivityForResult().intent;
		ActivityController<TicketDetailsActivity> d = Robolectric.buildActivity(TicketDetailsActivity.class, details).setup();
		// the backend's details view shows the ticket's name
		waitFor(() -> findText(d.get().getWindow().getDecorView(), TextView.class, "EINZELFAHRSCHEIN") != null);
		d.destroy();
	}
}
