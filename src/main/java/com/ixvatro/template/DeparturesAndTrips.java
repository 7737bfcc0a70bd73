/*
 * Runs one screen that shows either a departure board for an origin or a trip search from origin
 * to destination. Typing in either input row schedules a stop-finder search, whose matches stream
 * into a suggestion list. Picking a match stores it as the global "Origin" or "Destination" and
 * then requests departures (origin only) or trips (both ends). Requests report back through the
 * listener methods, which change views only inside runOnUiThread. The `state` string, mirrored
 * into StateManager, records which screen mode is shown and gates several callbacks. onResume
 * compares the globals with copies taken in onPause to decide whether the trip search must run
 * again.
 */
package com.ixvatro.template;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.Editable;
import android.text.Layout;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.TimePicker;
import android.widget.Toast;

import com.ixvatro.common.R;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.ui.views.ExtendedEditText;
import com.ixvatro.common.ui.views.ToggleButton;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.MainLoop;
import com.ixvatro.common.util.MainLoop.HeartbeatListener;
import com.ixvatro.common.util.StateManager;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.http.departure.DepartureRequest;
import com.ixvatro.efa.http.point.StopFinderRequest;
import com.ixvatro.efa.http.trip.TripRequest;
import com.ixvatro.efa.profile.Connection;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ui.views.departure.DepartureList;
import com.ixvatro.efa.ui.views.departure.DepartureListSpec;
import com.ixvatro.efa.ui.views.disruption.DisruptionView;
import com.ixvatro.efa.ui.views.odv.FavoriteOdvListAdapter;
import com.ixvatro.efa.ui.views.odv.FavoriteOdvView;
import com.ixvatro.efa.ui.views.odv.OdvListAdapter;
import com.ixvatro.efa.ui.views.odv.OdvView;
import com.ixvatro.efa.ui.views.ticket.TicketView;
import com.ixvatro.efa.ui.views.trip.ConnectionListAdapter;
import com.ixvatro.efa.ui.views.trip.ConnectionView;
import com.ixvatro.efa.ui.views.trip.FavoriteConnectionListAdapter;
import com.ixvatro.efa.ui.views.trip.FavoriteConnectionView;
import com.ixvatro.efa.ui.views.trip.TripEventView;
import com.ixvatro.efa.ui.views.trip.TripView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * The activity is its own listener for HTTP requests, clicks on list rows, live content updates
 * and MainLoop heartbeats. The heartbeat listener is added in onResume and removed in onPause.
 */
