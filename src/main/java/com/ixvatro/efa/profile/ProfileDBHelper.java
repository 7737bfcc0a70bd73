/*
 * Stores the profile's stops and trips in four tables on the database handle from MDVDBHelper.
 * putOdv and readOdv map an Odv to a set of columns, with no prefix for stop tables and "o_"/"d_"
 * for the two ends of a trip. Rows are matched on type, id and name only, through ODV_MATCH and
 * TRIP_MATCH. Favourites are ordered by pos. Recent entries are ordered by rowid descending, and
 * because they are deleted before being inserted again, the newest one comes first.
 */
package com.ixvatro.efa.profile;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.ixvatro.efa.basic.Odv;

import java.util.ArrayList;

/**
 * The profile database: favourite stops and trips in the user's order, and the recent stops and
 * trips, newest first. Its tables are created by the asset create_profile.sql.
 */
public class ProfileDBHelper extends MDVDBHelper {
	/** An odv is the same stop when its type, id and name match ("IS" also matches nulls). */
	private static final String ODV_MATCH = "type IS ? AND id IS ? AND name IS ?";
	/**
	 * Placeholders in the order tripArgs fills them: origin type, id, name, then destination type,
	 * id, name.
	 */
	private static final String TRIP_MATCH = "o_type IS ? AND o_id IS ? AND o_name IS ? AND d_type IS ? AND d_id IS ? AND d_name IS ?";

	public ProfileDBHelper(Context context, String databaseName, int currentVersion) {
		super(context, databaseName, currentVersion);
	}

	/**
	 * The prefix picks the column set, so with "o_" the coordinates go to "o_x" and "o_y".
	 */
	private static void putOdv(ContentValues values, String prefix, Odv odv) {
		values.put(prefix + "id", odv.getID());
		values.put(prefix + "name", odv.getName());
		values.put(prefix + "type", odv.getType());
		values.put(prefix + "map_name", odv.getMapName());
		values.put(prefix + "x", odv.getCoordX());
		values.put(prefix + "y", odv.getCoordY());
		values.put(prefix + "omc", odv.getOmc());
		values.put(prefix + "place_id", odv.getPlaceID());
		values.put(prefix + "place_name", odv.getPlaceName());
		values.put(prefix + "pool_index", odv.getPoolIndex());
	}

	/**
	 * Fills the object it is given and returns that same object, so callers can pass a FavoriteOdv
	 * and cast the result back.
	 */
	private static Odv readOdv(Cursor c, String prefix, Odv odv) {
		odv.setID(c.getString(c.getColumnIndexOrThrow(prefix + "id")));
		odv.setName(c.getString(c.getColumnIndexOrThrow(prefix + "name")));
		odv.setType(c.getString(c.getColumnIndexOrThrow(prefix + "type")));
		odv.setMapName(c.getString(c.getColumnIndexOrThrow(prefix + "map_name")));
		odv.setCoords(c.getDouble(c.getColumnIndexOrThrow(prefix + "x")), c.getDouble(c.getColumnIndexOrThrow(prefix + "y")));
		odv.setOmc(c.getInt(c.getColumnIndexOrThrow(prefix + "omc")));
		odv.setPlaceID(c.getInt(c.getColumnIndexOrThrow(prefix + "place_id")));
		odv.setPlaceName(c.getString(c.getColumnIndexOrThrow(prefix + "place_name")));
		odv.setPoolIndex(c.getInt(c.getColumnIndexOrThrow(prefix + "pool_index")));
		return odv;
	}

	private static String[] odvArgs(Odv odv) {
		// The order must match the placeholders of ODV_MATCH: type, id, name.
		return new String[] { odv.getType(), odv.getID(), odv.getName() };
	}

	private static String[] tripArgs(Odv origin, Odv destination) {
		return new String[] { origin.getType(), origin.getID(), origin.getName(), destination.getType(),
				destination.getID(), destination.getName() };
	}

	private int nextPosition(String table) {
		// An empty table gives MAX(pos) = NULL, COALESCE turns it into -1, and the result is 0;
		// with positions 0 to 2 it returns 3.
		Cursor c = database.rawQuery("SELECT COALESCE(MAX(pos), -1) + 1 FROM " + table, null);
		try {
			c.moveToFirst();
			return c.getInt(0);
		} finally {
			c.close();
		}
	}

