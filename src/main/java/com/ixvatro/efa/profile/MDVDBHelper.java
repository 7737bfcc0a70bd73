/*
 * Opens a named private SQLite file and brings it to a target version using SQL scripts from the
 * app's assets. On the first open it runs create_<name>.sql. On later opens it runs one update
 * script per version step. The open database is shared through getDatabase.
 */
package com.ixvatro.efa.profile;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.ixvatro.common.sqlite.SQLiteHelper;
import com.ixvatro.common.util.TextHelper;

import org.acra.ErrorReporter;

public class MDVDBHelper {
	protected SQLiteDatabase database;
	protected String databaseName;
	protected Context context;
	/**
	 * Version the schema scripts produce. It is stored as the database's user version once a
	 * script succeeds.
	 */
	protected final int currentVersion;

	public MDVDBHelper(Context context, String databaseName, int currentVersion) {
		this.context = context;
		this.databaseName = databaseName;
		this.currentVersion = currentVersion;
	}

	/**
	 * If the file cannot be opened, the database stays null and no create or update runs.
	 */
	public void prepareDatabase() {
		database = null;
		try {
			database = context.openOrCreateDatabase(databaseName + ".db", Context.MODE_PRIVATE, null);
		} catch (SQLiteException ex) {
			ErrorReporter.getInstance().handleException(ex);
			Log.i("ProfileManager", "Could not access or create profile database!");
			return;
		}
		// SQLite reports version 0 for a file that has never been set up, which picks the create
		// path.
		if (database.getVersion() == 0) {
			createDatabase();
		} else {
			checkForUpdates();
		}
	}
	
	/**
	 * On any failure the file is closed and deleted and the database left null, so the next
	 * prepareDatabase starts from an empty file rather than a half-built schema.
	 */
	protected void createDatabase() {
		boolean isCreated = false;

		try {
			String createTables = TextHelper.readAssetTextFile(context, "create_" + databaseName + ".sql");
			if (SQLiteHelper.executeStatements(database, createTables)) {
				database.setVersion(currentVersion);
				isCreated = true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		if (!isCreated) {
			Log.e("ProfileManager", "Could not create profile database!");
			database.close();
			database = null;
			context.deleteDatabase(databaseName + ".db");
		}
	}
	
	/**
	 * Only upgrades are handled; an installed version at or above the target is left as it is.
	 */
	protected void checkForUpdates() {
		int installedVersion = database.getVersion();
		if (installedVersion < currentVersion) {
			try {
				// Runs one script per version step. For example, name profile going from 1 to 3
				// runs update_profile_1_2.sql, then update_profile_2_3.sql. A failed script or an
				// exception stops the remaining steps.
				for (int i = installedVersion; i < currentVersion; i++) {
					String updateTables = TextHelper.readAssetTextFile(context, "update_" + databaseName + "_" + (i)
							+ "_" + (i + 1) + ".sql");

					if (!SQLiteHelper.executeStatements(database, updateTables)) {
						Log.e("ProfileManager", "Update of database failed!");
						break;
					}
					// Each step is recorded, so no script runs a second time.
					database.setVersion(i + 1);
				}
			} catch (Exception ex) {
				// An exception leaves the version at the last step that succeeded, so that step's
				// next script runs on the next open.
				Log.e("ProfileManager", "Update of database failed!");
			}
		}
	}
	
	/**
	 * Returns null when opening or creating failed.
	 */
	public SQLiteDatabase getDatabase() {
		return database;
	}
}
