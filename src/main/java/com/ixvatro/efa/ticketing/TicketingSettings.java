/*
 * Base for settings kept in SharedPreferences; load runs inside the constructor, before any
 * subclass field initializers.
 */
package com.ixvatro.efa.ticketing;

import android.content.SharedPreferences;

public abstract class TicketingSettings {
    protected SharedPreferences preferences;

    public TicketingSettings(SharedPreferences preferences) {
        this.preferences = preferences;
        load();
    }

    //load settings
    public abstract void load();
    //save settings
    public abstract void save();
}