	/** Binds each null as NULL, which the query methods' string arguments cannot carry. */
	private boolean exists(String table, String where, String[] args) {
		SQLiteStatement st = database.compileStatement("SELECT COUNT(*) FROM " + table + " WHERE " + where);
		try {
			// SQLite parameter indexes start at 1, so the argument at i is bound to i + 1.
			for (int i = 0; i < args.length; i++) {
				if (args[i] == null) {
					st.bindNull(i + 1);
				} else {
					st.bindString(i + 1, args[i]);
				}
			}
			return st.simpleQueryForLong() > 0;
		} finally {
			st.close();
		}
	}

	private static ContentValues tripValues(Odv origin, Odv destination) {
		ContentValues values = new ContentValues();
		putOdv(values, "o_", origin);
		putOdv(values, "d_", destination);
		return values;
	}

	public ArrayList<FavoriteOdv> getFavoriteOdvs() {
		ArrayList<FavoriteOdv> result = new ArrayList<FavoriteOdv>();
		// Ordered by pos ascending, the order replaceFavoriteOdvs wrote.
		Cursor c = database.query("favorite_odvs", null, null, null, null, null, "pos");
		while (c.moveToNext()) {
			// The cast works because readOdv returns the FavoriteOdv passed in.
			FavoriteOdv odv = (FavoriteOdv) readOdv(c, "", new FavoriteOdv());
			odv.setLabel(c.getString(c.getColumnIndexOrThrow("label")));
			odv.setPinned(c.getInt(c.getColumnIndexOrThrow("pinned")) != 0);
			result.add(odv);
		}
		c.close();
		return result;
	}

	public ArrayList<FavoriteConnection> getFavoriteTrips() {
		ArrayList<FavoriteConnection> result = new ArrayList<FavoriteConnection>();
		Cursor c = database.query("favorite_trips", null, null, null, null, null, "pos");
		while (c.moveToNext()) {
			FavoriteConnection conn = new FavoriteConnection(readOdv(c, "o_", new Odv()), readOdv(c, "d_", new Odv()),
					c.getString(c.getColumnIndexOrThrow("label")));
			conn.setPinned(c.getInt(c.getColumnIndexOrThrow("pinned")) != 0);
			result.add(conn);
		}
		c.close();
		return result;
	}

	public ArrayList<Odv> getLastOdvs() {
		ArrayList<Odv> result = new ArrayList<Odv>();
		// SQLite gives a new row a rowid above every row still in the table, so descending rowid
		// lists the latest insert first.
		Cursor c = database.query("last_odvs", null, null, null, null, null, "rowid DESC");
		while (c.moveToNext()) {
			result.add(readOdv(c, "", new Odv()));
		}
		c.close();
		return result;
	}

	public ArrayList<Connection> getLastTrips() {
		ArrayList<Connection> result = new ArrayList<Connection>();
		Cursor c = database.query("last_trips", null, null, null, null, null, "rowid DESC");
		while (c.moveToNext()) {
			result.add(new Connection(readOdv(c, "o_", new Odv()), readOdv(c, "d_", new Odv())));
		}
		c.close();
		return result;
	}

	public boolean containsFavoriteOdv(Odv odv) {
		return exists("favorite_odvs", ODV_MATCH, odvArgs(odv));
	}

	public boolean containsFavoriteTrip(Connection conn) {
		return exists("favorite_trips", TRIP_MATCH, tripArgs(conn.getOrigin(), conn.getDestination()));
	}

	public boolean isLastTrip(Odv origin, Odv destination) {
		return exists("last_trips", TRIP_MATCH, tripArgs(origin, destination));
	}

	/** A stop already saved gets the new label and keeps its place; a new one goes last. */
	public void insertOrUpdateFavoriteOdv(Odv odv, String label) {
		ContentValues values = new ContentValues();
		values.put("label", label);
		// The update changes only the label; if it matched no row, the same values get the stop's
		// columns and the next pos, and are inserted as a new row. pinned is not written here.
		if (database.update("favorite_odvs", values, ODV_MATCH, odvArgs(odv)) == 0) {
			putOdv(values, "", odv);
			values.put("pos", nextPosition("favorite_odvs"));
			database.insert("favorite_odvs", null, values);
		}
	}

