/*
 * Settings subtype that hands the preferences to its base class; load and save both do nothing, so
 * nothing is read or written.
 */
package com.ixvatro.efa.ticketing.eosuptrade;

import android.content.SharedPreferences;

import com.ixvatro.efa.ticketing.TicketingSettings;

public class EOSUptradeSettings extends TicketingSettings {

	public EOSUptradeSettings(SharedPreferences preferences) {
		super(preferences);
	}

	@Override
	public void load() {
	}

	@Override
	public void save() {
	}

}
