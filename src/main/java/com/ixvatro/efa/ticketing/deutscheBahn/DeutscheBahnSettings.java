/*
 * Settings type for the DeutscheBahn backend that passes the shared preferences up to
 * TicketingSettings; its load and save do nothing.
 */
package com.ixvatro.efa.ticketing.deutscheBahn;

import android.content.SharedPreferences;

import com.ixvatro.efa.ticketing.TicketingSettings;

public class DeutscheBahnSettings extends TicketingSettings{
    public DeutscheBahnSettings(SharedPreferences sharedPreferences) {
        super(sharedPreferences);
    }

    @Override
    public void load() {

    }

    @Override
    public void save() {

    }
}
