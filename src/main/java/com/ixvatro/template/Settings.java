/*
 * Builds the trip settings screen in code from ProfileManager's stored values, and writes each
 * change back itself. onCreate adds the transport-mode, trip, cycle and restriction categories in
 * that order, and seeds each widget from the stored map. The widgets are not persistent, so
 * onPreferenceChange converts each new value to its stored type, saves it and resets the working
 * preferences. When ticketing is enabled, the ticketing manager adds its own categories, which are
 * loaded in onCreate and saved in onPause.
 */
package com.ixvatro.template;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ticketing.ITicketingManager;
import com.ixvatro.efa.ticketing.TicketingManager;

import java.util.List;

/**
 * The trip settings over ProfileManager's stored preferences, written with the types that the
 * trip requests and getChangedParameters read (numbers as Integer), and the ticketing backends'
 * categories.
 */
public class Settings extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
	private ProfileManager profile;
	/**
	 * Null unless ticketing is enabled and the manager returned categories; onPause saves only
	 * when it is set.
	 */
	private List<PreferenceCategory> ticketingCategories;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		profile = ProfileManager.getInstance(getApplicationContext());
		setTitle(I18n.get("Settings"));
		PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
		setPreferenceScreen(screen);

		PreferenceCategory mots = addCategory(screen, getString(R.string.settings_means_of_transport));
		// A mode is offered when the texts name it; checked means it is used (exclMOT_<n> = 0).
		for (int i = 0; i < 199; i++) {
			// Only the indices from 0 to 198 that have a text get a box, and the index becomes the
			// key suffix: index 5 becomes key exclMOT_5.
			if (I18n.has("Settings_exclMOT_" + i)) {
				CheckBoxPreference mot = new CheckBoxPreference(this);
				initPreference(mot, "exclMOT_" + i, I18n.get("Settings_exclMOT_" + i));
				mots.addPreference(mot);
				// The box's state comes from isMOTAllowed, not from the raw exclMOT value stored
				// under the key.
				mot.setChecked(profile.isMOTAllowed(i));
			}
		}
		PreferenceCategory trip = addCategory(screen, getString(R.string.settings_trip));
		addList(trip, "routeType", R.string.settings_route_type, R.array.route_type_names, R.array.route_type_values);
		addList(trip, "changeSpeed", R.string.walk_speed_title, R.array.change_speed_names, R.array.change_speed_values);
		addList(trip, "trITMOTvalue100", R.string.walk_time_title, R.array.minutes_names, R.array.minutes_values);
		addList(trip, "lineRestriction", R.string.settings_line_restriction, R.array.line_restriction_names,
				R.array.line_restriction_values);
		addCheck(trip, "useProxFootSearch", R.string.settings_use_prox_foot_search);
		PreferenceCategory cycle = addCategory(screen, getString(R.string.settings_cycle));
		addList(cycle, "cycleType", R.string.settings_cycle_type, R.array.cycle_type_names, R.array.cycle_type_values);
		addList(cycle, "trITMOTvalue101", R.string.cycle_time_title, R.array.minutes_names, R.array.minutes_values);
		addCheck(cycle, "bikeTakeAlong", R.string.bike_take_along);
		PreferenceCategory restrictions = addCategory(screen, getString(R.string.settings_restrictions));
		addCheck(restrictions, "wheelchair", R.string.restriction_need_wheelchair_access);
		addCheck(restrictions, "noSolidStairs", R.string.restriction_no_solid_stairs);
		addCheck(restrictions, "noEscalators", R.string.restriction_no_escalators);
		addCheck(restrictions, "noElevators", R.string.restriction_no_elevators);

		ITicketingManager ticketing = TicketingManager.getInstance();
		if (ticketing.isTicketingEnabled()) {
			ticketingCategories = ticketing.createPreferenceCategories(this, screen);
			// A null result leaves ticketingCategories null, so nothing is loaded here and nothing
			// is saved in onPause.
			if (ticketingCategories != null) {
				ticketing.loadSettings(ticketingCategories);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Ticketing values are written on every pause rather than on each change, into the
		// profile's preferences.
		if (ticketingCategories != null) {
			TicketingManager.getInstance().saveSettings(ticketingCategories, profile.getPrefs());
		}
	}

	private PreferenceCategory addCategory(PreferenceScreen screen, String title) {
		PreferenceCategory category = new PreferenceCategory(this);
		category.setTitle(title);
		screen.addPreference(category);
		return category;
	}

	/** Not persisted by the widget itself: onPreferenceChange stores the typed value. */
	private void initPreference(Preference preference, String key, String title) {
		preference.setKey(key);
		preference.setTitle(title);
		preference.setPersistent(false);
		preference.setOnPreferenceChangeListener(this);
	}

	private void addList(PreferenceCategory category, String key, int title, int names, int values) {
		ListPreference list = new ListPreference(this);
		initPreference(list, key, getString(title));
		list.setEntries(names);
		list.setEntryValues(values);
		category.addPreference(list);
		// Stored numbers come back as Integer, so toString turns 5 into "5" to match the entry
		// values; with no stored value, no entry is selected.
		Object value = profile.getMyPreferences().getAll().get(key);
		if (value != null) {
			list.setValue(value.toString());
		}
		// The summary shows the label of the selected entry, or nothing when none is selected.
		list.setSummary(list.getEntry());
	}

	/** A switch stored as 1 or 0, except useProxFootSearch, which ProfileManager stores as a boolean. */
	private void addCheck(PreferenceCategory category, String key, int title) {
		CheckBoxPreference check = new CheckBoxPreference(this);
		initPreference(check, key, getString(title));
		category.addPreference(check);
		Object value = profile.getMyPreferences().getAll().get(key);
		// Accepts both stored forms: Boolean true, or anything whose text is "1", such as Integer
		// 1. A missing key leaves the box unchecked.
		check.setChecked(value != null && (value.equals(Boolean.TRUE) || value.toString().equals("1")));
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String key = preference.getKey();
		Object stored = newValue;
		if (preference instanceof CheckBoxPreference) {
			boolean checked = (Boolean) newValue;
			// Mode boxes are inverted: checked means the mode is not excluded, so checked stores 0
			// and unchecked stores 1.
			if (key.startsWith("exclMOT_")) {
				stored = checked ? 0 : 1;
			} else if (!key.equals("useProxFootSearch")) {
				stored = checked ? 1 : 0;
			}
		} else {
			ListPreference list = (ListPreference) preference;
			String value = (String) newValue;
			// Values made only of digits become Integer, so "15" is stored as 15, while "-1" or
			// other text stays a String.
			stored = value.matches("\\d+") ? Integer.valueOf(value) : value;
			// The widget takes its new value only after this returns true, so the summary is
			// looked up from newValue here.
			list.setSummary(list.getEntries()[list.findIndexOfValue(value)]);
		}
		profile.setMyPreference(key, stored);
		// The trip requests read the working copy.
		profile.resetCurrentPreferences();
		// Returning true lets the widget keep the new value or checked state.
		return true;
	}
}
