package com.ixvatro.template;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.content.MdvTabActivity;
import com.ixvatro.efa.profile.FavoriteOdv;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.template.tabs.Favorites;

/**
 * The main screen: the trips tab (DeparturesAndTrips) and the favourites tab, menu Help and
 * Settings. It also does the set-up that the tabs rely on.
 */
public class MainActivity extends MdvTabActivity {
	public static final String FAVORITES_TAB_TAG = "favorites";
	/** Dialog raised by Favorites for the stop in the global "SelectedOdv". */
	public static final int DIALOG_FAVORITE_ODV = 4;
	/** The tabs use the menu ids up to 100. */
	private static final int MENU_ITEM_HELP = Menu.FIRST + 100;
	private static final int MENU_ITEM_SETTINGS = Menu.FIRST + 102;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ImageHelper.PACKAGE = getApplication().getPackageName();
		I18n.setLanguage(getString(R.string.client_language));
		GlobalDataManager.getInstance().setContext(getApplicationContext());
		ProfileManager.getInstance(getApplicationContext()).init();
		// Read by every trip request, written by nothing else: trips leave at the chosen time.
		if (!GlobalDataManager.getInstance().hasGlobalValue("DepartureOrArrivalTime")) {
			GlobalDataManager.getInstance().saveGlobalValue("DepartureOrArrivalTime", "dep");
		}
		super.onCreate(savedInstanceState);
		addTab(DeparturesAndTrips.TAB_TAG, getString(R.string.tab_trips), DeparturesAndTrips.class);
		addTab(FAVORITES_TAB_TAG, getString(R.string.tab_favorites), Favorites.class);
		String lastTab = ProfileManager.getInstance().getStatePreference("LastMajorTab");
		showTab(lastTab != null ? lastTab : DeparturesAndTrips.TAB_TAG);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == DIALOG_FAVORITE_ODV) {
			final FavoriteOdv odv = (FavoriteOdv) GlobalDataManager.getInstance().getGlobalValue("SelectedOdv");
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(odv.getLabel());
			builder.setItems(new String[] { I18n.get("from"), I18n.get("towards") },
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							GlobalDataManager.getInstance().saveGlobalValue(which == 0 ? "Origin" : "Destination", odv);
							// The next favourite chosen builds a new dialog.
							removeDialog(DIALOG_FAVORITE_ODV);
							showTab(DeparturesAndTrips.TAB_TAG);
						}
					});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					removeDialog(DIALOG_FAVORITE_ODV);
				}
			});
			return builder.create();
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// False when a tab without a menu of its own handed the call back.
		if (super.onCreateOptionsMenu(menu)) {
			menu.add(0, MENU_ITEM_HELP, 199, I18n.get("Help")).setIcon(R.drawable.help);
			menu.add(0, MENU_ITEM_SETTINGS, 200, I18n.get("Settings")).setIcon(R.drawable.settings_tab);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_ITEM_HELP) {
			startActivity(new Intent(this, HelpForm.class));
			return true;
		} else if (item.getItemId() == MENU_ITEM_SETTINGS) {
			startActivity(new Intent(this, Settings.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
