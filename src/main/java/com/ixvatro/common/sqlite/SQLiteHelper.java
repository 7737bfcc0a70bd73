package com.ixvatro.common.sqlite;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * Runs SQL scripts, such as the schema and update assets of MDVDBHelper.
 */
public class SQLiteHelper {

	/**
	 * Executes the ';'-separated statements of script in one transaction. Returns false, with
	 * nothing applied, when one of them fails.
	 */
	public static boolean executeStatements(SQLiteDatabase db, String script) {
		db.beginTransaction();
		try {
			for (String statement : script.split(";")) {
				if (statement.trim().length() > 0) {
					db.execSQL(statement);
				}
			}
			db.setTransactionSuccessful();
			return true;
		} catch (SQLException ex) {
			Log.e("SQLiteHelper", "Statement failed: " + ex.getMessage());
			return false;
		} finally {
			db.endTransaction();
		}
	}
}