	public void insertOrUpdateFavoriteTrip(Odv origin, Odv destination, String label) {
		ContentValues values = new ContentValues();
		values.put("label", label);
		if (database.update("favorite_trips", values, TRIP_MATCH, tripArgs(origin, destination)) == 0) {
			// The trip's o_ and d_ columns are added beside the label, which is already in the
			// values.
			values.putAll(tripValues(origin, destination));
			values.put("pos", nextPosition("favorite_trips"));
			database.insert("favorite_trips", null, values);
		}
	}

	/** The stop moves to the top of the recent stops. */
	public void insertOrUpdateLastOdv(Odv odv) {
		// Deleting first and inserting again gives the stop a fresh, highest rowid, which moves it
		// to the top of getLastOdvs.
		removeLastOdv(odv);
		ContentValues values = new ContentValues();
		putOdv(values, "", odv);
		database.insert("last_odvs", null, values);
	}

	public void insertOrUpdateLastTrip(Odv origin, Odv destination) {
		// Same move to the top as for stops: the old row is deleted and a new one gets the highest
		// rowid.
		database.delete("last_trips", TRIP_MATCH, tripArgs(origin, destination));
		database.insert("last_trips", null, tripValues(origin, destination));
	}

	/** Stores the given stops, in their order, in place of all favourite stops. */
	public void replaceFavoriteOdvs(ArrayList<FavoriteOdv> odvs) {
		// If an insert throws, endTransaction runs without setTransactionSuccessful, so the delete
		// is rolled back and the old favourites stay.
		database.beginTransaction();
		try {
			database.delete("favorite_odvs", null, null);
			for (int i = 0; i < odvs.size(); i++) {
				ContentValues values = new ContentValues();
				putOdv(values, "", odvs.get(i));
				values.put("label", odvs.get(i).getLabel());
				values.put("pinned", odvs.get(i).isPinned() ? 1 : 0);
				// Positions are renumbered 0 to n-1 in list order, whatever pos the rows had
				// before.
				values.put("pos", i);
				database.insert("favorite_odvs", null, values);
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	public void replaceFavoriteTrips(ArrayList<FavoriteConnection> trips) {
		database.beginTransaction();
		try {
			database.delete("favorite_trips", null, null);
			for (int i = 0; i < trips.size(); i++) {
				FavoriteConnection conn = trips.get(i);
				ContentValues values = tripValues(conn.getOrigin(), conn.getDestination());
				values.put("label", conn.getLabel());
				values.put("pinned", conn.isPinned() ? 1 : 0);
				values.put("pos", i);
				database.insert("favorite_trips", null, values);
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	public void removeFavoriteOdv(Odv odv) {
		// Deletes every row whose type, id and name match, whatever its label or coordinates.
		database.delete("favorite_odvs", ODV_MATCH, odvArgs(odv));
	}

	public void removeFavoriteTrip(Connection conn) {
		database.delete("favorite_trips", TRIP_MATCH, tripArgs(conn.getOrigin(), conn.getDestination()));
	}

	public void removeLastOdv(Odv odv) {
		database.delete("last_odvs", ODV_MATCH, odvArgs(odv));
	}

	public void removeLastTrip(Connection conn) {
		database.delete("last_trips", TRIP_MATCH, tripArgs(conn.getOrigin(), conn.getDestination()));
	}

	/** Keeps the newest max recent stops. */
	public void removeExcessiveLastOdvs(int max) {
		// With max 10, the ten highest rowids, and so the ten newest entries, stay. max 0 deletes
		// all rows, and a negative max sets no SQLite limit, so nothing is deleted.
		database.delete("last_odvs", "rowid NOT IN (SELECT rowid FROM last_odvs ORDER BY rowid DESC LIMIT ?)",
				new String[] { String.valueOf(max) });
	}

	public void removeExcessiveLastTrips(int max) {
		// Same rule as for recent stops: max 10 keeps the ten newest trips.
		database.delete("last_trips", "rowid NOT IN (SELECT rowid FROM last_trips ORDER BY rowid DESC LIMIT ?)",
				new String[] { String.valueOf(max) });
	}

	public void clearLastOdvs() {
		database.delete("last_odvs", null, null);
	}

	public void clearLastTrips() {
		database.delete("last_trips", null, null);
	}
}
