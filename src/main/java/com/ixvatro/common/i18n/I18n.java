package com.ixvatro.common.i18n;

import android.app.ActivityThread;
import android.app.Application;
import android.util.Log;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * The app's own text table. setLanguage loads the asset i18n/strings_&lt;language&gt;.properties
 * (UTF-8, key=value) of the running application; get returns the text of a key, or the key itself
 * when the table has none.
 */
public class I18n {
	private static final String LOG_TAG = "I18n";
	private static volatile Properties strings = new Properties();
	private static String language = null;

	public static synchronized void setLanguage(String language) {
		if (language == null || language.equals(I18n.language))
			return;
		Properties loaded = new Properties();
		try {
			Application app = ActivityThread.currentApplication();
			InputStream in = app.getAssets().open("i18n/strings_" + language + ".properties");
			try {
				loaded.load(new InputStreamReader(in, "UTF-8"));
			} finally {
				in.close();
			}
			strings = loaded;
			I18n.language = language;
		} catch (Exception e) {
			Log.e(LOG_TAG, "Cannot load the strings of language " + language + ": " + e);
		}
	}

	public static String get(String key) {
		String value = strings.getProperty(key);
		return value != null ? value : key;
	}

	public static boolean has(String key) {
		return strings.getProperty(key) != null;
	}
}
