package com.ixvatro.efa.ticketing.dummy;

import android.content.SharedPreferences;

import com.ixvatro.efa.ticketing.TicketingSettings;

/**
 * The simulated backend keeps no settings, so load and save have nothing to do.
 */
public class AsyncDummySettings extends TicketingSettings {
    public AsyncDummySettings(SharedPreferences sharedPreferences) {
        super(sharedPreferences);
    }

    @Override
    public void load() {
    }

    @Override
    public void save() {
    }
}
