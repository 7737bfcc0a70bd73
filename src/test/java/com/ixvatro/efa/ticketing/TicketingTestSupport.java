package com.ixvatro.efa.ticketing;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.template.AdditionalTicketOptionListDataActivity;
import com.ixvatro.template.ShoppingCartActivity;
import com.ixvatro.template.TicketListActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import stubs.handyticket.HandyTicketServer;

/**
 * Test set-up as a run configures the app: the backends in AppConfig.Ticketing_Backends, the
 * HandyTicketDE stand-in on an ephemeral port, traffic network 1. The ticketing manager is a
 * singleton that outlives a test, so its backends are built afresh for each test.
 */
public final class TicketingTestSupport {

	public static HandyTicketServer start(String... backends) throws Exception {
		return start(new HandyTicketServer(0), backends);
	}

	public static HandyTicketServer start(HandyTicketServer server, String... backends) throws Exception {
		server.start();
		AppConfig config = AppConfig.getInstance();
		config.Ticketing_Backends = backends;
		config.HandyTicketDEBaseURL = "http://127.0.0.1:" + server.getPort() + "/";
		config.HandyTicketDETrafficNetworkIDs = new String[] { "1" };
		// the trips tab gives the profile its context before any ticket screen opens
		set(ProfileManager.class, null, "instance", null);
		ProfileManager.getInstance(RuntimeEnvironment.getApplication());

		TicketingManager m = (TicketingManager) TicketingManager.getInstance();
		m.teardown();
		m.ticketingBackends.clear();
		m.ticketingBackendsMap.clear();
		m.ticketsInShoppingCart.clear();
		m.purchasedTickets.clear();
		m.ticketsToPurchase.clear();
		m.purchaseTicketsListeners.clear();
		m.purchasedTicketsLoadedBackends.clear();
		set(TicketingManager.class, m, "purchasingGoingOn", false);
		m.createTicketingBackend(backends);
		((AtomicInteger) get(Class.forName("com.ixvatro.template.TicketingBaseActivity"), "instanceCounter")).set(0);
		return server;
	}

	/** Opens the ticket list of the given trip, as the trips tab does. */
	public static ActivityController<TicketListActivity> openTicketList(Trip trip) {
		GlobalDataManager.getInstance().saveGlobalValue("SelectedTrip", trip);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TicketListActivity.class);
		intent.putExtra(TicketListActivity.INTENT_EXTRA_TRIP_SELECTED, true);
		return Robolectric.buildActivity(TicketListActivity.class, intent).setup();
	}

	/**
	 * Checks the cart out: opens the cart screen, waits there for cartShows (if given), buys and
	 * hands the cart's answer back to the list.
	 */
	public static void checkout(TicketListActivity list, String cartShows) {
		findText(list.getWindow().getDecorView(), Button.class, list.getString(R.string.ticket_purchase_checkout)).performClick();
		Intent cartIntent = shadowOf(list).getNextStartedActivityForResult().intent;
		ActivityController<ShoppingCartActivity> cart = Robolectric.buildActivity(ShoppingCartActivity.class, cartIntent).setup();
		View root = cart.get().getWindow().getDecorView();
		if (cartShows != null) {
			waitFor(() -> findText(root, TextView.class, cartShows) != null);
		}
		findText(root, Button.class, list.getString(R.string.purchase_now)).performClick();
		shadowOf(list).receiveResult(cartIntent, shadowOf(cart.get()).getResultCode(), null);
		cart.destroy();
	}

	/**
	 * Opens the option at position, searches place and stop (if place is given), picks the row
	 * with the given text and hands the answer back to the options screen.
	 */
	public static void pick(Activity options, int position, String place, String stop, String row) {
		ListView optionList = options.findViewById(R.id.container);
		optionList.performItemClick(optionList.getAdapter().getView(position, null, optionList), position, position);
		Intent intent = shadowOf(options).getNextStartedActivityForResult().intent;
		ActivityController<AdditionalTicketOptionListDataActivity> c = Robolectric.buildActivity(AdditionalTicketOptionListDataActivity.class, intent).setup();
		Activity data = c.get();
		View root = data.getWindow().getDecorView();
		if (place != null) {
			waitFor(() -> find(root, ListView.class, v -> true) != null);
			List<EditText> fields = new ArrayList<>();
			find(data.findViewById(R.id.listContainer), EditText.class, v -> !fields.add(v));
			fields.get(0).setText(place);
			fields.get(1).setText(stop);
			findText(data.findViewById(R.id.listContainer), Button.class, data.getString(R.string.search)).performClick();
		}
		waitFor(() -> {
			ListView rows = find(root, ListView.class, v -> true);
			return rows != null && rows.getAdapter() != null && rows.getAdapter().getCount() > 0;
		});
		ListView rows = find(root, ListView.class, v -> true);
		int index = -1;
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			if (row.equals(rows.getAdapter().getItem(i))) {
				index = i;
			}
		}
		assertTrue(row, index >= 0);
		rows.performItemClick(rows.getAdapter().getView(index, null, rows), index, index);
		shadowOf(options).receiveResult(intent, shadowOf(data).getResultCode(), shadowOf(data).getResultIntent());
		c.destroy();
	}

	/**
	 * Runs the main looper, layout frames included, until the condition holds (background threads
	 * answer meanwhile).
	 */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** The first view under root of the given type that matches. */
	@SuppressWarnings("unchecked")
	public static <T extends View> T find(View root, Class<T> type, Predicate<T> match) {
		if (type.isInstance(root) && root.isShown() && match.test((T) root)) {
			return (T) root;
		}
		if (root instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) root;
			for (int i = 0; i < g.getChildCount(); i++) {
				T found = find(g.getChildAt(i), type, match);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public static <T extends TextView> T findText(View root, Class<T> type, String text) {
		return find(root, type, v -> v.getText().toString().contains(text));
	}

	/** The buy button in the row of the ticket with the given name. */
	public static View buyButton(View root, String ticketName) {
		TextView title = find(root, TextView.class, v -> v.getId() == com.ixvatro.common.R.id.title && v.getText().toString().equals(ticketName));
		return title == null ? null : ((View) title.getParent()).findViewById(com.ixvatro.common.R.id.purchase);
	}

	private static Object get(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	private static void set(Class<?> c, Object target, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(target, value);
	}
}
