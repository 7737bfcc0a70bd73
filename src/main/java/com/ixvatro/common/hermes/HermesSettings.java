/*
 * Holds the guidance options that HermesControl reads in turnOn and initSoundSystem, loads them
 * from the profile's internal preferences at construction and writes them back on request.
 */
package com.ixvatro.common.hermes;

import com.ixvatro.efa.profile.ProfileManager;

public class HermesSettings {

	public float maxDeviationFromRoute = 100f;
	
	/**
	 * Compared with soundSettings in HermesControl.initSoundSystem, where the no-sound value
	 * creates no NoiseMaker.
	 */
	public static int SOUND_SETTINGS_NO_SOUND = 0;
	public static int SOUND_SETTINGS_VIBRATE = 1;
	public static int SOUND_SETTINGS_SPEECH = 2;

	public int soundSettings;
	public boolean speakWelcomeMessage;
	private String KEY_SOUND_SETTINGS = "HermesSettings.KeySoundSettings";
	private String KEY_SPEAK_WELCOME_MESSAGE = "HermesSettings.KeySpeakWelcomeMessage";
	//maximum distance stuff
	private String KEY_MAX_DEVIATION_FROM_ROUTE = "HermesSettings.MaxDeviationFromRoute";
	/**
	 * Neither read from nor written to the preferences.
	 */
	public String mapLocale = "de"; //default should be current locale ...
	
	public HermesSettings() {
		initFromUserPrefs();
	}
	
	public boolean initFromUserPrefs() {
		soundSettings = ProfileManager.getInstance().getInternalPrefs().getInt(KEY_SOUND_SETTINGS, SOUND_SETTINGS_SPEECH);
		speakWelcomeMessage = ProfileManager.getInstance().getInternalPrefs().getBoolean(KEY_SPEAK_WELCOME_MESSAGE, false);
		// The fallback is the current field value, which at construction is the 100 from the
		// initializer.
		maxDeviationFromRoute = ProfileManager.getInstance().getInternalPrefs().getFloat(KEY_MAX_DEVIATION_FROM_ROUTE, maxDeviationFromRoute);
        	
		return true;
	}
	
	public boolean writeToUserPrefs() {
		// Each key is committed on its own; && short-circuits, so after a failed commit the
		// remaining keys are not written and false is returned.
		boolean success= ProfileManager.getInstance().getInternalPrefs().edit().putInt(KEY_SOUND_SETTINGS, soundSettings).commit() 
		&& ProfileManager.getInstance().getInternalPrefs().edit().putBoolean(KEY_SPEAK_WELCOME_MESSAGE, speakWelcomeMessage).commit(); 
		success = success && ProfileManager.getInstance().getInternalPrefs().edit().putFloat(KEY_MAX_DEVIATION_FROM_ROUTE, maxDeviationFromRoute).commit(); 
		return success;
	}

	@Override
	public String toString() {
		return "HermesSettings [soundSettings=" + soundSettings + ", speakWelcomeMessage=" + speakWelcomeMessage + ", mapLocale=" + mapLocale + "]";
	}
	
}
