/*
 * Exercises the profile store through ProfileManager and ProfileDBHelper on Robolectric's
 * application context. Two tests check the ordering rules of the last-used and favourite lists.
 * The third writes a version 1 database file by hand, with the old schema and one favourite, and
 * lets ProfileDBHelper bring it to version 3. It then checks that a second preparation changes
 * nothing and that the row is still readable.
 */
package com.ixvatro.efa.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import com.ixvatro.efa.basic.Odv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ProfileDBHelperTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Builds a stop Odv with only name, ID and type set, which is enough for the list comparisons
	 * below.
	 */
	static Odv stop(String name, String id) {
		Odv odv = new Odv();
		odv.setName(name);
		odv.setID(id);
		odv.setType(Odv.TYPE_ODV_STOP);
		return odv;
	}

	private ProfileManager profile() {
		return new ProfileManager(context, true);
	}

	@Test
	public void lastStopsAndTripsKeepTheNewest25AndMoveARepeatToTheTop() {
		ProfileManager pm = profile();
		// The 27 entries S0 to S26 exceed the limit of 25 by two, so S0 and S1 drop out of both
		// lists.
		for (int i = 0; i < 27; i++) {
			pm.updateLastOdv(stop("S" + i, "" + i));
			pm.updateLastTrip(stop("S" + i, "" + i), stop("T", "99"));
		}
		// Repeating S5 moves it to the top instead of adding a 26th entry, and S26 falls to second
		// place.
		pm.updateLastOdv(stop("S5", "5"));
		ArrayList<Odv> last = pm.getLastOdvs();
		assertEquals(25, last.size());
		assertEquals("S5", last.get(0).getName());
		assertEquals("S26", last.get(1).getName());
		assertEquals(25, pm.getLastTrips().size());
		assertEquals("S26", pm.getLastTrips().get(0).getOrigin().getName());
		// S2 is the oldest entry still kept after trimming, while S1 was removed.
		assertTrue(pm.isLastTrip(new Connection(stop("S2", "2"), stop("T", "99"))));
		assertFalse(pm.isLastTrip(new Connection(stop("S1", "1"), stop("T", "99"))));
	}

	@Test
	public void favouritesKeepTheirPlaceOnRenameAndAreReplacedInOrder() {
		ProfileManager pm = profile();
		pm.updateFavoriteOdv(stop("A", "1"), "a");
		pm.updateFavoriteOdv(stop("B", "2"), "b");
		// Relabeling an existing favourite keeps it at position 0 and keeps the count at 2.
		pm.updateFavoriteOdv(stop("A", "1"), "home");
		ArrayList<FavoriteOdv> favs = pm.getFavoriteOdvs();
		assertEquals(2, favs.size());
		assertEquals("home", favs.get(0).getLabel());
		// Moves B to the front, and updateFavoriteOdvs stores the list in its new order.
		favs.add(0, favs.remove(1));
		pm.updateFavoriteOdvs(favs);
		assertEquals("B", pm.getFavoriteOdvs().get(0).getName());
		assertEquals("home", pm.getFavoriteOdvs().get(1).getLabel());

		pm.updateFavoriteTrip(stop("A", "1"), stop("B", "2"), "work");
		pm.updateFavoriteTrip(stop("B", "2"), stop("A", "1"), "back");
		ArrayList<FavoriteConnection> trips = pm.getFavoriteTrips();
		// Swaps the two favourite trips, so back leads after saving.
		trips.add(0, trips.remove(1));
		pm.updateFavoriteTrips(trips);
		assertEquals("back", pm.getFavoriteTrips().get(0).getLabel());
		// Reordering keeps both connections stored as favourites.
		assertTrue(pm.isFavoriteTrip(new Connection(stop("A", "1"), stop("B", "2"))));
	}

	@Test
	public void updateScriptsRunOnceFromTheInstalledVersion() {
		// The helper below is given the name profile and is expected to open this same profile.db
		// file.
		SQLiteDatabase old = context.openOrCreateDatabase("profile.db", Context.MODE_PRIVATE, null);
		old.execSQL("CREATE TABLE favorite_odvs (pos INTEGER, label TEXT, id TEXT, name TEXT, type TEXT, map_name TEXT, x REAL, y REAL, omc INTEGER, place_id INTEGER, place_name TEXT)");
		old.execSQL("CREATE TABLE last_odvs (id TEXT, name TEXT, type TEXT, map_name TEXT, x REAL, y REAL, omc INTEGER, place_id INTEGER, place_name TEXT)");
		String ends = "o_id TEXT, o_name TEXT, o_type TEXT, o_map_name TEXT, o_x REAL, o_y REAL, o_omc INTEGER, o_place_id INTEGER, o_place_name TEXT, "
				+ "d_id TEXT, d_name TEXT, d_type TEXT, d_map_name TEXT, d_x REAL, d_y REAL, d_omc INTEGER, d_place_id INTEGER, d_place_name TEXT";
		old.execSQL("CREATE TABLE favorite_trips (pos INTEGER, label TEXT, " + ends + ")");
		old.execSQL("CREATE TABLE last_trips (" + ends + ")");
		old.execSQL("INSERT INTO favorite_odvs (pos, label, id, name, type) VALUES (0, 'kept', '1', 'A', 'stop')");
		// Version 1 makes the helper run its update scripts from there up to 3.
		old.setVersion(1);
		old.close();

		ProfileDBHelper helper = new ProfileDBHelper(context, "profile", 3);
		helper.prepareDatabase();
		assertEquals(3, helper.getDatabase().getVersion());
		helper.getDatabase().close();
		// A second preparation must find version 3 and leave it there.
		helper.prepareDatabase();
		assertEquals(3, helper.getDatabase().getVersion());
		ArrayList<FavoriteOdv> favs = helper.getFavoriteOdvs();
		assertEquals("kept", favs.get(0).getLabel());
		// The migrated row is read back as not pinned.
		assertFalse(favs.get(0).isPinned());
	}
}
