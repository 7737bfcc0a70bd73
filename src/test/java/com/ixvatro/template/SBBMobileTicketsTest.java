package com.ixvatro.template;

import static com.ixvatro.efa.ticketing.TicketingTestSupport.buyButton;
import static com.ixvatro.efa.ticketing.TicketingTestSupport.find;
import static com.ixvatro.efa.ticketing.TicketingTestSupport.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.ticketing.TicketingShadowActivity;
import com.ixvatro.efa.ticketing.TicketingTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.handyticket.HandyTicketServer;

/** SBBMobile hands the purchase over to its app; without that app the Play-store dialog shows. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TicketingShadowActivity.class)
public class SBBMobileTicketsTest {
	private HandyTicketServer server;
	private ActivityController<TicketListActivity> controller;

	@Before
	public void setUp() throws Exception {
		server = TicketingTestSupport.start("SBBMobile");
		// no app on this host handles the hand-over link
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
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
	public void ticketWithPlacesIsHandedOverAndTheMissingAppOffersThePlayStore() {
		TicketListActivity list = controller.get();
		View root = list.getWindow().getDecorView();
		waitFor(() -> buyButton(root, "Einzelbillett") != null);
		buyButton(root, "Einzelbillett").performClick();

		Intent optionsIntent = shadowOf(list).getNextStartedActivityForResult().intent;
		ActivityController<AdditionalTicketOptionsActivity> options = Robolectric.buildActivity(AdditionalTicketOptionsActivity.class, optionsIntent).setup();
		Activity o = options.get();
		pick(o, 0, "Bern");
		pick(o, 1, "Thun");
		Button ok = o.findViewById(R.id.ok_button);
		waitFor(ok::isEnabled);
		ok.performClick();
		// without purchased-ticket management there is no cart: the ticket is bought at once
		shadowOf(list).receiveResult(optionsIntent, shadowOf(o).getResultCode(), null);
		options.destroy();

		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().contains("SBB mobile"));
		assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString().equals(list.getString(R.string.google_play)));
	}

	private void pick(Activity options, int position, String row) {
		ListView optionList = options.findViewById(R.id.container);
		optionList.performItemClick(optionList.getAdapter().getView(position, null, optionList), position, position);
		Intent intent = shadowOf(options).getNextStartedActivityForResult().intent;
		ActivityController<AdditionalTicketOptionListDataActivity> c = Robolectric.buildActivity(AdditionalTicketOptionListDataActivity.class, intent).setup();
		Activity data = c.get();
		waitFor(() -> find(data.getWindow().getDecorView(), ListView.class, v -> v.getAdapter() != null && v.getAdapter().getCount() > 0) != null);
		ListView rows = find(data.getWindow().getDecorView(), ListView.class, v -> true);
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			if (row.equals(rows.getAdapter().getItem(i))) {
				rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
			}
		}
		shadowOf(options).receiveResult(intent, shadowOf(data).getResultCode(), shadowOf(data).getResultIntent());
		c.destroy();
	}
}
