package com.ixvatro.efa.ticketing;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.profile.ProfileManager;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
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
