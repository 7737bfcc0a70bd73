/*
 * Drives the favourites tab of the app's main activity under Robolectric and checks what opening,
 * renaming, deleting and dragging a saved stop or trip leaves in the profile and in the global
 * values. Before each test, the singletons are reset, the activity is built, three stops and one
 * trip are saved, and the tab is shown. The helpers reach rows and the edit button by walking the
 * view tree by type or id rather than holding them. Each user action is followed by idle(), so
 * posted work has run before anything is read.
 */
package com.ixvatro.template.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import com.ixvatro.TranslinkCompanion.TranslinkActivity;
import com.ixvatro.common.R;
import com.ixvatro.common.ui.views.ReorderableListView;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.profile.FavoriteOdv;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.template.DeparturesAndTrips;
import com.ixvatro.template.MainActivityTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import com.ixvatro.ShadowSdkSandboxActivityAuthority;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

/** The favourites jobs, on the main screen as the app starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
public class FavoritesTest {
	private TranslinkActivity main;
	private ProfileManager profile;

	/**
	 * Every stop gets the place name "Town", which is why the first favourite reads "Town,
	 * Central" in the dialog title and in labels().
	 */
	static Odv stop(String name, String id) {
		Odv odv = new Odv();
		odv.setName(name);
		odv.setPlaceName("Town");
		odv.setID(id);
		odv.setType(Odv.TYPE_ODV_STOP);
		return odv;
	}

	@Before
	public void saveFavouritesAndOpenTheTab() throws Exception {
		// The row and label positions asserted below assume the profile holds only the favourites
		// saved in this method, in this order.
		MainActivityTest.resetSingletons();
		profile = ProfileManager.getInstance(RuntimeEnvironment.getApplication());
		main = Robolectric.buildActivity(TranslinkActivity.class).setup().get();
		// The first one as a user saves it: the trips tab's menu, with the stop as destination.
		GlobalDataManager.getInstance().saveGlobalValue("Destination", stop("Central", "1"));
		RoboMenu menu = new RoboMenu(main);
		main.onPrepareOptionsMenu(menu);
		// Item id 2 is picked through the prepared menu, so the Central stop is saved by the
		// activity's own code and becomes the first favourite, ahead of the two saved directly
		// below.
		main.onOptionsItemSelected(menu.findItem(2));
		// Clearing it again means any Destination a test reads later, as in
		// openingASavedTripSearchesItOnTheTripsTab, came from the saved trip and not from this
		// setup.
		GlobalDataManager.getInstance().removeGlobalValue("Destination");
		profile.updateFavoriteOdv(stop("Harbour", "2"), "Work");
		profile.updateFavoriteOdv(stop("Airport", "3"), "Flight");
		profile.updateFavoriteTrip(stop("Central", "1"), stop("Harbour", "2"), "Commute");
		main.showTab("favorites");
		idle();
	}

	/**
	 * Runs the tasks queued on the main looper, so clicks that post dialogs, tab switches or list
	 * rebuilds have finished before the next lookup or assertion.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private View tab() {
		return main.findViewById(R.id.tab_content);
	}

	private ListView list() {
		return find(tab(), ReorderableListView.class);
	}

	/**
	 * Searches depth-first, checking the view itself before its children in order, so it returns
	 * the first match in tree order, or null when no view of that type is anywhere below v.
	 */
	static <T> T find(View v, Class<T> type) {
		if (type.isInstance(v)) {
			return type.cast(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Position is a child index of the list, which counts from the first visible row; id 0 asks
	 * for the row itself, any other id for a view inside it.
	 */
	private View row(int position, int id) {
		View row = list().getChildAt(position);
		return id == 0 ? row : row.findViewById(id);
	}

	private void editMode() {
		// The tab's edit action in the host's action bar.
		ViewGroup actions = (ViewGroup) main.findViewById(R.id.action_bar_action_container);
		// The first ImageButton in tree order under the action container is taken as the edit
		// action.
		find(actions, android.widget.ImageButton.class).performClick();
		idle();
	}

	/**
	 * Gives the labels in the order the profile stores the favourite stops, which is the order the
	 * drag test checks.
	 */
	private ArrayList<String> labels() {
		ArrayList<String> labels = new ArrayList<String>();
		for (FavoriteOdv odv : profile.getFavoriteOdvs()) {
			labels.add(odv.getLabel());
		}
		return labels;
	}

	@Test
	public void openingASavedStopOffersItAsOriginThenShowsTrips() {
		// Row 0 is Central, the stop saved through the menu in setup.
		row(0, 0).performClick();
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Town, Central", shadowOf(dialog).getTitle().toString());
		shadowOf(dialog).clickOnItem(0);
		idle();
		assertEquals("Central", ((Odv) GlobalDataManager.getInstance().getGlobalValue("Origin")).getName());
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof DeparturesAndTrips);
	}

	@Test
	public void openingASavedTripSearchesItOnTheTripsTab() {
		main.findViewById(R.id.my_trips_button).performClick();
		idle();
		row(0, 0).performClick();
		idle();
		assertEquals("Central", ((Odv) GlobalDataManager.getInstance().getGlobalValue("Origin")).getName());
		assertEquals("Harbour", ((Odv) GlobalDataManager.getInstance().getGlobalValue("Destination")).getName());
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof DeparturesAndTrips);
	}

	@Test
	public void renamingAStopStoresTheNewLabel() {
		editMode();
		// Row 1 is the stop saved as "Work"; in edit mode a click on its odv_view opens the rename
		// dialog filled in here.
		row(1, R.id.odv_view).performClick();
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		find(dialog.getWindow().getDecorView(), EditText.class).setText("Office");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Office", labels().get(1));
		// the rebuilt list shows it
		final StringBuilder drawn = new StringBuilder();
		// The row is drawn onto a canvas that records each drawText call instead of painting, so
		// the text of the rebuilt row can be read back; the bitmap only gives the canvas a target.
		row(1, R.id.odv_view).draw(new Canvas(Bitmap.createBitmap(480, 100, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				drawn.append(text);
			}
		});
		assertTrue(drawn.toString(), drawn.toString().startsWith("Office"));
	}

	@Test
	public void deletingATripAfterConfirmationRemovesIt() {
		main.findViewById(R.id.my_trips_button).performClick();
		editMode();
		// Row 0 of the trips list is the Commute trip, the only trip saved.
		row(0, R.id.delete_trip_button).performClick();
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, profile.getFavoriteTrips().size());
	}

	@Test
	public void draggingAStopByItsHandleReordersTheFavourites() {
		editMode();
		ListView list = list();
		View handle = row(0, R.id.drag_button);
		int[] at = new int[2];
		int[] listAt = new int[2];
		handle.getLocationInWindow(at);
		list.getLocationInWindow(listAt);
		// Window positions are turned into list coordinates, since the list reads touch events
		// relative to itself; the point is the middle of row 0's drag handle.
		float x = at[0] - listAt[0] + handle.getWidth() / 2f;
		float y = at[1] - listAt[1] + handle.getHeight() / 2f;
		View last = list.getChildAt(2);
		// getTop is already relative to the list, so the drop point is the middle of the third
		// row.
		float toY = last.getTop() + last.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// One down, move and up sequence, 50 ms apart: with rows [Town, Central], [Work],
		// [Flight], dropping the first on the last gives the order asserted below.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, toY, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, toY, 0));
		idle();
		assertEquals("[Work, Flight, Town, Central]", labels().toString());
	}
}
