/*
 * Shows the user's favourite odvs and favourite trips inside a host tab, each list in a display
 * mode and an edit mode, giving four states held in `state`. onCreateAsTab builds the views and
 * all four adapters once. onResume puts the edit button in the host's action bar and opens the
 * list last chosen. Each switch method empties the root view, records the new state and refills
 * one shared ReorderableListView with a fresh adapter loaded from ProfileManager. onClick handles
 * clicks coming from the adapters' rows: a rename or delete dialog in edit mode, or handing the
 * item to the host in display mode. Drops reorder the stored list. `state` is set only by the
 * switch methods, so onResume must run before any click, key or menu handler reads it.
 */
package com.ixvatro.template.tabs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.ui.tabs.TabableActivity;
import com.ixvatro.common.ui.views.ReorderableListView;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.StateManager;
import com.ixvatro.efa.content.MdvTabActivity;
import com.ixvatro.efa.profile.EditableOdvListAdapter;
import com.ixvatro.efa.profile.FavoriteConnection;
import com.ixvatro.efa.profile.FavoriteOdv;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ui.views.odv.FavoriteOdvListAdapter;
import com.ixvatro.efa.ui.views.odv.FavoriteOdvView;
import com.ixvatro.efa.ui.views.trip.FavoriteConnectionListAdapter;
import com.ixvatro.efa.ui.views.trip.FavoriteConnectionView;
import com.ixvatro.efa.ui.views.trip.FavoriteEditConnectionListAdapter;
import com.ixvatro.template.MainActivity;

import java.util.ArrayList;

public class Favorites extends TabableActivity implements View.OnClickListener {
	/**
	 * The four values `state` can take. Both edit values begin with "Favorites.Edit", which the
	 * edit button and the menu test with startsWith.
	 */
	private static final String STATE_SHOW_MY_TRIPS = "Favorites.MyTrips";
	private static final String STATE_SHOW_MY_ODVS = "Favorites.MyOdvs";
	private static final String STATE_EDIT_MY_TRIPS = "Favorites.Edit.MyTrips";
	private static final String STATE_EDIT_MY_ODVS = "Favorites.Edit.MyOdvs";
	/**
	 * Menu item ids. They fall inside the range 0..100 that onPrepareOptionsMenu clears before it
	 * adds items.
	 */
	private static final int MENU_SWITCH_TO_EDIT = 1;
	private static final int MENU_EDIT_DONE = 2;

	/**
	 * Host activity passed to onCreateAsTab. It provides the dialogs, tab switching, the layout
	 * inflater and the action bar.
	 */
	private MdvTabActivity mainActivity;
	/**
	 * The root handed over by the host. It is cast to LinearLayout, so the host must pass one.
	 * Every switch method empties it and refills it.
	 */
	private LinearLayout rootView;
	private ScrollView scrollView;
	private LinearLayout scrollContent;
	private LinearLayout profileBar;
	private ImageButton editAction;
	private Button myTripsButton;
	private Button myOdvsButton;
	private TextView hintView;
	/**
	 * One list view shared by all four modes; only its adapter is swapped.
	 */
	private ReorderableListView list;
	private FavoriteConnectionListAdapter favoriteConnectionListAdapter;
	private FavoriteEditConnectionListAdapter favoriteConnectionEditListAdapter;
	private FavoriteOdvListAdapter odvListAdapter;
	private EditableOdvListAdapter editableOdvListAdapter;
	/**
	 * Current mode, one of the four STATE_ constants. It is null until the first switch method
	 * runs.
	 */
	private String state;

