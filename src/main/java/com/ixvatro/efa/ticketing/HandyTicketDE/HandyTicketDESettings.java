package com.ixvatro.efa.ticketing.HandyTicketDE;

import android.content.SharedPreferences;

import com.ixvatro.efa.ticketing.TicketingSettings;

/**
 * HandyTicketDE account settings: the phone number (msisdn) and PIN the user activates with, and
 * the uid the server hands out on activation. load() runs from the super constructor, so the
 * fields carry no initialisers.
 */
public class HandyTicketDESettings extends TicketingSettings {
	private static final String KEY_MSISDN = "HandyTicketDE.msisdn";
	private static final String KEY_PIN = "HandyTicketDE.pin";
	private static final String KEY_UID = "HandyTicketDE.uid";

	/** version of the mservice request protocol and of the portal, sent with every request */
	private static final String VERSION = "1.0";
	private static final String PORTAL_VERSION = "1.0";

	private String msisdn;
	private String pin;
	private String uid;

	public HandyTicketDESettings(SharedPreferences preferences) {
		super(preferences);
	}

	@Override
	public void load() {
		msisdn = preferences.getString(KEY_MSISDN, null);
		pin = preferences.getString(KEY_PIN, null);
		uid = preferences.getString(KEY_UID, null);
	}

	@Override
	public void save() {
		preferences.edit().putString(KEY_MSISDN, msisdn).putString(KEY_PIN, pin).putString(KEY_UID, uid).commit();
	}

	public String getVersion() {
		return VERSION;
	}

	public String getPortalVersion() {
		return PORTAL_VERSION;
	}

	public String getMsisdn() {
		return msisdn;
	}

	public void setMsisdn(String msisdn) {
		this.msisdn = msisdn;
	}

	public String getPin() {
		return pin;
	}

	public void setPin(String pin) {
		this.pin = pin;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}
}