public class DeparturesAndTrips extends Activity implements
		IHttpListener, OnClickListener, LiveUpdateListener,
		HeartbeatListener {
	/**
	 * Written as the "LastMajorTab" state preference in onPause.
	 */
	public static final String TAB_TAG = "trips";
	/**
	 * Holds whatever the current mode shows: trip views, departure lists, the spinner or the hint.
	 * The switchTo methods move it between rootView and scrollContent.
	 */
	protected LinearLayout contentList = null;
	/**
	 * One DepartureList per departure point, keyed by the point's name, so two stops with the same
	 * name share a list. Access is guarded by locking the map itself.
	 */
	private final HashMap<String, DepartureList> departureLists = new HashMap<String, DepartureList>();
	/**
	 * Every departure received since the last requestDepartures. It is used for the equals-based
	 * duplicate check, and when it is empty the next departure is treated as the first of a new
	 * board.
	 */
	private final ArrayList<Departure> departures = new ArrayList<Departure>();
	private ExtendedEditText destinationInput = null;
	private final boolean isAutomaticLocationEnabled = true;
	/**
	 * Copies of the global origin, destination and DateTime taken in onPause. onResume compares
	 * them with the current globals to decide whether trips must be fetched again.
	 */
	private Odv destination;
	private ImageView nextTripView;
	private ImageView prevTripView;
	private LinearLayout tripEventHeader;
	protected LinearLayout additionalTripInfo;
	private TripView tripSummaryView;
	/**
	 * The three input rows are reused across modes. A view can have only one parent, so each
	 * switch removes them from every container before adding them again.
	 */
	private LinearLayout originInputRow;
	private LinearLayout destinationInputRow;
	private LinearLayout dateTimeBar;
	/**
	 * Kept as fields so programmatic setText calls can detach them first and not start a search or
	 * a mode switch.
	 */
	private TextWatcher originTextWatcher;
	private TextWatcher destinationTextWatcher;
	private Vibrator vibrator;
	/**
	 * Position in `trips` of the trip whose events are shown. The next and previous arrows step it
	 * within 0 to trips.size()-1.
	 */
	private int tripIndex;
	private LinearLayout profileTripBar;
	private LinearLayout profileOdvBar;
	private ListView connectionList;
	private ConnectionListAdapter connectionListAdapter;
	private ListView favoriteConnectionList;
	private FavoriteConnectionListAdapter favoriteConnectionListAdapter;
	private TextView hintView;
	/**
	 * Only the latest departure request is kept; requestDepartures aborts it before starting a new
	 * one.
	 */
	private DepartureRequest departureRequest;
	private LinearLayout header = null;
	private long lastDepartureUpdate;
	/**
	 * Departures grouped by departure point name. A missing key tells refreshDeparturesByStop that
	 * it must create a new DepartureList.
	 */
	private final HashMap<String, ArrayList<Departure>> groupedDepartures = new HashMap<String, ArrayList<Departure>>();
	/**
	 * One rotation shared by every spinner image. showProgressDialog sets it to 3000 ms with
	 * infinite repeat, and hideProgressDialog cuts it to 1 ms with no repeat.
	 */
	private RotateAnimation rotateAnimation;
	protected ImageView progressImage;
	/**
	 * Keeps the slow-server hint to at most one per request. Each trip or departure request resets
	 * it to false when it starts.
	 */
	private boolean isSlowServerHintShowing = false;
	/**
	 * Posted by the destination watcher 500 ms after an edit. Each new edit removes the pending
	 * post first, so only a pause in typing starts a search.
	 */
	protected Runnable odvSuggestDestinationRunnable = new Runnable() {
		@Override
		public void run() {
			requestPossibleMatchesDestination();
		}
	};
	/**
	 * Created with the no-argument constructor, so posted runnables run on the thread that
	 * constructed the activity.
	 */
	protected Handler odvSuggestHandler = new Handler();
	protected Runnable odvSuggestOriginRunnable = new Runnable() {
		@Override
		public void run() {
			requestPossibleMatchesOrigin();
		}
	};
	private ExtendedEditText originInput = null;
	private OdvListAdapter odvListAdapter;
	private FavoriteOdvListAdapter favoriteOdvListAdapter;
	private ScrollView scrollView;
	private LinearLayout scrollContent;
	private AnimationSet slideRightAnimation;
	private AnimationSet slideLeftAnimation;
	private ToggleButton toggleRefresh;
	private ImageButton toggleGps;
	private final ArrayList<Odv> possibleMatches = new ArrayList<Odv>();
	private Odv origin;
	protected LinearLayout rootView = null;
	private ListView odvList;
	/**
	 * Placeholder row shown while a stop search runs. It is compared by identity, so clicks and
	 * the keyboard action ignore it.
	 */
	private Odv pleaseWaitOdv;
	/**
	 * Stays null until a switch method sets it. Several methods call state.startsWith without a
	 * null check. On the first onResume both branches of the origin/destination check set it,
	 * because this.origin is still null then.
	 */
	protected String state = null;
	/**
	 * Ids passed to showDialog and matched in onCreateDialog and onPrepareDialog.
	 */
	public static final int TIME_PICKER_DIALOG_ID = 1;
	public static final int DATE_PICKER_DIALOG_ID = 2;
	/**
	 * Also copied when the date or time button is pressed. That way the onResume run from the
	 * dialog compares against the value from before the dialog opened.
	 */
	private Long dateTime;
	/**
	 * This starts as a request for an empty text with no listener, so the field is never null when
	 * it is compared.
	 */
	private StopFinderRequest stopFinderRequest = new StopFinderRequest("", null);
	/**
	 * Makes replacing stopFinderRequest and checking it against a finished request happen one at a
	 * time.
	 */
	private final Object stopFinderLock = new Object();
	private Button datePicker;
	private Button timePicker;
	/**
	 * The ProfileManager trip parameter string at onPause. onResume starts a new trip search when
	 * it has changed.
	 */
	private String tripParameters;
	private Button laterTrips;
	private Button earlierTrips;
	/**
	 * "normal" for a full search, and "earlier" or "later" while paging. In a paging mode the
	 * first arriving trip removes the "please wait" hint from contentList.
	 */
	private String tripCalculationMode = "normal";
	private TripRequest tripRequest;
	/**
	 * Kept sorted by realtime departure stamp by addOrdered. Changes to it run while holding the
	 * activity's own lock.
	 */
	protected List<Trip> trips = new ArrayList<Trip>();
	public static final int SHOW_TICKETS_DIALOG_ID = 5;
	public static final int SHOW_PARTIAL_TRIP_DISRUPTIONS_DIALOG_ID = 6;
	/**
	 * The menu ids lie in 0 to 99, the range onPrepareOptionsMenu clears before rebuilding the
	 * menu.
	 */
	private static final int MENU_RESET_TRIP_SCREEN = 0;
	private static final int MENU_ADD_ORIGIN_TO_FAVORITES = 1;
	private static final int MENU_ADD_DESTINATION_TO_FAVORITES = 2;
	private static final int MENU_ADD_TRIP_TO_FAVORITES = 3;
	/**
	 * The states are checked by prefix ("TripScreen.Input", "TripScreen.Input.Origin",
	 * "TripScreen.Profile.Destination" and others). A renamed state must keep the prefixes those
	 * startsWith checks expect.
	 */
	private static final String STATE_SHOW_TRIP_OVERVIEW = "TripScreen.Trips.Overview";
	private static final String STATE_SHOW_TRIP_EVENTS = "TripScreen.Trips.Events";
	private static final String STATE_ODV_INPUT_NO_MATCHES = "TripScreen.Input.NoMatches";
	private static final String STATE_SHOW_LAST_TRIPS = "TripScreen.Profile.LastTrips";
	private static final String STATE_SHOW_MY_TRIPS = "TripScreen.Profile.MyTrips";
	private static final String STATE_ORIGIN_INPUT = "TripScreen.Input.Origin";
	private static final String STATE_SHOW_LAST_ODVS_FOR_ORIGIN = "TripScreen.Profile.Origin.LastOdvs";
	private static final String STATE_SHOW_MY_ODVS_FOR_ORIGIN = "TripScreen.Profile.Origin.MyOdvs";
	private static final String STATE_DESTINATION_INPUT = "TripScreen.Input.Destination";
	private static final String STATE_SHOW_LAST_ODVS_FOR_DESTINATION = "TripScreen.Profile.Destination.LastOdvs";
	private static final String STATE_SHOW_MY_ODVS_FOR_DESTINATION = "TripScreen.Profile.Destination.MyOdvs";
	private static final String STATE_DATE_CHANGE = "TripScreen.Input.Date";
	private static final String STATE_TIME_CHANGE = "TripScreen.Input.Time";

	/**
	 * Inserts the list before the first DepartureList child whose header distance is strictly
	 * greater, so lists stay in ascending distance order. Lists with equal distance keep arrival
	 * order, and other children such as the hint keep their places. Example: with distances 100
	 * and 300 shown, a new list at 200 goes in at the index of the 300 list.
	 */
	protected void addDepartureListOrdered(final DepartureList depList, final Odv current) {
		final int dist = depList.getHeader().getDistance();
		boolean isAdded = false;
		for (int i = 0; i < contentList.getChildCount(); i++) {
			final View child = contentList.getChildAt(i);
			if (child instanceof DepartureList) {
				final DepartureList dl = (DepartureList) child;
				final int d = dl.getHeader().getDistance();
				if (d > dist) {
					contentList.addView(depList, i);
					isAdded = true;
					break;
				}
			}
		}
		// No child has a larger distance, so the list goes last.
		if (!isAdded) {
			contentList.addView(depList);
		}
	}

	/**
	 * Inserts the trip before the first trip with a later realtime departure stamp, so equal
	 * stamps keep arrival order. Example: with stamps 10 and 30, a new 20 goes in at index 1 and a
	 * new 30 goes after the existing 30. It is synchronized on the activity, the same lock
	 * onContentUpdate and showTripOverview use.
	 */
	protected synchronized void addOrdered(final Trip trip) {
		boolean isAdded = false;
		for (int i = 0; i < trips.size(); i++) {
			final Trip t = trips.get(i);
			// An equal trip found before the insertion point ends the method, so the list and the
			// views stay unchanged.
			if (trip.equals(t)) {
				return;
			}
			if (t.getRealtimeDepartureStamp() > trip.getRealtimeDepartureStamp()) {
				trips.add(i, trip);
				isAdded = true;
				break;
			}
		}
		if (!isAdded) {
			trips.add(trip);
		}
		// The whole list is redrawn from `trips` after each insertion rather than one view being
		// added. Each view's click handler looks up its trip's current index at click time.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				contentList.removeAllViews();
				for (int i = 0; i < trips.size(); i++) {
					final Trip t = trips.get(i);
					final TripView tv = new TripView(getApplicationContext(), R.style.EfaView, Layout.Alignment.ALIGN_NORMAL);
					tv.setTrip(t);
					tv.setPadding(5, 10, 5, 10);
					tv.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							for (int i = 0; i < trips.size(); i++) {
								final Trip t = trips.get(i);
								// Compares by identity, so tripIndex ends as the position of this
								// exact Trip object in the list as it is now.
								if (((TripView) v).getTrip() == t) {
									tripIndex = i;
								}
							}
							showTripEvents(((TripView) v).getTrip(), false);
						}
					});
					contentList.addView(tv);
				}
				contentList.invalidate();
			}
		});
	}

	/**
	 * Hides the keyboard for rootView's window and sets setActionShown(true) on both inputs.
	 * postInvalidate makes them redraw with that change.
	 */
	private void closeSoftKeyboard() {
		final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
		originInput.setActionShown(true);
		originInput.postInvalidate();
		destinationInput.setActionShown(true);
		destinationInput.postInvalidate();
	}

	/**
	 * The spinner image is only hidden, not removed. The next removeAllViews on contentList drops
	 * it.
	 */
	protected void hideProgressDialog() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressImage != null) {
					rotateAnimation.setDuration(1);
					rotateAnimation.setRepeatCount(0);
					progressImage.clearAnimation();
					progressImage.setVisibility(View.INVISIBLE);
				}
			}
		});
	}

	/**
	 * Builds the shared animations once. Slide-right starts one view width to the right of its
	 * place and slide-left one width to the left, and both move in over 500 ms. The spinner turns
	 * 0 to 360 degrees about its centre at constant speed, and its duration and repeat are set
	 * later by show and hide.
	 */
	protected void initAnimations() {
		slideRightAnimation = new AnimationSet(true);
		final Animation slideRightTranslation = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
				1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		slideRightTranslation.setDuration(500);
		slideRightAnimation.addAnimation(slideRightTranslation);
		slideLeftAnimation = new AnimationSet(true);
		final Animation slideLeftTranslation = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
				-1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		slideLeftTranslation.setDuration(500);
		slideLeftAnimation.addAnimation(slideLeftTranslation);
		rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		rotateAnimation.setInterpolator(new LinearInterpolator());
	}

	/**
	 * A linear scan with equals, done under the departures lock so it does not overlap the add in
	 * onContentUpdate.
	 */
	protected boolean isAlreadyContained(final Departure departure) {
		synchronized (departures) {
			for (final Departure dep : departures) {
				if (dep.equals(departure)) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Reacts only to the current trip request; any other aborted request is ignored. The hint key
	 * is "Error_Http" plus the return code, for example 404 gives "Error_Http404". Setting
	 * tripRequest to null stops onHeartbeat from watching it.
	 */
	@Override
	public void onAborted(HttpRequest request) {
		if (request == tripRequest) {
			hideProgressDialog();
			showHint(I18n.get("Error_Http" + request.getReturnCode()));
			tripRequest = null;
		}
	}

	/**
	 * Clicks are dispatched by view type. Stop rows submit their Odv. Rows from the recent-trips
	 * list and the favourites list store both ends globally, switch to the trip layout and start a
	 * search.
	 */
	@Override
	public void onClick(View v) {
		if (v instanceof OdvView || v instanceof FavoriteOdvView) {
			Odv odv;
			if (v instanceof OdvView) {
				odv = ((OdvView) v).getOdv();
			} else {
				odv = ((FavoriteOdvView) v).getOdv();
			}
			// The placeholder row is shown while a search runs and must not be submitted as a
			// stop.
			if (odv != pleaseWaitOdv) {
				submitOdv(odv);
			}
		} else if (v instanceof ConnectionView) {
			final ConnectionView cv = (ConnectionView) v;
			final Connection conn = cv.getConnection();
			GlobalDataManager.getInstance().saveGlobalValue("Origin", conn.getOrigin());
			GlobalDataManager.getInstance().saveGlobalValue("Destination", conn.getDestination());
			switchToTripDisplayMode();
			requestTrips();
		} else if (v instanceof FavoriteConnectionView) {
			final FavoriteConnectionView cv = (FavoriteConnectionView) v;
			final Connection conn = cv.getConnection();
			GlobalDataManager.getInstance().saveGlobalValue("Origin", conn.getOrigin());
			GlobalDataManager.getInstance().saveGlobalValue("Destination", conn.getDestination());
			switchToTripDisplayMode();
			requestTrips();
		}
	}

	@Override
	public void onContentUpdate(HttpRequest request) {
	}

	/**
	 * Live results arrive one item at a time: a Trip, a Departure, or an Odv from the stop finder.
	 * The method is synchronized on the activity, like addOrdered.
	 */
	@Override
	public synchronized void onContentUpdate(Object source, Object newContent) {
		if (newContent instanceof Trip) {
			final Trip trip = (Trip) newContent;
			// First trip of a search: the spinner and hint are cleared and the paging buttons
			// shown. This runnable is queued before the one in addOrdered, so the clear happens
			// before the redraw.
			if (trips.size() == 0) {
				hideProgressDialog();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						contentList.removeAllViews();
						rootView.removeView(hintView);
						earlierTrips.setVisibility(View.VISIBLE);
						laterTrips.setVisibility(View.VISIBLE);
					}
				});

			} else {
				// In paging mode the trips stay on screen and only the "please wait" hint added by
				// requestEarlierTrips or requestLaterTrips is taken out.
				if (!tripCalculationMode.equals("normal")) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							contentList.removeView(hintView);
						}
					});
				}
			}
			addOrdered(trip);
		} else if (newContent instanceof Departure) {
			// The duplicate check runs here, but the departure joins `departures` only inside the
			// posted runnable.
			hideProgressDialog();
			final Departure dep = (Departure) newContent;
			if (!isAlreadyContained(dep)) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Empty `departures` means this is the first departure since
						// requestDepartures cleared it. The old board's views and list map are
						// dropped now rather than when the request started.
						if (departures.size() == 0) {
							contentList.removeAllViews();
							rootView.removeView(hintView);
							synchronized (departureLists) {
								departureLists.clear();
							}
						}
						refreshDeparturesByStop(dep);
						synchronized (departures) {
							departures.add(dep);
						}
						rootView.invalidate();
						rootView.requestLayout();
					}
				});
			}
		} else if (stopFinderRequest == source && newContent instanceof Odv) {
			final Odv odv = (Odv) newContent;
			// The request is captured because a later keystroke may replace stopFinderRequest
			// before the runnable runs. The match is added only if the captured request is still
			// the current one.
			final StopFinderRequest sf = stopFinderRequest;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// odvList is removed before being added, because adding a view that already
					// has a parent throws. This leaves it as the last child of rootView, with
					// contentList taken out.
					odvListAdapter.remove(pleaseWaitOdv);
					rootView.removeView(odvList);
					rootView.removeView(contentList);
					contentList.removeView(odvList);
					rootView.addView(odvList);
					if (sf == stopFinderRequest) {
						odvListAdapter.add(odv);
					}
				}
			});
		}
	}

	/**
	 * The package name and language are set before any I18n.get or ImageHelper call.
	 * requestWindowFeature runs before setContentView, as Android requires. ProfileManager is
	 * first fetched with a context here, before the no-argument getInstance calls elsewhere in
	 * this class.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		ImageHelper.PACKAGE = getApplication().getPackageName();
		final String language = getResources().getString(R.string.client_language);
		I18n.setLanguage(language);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		ProfileManager.getInstance(getApplicationContext());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.deps_and_trips);
		rootView = (LinearLayout) findViewById(R.id.root);
		rootView.setOrientation(LinearLayout.VERTICAL);
		rootView.setPadding(5, 5, 5, 5);
		scrollView = (ScrollView) rootView.findViewById(R.id.scroll_view);
		scrollContent = (LinearLayout) rootView.findViewById(R.id.scroll_content);
		contentList = (LinearLayout) rootView.findViewById(R.id.content_list);
		originInputRow = (LinearLayout) rootView.findViewById(R.id.origin_input_row);
		destinationInputRow = (LinearLayout) rootView.findViewById(R.id.destination_input_row);
		// Check if the date/time bar is inserted by a stub, and enable it
		View v = rootView.findViewById(R.id.date_time_bar_stub);
		if (v != null) {
			v.setVisibility(View.VISIBLE);
		}
		dateTimeBar = (LinearLayout) rootView.findViewById(R.id.date_time_bar);
		// Built in code rather than in the layout. The mode switches attach and detach it as the
		// suggestion list.
		odvList = new ListView(getApplicationContext());
		// A cache colour hint of 0 keeps the list background transparent while it scrolls.
		odvList.setCacheColorHint(0);
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT);
		odvList.setLayoutParams(params);
		odvList.setVisibility(View.VISIBLE);
		odvListAdapter = new OdvListAdapter(getApplicationContext(), R.style.EfaView);
		odvListAdapter.setViewOnClickListener(this);
		odvList.setAdapter(odvListAdapter);
		// Dragging the suggestion list hides the keyboard. Returning false lets the list still
		// scroll.
		odvList.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					closeSoftKeyboard();
				}
				return false;
			}
		});
		favoriteOdvListAdapter = new FavoriteOdvListAdapter(getApplicationContext(), R.style.EfaView);
		favoriteOdvListAdapter.setViewOnClickListener(this);
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		// Must run before any onResume, because it assigns the inputs, their watchers and the date
		// and time buttons that refreshHeader and onResume use.
		setUpHeader();
		final LayoutInflater li = getLayoutInflater();
		// Inflated once and reused as the header for every trip's event list. Its arrows page
		// through `trips`.
		tripEventHeader = (LinearLayout) li.inflate(R.layout.trip_event_list_header, null);
		tripEventHeader.setBackgroundResource(R.drawable.emphasized_bar_background);
		tripSummaryView = (TripView) tripEventHeader.findViewById(R.id.trip_summary);
		tripSummaryView.setAlignment(Layout.Alignment.ALIGN_CENTER);
		tripSummaryView.setPadding(5, 10, 5, 10);
		connectionList = new ListView(getApplicationContext());
		connectionList.setCacheColorHint(0);
		connectionListAdapter = new ConnectionListAdapter(getApplicationContext(), R.style.EfaView);
		connectionListAdapter.setViewOnClickListener(this);
		connectionList.setAdapter(connectionListAdapter);
		favoriteConnectionList = new ListView(getApplicationContext());
		favoriteConnectionList.setCacheColorHint(0);
		favoriteConnectionListAdapter = new FavoriteConnectionListAdapter(getApplicationContext(), R.style.EfaView);
		favoriteConnectionListAdapter.setViewOnClickListener(this);
		favoriteConnectionList.setAdapter(favoriteConnectionListAdapter);
		nextTripView = (ImageView) tripEventHeader.findViewById(R.id.next_trip);
		nextTripView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showNextTrip();
			}
		});
		prevTripView = (ImageView) tripEventHeader.findViewById(R.id.previous_trip);
		prevTripView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showPeviousTrip();
			}
		});
		// The paging buttons are created here and moved into scrollContent by the trip layout.
		// They stay hidden until the first trip of a search arrives.
		earlierTrips = new Button(getApplicationContext());
		earlierTrips.setText(I18n.get("Earlier"));
		earlierTrips.setBackgroundDrawable(null);
		earlierTrips.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.arrows_up, 0, 0);
		earlierTrips.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				requestEarlierTrips();
			}
		});
		laterTrips = new Button(getApplicationContext());
		laterTrips.setText(I18n.get("Later"));
		laterTrips.setBackgroundDrawable(null);
		laterTrips.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.arrows_down);
		laterTrips.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				requestLaterTrips();
			}
		});
		profileTripBar = (LinearLayout) getLayoutInflater().inflate(R.layout.profile_trip_bar, null);
		profileOdvBar = (LinearLayout) getLayoutInflater().inflate(R.layout.profile_odv_bar, null);
		hintView = new TextView(getApplicationContext());
		WindowManager.LayoutParams hintParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.WRAP_CONTENT);
		hintView.setLayoutParams(hintParams);
		hintView.setTextAppearance(getApplicationContext(), R.style.HintView);
		hintView.setPadding(15, 15, 10, 10);
		additionalTripInfo = new LinearLayout(getApplicationContext());
		additionalTripInfo.setLayoutParams(hintParams);
		pleaseWaitOdv = new Odv();
		pleaseWaitOdv.setName(I18n.get("LookingForMatches"));
		pleaseWaitOdv.setIcon(ImageHelper.getBitmap(getApplicationContext(), "please_wait_24"));
		// A configured value of -1 leaves TripView's own maximum unchanged.
		final int maxMotDescriptionLength = AppConfig.getInstance().TripCalculation_TripOverviewMotCharacterNum;
		if (maxMotDescriptionLength != -1) {
			TripView.MAX_MOT_DESCRIPTION_LENGTH = maxMotDescriptionLength;
		}
		// The animations must exist before any spinner or event list is shown.
		initAnimations();
	}

	/**
	 * Builds each dialog once per id. onPrepareDialog sets the picker values every time the dialog
	 * is shown. The ticket and disruption dialogs call removeDialog when cancelled, so they are
	 * rebuilt from fresh globals next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == TIME_PICKER_DIALOG_ID) {
			StateManager.getInstance().changeToState("TimePicker");
			final Calendar cal = Calendar.getInstance();
			final Long dt = (Long) GlobalDataManager.getInstance().getGlobalValue("DateTime");
			if (dt != null) {
				cal.setTimeInMillis(dt);
			}
			final Dialog dialog = new Dialog(this, R.style.MdvDialogTheme);
			dialog.setTitle(I18n.get("PleaseChooseTime"));
			dialog.setContentView(R.layout.extended_time_picker);
			final TimePicker timePicker = (TimePicker) dialog.findViewById(R.id.time_picker);
			timePicker.setIs24HourView(true);
			final Button ok = (Button) dialog.findViewById(R.id.ok_button);
			ok.setText(I18n.get("Set"));
			ok.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Moving focus out of the picker makes it take any value typed into its fields
					// before the hour and minute are read.
					timePicker.requestFocus(View.FOCUS_DOWN);
					// Only the hour and minute are replaced, so the stored day and seconds are
					// kept. Example: a stored value at 08:00 with 14:30 picked becomes the same
					// day at 14:30. Without a stored value, today is used.
					final int hourOfDay = timePicker.getCurrentHour();
					final int minute = timePicker.getCurrentMinute();
					final Calendar cal = Calendar.getInstance();
					final Long dt = (Long) GlobalDataManager.getInstance().getGlobalValue("DateTime");
					if (dt != null) {
						cal.setTimeInMillis(dt);
					}
					cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
					cal.set(Calendar.MINUTE, minute);
					GlobalDataManager.getInstance().saveGlobalValue("DateTime", new Long(cal.getTimeInMillis()));
					// Called directly so the button labels and the trip search follow the new time
					// at once. The time button copied dateTime beforehand, so onResume sees the
					// change.
					onResume();
					// Any exception from dismiss is ignored so the button handler always finishes.
					try {
						dialog.dismiss();
					} catch (final Exception ex) {
					}
				}
			});
			final Button cancel = (Button) dialog.findViewById(R.id.cancel_button);
			cancel.setText(I18n.get("Cancel"));
			cancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						dialog.dismiss();
					} catch (final Exception ex) {
					}
				}
			});
			final Button now = (Button) dialog.findViewById(R.id.now_button);
			now.setText(I18n.get("Now"));
			try {
				now.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							// Removing DateTime makes later searches pass -1 as the time, and
							// makes onResume label the buttons "Today" and "Now".
							GlobalDataManager.getInstance().removeGlobalValue("DateTime");
							dialog.dismiss();
							onResume();
						} catch (final Exception ex) {
						}
					}
				});
			} catch (final Exception e) {
				e.printStackTrace();
			}
			return dialog;
		} else if (id == DATE_PICKER_DIALOG_ID) {
			// Works like the time dialog but replaces year, month and day, keeping the stored time
			// of day. DatePicker and Calendar both count months from 0.
			StateManager.getInstance().changeToState("DatePicker");
			final Calendar cal = Calendar.getInstance();
			final Long dt = (Long) GlobalDataManager.getInstance().getGlobalValue("DateTime");
			if (dt != null) {
				cal.setTimeInMillis(dt);
			}
			final Dialog dialog = new Dialog(this, R.style.MdvDialogTheme);
			dialog.setTitle(I18n.get("PleaseChooseDate"));
			dialog.setContentView(R.layout.extended_date_picker);
			final DatePicker datePicker = (DatePicker) dialog.findViewById(R.id.date_picker);
			final Button ok = (Button) dialog.findViewById(R.id.ok_button);
			ok.setText(I18n.get("Set"));
			ok.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					datePicker.requestFocus(View.FOCUS_DOWN);
					final int year = datePicker.getYear();
					final int monthOfYear = datePicker.getMonth();
					final int dayOfMonth = datePicker.getDayOfMonth();
					final Calendar cal = Calendar.getInstance();
					final Long dt = (Long) GlobalDataManager.getInstance().getGlobalValue("DateTime");
					if (dt != null) {
						cal.setTimeInMillis(dt);
					}
					cal.set(Calendar.YEAR, year);
					cal.set(Calendar.MONTH, monthOfYear);
					cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
					GlobalDataManager.getInstance().saveGlobalValue("DateTime", new Long(cal.getTimeInMillis()));
					onResume();
					try {
						dialog.dismiss();
					} catch (final Exception ex) {
					}
				}
			});
			final Button cancel = (Button) dialog.findViewById(R.id.cancel_button);
			cancel.setText(I18n.get("Cancel"));
			cancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						dialog.dismiss();
					} catch (final Exception ex) {
					}
				}
			});
			return dialog;
		} else if (id == SHOW_TICKETS_DIALOG_ID || id == SHOW_PARTIAL_TRIP_DISRUPTIONS_DIALOG_ID) {
			if (id == SHOW_TICKETS_DIALOG_ID) {
				final Trip trip = (Trip) GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");
				if (trip != null) {
					if (trip.getTickets().size() > 0) {
						final Dialog dialog = new Dialog(this);
						dialog.setContentView(R.layout.ticket_list_dialog);
						dialog.setTitle(I18n.get("Tickets"));
						final LinearLayout dialogRoot = (LinearLayout) dialog
								.findViewById(R.id.ticket_list_dialog_root);
						// One TicketView per ticket, shown with its price expanded.
						for (final Ticket ticket : trip.getTickets()) {
							final TicketView tv = new TicketView(this, R.style.InverseEfaView);
							tv.setExpandPrice(true);
							tv.setTicket(ticket);
							dialogRoot.addView(tv);
						}
						dialogRoot.requestLayout();
						dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								removeDialog(SHOW_TICKETS_DIALOG_ID);
							}
						});
						return dialog;
					}
				}
			} else if (id == SHOW_PARTIAL_TRIP_DISRUPTIONS_DIALOG_ID) {
				final ArrayList<Note> notes = (ArrayList<Note>) GlobalDataManager.getInstance().getGlobalValue(
						"Disruptions");
				if (notes != null) {
					final Dialog dialog = new Dialog(this);
					dialog.setContentView(R.layout.disruption_list_dialog);
					dialog.setTitle(I18n.get("Hints"));
					final LinearLayout dialogRoot = (LinearLayout) dialog
							.findViewById(R.id.disruption_list_dialog_root);
					// Every note is shown fully expanded.
					for (final Note note : notes) {
						final DisruptionView dv = new DisruptionView(this, note, R.style.DisruptionDialogView);
						dv.setMinimized(false);
						dialogRoot.addView(dv);
					}
					dialogRoot.requestLayout();
					dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							removeDialog(SHOW_PARTIAL_TRIP_DISRUPTIONS_DIALOG_ID);
						}
					});
					return dialog;
				}
			}
		}
		return null;
	}

	/**
	 * Shows the slow-server hint once per request when more than 5000 ms have passed since the
	 * last server contact, the return code is still 0 and no trip has arrived. Example: last
	 * contact at T and a heartbeat at T+6000 gives diff 6000, so the hint shows.
	 */
	@Override
	public void onHeartbeat(long sinceLastHeartbeat) {
		if (tripRequest != null) {
			final long diff = System.currentTimeMillis() - tripRequest.getLastServerContact();
			if (!isSlowServerHintShowing && tripRequest != null && tripRequest.getReturnCode() == 0
					&& trips.size() == 0 && diff > 5000) {
				Log.w("TripRequest", "show slow server hint: " + tripRequest.hashCode());
				isSlowServerHintShowing = true;
				showProgressDialog(I18n.get("Error_ServerSlowToRespond"));
			}
		}
	}

	/**
	 * The search key resets both inputs. If that throws, the exception is logged and the key goes
	 * to default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			try {
				resetInput();
				return true;
			} catch (final Exception ex) {
				Log.e("TripScreen", "Exception in onKeyDown(): " + ex.toString());
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Each id is checked on its own, and the method returns false for every item. A favourite stop
	 * is stored under its full name.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_RESET_TRIP_SCREEN) {
			resetInput();
		}
		if (item.getItemId() == MENU_ADD_ORIGIN_TO_FAVORITES) {
			final Odv origin = (Odv) GlobalDataManager.getInstance().getGlobalValue("Origin");
			if (origin != null) {
				ProfileManager.getInstance(getApplicationContext()).updateFavoriteOdv(origin, origin.getFullName());
				final Toast t = Toast.makeText(getApplicationContext(),
						origin.getName() + " " + I18n.get("X_addedToFavorites"), Toast.LENGTH_SHORT);
				t.show();
			}
		}
		if (item.getItemId() == MENU_ADD_DESTINATION_TO_FAVORITES) {
			final Odv destination = (Odv) GlobalDataManager.getInstance().getGlobalValue("Destination");
			if (destination != null) {
				ProfileManager.getInstance(getApplicationContext())
						.updateFavoriteOdv(destination, destination.getFullName());
				final Toast t = Toast.makeText(getApplicationContext(), destination.getName() + " "
						+ I18n.get("X_addedToFavorites"), Toast.LENGTH_SHORT);
				t.show();
			}
		}
		// The trip label joins both ends with " - ", using the place name for "loc" stops and the
		// name otherwise. Example: a stop named "Main St" and a "loc" destination whose place is
		// "Northtown" give "Main St - Northtown". The origin falls back to the current position.
		if (item.getItemId() == MENU_ADD_TRIP_TO_FAVORITES) {
			Odv origin = (Odv) GlobalDataManager.getInstance().getGlobalValue("Origin");
			if (origin == null) {
				origin = GlobalDataManager.getInstance().getCurrentOdv();
			}
			final Odv destination = (Odv) GlobalDataManager.getInstance().getGlobalValue("Destination");
			if (destination != null) {
				String label = "";
				if (origin.getType().equals("loc")) {
					label += origin.getPlaceName();
				} else {
					label += origin.getName();
				}
				label += " - ";
				if (destination.getType().equals("loc")) {
					label += destination.getPlaceName();
				} else {
					label += destination.getName();
				}
				ProfileManager.getInstance(getApplicationContext()).updateFavoriteTrip(origin, destination, label);
				final Toast t = Toast.makeText(getApplicationContext(), I18n.get("TripAddedToFavorites"), Toast.LENGTH_SHORT);
				t.show();
			}
		}
		return false;
	}

	/**
	 * Stops heartbeats so no slow-server hint appears while paused. It also copies the inputs
	 * onResume will compare against.
	 */
	@Override
	public void onPause() {
		super.onPause();
		MainLoop.getInstance().removeListener(this);
		origin = (Odv) GlobalDataManager.getInstance().getGlobalValue("Origin");
		destination = (Odv) GlobalDataManager.getInstance().getGlobalValue("Destination");
		dateTime = (Long) GlobalDataManager.getInstance().getGlobalValue("DateTime");
		tripParameters = ProfileManager.getInstance().getTripParameterString();
		ProfileManager.getInstance().setStatePreference("LastMajorTab", TAB_TAG);
	}

	/**
	 * Runs on every showDialog, so the pickers open at the stored DateTime, or at the current time
	 * when none is stored.
	 */
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == TIME_PICKER_DIALOG_ID) {
			final Calendar cal = Calendar.getInstance();
			final Long dt = (Long) GlobalDataManager.getInstance().getGlobalValue("DateTime");
			if (dt != null) {
				cal.setTimeInMillis(dt);
			}
			final TimePicker timePicker = (TimePicker) dialog.findViewById(R.id.time_picker);
			timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
			timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));
		} else if (id == DATE_PICKER_DIALOG_ID) {
			final Calendar cal = Calendar.getInstance();
			final Long dt = (Long) GlobalDataManager.getInstance().getGlobalValue("DateTime");
			if (dt != null) {
				cal.setTimeInMillis(dt);
			}
			final DatePicker datePicker = (DatePicker) dialog.findViewById(R.id.date_picker);
			datePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		}
	}

	/**
	 * Returning true lets the rebuilt menu be shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Menu ids 0 to 99 are cleared before the menu is rebuilt. "New" is offered when an origin
		// or destination is set, saving a stop as favourite for each one set, saving the trip when
		// both are.
		for (int i = 0; i < 100; i++) {
			menu.removeItem(i);
		}
		final Odv origin = (Odv) GlobalDataManager.getInstance().getGlobalValue("Origin");
		final Odv destination = (Odv) GlobalDataManager.getInstance().getGlobalValue("Destination");
		if (origin != null || destination != null) {
			menu.add(0, MENU_RESET_TRIP_SCREEN, 0, I18n.get("New")).setIcon(R.drawable.compose);
		}
		if (origin != null) {
			menu.add(0, MENU_ADD_ORIGIN_TO_FAVORITES, 0, I18n.get("AddOriginToFavorites"));
		}
		if (destination != null) {
			menu.add(0, MENU_ADD_DESTINATION_TO_FAVORITES, 0, I18n.get("AddDestinationToFavorites"));
		}
		if (origin != null && destination != null) {
			menu.add(0, MENU_ADD_TRIP_TO_FAVORITES, 0, I18n.get("AddTripToFavorites"));
		}
		return true;
	}

	/**
	 * Runs for a finished request. A trip request with no trips shows the no-trips hint and clears
	 * tripRequest.
	 */
	@Override
	public void onResponseReceived(HttpRequest request) {
		if (request == tripRequest) {
			if (trips.size() == 0) {
				showHint(I18n.get("Error_NoTripsFound"));
			}
			tripRequest = null;
		}
		// The lock keeps stopFinderRequest from being replaced during the check. The no-matches
		// state still starts with "TripScreen.Input", so typing more keeps starting searches.
		synchronized (stopFinderLock) {
			if (request == stopFinderRequest && state.startsWith("TripScreen.Input")
					&& stopFinderRequest.getPossibleMatches().size() == 0) {
				showHint(I18n.get("Error_NoOdvsFound"));
				state = STATE_ODV_INPUT_NO_MATCHES;
				StateManager.getInstance().changeToState(state);
			}
		}
		// The spinner is hidden for every finished request, whichever kind it was.
		hideProgressDialog();
	}

	/**
	 * Refreshes the inputs and the date and time labels, then decides between the trip list and
	 * the recent-trips list. Without a stored origin, the current position is used when it has
	 * coordinates other than -1.
	 */
	@Override
	public void onResume() {
		super.onResume();
		MainLoop.getInstance().addListener(this);
		refreshHeader();
		Odv origin = (Odv) GlobalDataManager.getInstance().getGlobalValue("Origin");
		final Odv current = GlobalDataManager.getInstance().getCurrentOdv();
		if (origin == null && current != null && current.getCoordX() != -1 && current.getCoordY() != -1) {
			origin = current;
		}
		final Odv destination = (Odv) GlobalDataManager.getInstance().getGlobalValue("Destination");
		boolean dateTimeChanged = false;
		final Long dt = (Long) GlobalDataManager.getInstance().getGlobalValue("DateTime");
		// A label shows a value only when it differs from today or from the current minute in the
		// configured formats. If both match, DateTime is removed so later searches follow the
		// current time again.
		if (dt != null) {
			final String today = DateTimeHelper.getDateString(System.currentTimeMillis(),
					getString(R.string.dateformat), false);
			final String date = DateTimeHelper.getDateString(dt, getString(R.string.dateformat), false);
			if (!today.equals(date)) {
				datePicker.setText(date);
				dateTimeChanged = true;
			} else {
				datePicker.setText(I18n.get("Today"));
			}
			final String now = DateTimeHelper.getTimeString(System.currentTimeMillis(),
					getString(R.string.timeformat));
			final String time = DateTimeHelper.getTimeString(dt, getString(R.string.timeformat));
			// Any date other than today also puts the time on the button, even when the clock
			// reading matches.
			if (!today.equals(date) || !now.equals(time)) {
				timePicker.setText(time);
				dateTimeChanged = true;
			} else {
				timePicker.setText(I18n.get("Now"));
			}
		} else {
			datePicker.setText(I18n.get("Today"));
			timePicker.setText(I18n.get("Now"));
		}
		if (!dateTimeChanged) {
			GlobalDataManager.getInstance().removeGlobalValue("DateTime");
		}
		if (origin != null && destination != null) {
			// refresh trips if required
			final Long currentDateTime = (Long) GlobalDataManager.getInstance().getGlobalValue("DateTime");
			final String tripParams = ProfileManager.getInstance().getTripParameterString();
			// A new search starts when either end changed (names ignored), DateTime or the trip
			// parameters changed, or nothing is shown. On the first resume this.origin is null, so
			// the other comparisons are never reached.
			if (this.origin == null || !origin.equalsIgnoreName(this.origin) || this.destination == null
					|| !destination.equalsIgnoreName(this.destination)
					|| (currentDateTime == null ? this.dateTime != null : !currentDateTime.equals(this.dateTime))
					|| !this.tripParameters.equals(tripParams) || trips.size() == 0
					|| this.contentList.getChildCount() == 0) {
				switchToTripDisplayMode();
				requestTrips();
			}
		} else {
			switchToLastTripsDisplayMode();
		}
		// An input state at resume is replaced by the recent-trips list, even after the trip
		// branch above.
		if (state.startsWith("TripScreen.Input") || state.startsWith("TripScreen.Destination")) {
			switchToLastTripsDisplayMode();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * SHOW_IMPLICIT asks for the keyboard without forcing it.
	 */
	private void openSoftKeyboard(View view) {
		final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * Runs on the UI thread from onContentUpdate. The first departure of a stop creates its
	 * DepartureList, registers it by name and inserts it by distance. The map button of each new
	 * list joins the MainLoop heartbeat and is removed in requestDepartures.
	 */
	protected void refreshDeparturesByStop(final Departure dep) {
		ArrayList<Departure> departureOnThisStop;
		Odv current = GlobalDataManager.getInstance().getCurrentOdv();
		DepartureList departureList;
		final Odv depPoint = dep.getDeparturePoint();
		if (groupedDepartures.containsKey(depPoint.getName())) {
			departureOnThisStop = groupedDepartures.get(depPoint.getName());
			departureList = departureLists.get(depPoint.getName());
		} else {
			departureOnThisStop = new ArrayList<Departure>();
			groupedDepartures.put(depPoint.getName(), departureOnThisStop);
			final DepartureListSpec spec = new DepartureListSpec();
			spec.departureViewStyle = R.style.EfaView;
			spec.headerButtonID = R.id.departure_list_header_icon;
			spec.headerLabelID = R.id.departure_list_header_label;
			spec.headerViewID = R.layout.departure_list_header;
			spec.departureHeaderStyle = R.style.EfaHeaderView;
			spec.maximizedIconID = R.drawable.expander_ic_maximized;
			spec.minimizedIconID = R.drawable.expander_ic_minimized;
			spec.statusIconID = R.id.status_image;
			final Bitmap compassIcon = ImageHelper.getBitmap(getApplicationContext(), "compass");
			departureList = new DepartureList(getApplicationContext(), spec, this);
			departureList.setDeparturePoint(depPoint, true);
			departureList.getHeader().getMapButton().initImages(compassIcon, null);
			departureList.getHeader().getMapButton().setOnClickListener(this);
			MainLoop.getInstance().addListener(departureList.getHeader().getMapButton());
			final LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			p.leftMargin = 5;
			p.topMargin = 5;
			p.rightMargin = 5;
			p.bottomMargin = 5;
			departureList.setLayoutParams(p);
			departureList.getHeader().setBackgroundResource(R.drawable.emphasized_bar_background);
			synchronized (departureLists) {
				departureLists.put(depPoint.getName(), departureList);
			}
			addDepartureListOrdered(departureList, current);
		}
		// Any exception while adding the departure is ignored, so one bad departure does not stop
		// the rest.
		try {
			departureOnThisStop.add(dep);
			departureList.addDeparture(dep);
		} catch (final Exception ex) {
		}
	}

	/**
	 * The watchers are detached while the texts are set and attached again at the end, so filling
	 * the inputs does not start searches or switch modes. An empty origin shows "CurrentLocation"
	 * as hint when a position fix exists.
	 */
	protected void refreshHeader() {
		originInput.removeTextChangedListener(originTextWatcher);
		destinationInput.removeTextChangedListener(destinationTextWatcher);
		final Odv origin = (Odv) GlobalDataManager.getInstance().getGlobalValue("Origin");
		if (origin != null) {
			originInput.setText(origin.getFullName());
		} else {
			originInput.setText("");
			final Odv current = GlobalDataManager.getInstance().getCurrentOdv();
			if (current != null && current.getCoordX() != -1 && current.getCoordY() != -1) {
				originInput.setHint(I18n.get("CurrentLocation"));
			} else {
				originInput.setHint(I18n.get("OdvInputHint"));
			}
		}
		final Odv destination = (Odv) GlobalDataManager.getInstance().getGlobalValue("Destination");
		if (destination != null) {
			destinationInput.setText(destination.getFullName());
		} else {
			destinationInput.setText("");
			destinationInput.setHint(I18n.get("OdvInputHint"));
		}
		originInput.addTextChangedListener(originTextWatcher);
		destinationInput.addTextChangedListener(destinationTextWatcher);
	}

	/**
	 * Aborts the previous board request and clears the grouping maps. The old views stay until the
	 * first new departure arrives. The board is for the stored origin, or for the current position
	 * when none is stored. A stored DateTime becomes the departure time, and -1 is passed when
	 * none is stored.
	 */
	public void requestDepartures() {
		Log.v("DepartureBaord", "Requesting departures...");
		if (departureRequest != null) {
			departureRequest.abort();
		}
		departures.clear();
		groupedDepartures.clear();
		GlobalDataManager.getInstance().removeGlobalValue("MapCenter");
		GlobalDataManager.getInstance().removeGlobalValue("LastMapZoomlevel");
		GlobalDataManager.getInstance().removeGlobalValue("LastMapCenter");
		synchronized (departureLists) {
			// The old lists' map buttons leave the heartbeat before the map is cleared, since
			// their lists are no longer reachable after this.
			for (final DepartureList depList : departureLists.values()) {
				MainLoop.getInstance().removeListener(depList.getHeader().getMapButton());
			}
			departureLists.clear();
		}
		final Odv origin = (Odv) GlobalDataManager.getInstance().getGlobalValue("Origin");
		final Odv odv = origin != null ? origin : GlobalDataManager.getInstance().getCurrentOdv();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final Odv origin = (Odv) GlobalDataManager.getInstance().getGlobalValue("Origin");
				if (origin != null) {
					originInput.removeTextChangedListener(originTextWatcher);
					originInput.setText(origin.getFullName());
					originInput.addTextChangedListener(originTextWatcher);
				}
				refreshHeader();
			}
		});
		long departureTime = -1;
		final Long dt = (Long) GlobalDataManager.getInstance().getGlobalValue("DateTime");
		if (dt != null) {
			departureTime = dt;
		}
		showProgressDialog();
		lastDepartureUpdate = System.currentTimeMillis();
		departureRequest = new DepartureRequest(odv, this);
		isSlowServerHintShowing = false;
		ProfileManager.getInstance().addDepartureParameter(departureRequest.getAdditionalParameters());
		departureRequest.setLiveListener(this);
		departureRequest.setCoordOutputFormat(AppConfig.getInstance().Map_Name);
		departureRequest.setDepartureTime(departureTime);
		departureRequest.start();
		// The map centre and zoom globals are reset for the new board after the request starts.
		GlobalDataManager.getInstance().saveGlobalValue("MapCenter", odv);
		final int zoomlevel = AppConfig.getInstance().Map_DefaultZoomlevelInterchange;
		GlobalDataManager.getInstance().saveGlobalValue("MapZoomlevel", new Integer(zoomlevel));
	}

	/**
	 * Asks for 2 more trips in one direction, timed 60000 before the first shown trip's realtime
	 * arrival stamp, with the time flagged as an arrival. Example: a first arrival stamp A gives
	 * calcTime A-60000. `trips` is not cleared, so new results merge through addOrdered. Nothing
	 * happens when no trips are shown.
	 */
	public void requestEarlierTrips() {
		if (trips.size() == 0) {
			return;
		}
		tripCalculationMode = "earlier";
		final Trip first = trips.get(0);
		Odv origin = (Odv) GlobalDataManager.getInstance().getGlobalValue("Origin");
		if (origin == null) {
			origin = GlobalDataManager.getInstance().getCurrentOdv();
		}
		final Odv destination = (Odv) GlobalDataManager.getInstance().getGlobalValue("Destination");
		if (origin != null && destination != null) {
			final long calcTime = first.getRealtimeArrivalStamp() - 60000;
			ProfileManager.getInstance(getApplicationContext()).updateLastTrip(origin, destination);
			tripRequest = new TripRequest(origin, destination, this);
			tripRequest.setNumberOfTrips(2);
			tripRequest.getAdditionalParameters().put("calcOneDirection", "1");
			isSlowServerHintShowing = false;
			ProfileManager.getInstance().addTripParameter(tripRequest.getAdditionalParameters(), null);
			tripRequest.setLiveListener(this);
			tripRequest.setCalcTime(calcTime, true);
			tripRequest.start();
			GlobalDataManager.getInstance().saveGlobalValue("MapCenter", origin);
			final int zoomlevel = AppConfig.getInstance().Map_DefaultZoomlevelInterchange;
			GlobalDataManager.getInstance().saveGlobalValue("MapZoomlevel", new Integer(zoomlevel));
			// Instead of the spinner, a "please wait" hint goes at the top of the list, next to
			// where earlier trips will appear.
			hideProgressDialog();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					contentList.removeView(hintView);
					rootView.removeView(hintView);
					hintView.setText(I18n.get("PleaseWait"));
					contentList.addView(hintView, 0);
					contentList.requestLayout();
				}
			});
		}
	}

	/**
	 * Mirrors requestEarlierTrips. It uses the last trip's realtime departure stamp plus 60000 as
	 * a departure time, and the "please wait" hint goes at the bottom.
	 */
	public void requestLaterTrips() {
		if (trips.size() == 0) {
			return;
		}
		tripCalculationMode = "later";
		final Trip last = trips.get(trips.size() - 1);
		Odv origin = (Odv) GlobalDataManager.getInstance().getGlobalValue("Origin");
		if (origin == null) {
			origin = GlobalDataManager.getInstance().getCurrentOdv();
		}
		final Odv destination = (Odv) GlobalDataManager.getInstance().getGlobalValue("Destination");
		if (origin != null && destination != null) {
			final long calcTime = last.getRealtimeDepartureStamp() + 60000;
			ProfileManager.getInstance(getApplicationContext()).updateLastTrip(origin, destination);
			tripRequest = new TripRequest(origin, destination, this);
			tripRequest.setNumberOfTrips(2);
			tripRequest.getAdditionalParameters().put("calcOneDirection", "1");
			isSlowServerHintShowing = false;
			ProfileManager.getInstance().addTripParameter(tripRequest.getAdditionalParameters(), null);
			tripRequest.setLiveListener(this);
			tripRequest.setCalcTime(calcTime, false);
			tripRequest.start();
			GlobalDataManager.getInstance().saveGlobalValue("MapCenter", origin);
			final int zoomlevel = AppConfig.getInstance().Map_DefaultZoomlevelInterchange;
			GlobalDataManager.getInstance().saveGlobalValue("MapZoomlevel", new Integer(zoomlevel));
			hideProgressDialog();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					contentList.removeView(hintView);
					rootView.removeView(hintView);
					hintView.setText(I18n.get("PleaseWait"));
					contentList.addView(hintView);
					contentList.requestLayout();
				}
			});
		}
	}

	/**
	 * Run by the debounce handler. It aborts the previous stop search and starts one for the
	 * destination text, but only while an input state is active. Texts shorter than 3 characters
	 * are capped at 10 results; for example "Ma" is capped and "Mai" is not. The list is reset to
	 * the placeholder row until matches arrive.
	 */
	public void requestPossibleMatchesDestination() {
		synchronized (stopFinderLock) {
			if (stopFinderRequest != null) {
				stopFinderRequest.abort();
			}
			if (state.startsWith("TripScreen.Input")) {
				final String searchText = destinationInput.getText().toString();
				stopFinderRequest = new StopFinderRequest(searchText, this);
				if (searchText.length() < 3) {
					stopFinderRequest.setMaxNumberOfResults(10);
				}
				odvListAdapter.clear();
				odvListAdapter.add(pleaseWaitOdv);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						contentList.removeAllViews();
						rootView.removeView(hintView);
						rootView.removeView(contentList);
						rootView.requestLayout();
					}
				});
				stopFinderRequest.setLiveListener(this);
				stopFinderRequest.start();
			}
		}
	}

	/**
	 * The origin counterpart of requestPossibleMatchesDestination, reading originInput instead.
	 */
	public void requestPossibleMatchesOrigin() {
		synchronized (stopFinderLock) {
			if (stopFinderRequest != null) {
				stopFinderRequest.abort();
			}
			if (state.startsWith("TripScreen.Input")) {
				final String searchText = originInput.getText().toString();
				stopFinderRequest = new StopFinderRequest(searchText, this);
				if (searchText.length() < 3) {
					stopFinderRequest.setMaxNumberOfResults(10);
				}
				odvListAdapter.clear();
				odvListAdapter.add(pleaseWaitOdv);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						contentList.removeAllViews();
						rootView.removeView(hintView);
						rootView.removeView(contentList);
						contentList.requestLayout();
					}
				});
				stopFinderRequest.setLiveListener(this);
				stopFinderRequest.start();
			}
		}
	}

	/**
	 * Starts a fresh search: aborts the old request, clears the trips and their views, and drops
	 * the map and selected-trip globals. Without a stored origin the current position is used.
	 * When there is still no origin or no destination, no request and no hint are made.
	 */
	public void requestTrips() {
		if (tripRequest != null) {
			tripRequest.abort();
		}
		trips.clear();
		contentList.removeAllViews();
		tripCalculationMode = "normal";
		GlobalDataManager.getInstance().removeGlobalValue("MapCenter");
		GlobalDataManager.getInstance().removeGlobalValue("LastMapZoomlevel");
		GlobalDataManager.getInstance().removeGlobalValue("LastMapCenter");
		GlobalDataManager.getInstance().removeGlobalValue("SelectedTrip");
		Odv origin = (Odv) GlobalDataManager.getInstance().getGlobalValue("Origin");
		if (origin == null) {
			origin = GlobalDataManager.getInstance().getCurrentOdv();
		}
		final Odv destination = (Odv) GlobalDataManager.getInstance().getGlobalValue("Destination");
		if (origin != null) {
			originInput.removeTextChangedListener(originTextWatcher);
			originInput.setText(origin.getFullName());
			originInput.addTextChangedListener(originTextWatcher);
		}
		if (destination != null) {
			destinationInput.removeTextChangedListener(destinationTextWatcher);
			destinationInput.setText(destination.getFullName());
			destinationInput.addTextChangedListener(destinationTextWatcher);
		}
		// A current-position origin takes the latest fix's coordinates just before the request.
		if (origin != null && origin.getType().equals(Odv.TYPE_ODV_CURRENT_POSITION)) {
			final Odv current = GlobalDataManager.getInstance().getCurrentOdv();
			origin.setCoords(current.getCoordX(), current.getCoordY());
		}
		long calcTime = -1;
		final Long dt = (Long) GlobalDataManager.getInstance().getGlobalValue("DateTime");
		if (dt != null) {
			calcTime = dt;
		}
		// Identical ends, ignoring names, show a hint instead of a request. Otherwise the trip is
		// recorded as a recent trip and the stored time counts as an arrival time when
		// "DepartureOrArrivalTime" is "arr".
		if (origin != null && destination != null) {
			if (origin.equalsIgnoreName(destination)) {
				showHint(I18n.get("Error_OriginAndDestinationIdentical"));
			} else {
				showProgressDialog();
				ProfileManager.getInstance(getApplicationContext()).updateLastTrip(origin, destination);
				final String depOrArr = (String) GlobalDataManager.getInstance().getGlobalValue("DepartureOrArrivalTime");
				tripRequest = new TripRequest(origin, destination, this);
				isSlowServerHintShowing = false;
				ProfileManager.getInstance().addTripParameter(tripRequest.getAdditionalParameters(), null);
				tripRequest.setLiveListener(this);
				tripRequest.setCalcTime(calcTime, depOrArr.equals("arr"));
				tripRequest.start();
				GlobalDataManager.getInstance().saveGlobalValue("MapCenter", origin);
				final int zoomlevel = AppConfig.getInstance().Map_DefaultZoomlevelInterchange;
				GlobalDataManager.getInstance().saveGlobalValue("MapZoomlevel", new Integer(zoomlevel));
			}
		}
	}

	/**
	 * A one-shot listener: the first new position starts a trip search and then the listener
	 * removes itself. onUpdatesStopped does nothing, so no search follows if no position arrives.
	 */
	protected void requestTripsFromCurrentPositionOnce() {
		GlobalDataManager.getInstance().startLocationListeners(new GlobalDataManager.CurrentOdvListener() {
			@Override
			public void onNewCurrentOdv(Odv current) {
				requestTrips();
				GlobalDataManager.getInstance().removeLocationListener(this);
			}

			@Override
			public void onUpdatesStopped() {
			}
		}, 10000);
	}

	/**
	 * The watchers stay attached, so clearing the texts runs them. The origin watcher switches to
	 * the recent-stops list, and the destination watcher removes "Destination" and switches to the
	 * departure board, which starts a departure request. The final switch then leaves the
	 * recent-trips list on screen.
	 */
	protected void resetInput() {
		GlobalDataManager.getInstance().removeGlobalValue("Origin");
		GlobalDataManager.getInstance().removeGlobalValue("Destination");
		originInput.setHint(I18n.get("CurrentLocation"));
		originInput.setText("");
		destinationInput.setHint(I18n.get("OdvInputHint"));
		destinationInput.setText("");
		switchToLastTripsDisplayMode();
	}

	/**
	 * Leaves only the header in rootView.
	 */
	protected void resetViews() {
		rootView.removeAllViews();
		rootView.addView(header);
	}

	protected void setUpHeader() {
		header = (LinearLayout) rootView.findViewById(R.id.departure_board_header);
		toggleGps = (ImageButton) rootView.findViewById(R.id.toggle_gps);
		toggleGps.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Outside the exact positioning mode, the stored origin is cleared and a trip
				// search waits for the next position fix. In exact mode an existing fix is used at
				// once, or a toast reports that none is available.
				if (!ProfileManager.getInstance().getInternalPrefs()
						.getString("positioningMode", "POSITIONING_LOW_POWER")
						.equals("POSITIONING_EXACT")) {
					GlobalDataManager.getInstance().removeGlobalValue("Origin");
					refreshHeader();
					final Odv dest = (Odv) GlobalDataManager.getInstance().getGlobalValue("Destination");
					if (dest != null) {
						switchToTripDisplayMode();
					}
					requestTripsFromCurrentPositionOnce();
				} else {
					final Odv current = GlobalDataManager.getInstance().getCurrentOdv();
					if (current != null && current.getCoordX() != -1 && current.getCoordY() != -1) {
						GlobalDataManager.getInstance().removeGlobalValue("Origin");
						refreshHeader();
						final Odv dest = (Odv) GlobalDataManager.getInstance().getGlobalValue("Destination");
						if (dest == null) {
							switchToLastTripsDisplayMode();
						} else {
							switchToTripDisplayMode();
							requestTrips();
						}
					} else {
						Toast.makeText(getApplicationContext(), I18n.get("GPSnotAvailable"), Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		originInput = (ExtendedEditText) rootView.findViewById(R.id.origin_input);
		originInput.setHint(I18n.get("CurrentLocation"));
		// When beforeTouchEvent returns false, a press switches to the recent-stops list and opens
		// the keyboard. Returning false leaves normal text editing intact.
		originInput.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (!originInput.beforeTouchEvent(event)) {
						switchToLastOdvsDisplayMode("Origin");
						openSoftKeyboard(v);
					}
				}
				return false;
			}
		});
		// Each edit cancels the pending search. The first character typed outside the origin input
		// state switches to editing mode, and then a search is posted 500 ms later. Example:
		// typing "Ma" quickly leaves one search for "Ma". Emptying the field brings back the
		// recent-stops list.
		originTextWatcher = new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				if (state != null) {
					odvSuggestHandler.removeCallbacks(odvSuggestOriginRunnable);
					if (!state.equals(STATE_ORIGIN_INPUT) && originInput.getText().length() > 0) {
						switchToOriginEditingMode();
					}
					if (state.equals(STATE_ORIGIN_INPUT) && originInput.getText().length() > 0) {
						odvSuggestHandler.postDelayed(odvSuggestOriginRunnable, 500);
					} else {
						if (originInput.getText().length() <= 0) {
							switchToLastOdvsDisplayMode("Origin");
							originInput.setHint(I18n.get("OdvInputHint"));
							originInput.requestFocus();
						}
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		};
		originInput.addTextChangedListener(originTextWatcher);
		// The keyboard's action key submits the first suggestion unless it is the placeholder, and
		// always consumes the action.
		originInput.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (odvListAdapter.getCount() > 0) {
					final Odv odv = odvListAdapter.getItem(0);
					if (odv != pleaseWaitOdv) {
						submitOdv(odv);
					}
				}
				return true;
			}
		});
		destinationInput = (ExtendedEditText) rootView.findViewById(R.id.destination_input);
		destinationInput.setHint(I18n.get("OdvInputHint"));
		destinationInput.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (!destinationInput.beforeTouchEvent(event)) {
						switchToLastOdvsDisplayMode("Destination");
						openSoftKeyboard(v);
					}
				}
				return false;
			}
		});
		// Emptying the destination removes the stored destination and shows the departure board
		// for the origin. Otherwise it switches to destination editing and debounces the search,
		// like the origin watcher.
		destinationTextWatcher = new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				if (state != null) {
					odvSuggestHandler.removeCallbacks(odvSuggestDestinationRunnable);
					if (destinationInput.getText().length() == 0) {
						GlobalDataManager.getInstance().removeGlobalValue("Destination");
						switchToDepartureDisplayMode();
					} else {
						if (!state.equals(STATE_DESTINATION_INPUT) && destinationInput.getText().length() > 0) {
							switchToDestinationEditingMode();
						}
						if (state.equals(STATE_DESTINATION_INPUT) && destinationInput.getText().length() > 0) {
							odvSuggestHandler.postDelayed(odvSuggestDestinationRunnable, 500);
						} else if (destinationInput.getText().length() <= 0) {
							switchToLastOdvsDisplayMode("Destination");
							destinationInput.setHint(I18n.get("OdvInputHint"));
							destinationInput.requestFocus();
						}
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		};
		destinationInput.addTextChangedListener(destinationTextWatcher);
		destinationInput.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (odvListAdapter.getCount() > 0) {
					final Odv odv = odvListAdapter.getItem(0);
					if (odv != pleaseWaitOdv) {
						submitOdv(odv);
					}
				}
				return true;
			}
		});
		// The stored DateTime is copied before the dialog opens. The onResume called by the dialog
		// then compares against the value from before, and a changed time starts a new trip
		// search.
		timePicker = (Button) rootView.findViewById(R.id.time_picker_button);
		timePicker.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dateTime = (Long) GlobalDataManager.getInstance().getGlobalValue("DateTime");
				showDialog(TIME_PICKER_DIALOG_ID);
			}
		});
		datePicker = (Button) rootView.findViewById(R.id.date_picker_button);
		datePicker.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dateTime = (Long) GlobalDataManager.getInstance().getGlobalValue("DateTime");
				showDialog(DATE_PICKER_DIALOG_ID);
			}
		});
	}

	/**
	 * Hides the spinner and paging buttons. In input states it puts contentList back in rootView
	 * in place of the suggestion list, then shows an error icon with the text.
	 */
	protected void showHint(final String text) {
		hideProgressDialog();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				earlierTrips.setVisibility(View.GONE);
				laterTrips.setVisibility(View.GONE);
				if (state.startsWith("TripScreen.Input")) {
					odvListAdapter.remove(pleaseWaitOdv);
					rootView.removeView(odvList);
					rootView.removeView(contentList);
					rootView.addView(contentList);
				}
				contentList.removeAllViews();
				rootView.removeView(hintView);
				final ImageView iv = new ImageView(getApplicationContext());
				iv.setImageResource(R.drawable.error_notify);
				contentList.addView(iv);
				hintView.setText(text);
				contentList.addView(hintView);
				contentList.requestLayout();
			}
		});
	}

	/**
	 * Steps forward only while a next trip exists; the events slide in from the right.
	 */
	protected void showNextTrip() {
		if (tripIndex + 1 < trips.size()) {
			tripIndex++;
			final Trip trip = trips.get(tripIndex);
			showTripEvents(trip, false);
		}
	}

	/**
	 * Steps back only while tripIndex stays at or above 0; the events slide in from the left.
	 */
	protected void showPeviousTrip() {
		if (tripIndex - 1 >= 0) {
			tripIndex--;
			final Trip trip = trips.get(tripIndex);
			showTripEvents(trip, true);
		}
	}

	protected synchronized void showProgressDialog() {
		showProgressDialog(I18n.get("PleaseWait"));
	}

	/**
	 * Replaces any running spinner. A new image is made each time, and the one before is hidden
	 * and then removed by removeAllViews.
	 */
	public synchronized void showProgressDialog(final String text) {
		hideProgressDialog();
		earlierTrips.setVisibility(View.GONE);
		laterTrips.setVisibility(View.GONE);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				rotateAnimation.setDuration(3000);
				rotateAnimation.setRepeatCount(Animation.INFINITE);
				contentList.removeAllViews();
				rootView.removeView(hintView);
				if (progressImage != null) {
					progressImage.clearAnimation();
					progressImage.setVisibility(View.INVISIBLE);
				}
				progressImage = new ImageView(getApplicationContext());
				progressImage.setImageResource(R.drawable.please_wait);
				contentList.addView(progressImage);
				progressImage.startAnimation(rotateAnimation);
				hintView.setText(text);
				contentList.addView(hintView);
				contentList.requestLayout();
			}
		});
	}

	protected void showTicketListForTrip(final Trip trip) {
		final CharSequence[] items = { "Red", "Green", "Blue" };
		final AlertDialog.Builder builder = new AlertDialog.Builder(getApplicationContext());
		builder.setTitle("Pick a color");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				Toast.makeText(getApplicationContext(), items[item], Toast.LENGTH_SHORT).show();
			}
		});
		final AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Shows the ticket and the single events of a trip.
	 * 
	 * @param trip
	 *            the trip to show
	 * @param slideLeft
	 *            true to slide the views in from the left, false to slide them in from the right
	 */
	public void showTripEvents(final Trip trip, final boolean slideLeft) {
		// The selected trip and its tickets are stored globally for the ticket dialog and
		// TicketListActivity.
		GlobalDataManager.getInstance().saveGlobalValue("SelectedTrip", trip);
		GlobalDataManager.getInstance().saveGlobalValue("Tickets", trip.getTickets());
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				contentList.removeAllViews();
				rootView.removeView(hintView);
				earlierTrips.setVisibility(View.GONE);
				laterTrips.setVisibility(View.GONE);
				tripSummaryView.setTrip(trip);
				tripSummaryView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						showTripOverview();
					}
				});
				contentList.addView(tripEventHeader);
				additionalTripInfo.removeAllViews();
				if (trip.getTickets().size() > 0) {
					// only the first ticket is shown here
					int count = 1;
					// count ends as min(1, number of tickets), and tickets with a fare of 0 or
					// less are skipped. Example: 3 tickets give one TicketView plus the "more
					// ticket info" line, and 1 ticket gives no extra line.
					if (trip.getTickets().size() <= 1) {
						count = trip.getTickets().size();
					}
					for (int i = 0; i < count; i++) {
						final Ticket ticket = trip.getTickets().get(i);
						if (ticket.getFare() <= 0) {
							continue;
						}
						final TicketView tv = new TicketView(getApplicationContext(), R.style.EfaView);
						tv.setTicket(ticket);
						tv.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								showTicketList();
							}
						});
						contentList.addView(tv);
						if (slideLeft) {
							tv.startAnimation(slideLeftAnimation);
						} else {
							tv.startAnimation(slideRightAnimation);
						}
					}
					if (count < trip.getTickets().size()) {
						final TextView tv = new TextView(getApplicationContext());
						tv.setPadding(0, 0, 0, 20);
						tv.setText(I18n.get("ClickForMoreTicketInfo"));
						tv.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								showTicketList();
							}
						});
						contentList.addView(tv);
						if (slideLeft) {
							tv.startAnimation(slideLeftAnimation);
						} else {
							tv.startAnimation(slideRightAnimation);
						}
					}
				}
				final ArrayList<TripEventView> events = TripEventView.generateFromTrip(getApplicationContext(), trip,
						R.style.EfaView);
				for (int e = 0; e < events.size(); e++) {
					final TripEventView tev = events.get(e);
					// Tells a tap from a scroll. A move of more than 10 px in x or y from the down
					// point marks the touch as moved. Example: down at (50,50) and a move to
					// (55,58) is still a tap, while a move to (50,62) is not. Returning true
					// consumes every event.
					tev.setOnTouchListener(new OnTouchListener() {
						protected float downX = -1;
						protected float downY = -1;
						protected boolean hasMoved = false;

						@Override
						public boolean onTouch(View v, MotionEvent event) {
							Log.d("TripEvent", event.getAction() + " at " + event.getX() + "," + event.getY());
							if (event.getAction() == MotionEvent.ACTION_MOVE) {
								if (Math.abs(event.getX() - downX) > 10 || Math.abs(event.getY() - downY) > 10) {
									hasMoved = true;
								}
							} else if (event.getAction() == MotionEvent.ACTION_UP) {
								// A tap on an event with notes opens DisruptionList. It passes the
								// notes and a Line built from the event's line name and mode
								// through globals.
								if (!hasMoved) {
									boolean isClickabble = true;
									if (tev.getTripEvent().getNotes() == null || tev.getTripEvent().getNotes().size() <= 0) {
										isClickabble = false;
									}
									if (isClickabble) {
										GlobalDataManager.getInstance().saveGlobalValue("SelectedDisruptions",
												tev.getTripEvent().getNotes());
										final Line dummy = new Line();
										dummy.setName(tev.getTripEvent().getDisplayLineName());
										dummy.setMotType(tev.getTripEvent().getMot());
										GlobalDataManager.getInstance().saveGlobalValue("SelectedLine", dummy);
										final Intent intent = new Intent(getApplicationContext(), DisruptionList.class);
										startActivity(intent);
									}
								}
							} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
								hasMoved = false;
								downX = event.getX();
								downY = event.getY();
							}
							return true;
						}
					});
					contentList.addView(tev);
					if (slideLeft) {
						tev.startAnimation(slideLeftAnimation);
					} else {
						tev.startAnimation(slideRightAnimation);
					}
				}
				scrollContent.requestLayout();
			}
		});
		// The state is set right away, while the views are built later in the posted runnable.
		state = STATE_SHOW_TRIP_EVENTS;
		StateManager.getInstance().changeToState(state);
	}

	protected void showTicketList() {
		final Intent intent = new Intent(getApplicationContext(), TicketListActivity.class);
		// The ticket list reads the selected trip (global "SelectedTrip") only when this extra is set.
		intent.putExtra(TicketListActivity.INTENT_EXTRA_TRIP_SELECTED, true);
		startActivity(intent);
	}

	/**
	 * Rebuilds the scrolled trip layout from `trips` and resets tripIndex to 0. The list is read
	 * while holding the activity's lock, the same one addOrdered uses.
	 */
	protected void showTripOverview() {
		closeSoftKeyboard();
		rootView.removeAllViews();
		scrollContent.removeAllViews();
		rootView.addView(scrollView);
		scrollContent.addView(originInputRow);
		scrollContent.addView(destinationInputRow);
		scrollContent.addView(dateTimeBar);
		scrollContent.addView(earlierTrips);
		scrollContent.addView(contentList);
		scrollContent.addView(laterTrips);
		earlierTrips.setVisibility(View.VISIBLE);
		laterTrips.setVisibility(View.VISIBLE);
		if (contentList == null) {
			contentList = (LinearLayout) rootView.findViewById(R.id.content_list);
		}
		contentList.removeAllViews();
		tripIndex = 0;
		synchronized (this) {
			for (final Trip trip : trips) {
				final TripView tv = new TripView(getApplicationContext(), R.style.EfaView);
				tv.setTrip(trip);
				tv.setPadding(5, 10, 5, 10);
				tv.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						for (int i = 0; i < trips.size(); i++) {
							final Trip t = trips.get(i);
							// Compares with the captured trip by identity to find its current
							// index.
							if (trip == t) {
								tripIndex = i;
							}
						}
						showTripEvents(((TripView) v).getTrip(), false);
					}
				});
				contentList.addView(tv);
			}
		}
		state = STATE_SHOW_TRIP_OVERVIEW;
		StateManager.getInstance().changeToState(state);
	}

	/**
	 * In an origin state the stop becomes the origin and a recent stop. The field is cleared and
	 * the name shown as hint, with the watcher detached so no search starts. Without a destination
	 * the departure board is shown instead of a trip search. In states of neither kind nothing is
	 * stored, but the trip search still runs.
	 */
	protected void submitOdv(Odv odv) {
		if (state.startsWith("TripScreen.Input.Origin") || state.startsWith("TripScreen.Profile.Origin")) {
			GlobalDataManager.getInstance().saveGlobalValue("Origin", odv);
			ProfileManager.getInstance(getApplicationContext()).updateLastOdv(odv);
			originInput.removeTextChangedListener(originTextWatcher);
			originInput.setText("");
			originInput.setHint(odv.getFullName());
			originInput.addTextChangedListener(originTextWatcher);
			final Odv destination = (Odv) GlobalDataManager.getInstance().getGlobalValue("Destination");
			if (destination == null) {
				contentList.removeAllViews();
				switchToDepartureDisplayMode();
				return;
			}
		} else if (state.startsWith("TripScreen.Input.Destination") || state.startsWith("TripScreen.Profile.Destination")) {
			GlobalDataManager.getInstance().saveGlobalValue("Destination", odv);
			ProfileManager.getInstance(getApplicationContext()).updateLastOdv(odv);
			destinationInput.removeTextChangedListener(destinationTextWatcher);
			destinationInput.setText("");
			destinationInput.setHint(odv.getFullName());
			destinationInput.addTextChangedListener(destinationTextWatcher);
		}
		switchToTripDisplayMode();
		requestTrips();
	}

	/**
	 * The layout has no paging buttons and leaves `state` unchanged. It always starts a departure
	 * request.
	 */
	protected void switchToDepartureDisplayMode() {
		closeSoftKeyboard();
		rootView.removeAllViews();
		scrollContent.removeAllViews();
		rootView.addView(scrollView);
		scrollContent.addView(originInputRow);
		scrollContent.addView(destinationInputRow);
		scrollContent.addView(dateTimeBar);
		scrollContent.addView(contentList);
		contentList.removeAllViews();
		contentList.setVisibility(View.VISIBLE);
		rootView.requestLayout();
		requestDepartures();
	}

	/**
	 * Replaces the scrolled content with the suggestion list. Each view is removed before odvList
	 * is added once.
	 */
	protected void switchToDestinationEditingMode() {
		scrollContent.removeAllViews();
		rootView.removeView(scrollView);
		rootView.removeView(profileOdvBar);
		rootView.removeView(profileTripBar);
		rootView.removeView(hintView);
		rootView.removeView(odvList);
		rootView.addView(odvList);
		rootView.requestLayout();
		odvList.setAdapter(odvListAdapter);
		state = STATE_DESTINATION_INPUT;
		StateManager.getInstance().changeToState(state);
		destinationInput.requestFocus();
	}

	/**
	 * The layout is rebuilt unless the state starts with "TripScreen.Input." plus the usage and a
	 * dot. The origin usage shows only the origin row, and any other usage shows both rows. An
	 * empty recent-stops list shows a hint instead of the list. Moving focus to the GPS button
	 * takes it off the inputs.
	 */
	protected void switchToLastOdvsDisplayMode(String usage) {
		if (!state.startsWith("TripScreen.Input." + usage + ".")) {
			rootView.removeAllViews();
			scrollContent.removeAllViews();
			if (usage.equalsIgnoreCase("Origin")) {
				rootView.addView(originInputRow);
			} else {
				rootView.addView(originInputRow);
				rootView.addView(destinationInputRow);
			}
			rootView.addView(profileOdvBar);
		}
		contentList.removeView(hintView);
		rootView.removeView(hintView);
		rootView.removeView(odvList);
		if (usage.equalsIgnoreCase("origin")) {
			state = STATE_SHOW_LAST_ODVS_FOR_ORIGIN;
		} else {
			state = STATE_SHOW_LAST_ODVS_FOR_DESTINATION;
		}
		StateManager.getInstance().changeToState(state);
		odvListAdapter.clear();
		odvList.setAdapter(odvListAdapter);
		final ArrayList<Odv> odvs = ProfileManager.getInstance(getApplicationContext()).getLastOdvs();
		if (odvs.size() == 0) {
			hintView.setText(I18n.get("Hint_EmptyLastOdvsList"));
			hintView.setCompoundDrawables(null, null, null, null);
			rootView.addView(hintView);
			rootView.requestLayout();
		} else {
			for (final Odv odv : odvs) {
				odvListAdapter.add(odv);
			}
			rootView.addView(odvList);
			rootView.requestLayout();
		}
		toggleGps.requestFocusFromTouch();
	}

	/**
	 * The layout is rebuilt only when this mode is not already shown. The recent-trips list is
	 * refilled every time.
	 */
	protected void switchToLastTripsDisplayMode() {
		if (state == null || !state.equals(STATE_SHOW_LAST_TRIPS)) {
			closeSoftKeyboard();
			rootView.removeAllViews();
			scrollContent.removeAllViews();
			rootView.addView(originInputRow);
			rootView.addView(destinationInputRow);
			rootView.addView(dateTimeBar);
			rootView.addView(profileTripBar);
		}
		contentList.removeView(hintView);
		rootView.removeView(hintView);
		rootView.removeView(connectionList);
		rootView.removeView(favoriteConnectionList);
		state = STATE_SHOW_LAST_TRIPS;
		StateManager.getInstance().changeToState(state);
		connectionListAdapter.clear();
		final ArrayList<Connection> connections = ProfileManager.getInstance(getApplicationContext()).getLastTrips();
		if (connections.size() == 0) {
			hintView.setText(I18n.get("Hint_EmptyLastTripsList"));
			rootView.addView(hintView);
			rootView.requestLayout();
		} else {
			for (final Connection conn : connections) {
				connectionListAdapter.add(conn);
			}
			rootView.addView(connectionList);
			rootView.requestLayout();
		}
	}

	/**
	 * Same as destination editing, but it also clears contentList and focuses the origin input.
	 */
	protected void switchToOriginEditingMode() {
		scrollContent.removeAllViews();
		contentList.removeAllViews();
		rootView.removeView(scrollView);
		rootView.removeView(profileOdvBar);
		rootView.removeView(profileTripBar);
		rootView.removeView(hintView);
		rootView.removeView(odvList);
		rootView.addView(odvList);
		rootView.requestLayout();
		odvList.setAdapter(odvListAdapter);
		state = STATE_ORIGIN_INPUT;
		StateManager.getInstance().changeToState(state);
		originInput.requestFocus();
	}

	/**
	 * Sets up the scrolled trip layout with the paging buttons hidden until a trip arrives. It
	 * does not start a search; every caller in this class follows it with requestTrips except
	 * showHint-free paths in setUpHeader.
	 */
	protected void switchToTripDisplayMode() {
		closeSoftKeyboard();
		rootView.removeAllViews();
		scrollContent.removeAllViews();
		rootView.addView(scrollView);
		scrollContent.addView(originInputRow);
		scrollContent.addView(destinationInputRow);
		scrollContent.addView(dateTimeBar);
		scrollContent.addView(earlierTrips);
		scrollContent.addView(contentList);
		scrollContent.addView(laterTrips);
		contentList.removeAllViews();
		contentList.setVisibility(View.VISIBLE);
		earlierTrips.setVisibility(View.GONE);
		laterTrips.setVisibility(View.GONE);
		rootView.requestLayout();
		state = STATE_SHOW_TRIP_OVERVIEW;
		StateManager.getInstance().changeToState(state);
	}
}
