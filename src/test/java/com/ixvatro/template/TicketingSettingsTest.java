/*
 * Checks the backends' settings inside the app's Settings screen. The HandyTicketDE login entry
 * and the AsyncDummy category must appear, pausing the screen must write the phone number to the
 * profile's preferences, and the login dialog must keep a stored PIN. Each test starts a server
 * with both backends and prepares HandyTicketDE's settings through handyTicketSettings before
 * opening Settings. The server is stopped in finally, so a failed assertion still releases it.
 */
package com.ixvatro.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ticketing.TicketingManager;
import com.ixvatro.efa.ticketing.TicketingTestSupport;
import com.ixvatro.efa.ticketing.HandyTicketDE.HandyTicketDESettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.handyticket.HandyTicketServer;

/** The backends' settings in the main screen's Settings: shown, loaded and saved. */
@RunWith(RobolectricTestRunner.class)
public class TicketingSettingsTest {

	/** The profile and language as the app starts them, and HandyTicketDE's settings with a phone number. */
	private static HandyTicketDESettings handyTicketSettings() {
		ProfileManager.getInstance(RuntimeEnvironment.getApplication()).init();
		I18n.setLanguage(RuntimeEnvironment.getApplication().getString(R.string.client_language));
		// The settings object is taken from the manager's backend map, so changes made here are
		// what the Settings screen shows and saves. The cast requires that getInstance returns a
		// TicketingManager.
		HandyTicketDESettings settings = (HandyTicketDESettings) ((TicketingManager) TicketingManager.getInstance())
				.getTicketingBackendsMap().get("HandyTicketDE").ticketingSettings;
		settings.setMsisdn("01701234567");
		return settings;
	}

	@Test
	public void eachBackendShowsItsCategoryAndLeavingSavesItsSettings() throws Exception {
		HandyTicketServer server = TicketingTestSupport.start("HandyTicketDE", "AsyncDummy");
		try {
			HandyTicketDESettings settings = handyTicketSettings();

			ActivityController<Settings> controller = Robolectric.buildActivity(Settings.class).setup();
			Settings screen = controller.get();
			assertNotNull(screen.findPreference("HandyTicketDELoginButton"));
			PreferenceCategory dummy = null;
			// The dummy backend's category is found by its title among the screen's top-level
			// preferences; if several match, the last one is kept.
			for (int i = 0; i < screen.getPreferenceScreen().getPreferenceCount(); i++) {
				if ("AsyncDummyTicketing".equals(String.valueOf(screen.getPreferenceScreen().getPreference(i).getTitle()))) {
					dummy = (PreferenceCategory) screen.getPreferenceScreen().getPreference(i);
				}
			}
			assertNotNull(dummy);
			// Only pause runs before the assertion, so the phone number set in code must reach the
			// shared preferences on pause, not on stop or destroy.
			controller.pause();
			assertEquals("01701234567", ProfileManager.getInstance().getPrefs().getString("HandyTicketDE.msisdn", null));
			controller.stop().destroy();
		} finally {
			server.stop();
		}
	}

	@Test
	public void loggingInWithoutRetypingThePinKeepsTheStoredPin() throws Exception {
		HandyTicketServer server = TicketingTestSupport.start("HandyTicketDE", "AsyncDummy");
		try {
			HandyTicketDESettings settings = handyTicketSettings();
			// A PIN is stored before the screen opens, and the login dialog is then confirmed
			// without typing one.
			settings.setPin("4711");

			Settings screen = Robolectric.buildActivity(Settings.class).setup().get();
			Preference login = screen.findPreference("HandyTicketDELoginButton");
			login.getOnPreferenceClickListener().onPreferenceClick(login);
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Idling the main looper runs the work posted by the positive button; after that, the
			// stored PIN must be unchanged.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("4711", settings.getPin());
		} finally {
			server.stop();
		}
	}
}