	@Override
	public void onClick(View v) {

		// Handles clicks from three kinds of view: odv rows, connection rows and the delete image
		// buttons inside edit rows.
		if (v instanceof FavoriteOdvView) {
			final FavoriteOdvView ov = (FavoriteOdvView) v;

			// In edit mode a tap on an odv opens a rename dialog instead of selecting it.
			if (this.state.equals(STATE_EDIT_MY_ODVS)) {
				final FavoriteOdv odv = ov.getOdv();
				if (odv != null) {
					final EditText edit = new EditText(mainActivity);
					InputFilter[] FilterArray = new InputFilter[1];
					// Caps the new label at 40 characters.
					FilterArray[0] = new InputFilter.LengthFilter(40);
					edit.setFilters(FilterArray);
					edit.setSingleLine(true);
					edit.setText(odv.getLabel());
					edit.setOnKeyListener(new View.OnKeyListener() {
						@Override
						public boolean onKey(View v, int keyCode, KeyEvent event) {
							// There is no check on the event's action, so this runs on every event
							// with the enter key code, press and release alike. It saves the text and
							// rebuilds the edit list straight away, without the OK button.
							if (keyCode == KeyEvent.KEYCODE_ENTER) {
								odv.setLabel(edit.getText().toString());
								ProfileManager.getInstance().updateFavoriteOdv(
										odv, odv.getLabel());
								switchToMyOdvsEditMode();
							}
							return false;
						}
					});

					AlertDialog.Builder builder = new AlertDialog.Builder(
							mainActivity);
					builder.setMessage(I18n.get("EnterNewName"));

					builder.setView(edit);

					// OK writes the label to the object and to the profile, then rebuilds the edit
					// list so the new name shows.
					builder.setPositiveButton(I18n.get("Ok"),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									odv.setLabel(edit.getText().toString());
									ProfileManager.getInstance()
											.updateFavoriteOdv(odv,
													odv.getLabel());
									switchToMyOdvsEditMode();
									dialog.cancel();
								}
							});
					builder.setNegativeButton(I18n.get("Cancel"),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
								}
							});
					builder.show();
				}
			} else {
				// Passes the stop to the host through a global value. Whatever handles the dialog
				// has to read "SelectedOdv".
				GlobalDataManager.getInstance().saveGlobalValue("SelectedOdv",
						ov.getOdv());
				mainActivity.showDialog(MainActivity.DIALOG_FAVORITE_ODV);
			}
		} else if (v instanceof FavoriteConnectionView) {
			final FavoriteConnectionView cv = (FavoriteConnectionView) v;

			// Same flow as the odv branch, but a trip is updated in the profile by its origin and
			// destination together with the new label.
			if (this.state.equals(STATE_EDIT_MY_TRIPS)) {
				final FavoriteConnection connection = cv.getConnection();
				if (connection != null) {
					final EditText edit = new EditText(mainActivity);
					InputFilter[] fa = new InputFilter[1];
					fa[0] = new InputFilter.LengthFilter(40);
					edit.setFilters(fa);
					edit.setSingleLine(true);
					edit.setText(connection.getLabel());
					edit.setOnKeyListener(new View.OnKeyListener() {
						@Override
						public boolean onKey(View v, int keyCode, KeyEvent event) {
							if (keyCode == KeyEvent.KEYCODE_ENTER) {
								connection.setLabel(edit.getText().toString());
								ProfileManager.getInstance()
										.updateFavoriteTrip(
												connection.getOrigin(),
												connection.getDestination(),
												connection.getLabel());
								switchToMyTripsEditMode();
							}
							return false;
						}
					});

					AlertDialog.Builder builder = new AlertDialog.Builder(
							mainActivity);
					builder.setMessage(I18n.get("EnterNewName"));

					builder.setView(edit);

					builder.setPositiveButton(I18n.get("Ok"),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									connection.setLabel(edit.getText()
											.toString());
									ProfileManager.getInstance()
											.updateFavoriteTrip(
													connection.getOrigin(),
													connection
															.getDestination(),
													connection.getLabel());
									switchToMyTripsEditMode();
									dialog.cancel();
								}
							});
					builder.setNegativeButton(I18n.get("Cancel"),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
								}
							});
					builder.show();
					
				}
			} else {
				// In display mode the tapped trip's endpoints are stored as the global values
				// "Origin" and "Destination" before the "trips" tab is shown.
				GlobalDataManager.getInstance().saveGlobalValue("Origin", cv.getConnection().getOrigin());
				GlobalDataManager.getInstance().saveGlobalValue("Destination", cv.getConnection().getDestination());
				mainActivity.showTab("trips");				
			}

		} else if (v instanceof ImageButton) {
			final ImageButton button = (ImageButton) v;
			// The delete button sits in the same LinearLayout row as the item view, so the item is
			// found through the button's parent, using the id set in the edit adapter's spec.
			if (button.getId() == R.id.delete_odv_button) {
				LinearLayout parent = (LinearLayout) button.getParent();
				final FavoriteOdvView ov = (FavoriteOdvView) parent
						.findViewById(R.id.odv_view);
				AlertDialog.Builder builder = new AlertDialog.Builder(
						mainActivity);
				builder.setMessage(I18n.get("DoYouReallyWantToDelete"));
				builder.setPositiveButton(I18n.get("Yes"),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								ProfileManager.getInstance().removeFavoriteOdv(
										ov.getOdv());
								switchToMyOdvsEditMode();
							}
						});
				builder.setNegativeButton(I18n.get("No"),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						}).show();
			} else if (button.getId() == R.id.delete_trip_button) {
				LinearLayout parent = (LinearLayout) button.getParent();
				final FavoriteConnectionView cv = (FavoriteConnectionView) parent
						.findViewById(R.id.connction_view);
				AlertDialog.Builder builder = new AlertDialog.Builder(
						mainActivity);
				builder.setMessage(I18n.get("DoYouReallyWantToDelete"));
				builder.setPositiveButton(I18n.get("Yes"),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								ProfileManager.getInstance().removeFavoriteTrips(
										cv.getConnection());
								switchToMyTripsEditMode();
							}
						});
				builder.setNegativeButton(I18n.get("No"),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						}).show();
			}
		}

	}

	//
	// activity override
	//
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When created on its own the activity only shows an empty RelativeLayout. The tab's
		// content is built in onCreateAsTab.
		RelativeLayout rootView = new RelativeLayout(this);
		setContentView(rootView);
	}

	@Override
	public void onCreateAsTab(MdvTabActivity mainActivity, ViewGroup root,
			Bundle savedInstanceState) {

		this.mainActivity = mainActivity;
		this.rootView = (LinearLayout) root;
		this.rootView.setOrientation(LinearLayout.VERTICAL);
		this.rootView.setPadding(10, 20, 10, 5);

		// scrollContent is emptied by every switch method, but no view is ever added to it.
		this.scrollView = (ScrollView) this.rootView
				.findViewById(R.id.scroll_view);
		this.scrollContent = (LinearLayout) this.rootView
				.findViewById(R.id.scroll_content);

		// The action-bar button switches the current list between display and edit. Its icon shows
		// the next action: edit in display mode, done in edit mode.
		this.editAction = new ImageButton(this.mainActivity
				.getApplicationContext());
		this.editAction.setImageResource(R.drawable.edit);
		this.editAction.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Example: in STATE_SHOW_MY_TRIPS a tap calls switchToMyTripsEditMode and shows
				// the done icon. A second tap finds "Favorites.Edit.MyTrips", which starts with
				// the prefix, so it returns to trips display and the icon goes back to edit.
				if (state.startsWith("Favorites.Edit")) {
					if (state.equals(STATE_EDIT_MY_ODVS)) {
						switchToMyOdvsDisplayMode();
					}
					if (state.equals(STATE_EDIT_MY_TRIPS)) {
						switchToMyTripsDisplayMode();
					}
					editAction.setImageResource(R.drawable.edit);
				} else {
					if (state.equals(STATE_SHOW_MY_ODVS)) {
						switchToMyOdvsEditMode();
					}
					if (state.equals(STATE_SHOW_MY_TRIPS)) {
						switchToMyTripsEditMode();
					}
					editAction.setImageResource(R.drawable.done);
				}
			}

		});

		// Rows are dragged by their drag_button child, the same id that both edit specs use as
		// dragButtonId. dropListener is a field initialiser, so it is already set here.
		list = new ReorderableListView(mainActivity, R.id.drag_button, -1);
		list.setDropListener(dropListener);
		// A cache colour hint of 0 makes the list's scrolling cache transparent.
		list.setCacheColorHint(0);
		WindowManager.LayoutParams listParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT);
		list.setLayoutParams(listParams);
		list.setVisibility(View.VISIBLE);
		list.setPadding(10, 5, 10, 5);

		// List-Adapter erzeugen
		odvListAdapter = new FavoriteOdvListAdapter(mainActivity,
				R.style.EfaView);
		odvListAdapter.setViewOnClickListener(this);

		list.setAdapter(odvListAdapter);

		// Tells the edit adapter which ids in the editable_odv row layout hold the item view, the
		// delete button and the drag handle. onClick looks rows up by these same ids.
		EditableOdvListAdapter.EditableOdvListAdapterSpec spec = new EditableOdvListAdapter.EditableOdvListAdapterSpec();
		spec.odvViewId = R.id.odv_view;
		spec.deleteButtonId = R.id.delete_odv_button;
		spec.dragButtonId = R.id.drag_button;
		spec.viewId = R.layout.editable_odv;
		spec.inflator = mainActivity.getLayoutInflater();

		editableOdvListAdapter = new EditableOdvListAdapter(mainActivity,
				R.style.EfaView, spec);
		editableOdvListAdapter.setViewOnClickListener(this);

		favoriteConnectionListAdapter = new FavoriteConnectionListAdapter(
				mainActivity, R.style.EfaView);
		favoriteConnectionListAdapter.setViewOnClickListener(this);

		FavoriteEditConnectionListAdapter.FavoriteEditConnectionListAdapterSpec cspec = new FavoriteEditConnectionListAdapter.FavoriteEditConnectionListAdapterSpec();
		cspec.connectionViewId = R.id.connction_view;
		cspec.deleteButtonId = R.id.delete_trip_button;
		cspec.dragButtonId = R.id.drag_button;
		cspec.viewId = R.layout.editable_trip;
		cspec.inflator = mainActivity.getLayoutInflater();

		favoriteConnectionEditListAdapter = new FavoriteEditConnectionListAdapter(
				mainActivity, R.style.EfaView, cspec);
		favoriteConnectionEditListAdapter.setViewOnClickListener(this);

		// The hint view is shown in place of the list whenever the current list is empty.
		hintView = new TextView(mainActivity);
		WindowManager.LayoutParams viewParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.WRAP_CONTENT);
		hintView.setLayoutParams(viewParams);
		hintView.setTextAppearance(mainActivity, R.style.HintView);
		hintView.setPadding(15, 15, 10, 10);

		// The bar on top of both lists switches between the stops and the trips.
		profileBar = (LinearLayout) mainActivity.getLayoutInflater().inflate(R.layout.favorites_bar, null);
		myOdvsButton = (Button) profileBar.findViewById(R.id.my_odvs_button);
		myTripsButton = (Button) profileBar.findViewById(R.id.my_trips_button);

		setCreated(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu pMenu) {
		// Adds nothing here; onPrepareOptionsMenu builds the items each time the menu opens, to
		// match the current mode.
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isHandled = false;
		// Back in an edit mode goes to that list's display mode and is consumed. In a display mode
		// it returns false and is left to other handlers.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (this.state.equals(STATE_EDIT_MY_ODVS)) {
				switchToMyOdvsDisplayMode();
				editAction.setImageResource(R.drawable.edit);
				isHandled = true;
			}
			if (this.state.equals(STATE_EDIT_MY_TRIPS)) {
				switchToMyTripsDisplayMode();
				editAction.setImageResource(R.drawable.edit);
				isHandled = true;
			}
		}
		return isHandled;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		if (item.getItemId() == MENU_EDIT_DONE) {
			if (this.state.equals(STATE_EDIT_MY_ODVS)) {
				switchToMyOdvsDisplayMode();
			}
			if (this.state.equals(STATE_EDIT_MY_TRIPS)) {
				switchToMyTripsDisplayMode();
			}
			editAction.setImageResource(R.drawable.edit);
		} else if (item.getItemId() == MENU_SWITCH_TO_EDIT) {
			if (this.state.equals(STATE_SHOW_MY_ODVS)) {
				this.switchToMyOdvsEditMode();
			}
			if (this.state.equals(STATE_SHOW_MY_TRIPS)) {
				this.switchToMyTripsEditMode();
			}
		} else {
			// Unknown item ids are reported as not handled.
			handled = false;
		}
		return handled;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Removes ids 100 down to 0, so the item added on the previous opening (id 1 or 2) is
		// gone. After this exactly one item matching the mode is added.
		for (int i = 100; i >= 0; i--) {
			menu.removeItem(i);
		}
		if (this.state.startsWith("Favorites.Edit")) {
			menu.add(0, MENU_EDIT_DONE, 1, I18n.get("DoneEditing")).setIcon(
					R.drawable.done);
		} else {
			menu.add(0, MENU_SWITCH_TO_EDIT, 1, I18n.get("EditEntries"))
					.setIcon(R.drawable.edit);
		}
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Clears the host's action bar on each resume and adds the edit button back. Its icon is
		// reset because resume always opens a display mode.
		mainActivity.getActionBarController().clear();

		mainActivity.getActionBarController().addAction(this.editAction);

		this.editAction.setImageResource(R.drawable.edit);
		// The switch methods store "Odvs" or "Trips". With no stored value (null) the odvs open.
		// Any value other than "Odvs" opens the trips.
		String lastState = ProfileManager.getInstance().getStatePreference(
				"FavoriteListPreference");

		if (lastState == null || lastState.equals("Odvs")) {
			this.switchToMyOdvsDisplayMode();
		} else {
			this.switchToMyTripsDisplayMode();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	//
	// helpers
	//
	protected void switchToMyOdvsDisplayMode() {
		// After these steps rootView holds only the profile bar; the hint or the list is added
		// further down.
		this.rootView.removeAllViews();
		this.scrollContent.removeAllViews();
		this.rootView.addView(profileBar);
		this.rootView.removeView(hintView);
		this.rootView.removeView(list);

		// change state
		this.state = STATE_SHOW_MY_ODVS;
		// The state goes to StateManager, and the list choice is saved so onResume reopens the
		// same list. Edit modes save the same value as display modes, so after a resume the list
		// is always in display mode.
		StateManager.getInstance().changeToState(this.state);
		ProfileManager.getInstance().setStatePreference(
				"FavoriteListPreference", "Odvs");

		// change profileBar
		myTripsButton
				.setBackgroundResource(R.drawable.emphasized_bar_inactive_background);
		myTripsButton.setTypeface(Typeface.DEFAULT);
		myTripsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switchToMyTripsDisplayMode();
			}
		});
		myOdvsButton
				.setBackgroundResource(R.drawable.emphasized_bar_active_background);
		myOdvsButton.setTypeface(Typeface.DEFAULT_BOLD);

		// change main
		odvListAdapter.clear();
		list.setAdapter(odvListAdapter);

		ArrayList<FavoriteOdv> odvs = ProfileManager
				.getInstance(mainActivity).getFavoriteOdvs();
		if (odvs.size() == 0) {
			hintView.setText(I18n.get("Hint_EmptyMyOdvsList"));
			this.rootView.addView(hintView);
			this.rootView.requestLayout();
		} else {
			for (FavoriteOdv odv : odvs) {
				odvListAdapter.add(odv);
			}
			this.rootView.addView(list);
			this.rootView.requestLayout();
		}

	}

	protected void switchToMyOdvsEditMode() {
		this.rootView.removeAllViews();
		this.scrollContent.removeAllViews();
		this.rootView.addView(profileBar);
		this.rootView.removeView(hintView);
		this.rootView.removeView(list);

		// change state
		this.state = STATE_EDIT_MY_ODVS;
		StateManager.getInstance().changeToState(this.state);
		ProfileManager.getInstance().setStatePreference(
				"FavoriteListPreference", "Odvs");

		// change profileBar
		myTripsButton
				.setBackgroundResource(R.drawable.emphasized_bar_inactive_background);
		myTripsButton.setTypeface(Typeface.DEFAULT);
		// In edit mode the bar button opens the other list's edit mode, so edit mode carries over
		// when the user changes list.
		myTripsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switchToMyTripsEditMode();
			}
		});
		myOdvsButton
				.setBackgroundResource(R.drawable.emphasized_bar_active_background);
		myOdvsButton.setTypeface(Typeface.DEFAULT_BOLD);

		// change main
		editableOdvListAdapter.clear();
		list.setAdapter(editableOdvListAdapter);
		list.requestLayout();
		ArrayList<FavoriteOdv> odvs = ProfileManager
				.getInstance(mainActivity).getFavoriteOdvs();
		if (odvs.size() == 0) {
			hintView.setText(I18n.get("Hint_EmptyMyOdvsList"));
			this.rootView.addView(hintView);
			this.rootView.requestLayout();
		} else {
			for (FavoriteOdv odv : odvs) {
				editableOdvListAdapter.add(odv);
			}
			this.rootView.addView(list);
			this.rootView.requestLayout();
		}

		list.requestFocus();

	}

	protected void switchToMyTripsDisplayMode() {
		this.rootView.removeAllViews();
		this.scrollContent.removeAllViews();
		this.rootView.addView(profileBar);
		this.rootView.removeView(hintView);
		this.rootView.removeView(list);

		// change state
		this.state = STATE_SHOW_MY_TRIPS;
		StateManager.getInstance().changeToState(this.state);
		ProfileManager.getInstance().setStatePreference(
				"FavoriteListPreference", "Trips");

		// change profileBar
		myTripsButton
				.setBackgroundResource(R.drawable.emphasized_bar_active_background);
		myTripsButton.setTypeface(Typeface.DEFAULT_BOLD);
		myOdvsButton
				.setBackgroundResource(R.drawable.emphasized_bar_inactive_background);
		myOdvsButton.setTypeface(Typeface.DEFAULT);
		myOdvsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switchToMyOdvsDisplayMode();
			}
		});

		// change main
		favoriteConnectionListAdapter.clear();
		list.setAdapter(favoriteConnectionListAdapter);
		list.requestLayout();
		ArrayList<FavoriteConnection> connections = ProfileManager
				.getInstance(mainActivity).getFavoriteTrips();
		if (connections.size() == 0) {
			// Trips use their own empty-list hint key.
			hintView.setText(I18n.get("Hint_EmptyLastTripsList"));
			this.rootView.addView(hintView);
			this.rootView.requestLayout();
		} else {
			for (FavoriteConnection conn : connections) {
				favoriteConnectionListAdapter.add(conn);
			}
			this.rootView.addView(list);
			this.rootView.requestLayout();
		}

	}

	protected void switchToMyTripsEditMode() {
		this.rootView.removeAllViews();
		this.scrollContent.removeAllViews();
		this.rootView.addView(profileBar);
		this.rootView.removeView(hintView);
		this.rootView.removeView(list);

		// change state
		this.state = STATE_EDIT_MY_TRIPS;
		StateManager.getInstance().changeToState(this.state);
		ProfileManager.getInstance().setStatePreference(
				"FavoriteListPreference", "Trips");

		// change profileBar
		myTripsButton
				.setBackgroundResource(R.drawable.emphasized_bar_active_background);
		myTripsButton.setTypeface(Typeface.DEFAULT_BOLD);
		myOdvsButton
				.setBackgroundResource(R.drawable.emphasized_bar_inactive_background);
		myOdvsButton.setTypeface(Typeface.DEFAULT);
		myOdvsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switchToMyOdvsEditMode();
			}
		});

		// change main
		favoriteConnectionEditListAdapter.clear();
		list.setAdapter(favoriteConnectionEditListAdapter);
		list.requestLayout();
		ArrayList<FavoriteConnection> connections = ProfileManager
				.getInstance(mainActivity).getFavoriteTrips();
		if (connections.size() == 0) {
			hintView.setText(I18n.get("Hint_EmptyLastTripsList"));
			this.rootView.addView(hintView);
			this.rootView.requestLayout();
		} else {
			for (FavoriteConnection conn : connections) {
				favoriteConnectionEditListAdapter.add(conn);
			}
			this.rootView.addView(list);
			this.rootView.requestLayout();
		}
	}

	/**
	 * Moves a dragged item inside the stored list. This works because the adapters are filled in
	 * the store's order, so list positions equal store indexes. Example: favourites [A,B,C] and
	 * drop(0,2): A is taken, removing it leaves [B,C], and adding at 2 gives [B,C,A]. The new
	 * order is saved, then the edit list is rebuilt. Drops in a display mode change nothing.
	 */
	private final ReorderableListView.DropListener dropListener = new ReorderableListView.DropListener() {

		@Override
		public void drop(int from, int to) {
			Log.d("DropListener", "Dropping from " + from + " to " + to);
			if (state.equals(STATE_EDIT_MY_ODVS)) {
				ArrayList<FavoriteOdv> favs = ProfileManager.getInstance().getFavoriteOdvs();
				FavoriteOdv fav = favs.get(from);
				favs.remove(from);
				favs.add(to, fav);
				ProfileManager.getInstance().updateFavoriteOdvs(favs);
				switchToMyOdvsEditMode();
			}
			if (state.equals(STATE_EDIT_MY_TRIPS)) {
				ArrayList<FavoriteConnection> favs = ProfileManager.getInstance().getFavoriteTrips();
				FavoriteConnection fav = favs.get(from);
				favs.remove(from);
				favs.add(to, fav);
				ProfileManager.getInstance().updateFavoriteTrips(favs);
				switchToMyTripsEditMode();
			}
		}
	};
}
