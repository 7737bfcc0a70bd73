package com.ixvatro.template;

import static com.ixvatro.efa.ticketing.TicketingTestSupport.buyButton;
import static com.ixvatro.efa.ticketing.TicketingTestSupport.findText;
import static com.ixvatro.efa.ticketing.TicketingTestSupport.waitFor;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.ticketing.TicketingShadowActivity;
import com.ixvatro.efa.ticketing.TicketingTestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import stubs.handyticket.HandyTicketServer;

/** The trip's ticket list without backends, and with all of them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TicketingShadowActivity.class)
public class TicketListTest {
	private HandyTicketServer server;
	private ActivityController<TicketListActivity> controller;

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
		server.stop();
	}

	@Test
	public void withoutBackendsTheTripsFaresShowWithoutPurchase() throws Exception {
		server = TicketingTestSupport.start();
		Trip trip = new Trip();
		Ticket fare = new Ticket();
		fare.setName("Adult single");
		fare.setFare(2.5f);
		trip.getTickets().add(fare);
		View root = open(trip);
		waitFor(() -> findText(root, TextView.class, "Adult single") != null);
		// a fare, not an offer: the row has no buy button
		assertFalse(buyButton(root, "Adult single") instanceof Button);
	}

	@Test
	public void everyBackendsTicketsAreOfferedTogether() throws Exception {
		server = TicketingTestSupport.start("HandyTicketDE", "SBBMobile", "MVGQRCode", "DeutscheBahn", "EOSUptrade");
		View root = open(new Trip());
		waitFor(() -> buyButton(root, "Kurzstrecke") != null && buyButton(root, "Einzelbillett") != null);
	}

	private View open(Trip trip) {
		GlobalDataManager.getInstance().saveGlobalValue("SelectedTrip", trip);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TicketListActivity.class);
		intent.putExtra(TicketListActivity.INTENT_EXTRA_TRIP_SELECTED, true);
		controller = Robolectric.buildActivity(TicketListActivity.class, intent).setup();
		return controller.get().getWindow().getDecorView();
	}
}
