/*
 * Changes two preferences through their change listeners and checks that the profile stores them
 * with the types that trip requests read. The singletons are reset and the profile is initialised
 * before Settings opens, so the screen binds to a fresh ProfileManager.
 */
package com.ixvatro.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.preference.CheckBoxPreference;
import android.preference.ListPreference;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.efa.profile.ProfileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/** Trip requests and isMOTAllowed read numbers: a choice must be stored as one. */
	@Test
	public void choicesReachTheTripParametersWithTheirTypes() throws Exception {
		MainActivityTest.resetSingletons();
		ProfileManager profile = ProfileManager.getInstance(RuntimeEnvironment.getApplication());
		profile.init();
		// As the main screen has set it before any menu opens Settings.
		I18n.setLanguage(RuntimeEnvironment.getApplication().getString(R.string.client_language));
		Settings settings = Robolectric.setupActivity(Settings.class);

		CheckBoxPreference bus = (CheckBoxPreference) settings.findPreference("exclMOT_5");
		// The listeners are called directly instead of clicking, so the test checks what they
		// store, not the widgets. Unchecking the bus box excludes transport mode 5, recorded in
		// the changed parameters as "1". The walk choice "20" must be saved as an int.
		bus.getOnPreferenceChangeListener().onPreferenceChange(bus, false);
		ListPreference walk = (ListPreference) settings.findPreference("trITMOTvalue100");
		walk.getOnPreferenceChangeListener().onPreferenceChange(walk, "20");

		assertFalse(profile.isMOTAllowed(5));
		assertEquals(20, profile.getPrefs().getInt("trITMOTvalue100", 0));
		assertEquals("1", profile.getChangedParameters().get("exclMOT_5"));
	}
}
