/*
 * Central access to the user's travel profile. It holds three SharedPreferences files: saved
 * settings, a working copy used for the current search, and internal client state. Alongside them
 * sits a ProfileDBHelper for favorite and recent stops and trips. resetCurrentPreferences copies
 * saved settings into the working copy, commitCurrentPreferences copies them back, and request
 * parameters are built from the working copy. init seeds defaults and must run on an instance
 * built with a context before the working copy is read. The favorite and history methods forward
 * to the database helper, so they need an instance built with createDatabase true.
 */
package com.ixvatro.efa.profile;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Odv;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ProfileManager {
	/**
	 * Only getInstance(Context, boolean) stores into this slot.
	 */
	private static ProfileManager instance = null;
	/**
	 * Caps applied right after a recent stop or recent trip is inserted.
	 */
	private static int MAX_LAST_ODVS = 25;
	private static int MAX_LAST_TRIPS = 25;
	private static int MAX_FAVORITE_ODVS = 10;
	private static int MAX_FAVORITE_TRIPS = 10;
	
	public static final String MY_PREFERENCES_NAME = "MyJPSettings";
	public static final String CURRENT_PREFERENCES_NAME = "CurrentJPSettings";
	public static final String CLIENT_STATE_PREFERENCES_NAME = "CompanionStatePreferences";
	public static final String FAVORITE_LIST_PREFERENCE_KEY  = "FavoriteListPreference";
	public static final String DISRUPTION_FILTER_PREFERENCE_KEY = "DisruptionFilterPreference";
	
	/**
	 * Returns the shared instance if there is one; otherwise builds a new one with no context and
	 * no database that is not stored, so its preferences and helper are null.
	 */
	public static ProfileManager getInstance() {
		return instance != null ? instance : new ProfileManager(null, false);
	}	

	/**
	 * The first call through here also opens the profile database.
	 */
	public static ProfileManager getInstance(Context context) {
		return getInstance(context, true);
	}
	
	/**
	 * Arguments only count on the first call; later calls return the existing instance whatever
	 * context or flag is passed.
	 */
	public static ProfileManager getInstance(Context context, boolean createDatabase) {
		if (instance == null) {
			instance = new ProfileManager(context, createDatabase);
		}
		return instance;
	}

	/**
	 * Working copy read by every parameter builder; null when the instance was built without a
	 * context.
	 */
	private SharedPreferences currentPrefs;
	private Context context;
	/**
	 * Stays null when built without a database, so the forwarding methods below then throw.
	 */
	private ProfileDBHelper dbHelper = null;

	/**
	 * Saved settings, the source for resetCurrentPreferences and the target of
	 * commitCurrentPreferences.
	 */
	private SharedPreferences myPrefs = null;

	/**
	 * Internal client state such as the active system key.
	 */
	private SharedPreferences statePrefs;

	public ProfileManager(Context context, boolean createDatabase) {
		this.context = context;
		if (createDatabase) {
			// Opens or sets up the profile database at version 3.
			dbHelper = new ProfileDBHelper(context, "profile", 3);
			dbHelper.prepareDatabase();
		}
		if (context != null) {
			myPrefs = context.getSharedPreferences(MY_PREFERENCES_NAME, Context.MODE_PRIVATE);
			currentPrefs = context.getSharedPreferences(CURRENT_PREFERENCES_NAME, Context.MODE_PRIVATE);
			statePrefs = context.getSharedPreferences(CLIENT_STATE_PREFERENCES_NAME, Context.MODE_PRIVATE);
		}
	}

	/**
	 * Adds four fixed flags, then every working-copy entry as a string, so a stored key equal to a
	 * flag name overrides that flag.
	 */
	public void addDepartureParameter(final HashMap<String, String> params) {
		params.put("itOptionsActive", "1");
		params.put("ptOptionsActive", "1");
		params.put("imparedOptionsActive", "1");
		params.put("excludedMeans", "checkbox");
		Map<String, Object> map = (Map<String, Object>) currentPrefs.getAll();
		Set<String> keys = map.keySet();
		for (Iterator<String> i = keys.iterator(); i.hasNext();) {
			String key = i.next();
			String value = map.get(key).toString();
			params.put(key, value);
		}
	}

	/**
	 * Filled like addDepartureParameter, then each key in ignoreParams is removed. That can drop
	 * fixed flags too: passing {"excludedMeans"} removes that flag.
	 */
	public void addTripParameter(final HashMap<String, String> params, String[] ignoreParams) {
		params.put("itOptionsActive", "1");
		params.put("ptOptionsActive", "1");
		params.put("imparedOptionsActive", "1");
		params.put("excludedMeans", "checkbox");
		Map<String, Object> map = (Map<String, Object>) currentPrefs.getAll();
		Set<String> keys = map.keySet();
		for (Iterator<String> i = keys.iterator(); i.hasNext();) {
			String key = i.next();
			String value = map.get(key).toString();
			params.put(key, value);
		}
		if (ignoreParams != null) {
			for (String key : ignoreParams) {
				params.remove(key);
			}
		}
	}

	public void clearHistory() {
		dbHelper.clearLastOdvs();
		dbHelper.clearLastTrips();
	}

	/**
	 * The saved file is cleared first, so keys missing from the working copy are lost from the
	 * saved settings.
	 */
	public void commitCurrentPreferences() {
		copyPreferences(currentPrefs, myPrefs, false);
	}

	/**
	 * Copies Boolean, Integer and String values only; Long, Float and set values are skipped. With
	 * keepExistingValues false the target is emptied first; otherwise matching keys are
	 * overwritten and the rest kept.
	 */
	protected void copyPreferences(SharedPreferences fromPrefs, SharedPreferences toPrefs, boolean keepExistingValues) {
		if (!keepExistingValues) {
			toPrefs.edit().clear().commit();
		}
		Map<String, Object> map = (Map<String, Object>) fromPrefs.getAll();
		Set<String> keys = map.keySet();
		for (Iterator<String> i = keys.iterator(); i.hasNext();) {
			String key = i.next();
			Object value = map.get(key);
			if (value instanceof Boolean) {
				toPrefs.edit().putBoolean(key, (Boolean) value).commit();
			} else {
				if (value instanceof Integer) {
					toPrefs.edit().putInt(key, (Integer) value).commit();
				} else {
					if (value instanceof String) {
						toPrefs.edit().putString(key, value.toString()).commit();
					}
				}
			}
		}
	}

	/**
	 * Falls back to Efa1 when nothing is stored or reading fails, for example when the stored
	 * value is not a string or the state preferences are null.
	 */
	public String getActiveEfaKey() {
		String efaKey = null;
		try {
			efaKey = getStatePreference("Efa.ActiveSystem.Key");
		} catch (Exception e) {
		}
		if (efaKey == null) {
			efaKey = "Efa1";
		}
		return efaKey;

	}

	/**
	 * Same content as addDepartureParameter as a query string; every pair ends with '&', and a
	 * working-copy key equal to a fixed flag appears twice.
	 */
	public String getDepartureParameterString() {
		String depParams = "";
		depParams += "itOptionsActive=1&";
		depParams += "ptOptionsActive=1&";
		depParams += "imparedOptionsActive=1&";
		depParams += "excludedMeans=checkbox&";
		Map<String, Object> map = (Map<String, Object>) currentPrefs.getAll();
		Set<String> keys = map.keySet();
		for (Iterator<String> i = keys.iterator(); i.hasNext();) {
			String key = i.next();
			String value = map.get(key).toString();
			depParams += key + "=" + value + "&";
		}
		return depParams;
	}
	
	/**
	 * This and the getters below hand back whatever lists the database helper builds.
	 */
	public ArrayList<FavoriteOdv> getFavoriteOdvs() {
		return dbHelper.getFavoriteOdvs();
	}

	public ArrayList<FavoriteConnection> getFavoriteTrips() {
		return dbHelper.getFavoriteTrips();
	}

	public ArrayList<Odv> getLastOdvs() {
		return dbHelper.getLastOdvs();
	}

	public ArrayList<Connection> getLastTrips() {
		return dbHelper.getLastTrips();
	}

	public SharedPreferences getMyPreferences() {
		return myPrefs;
	}
	
	public SharedPreferences getPrefs() {
		return currentPrefs;
	}
	
	public SharedPreferences getInternalPrefs() {
		return statePrefs;
	}

	public String getStatePreference(String key) {
		return statePrefs.getString(key, null);
	}

	/**
	 * Builds the same text as getDepartureParameterString.
	 */
	public String getTripParameterString() {
		String tripParams = "";
		tripParams += "itOptionsActive=1&";
		tripParams += "ptOptionsActive=1&";
		tripParams += "imparedOptionsActive=1&";
		tripParams += "excludedMeans=checkbox&";
		Map<String, Object> map = (Map<String, Object>) currentPrefs.getAll();
		Set<String> keys = map.keySet();
		for (Iterator<String> i = keys.iterator(); i.hasNext();) {
			String key = i.next();
			String value = map.get(key).toString();
			tripParams += key + "=" + value + "&";
		}
		return tripParams;
	}

	/**
	 * Keeps only the working-copy settings that differ from their defaults; keys not named here
	 * are ignored. Values are compared as strings: with a default walk time of 20, a stored 20 is
	 * dropped and 25 is kept, and exclMOT_5=1 is kept while exclMOT_5=0 is dropped.
	 */
	public HashMap<String, String> getChangedParameters() {
		HashMap<String, String> changedSettings = new HashMap<String, String>();
		Map<String, Object> map = (Map<String, Object>) currentPrefs.getAll();
		Set<String> keys = map.keySet();
		for (Iterator<String> i = keys.iterator(); i.hasNext();) {
			String key = i.next();
			String value = map.get(key).toString();
			if (key.startsWith("exclMOT_")) {
				if (!value.equals("0")) {
					changedSettings.put(key, value);
				}
			} else if (key.equals("changeSpeed")) {
				if (!value.equals("normal")) {
					changedSettings.put(key, value);
				}		
			} else if (key.equals("trITMOTvalue100")) {
				if (!value.equals(AppConfig.getInstance().Settings_DefaultMaxWalkTime + "")) {
					changedSettings.put(key, value);
				}
			} else if (key.equals("trITMOTvalue101")) {
				if (!value.equals(AppConfig.getInstance().Settings_DefaultMaxCycleTime + "")) {
					changedSettings.put(key, value);
				}				
			} else if (key.equals("routeType")) {
				if (!value.equals(AppConfig.getInstance().Settings_DefaultRouteType)) {
					changedSettings.put(key, value);
				}												
			} else if (key.equals("lineRestriction")) {
				if (!value.equals(AppConfig.getInstance().Settings_DefaultLineRestriction + "")) {
					changedSettings.put(key, value);
				}												
			} else if (key.equals("bikeTakeAlong")) {
				if (!value.equals("0")) {
					changedSettings.put(key, value);
				}												
			} else if (key.equals("cycleType")) {
				if (!value.equals(AppConfig.getInstance().Settings_DefaultCycleType + "")) {
					changedSettings.put(key, value);
				}					
			} else if (key.equals("noSolidStairs")) {
				if (!value.equals("0")) {
					changedSettings.put(key, value);
				}					
			} else if (key.equals("noEscalators")) {
				if (!value.equals("0")) {
					changedSettings.put(key, value);
				}					
			} else if (key.equals("noElevators")) {
				if (!value.equals("0")) {
					changedSettings.put(key, value);
				}					
			} else if (key.equals("wheelchair")) {
				if (!value.equals("0")) {
					changedSettings.put(key, value);
				}					
			}
		}
		return changedSettings;
	}

	/**
	 * Reads the changes through getInstance(), the shared instance, but takes display strings from
	 * this instance's context. Returns "" when nothing changed; otherwise it returns the label
	 * followed by the parts in a fixed order.
	 */
	public String getChangedSettingsText() {
		String changedSettingsText = "";
		HashMap<String, String> changedSettings = getInstance().getChangedParameters();
		if (changedSettings.size() > 0) {
			changedSettingsText = context.getString(R.string.changed_settings_label) + " ";
			
			// Probes exclMOT_0 to exclMOT_198, so excluded modes are listed in ascending number
			// and higher numbers never show.
			for (int i = 0; i < 199; i++) {
				if (changedSettings.containsKey("exclMOT_" + i)) {
					changedSettingsText += I18n.get("Settings_exclMOT_" + i) + ", ";
				}
			}
						
			if (changedSettings.containsKey("wheelchair")) {
				changedSettingsText += context.getString(R.string.restriction_need_wheelchair_access) + ", ";
			}	
			
			if (changedSettings.containsKey("noSolidStairs")) {
				changedSettingsText += context.getString(R.string.restriction_no_solid_stairs) + ", ";
			}	

			if (changedSettings.containsKey("noEscalators")) {
				changedSettingsText += context.getString(R.string.restriction_no_escalators) + ", ";
			}									
		
			if (changedSettings.containsKey("noElevators")) {
				changedSettingsText += context.getString(R.string.restriction_no_elevators) + ", ";
			}									
			
			String value;		
			if (changedSettings.containsKey("cycleType")) {
				value = changedSettings.get("cycleType");
				// A cycle type other than these three adds nothing; the line and route blocks
				// below work the same way.
				if (value.equals("100")) {
					changedSettingsText += context.getString(R.string.cycle_type_100) + ", ";
				} else if (value.equals("101")) {
					changedSettingsText += context.getString(R.string.cycle_type_101) + ", ";
				} else if (value.equals("102")) {
					changedSettingsText += context.getString(R.string.cycle_type_102) + ", ";
				}							
			}	
			if (changedSettings.containsKey("bikeTakeAlong")) {
				changedSettingsText += context.getString(R.string.bike_take_along) + ", ";
			}									
			
			if (changedSettings.containsKey("lineRestriction")) {
				value = changedSettings.get("lineRestriction");
				if (value.equals("400")) {
					changedSettingsText += context.getString(R.string.all_lines) + ", ";
				} else if (value.equals("401")) {
					changedSettingsText += context.getString(R.string.all_lines_without_ice) + ", ";
				} else if (value.equals("403")) {
					changedSettingsText += context.getString(R.string.local_traffic_only) + ", ";
				}						
			}
			
			if (changedSettings.containsKey("routeType")) {
				value = changedSettings.get("routeType");
				if (value.equals("LEASTTIME")) {
					changedSettingsText += context.getString(R.string.least_time) + ", ";
				} else if (value.equals("LEASTINTERCHANGE")) {
					changedSettingsText += context.getString(R.string.least_interchange) + ", ";					
				} else if (value.equals("LEASTWALKING")) {
					changedSettingsText += context.getString(R.string.least_walking) + ", ";					
				} else if (value.equals("LEASTCOST")) {
					changedSettingsText += context.getString(R.string.least_cost) + ", ";					
				}																							
			}
				
			if (changedSettings.containsKey("trITMOTvalue101")) {
				value = changedSettings.get("trITMOTvalue101");
				changedSettingsText += context.getString(R.string.cycle_time_title) + " " + value + ", ";				
			}
			
			if (changedSettings.containsKey("trITMOTvalue100")) {
				value = changedSettings.get("trITMOTvalue100");
				changedSettingsText += context.getString(R.string.walk_time_title) + " " + value + ", ";				
			}							
			
			if (changedSettings.containsKey("changeSpeed")) {
				// The title is appended before the value is checked, so an unmatched value leaves
				// the title with no value after it.
				changedSettingsText += context.getString(R.string.walk_speed_title) + " ";				
				value = changedSettings.get("changeSpeed");
				if (value.equals("slow")) {
					changedSettingsText += context.getString(R.string.slow) + ", ";
				} else if (value.equals("normal")) {
					changedSettingsText += context.getString(R.string.normal) + ", ";
				} else if (value.equals("fast")) {
					changedSettingsText += context.getString(R.string.fast) + ", ";
				}										
			}
		
			// Drops the separator after the last part, so "Label A, B, " becomes "Label A, B".
			if ((changedSettingsText.length() > 0) && changedSettingsText.endsWith(", ")) {
				changedSettingsText = changedSettingsText.substring(0, changedSettingsText.length() - 2);
			}
		}
		return changedSettingsText;
	}
	
	/**
	 * Seeds defaults only for keys not yet present, so user choices survive, then rebuilds the
	 * working copy from saved settings.
	 */
	public void init() {				
		// initialize default excluded mots
		String defaultExcludedMots = AppConfig.getInstance().Mot_DefaultExcluded;
		if (defaultExcludedMots != null) {
			// For example, "4,5" marks exclMOT_4 and exclMOT_5 as excluded with the value 1. Parts
			// are not trimmed, so "4, 5" yields the key "exclMOT_ 5".
			String[] mots = defaultExcludedMots.split(",");
			for (int i = 0; i < mots.length; i++) {
				String key = "exclMOT_" + mots[i];
				if (!myPrefs.contains(key)) {
					myPrefs.edit().putInt(key, 1).commit();
				}
			}
		}
		
		// initialize max walking time
		if (!myPrefs.contains("trITMOTvalue100")) {
			myPrefs.edit().putInt("trITMOTvalue100", AppConfig.getInstance().Settings_DefaultMaxWalkTime).commit();
		}
		
		// initialize AppCache setting;
		if (!statePrefs.contains("AppCache.Enabled")) {
			statePrefs.edit().putString("AppCache.Enabled", "true").commit();
		}
								
		if (!statePrefs.contains("Efa.ActiveSystem.Key")) {
			statePrefs.edit().putString("Efa.ActiveSystem.Key", "Efa1").commit();
		}

		// initialize use of ProxFootSearch;
		if (!myPrefs.contains("useProxFootSearch")) {
			myPrefs.edit().putBoolean("useProxFootSearch", AppConfig.getInstance().Settings_DefaultUseProxFootSearch).commit();
		}

		// The working copy now matches the saved settings, including the defaults just seeded.
		resetCurrentPreferences();
	}

	public boolean isFavoriteOdv(Odv odv) {
		return dbHelper.containsFavoriteOdv(odv);
	}

	public boolean isFavoriteTrip(Connection conn) {
		return dbHelper.containsFavoriteTrip(conn);
	}

	public boolean isLastTrip(Connection conn) {
		return dbHelper.isLastTrip(conn.getOrigin(), conn.getDestination());
	}

	/**
	 * A mode is excluded only when its working-copy value is exactly 1; a missing key counts as
	 * allowed.
	 */
	public boolean isMOTAllowed(int mot) {
		boolean isMOTrestricted = currentPrefs.getInt("exclMOT_" + mot, 0) == 1; 
		return !isMOTrestricted;
	}
	
	public void removeFavoriteOdv(Odv odv) {
		dbHelper.removeFavoriteOdv(odv);
	}

	public void removeFavoriteTrips(Connection conn) {
		dbHelper.removeFavoriteTrip(conn);
	}

	public void removeLastOdv(Odv odv) {
		dbHelper.removeLastOdv(odv);
	}

	public void removeLastTrips(Connection conn) {
		dbHelper.removeLastTrip(conn);
	}

	public void removeStatePreference(String key) {
		statePrefs.edit().remove(key).commit();
	}

	/**
	 * Throws away unsaved working-copy changes.
	 */
	public void resetCurrentPreferences() {
		copyPreferences(myPrefs, currentPrefs, false);
	}
	
	public void setActiveEfaKey(String efaKey) {
		statePrefs.edit().putString("Efa.ActiveSystem.Key", efaKey).commit();
	}

	/**
	 * Handles Boolean, String, Integer, Long and Float. Any other type or null returns false
	 * without writing; otherwise it returns the commit result. Long and Float values never reach
	 * the working copy, because copyPreferences skips them.
	 */
	public boolean setMyPreference(String key, Object value) {
		if (value instanceof Boolean) {
			return myPrefs.edit().putBoolean(key, (Boolean) value).commit();
		} else {
			if (value instanceof String) {
				return myPrefs.edit().putString(key, (String) value).commit();
			} else {
				if (value instanceof Integer) {
					return myPrefs.edit().putInt(key, (Integer) value).commit();
				} else {
					if (value instanceof Long) {
						return myPrefs.edit().putLong(key, (Long) value).commit();
					} else if (value instanceof Float) {
						return myPrefs.edit().putFloat(key, (Float) value).commit();
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * A null key is rejected before anything is written.
	 */
	public void setStatePreference(String key, String value) {
		if (key == null)
		{
			throw new IllegalStateException("A null key will corrupt the preference file!");
		}
		statePrefs.edit().putString(key, value).commit();
	}
	
	/**
	 * Stops tagged DONT_SAVE_IN_PROFILE are never stored as favorites.
	 */
	public void updateFavoriteOdv(Odv odv, String label) {		
		if (!odv.getTags().contains("DONT_SAVE_IN_PROFILE")) {
			dbHelper.insertOrUpdateFavoriteOdv(odv, label);
		}
	}

	public void updateFavoriteOdvs(ArrayList<FavoriteOdv> favoriteOdvs) {
		dbHelper.replaceFavoriteOdvs(favoriteOdvs);
	}

	public void updateFavoriteTrip(Odv origin, Odv destination, String label) {
		dbHelper.insertOrUpdateFavoriteTrip(origin, destination, label);
	}

	public void updateFavoriteTrips(ArrayList<FavoriteConnection> favoriteTrips) {
		dbHelper.replaceFavoriteTrips(favoriteTrips);
	}

	/**
	 * Uses the same tag check; after the insert, history is trimmed to MAX_LAST_ODVS (25) entries.
	 */
	public void updateLastOdv(Odv odv) {
		if (!odv.getTags().contains("DONT_SAVE_IN_PROFILE")) {
			dbHelper.insertOrUpdateLastOdv(odv);
			dbHelper.removeExcessiveLastOdvs(MAX_LAST_ODVS);
		}
	}

	/**
	 * A null origin stands for the global current location and is copied.
	 */
	public void updateLastTrip(Odv origin, Odv destination) {
		
		Odv odv = origin;
		if (odv == null) {
			odv = GlobalDataManager.getInstance().getCurrentOdv().copy();
		}

		// A current-position origin is saved from a copy with its coordinates set to 0,0, so the
		// caller's object keeps its real coordinates.
		if (odv.getType().equals(Odv.TYPE_ODV_CURRENT_POSITION)) {
			odv = odv.copy();
			odv.setCoords(0.0, 0.0);
		}
				
		dbHelper.insertOrUpdateLastTrip(odv, destination);
		// History is then trimmed to MAX_LAST_TRIPS (25) entries.
		dbHelper.removeExcessiveLastTrips(MAX_LAST_TRIPS);
	}

	/**
	 * Handles current position like updateLastTrip, but the origin must not be null and no cap is
	 * applied.
	 */
	public void updateMyTrip(Odv origin, Odv destination, String label) {
		Odv odv = origin;
		if (origin.getType().equals(Odv.TYPE_ODV_CURRENT_POSITION)) {
			odv = origin.copy();
			odv.setCoords(0.0, 0.0);
		}
		dbHelper.insertOrUpdateFavoriteTrip(odv, destination, label);
	}
	

	public ProfileDBHelper getDbHelper() {
		return dbHelper;
	}		
	
	/**
	 * Replaces the helper that every database call above goes through.
	 */
	public void setDbHelper(ProfileDBHelper dbHelper) {
		this.dbHelper = dbHelper;
	}

	public void setMobileCommunityID(String mobileCommunityID) {		
		statePrefs.edit().putString("MobileCommunityUserID", mobileCommunityID).commit();
	}

	public String getMobileCommunityID() {
		return statePrefs.getString("MobileCommunityUserID", null);
	}

	public void removeMobileCommunityID() {
		statePrefs.edit().remove("MobileCommunityUserID").commit();
	}
	

}
