/*
 * Drives the live trip-guidance screen. initViewsWithTrip builds one stacked view per visible trip
 * event, with the first event at the bottom of a scroll container. It then starts a HermesControl
 * that reports progress back through onSomethingHappened, plus helpers that resolve the current
 * position's name and check realtime data. Each control message goes to a private handler that
 * updates a view, a label or the in-vehicle state, or offers a dialog to plan another trip, mostly
 * by posting work to the UI thread. newCurrent moves the expanded slot up the stack with a resize
 * animation and drops views of passed events. onDestroy stops the control and helpers and can ask
 * the activity to replan.
 */
package com.ixvatro.common.hermes.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.SystemClock;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.hermes.HermesControl;
import com.ixvatro.common.hermes.HermesListener;
import com.ixvatro.common.hermes.HermesSettings;
import com.ixvatro.common.hermes.HermesTripEvent;
import com.ixvatro.common.hermes.Log;
import com.ixvatro.common.hermes.TripEventStorage;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.speech.textToSpeech.TextToSpeechEngine;
import com.ixvatro.common.ui.views.StickyTextView;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MainLoop;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.http.addInfo.AddInfoRequest;
import com.ixvatro.efa.http.request.wrappers.CurrentPositionNameResolver;
import com.ixvatro.efa.http.request.wrappers.ICurrentPositionNameResolverListener;
import com.ixvatro.efa.http.request.wrappers.PseudoRealtimeNotifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.acra.ErrorReporter;

/**
 * Listens to HermesControl messages and keeps the stacked views, labels and dialogs in step with
 * the trip's progress.
 */
public class HermesActivityController implements HermesListener {
	/**
	 * Index 0 holds the view of the last visible trip event and the highest index the first,
	 * because initViewsWithTrip walks the events backwards. Iteration must hold the list's own
	 * lock, as findViewWithTripEvent does.
	 */
	List<HermesBasicView> views = Collections.synchronizedList(new ArrayList<HermesBasicView>());
	LinearLayout root;
	HermesActivity hermesActivity;
	private HermesSettings hermesSettings;
	private TextToSpeechEngine ttsEngine;
	/**
	 * Floats, so that getProgress divides without integer truncation; incremented once per
	 * CURRENT_CALCULATED message, including events that have a parent.
	 */
	float tripEventsDone = 0;
	float tripEventsTotal = 0;
	PseudoRealtimeNotifier realtimeNotifier;
	CurrentPositionNameResolver positionNameResolver;
	/**
	 * Position in views of the one expanded view; it only moves toward 0 as the trip advances.
	 */
	int expandedViewIndex;
	private static final String CLAZZ = "HermesActivityController";
	HermesControl hermesControl;
	private Odv currentOdv;
	private boolean insideVehicle;
	/**
	 * Created with the no-argument Handler constructor, so it binds to the Looper of the thread
	 * that constructs the controller; onDestroy sets it to null.
	 */
	Handler welcomeMessageScroller = new Handler();
	/**
	 * The trip event just before the first REACHED_DESTINATION event, used for the destination
	 * label and as the replan target in onDestroy.
	 */
	HermesTripEvent destinationTripEvent;
	/**
	 * Set to true here and read only in newCurrent's animation listener, which then removes views
	 * of passed events.
	 */
	boolean removeMarkedViews;

	public HermesActivityController(HermesActivity hermesActiviy, LinearLayout root) {
		this.hermesActivity = hermesActiviy;
		this.root = root;
		this.expandedViewIndex = 0;
		this.removeMarkedViews = true;
	}

	/**
	 * Picks the next view to expand and animates it open. For a non-null event, the expanded slot
	 * becomes the view just above the matching view. For null, it moves one slot up, which needs
	 * expandedViewIndex to be at least 1, or views.get throws. Synchronized so that overlapping
	 * calls from the UI thread and the welcome timer do not both change expandedViewIndex.
	 */
	public synchronized void newCurrent(final HermesTripEvent hermesTripEvent) {
		if (hermesTripEvent != null)
			Log.d(CLAZZ, "new current: " + hermesTripEvent.toString());
		else
			Log.d(CLAZZ, "new current: null");

		int animDuration = 200;
		if (HermesBasicView.HERMES_DEBUGGING_ENABLED)
			animDuration = 1000;

		// Read before expandedViewIndex changes, so it still refers to the view being replaced
		// when the removal runnable runs.
		HermesBasicView expanded = views.get(expandedViewIndex);
		if (expanded instanceof HermesDestinationView) {
			// if we are inside the Destination View, do nothing.
			return;
		}

		if (hermesTripEvent != null) {
			// find the view which will be the next expanded one
			for (int i = 0; i < views.size(); i++) {
				HermesBasicView hbv = views.get(i);
				if (hbv.getHermesTripEvent().getIdentifier().equalsIgnoreCase(hermesTripEvent.getIdentifier())) {
					// Expand the view one slot below the match, which is the event after it in
					// trip order. The matched event is treated as done rather than expanded; the
					// last view (index 0) stays expanded once reached. If nothing matches, the
					// index stays unchanged and the equality check below returns early.
					expandedViewIndex = Math.max(i - 1, 0);
					break;
				}
			}
		} else {
			// current view is done, expand next
			expandedViewIndex -= 1;
		}

		// Example: five views with slot 4 expanded; a match at index 3 gives slot 2, so the view
		// at 3 counts as done.
		final HermesBasicView view = views.get(expandedViewIndex);
		// Also hit when the matching view sits at index 0 and index 0 is already expanded.
		if (view.equals(expanded)) {
			Log.d(CLAZZ, "views are equal, nothing to do");
			return;
		}
		// Every view is added directly to this layout in initViewsWithTrip, so the cast holds, and
		// the layout decides the target height.
		final TwoViewsWhereBottomViewHasMinDoubleHeightLayout parent = (TwoViewsWhereBottomViewHasMinDoubleHeightLayout) view
				.getParent();
		int expandedHeight = parent.getExpandedHeight();
		// Grows the view from its current collapsed size to the layout's expanded height while
		// keeping the width.
		ResizeAnimation anim = new ResizeAnimation(view, view.getWidth(), view.getHeight(), view.getWidth(),
				expandedHeight);
		anim.setDuration(animDuration);
		// Scrolls the ScrollView up 10 pixels about every 30 ms while the resize runs, so the
		// growing view above the old one stays on screen. Scrolling is posted because the thread
		// is not the UI thread.
		class MyThread extends Thread {

			boolean isInterupted = false;
			ScrollView scroller = (ScrollView) root.findViewById(R.id.scrollView1);
			@Override
			public void run() {
				while (!isInterupted) {
					try {
						Thread.sleep(30);
					} catch (InterruptedException e) {
						// An interrupt only skips one step; the loop ends only through
						// setInterupted.
						continue;
					}
					scroller.post(new Runnable() {
						@Override
						public void run() {
							scroller.scrollBy(0, -10);
						}
					});

				}
			}

			public void setInterupted(boolean isInterupted) {
				this.isInterupted = isInterupted;
			}
		}
		final MyThread thread = new MyThread();

		AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
		alphaAnimation.setDuration(animDuration);
		alphaAnimation.setFillAfter(true);

		Animation.AnimationListener myListener = new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				// The helper thread lives exactly as long as the resize animation: started here,
				// stopped in onAnimationEnd.
				thread.start();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				thread.setInterupted(true);
				final ScrollView scroller = (ScrollView) root.findViewById(R.id.scrollView1);

				// Posted so that the removal runs after the animation callback returns, rather
				// than while the view tree is still handling it.
				if(removeMarkedViews){
					scroller.post(new Runnable() {
						@Override
						public void run() {
							LinearLayout scrollViewContent = (LinearLayout) root.findViewById(R.id.scrollview_content);
							List<HermesBasicView> viewsToRemove = new ArrayList<HermesBasicView>();
							// Views above expandedViewIndex belong to events already passed. They
							// are taken out of both the layout and the list, so later indices
							// still match the list.
							for (int i = expandedViewIndex + 1; i < views.size(); i++) {
								Log.d(CLAZZ, "removing view: " + views.get(i));
								scrollViewContent.removeView(views.get(i));
								viewsToRemove.add(views.get(i));
							}
							views.removeAll(viewsToRemove);
							// The previously expanded view normally lies in the removed range
							// already; this also drops it from the layout.
							scrollViewContent.removeView(expanded);
		
							// remove margin from view
							LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
							// Collapsed views carry a 30 dp bottom margin from initViewsWithTrip,
							// which the expanded view no longer needs.
							params.bottomMargin = 0;
							view.setLayoutParams(params);
							scroller.requestLayout();
						}
					});
				}
				view.setExpanded(true);

				view.getLayoutParams().height = parent.getExpandedHeight();
				// Sums heights and bottom margins of views 0 to expandedViewIndex-2, which is
				// roughly the top edge of the view just above the expanded one (top margins and
				// padding are not counted). Example: slot 3 adds views 0 and 1. The removal above
				// only touches higher indices, so this sum is the same whether it has run yet or
				// not.
				int y = 0;
				for (int i = 0; i < expandedViewIndex - 1; i++) {
					HermesBasicView v = views.get(i);
					y += v.getHeight();
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v.getLayoutParams();
					y += params.bottomMargin;
				}
				final int dy = y;
				// Leaves one collapsed upcoming view visible above the expanded one; for slot 0 or
				// 1 the loop adds nothing and the scroll goes to the top.
				scroller.post(new Runnable() {
					@Override
					public void run() {
						scroller.smoothScrollTo(0, dy);
					}
				});
			}
		};
		anim.setAnimationListener(myListener);

		view.startAnimation(anim);
	}

	/**
	 * Builds all views once, fills the position and destination labels, then starts the control,
	 * the name resolver, the realtime notifier and the welcome timer. The trip must contain a
	 * REACHED_DESTINATION event that is not the first event, or the lookup of destinationTripEvent
	 * throws.
	 */
	public void initViewsWithTrip(Trip trip, Odv origin, Odv destination, boolean isArrival, Long dateTime) {
		TwoViewsWhereBottomViewHasMinDoubleHeightLayout scrollviewContainer = (TwoViewsWhereBottomViewHasMinDoubleHeightLayout) root
				.findViewById(R.id.scrollview_content);
		// The container is given the preferred view height in pixels, converted from
		// HermesBasicView's dp value.
		scrollviewContainer.setPreferredViewHeight(UIHelper.convertDpToPixelAsInt(HermesBasicView.PREFERRED_HEIGHT_DP,
				hermesActivity.getApplicationContext()));
		scrollviewContainer.setBackgroundResource(R.drawable.hermes_activity_background);
		if (HermesBasicView.HERMES_DEBUGGING_ENABLED)
			scrollviewContainer.setBackgroundColor(Color.GREEN);

		// convert the trip to a list of HermesTripEvents
		List<TripEvent> tripEvents = TripEvent.generateFromTrip(trip, true, false);
		List<HermesTripEvent> hermesTripEvents = HermesTripEvent.generateFromTripEvents(tripEvents);
		TripEventStorage tripEventStorage = new TripEventStorage(hermesTripEvents);

		// create all views at init
		for (int i = hermesTripEvents.size() - 1; i >= 0; i--) {
			// Walking from last to first puts the first trip event at the bottom of the container
			// and at the end of views.
			HermesTripEvent hermesTripEvent = hermesTripEvents.get(i);
			// Invisible events get no view, though they still count in tripEventsTotal.
			if (!hermesTripEvent.isVisible())
				continue;
			
			HermesBasicView view;
			// The action chooses the view class; any action not listed here gets a public
			// transport view.
			if (hermesTripEvent.getTripEvent().getAction().equals(TripEvent.Action.REACHED_DESTINATION)) {
				view = new HermesDestinationView(hermesActivity.getApplicationContext(), hermesTripEvent);
			} else if (hermesTripEvent.getTripEvent().getAction().equals(TripEvent.Action.STARTING_AT)) {
				view = new HermesWelcomeView(hermesActivity.getApplicationContext(), hermesTripEvent);
			} else if (hermesTripEvent.getTripEvent().getAction().equals(TripEvent.Action.EXIT_VEHICLE)) {
				view = new HermesExitVehicleView(hermesActivity.getApplicationContext(), hermesTripEvent);
			} else if (TripEvent.Action.WALK_ARRIVE.equals(hermesTripEvent.getTripEvent().getAction())) {
				view = new HermesWalkITView(hermesActivity.getApplicationContext(), hermesTripEvent);
				// A walk view is given the next ENTER_VEHICLE event and the route of its own
				// partial trip, so it can show the connection it leads to.
				HermesTripEvent enterVehicle = tripEventStorage.findNextWithAction(TripEvent.Action.ENTER_VEHICLE,hermesTripEvent);
				int partialTripIndex = hermesTripEvent.getTripEvent().getPartialTripIndex();
				Route route = trip.getPartialTrip(partialTripIndex).getRoute();
				((HermesWalkITView) view).setDisplayedPartialTrip(enterVehicle, route);
			} else {
				view = new HermesPublicTransportView(hermesActivity.getApplicationContext(), hermesTripEvent);
			}
			views.add(view);
			scrollviewContainer.addView(view);

			// i is the index in hermesTripEvents, so only event 0 starts expanded, and only if it
			// is visible; every other view starts collapsed with a margin.
			if (i == 0) {
				// the current to displayed view will be expanded
				view.setExpanded(true);
			} else {
				// collapsed items have a bottom margin
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
				params.setMargins(params.leftMargin, params.topMargin, params.rightMargin,
						UIHelper.convertDpToPixelAsInt(30, hermesActivity.getApplicationContext()));
				view.setLayoutParams(params);
			}
		}

		// The bottom view, the last one added, is the initial expanded slot.
		expandedViewIndex = views.size() - 1;

		// set current position label to origin
		TextView currentPosition = (TextView) root.findViewById(R.id.current_position_label);
		currentPosition.setText(trip.getOrigin().getName());

		// set destination label
		int index = hermesTripEvents.indexOf(tripEventStorage
				.findFirstWithAction(TripEvent.Action.REACHED_DESTINATION)) - 1;
		// Example: REACHED_DESTINATION at index 9 gives index 8. If the action is missing, indexOf
		// returns -1 and get(-2) throws.
		destinationTripEvent = hermesTripEvents.get(index);
		TextView destinationLabel = (TextView) root.findViewById(R.id.destination_label);
		String duration = DateTimeHelper.getDurationStringLong(System.currentTimeMillis(), destinationTripEvent
				.getTripEvent().getTime(), false);
		destinationLabel.setText(duration + " " + destinationTripEvent.getTripEvent().getLocationText());

		final ScrollView scroller = (ScrollView) root.findViewById(R.id.scrollView1);
		// Delayed by one second so the views have been laid out before scrolling to the bottom,
		// where the first event sits.
		scroller.postDelayed(new Runnable() {
			@Override
			public void run() {
				scroller.fullScroll(ScrollView.FOCUS_DOWN);
			}
		}, 1000);

		// After ten seconds the welcome view gives way to the next view if nothing else has moved
		// on yet.
		welcomeMessageScroller.postDelayed(welcomeMessageScrollerRunnable, 10000);

		// resolves the name of the current live location
		positionNameResolver = new CurrentPositionNameResolver(30*60*1000L/*every 30min*/, new ICurrentPositionNameResolverListener() 
		{
			@Override
			public void onResult(final Odv odv) {
				// The result arrives from the resolver's callback, so the label is updated through
				// post on the view's thread.
				final StickyTextView currentPositionLabel = (StickyTextView) root
						.findViewById(R.id.current_position_label);
				currentPositionLabel.post(new Runnable() {
					@Override
					public void run() {
						currentPositionLabel.setText(odv.getName(), false);
					}
				});
			}

			@Override
			public void onAborted(HttpRequest req) {
			}
		});
		

		// apply preferences
		boolean debuggingModeEnabled = AppConfig.getInstance().HERMES_LogFileIsEnabled;

		// initialize hermes control
		hermesControl = new HermesControl(GlobalDataManager.getInstance(), MainLoop.getInstance());
		hermesControl.addListener(this);
		// hermesSettings and ttsEngine are passed as they stand now, so both setters must run
		// before this method for the control to receive them.
		hermesControl.turnOn(hermesSettings, // hermes settings
				hermesActivity.getApplicationContext(),
				ttsEngine, // text to speech engine
				trip, // trip
				hermesTripEvents, // tripEvents
				debuggingModeEnabled); // trace file enabled
		
		// Individual transport trips get no realtime checks, so realtimeNotifier stays null and
		// onDestroy skips it.
		if (! trip.isIndividualTransportTrip() )
		{
			// create pseudo realtime notifier, but only check if not an individual transport trip
			realtimeNotifier = new PseudoRealtimeNotifier(hermesActivity.getApplicationContext(), origin,
					destination, dateTime, isArrival, trip, hermesControl);
			realtimeNotifier.startChecking(30, true);
		}
		// Two events are excluded from the progress total. Example: 12 events give a total of 10.
		tripEventsTotal = hermesTripEvents.size() - 1-1;
	}

	/**
	 * Runs on welcomeMessageScroller's thread and advances only if the expanded view's class is
	 * exactly HermesWelcomeView (a subclass does not match), switching to the UI thread for
	 * newCurrent.
	 */
	Runnable welcomeMessageScrollerRunnable = new Runnable() {
		@Override
		public void run() {
			Class<HermesWelcomeView> welcomeViewClass = HermesWelcomeView.class;
			HermesBasicView expandedView = views.get(expandedViewIndex);
			if (welcomeViewClass.equals(expandedView.getClass())) {
				hermesActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						newCurrent(null);
					}
				});
			}
		}
	};

	/**
	 * Every helper is stopped and set to null, so a second call skips them. Listening ends before
	 * turnOff, so messages sent during shutdown do not reach this controller. With notifyActivity
	 * true, it asks for a replan from currentOdv, which stays null until a position update arrives
	 * outside a vehicle.
	 */
	public void onDestroy(boolean notifyActivity) {
		if (welcomeMessageScroller != null) {
			welcomeMessageScroller.removeCallbacks(welcomeMessageScrollerRunnable);
			welcomeMessageScroller = null;
		}
		
		if (hermesControl != null) {
			hermesControl.removeListener(this);
			hermesControl.turnOff();
			hermesControl = null;

		}

		if (positionNameResolver != null) {
			positionNameResolver.stop();
			positionNameResolver = null;
		}

		if (realtimeNotifier != null) {
			realtimeNotifier.stopChecking();
			realtimeNotifier = null;
		}
		
		if (notifyActivity) {
			hermesActivity.replanTrip(currentOdv, destinationTripEvent.getTripEvent().getLocation());
		}
	}

	/**
	 * Dispatches each control message to its handler on the calling thread. A missing or wrongly
	 * typed data element throws inside the try, and the exception is logged and reported through
	 * ACRA's ErrorReporter. Exceptions thrown later inside posted runnables are not caught here.
	 */
	@Override
	public void onSomethingHappened(MessageHeaders msg, Object... data) {		
		try {
			Log.d(CLAZZ, "#onSomethingHappened: >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> msg " + msg);
			if (MessageHeaders.NO_CURRENT_POSITION.equals(msg)) {
				in("hermesNoGPS");
				hermesNoGPS();
				out("hermesNoGPS");
			} else if (MessageHeaders.CURRENT_CALCULATED.equals(msg)) {
				in("hermesNewCurrent");
				HermesTripEvent current = (HermesTripEvent) data[0];
				hermesNewCurrent(current);
				out("hermesNewCurrent");
			} else if (MessageHeaders.APPROACHING_TRIP_EVENT_DISTANCE.equals(msg)|| MessageHeaders.APPROACHING_TRIP_EVENT_TIME.equals(msg)) {
				in("hermesApproachingTripEvent");
				final HermesTripEvent tripEvent = (HermesTripEvent) data[0];
				hermesApproachingTripEvent(tripEvent);
				out("hermesApproachingTripEvent");
			} else if (MessageHeaders.DISTANCES_OF_TRIPEVENTS_TO_CURRENT_LOCATION_CALCULATED.equals(msg)) {
				in("hermesDistnacesToCurrentLocationCalculated");
				// This message carries the position in data[1], not data[0].
				Odv currentOdv = (Odv) data[1];
				hermesDistancesToCurrentLocationCalculated(currentOdv);
				out("hermesDistnacesToCurrentLocationCalculated");
			} else if (MessageHeaders.SPEED_UP.equals(msg)) {
				in("hermesSpeedUp");
				HermesTripEvent tripEvent = (HermesTripEvent) data[0];
				hermesSpeedUp(tripEvent);
				out("hermesSpeedUp");
			} else if (MessageHeaders.STATUS_OFF_TRACK.equals(msg)) {
				in("hermesOffTrack");
				HermesTripEvent tripEvent = null;
				if (data.length > 0 && data[0] != null)
					tripEvent = (HermesTripEvent) data[0];
				hermesOffTrack(tripEvent);
				out("hermesOffTrack");
			} else if (MessageHeaders.STATUS_ON_TRACK_AGAIN.equals(msg)) {
				in("hermesOnTrackAgain");
				HermesTripEvent tripEvent = null;
				if (data.length > 0 && data[0] != null)
					tripEvent = (HermesTripEvent) data[0];
				hermesOnTrackAgain(tripEvent);
				out("hermesOnTrackAgain");
			} else if (MessageHeaders.DESTINATION_REACHED.equals(msg)) {
				in("hermesDestinationReached");
				hermesDestinationReached();
				out("hermesDestinationReached");
			} else if (MessageHeaders.CURRENT_POSITION_UPDATE.equals(msg)) {
				in("hermesCurrentPositionUpdate");
				Odv odv = (Odv) data[0];
				hermesCurrentPositionUpdate(odv);
				out("hermesCurrentPositionUpdate");
			} else if (MessageHeaders.STATUS_NOT_REACHABLE.equals(msg)) {
				in("hermesStatusNotReachable");
				HermesTripEvent tripEvent = (HermesTripEvent) data[0];
				hermesStatusNotReachable(tripEvent);
				out("hermesStatusNotReachable");
			} else if (MessageHeaders.STATUS_HAS_MISSED_VEHICLE.equals(msg)) {
				in("hermesStatusHasMissedVehicle");
				HermesTripEvent tripEvent = (HermesTripEvent) data[0];
				hermesStatusHasMissedVehicle(tripEvent);
				out("hermesStatusHasMissedVehicle");				
			} else if (MessageHeaders.STATUS_DELAYED.equals(msg)) {
				// Routed with a null event, for which hermesStatusNotReachable shows no dialog.
				in("hermesStatusNotReachable");
				hermesStatusNotReachable(null);
				out("hermesStatusNotReachable");
			} else if (MessageHeaders.TRIP_NOT_FEASIBLE_ANYMORE.equals(msg)) {
				in("hermesTripNotFeasibleAnymore");
				hermesTripNotFeasibleAnymore();
				out("hermesTripNotFeasibleAnymore");
			} else if (MessageHeaders.REALTIME_UPDATE.equals(msg)) {
				in("hermesRealtimeUpdate");
				hermesRealtimeUpdate();
				out("hermesRealtimeUpdate");
			} else if (MessageHeaders.POWER_SAVE_MODE_ON.equals(msg)) {
				in("hermesPowerSaveMode");
				hermesPowerSaveMode(true);
				out("hermesPowerSaveMode");
			} else if (MessageHeaders.POWER_SAVE_MODE_OFF.equals(msg)) {
				in("hermesPowerSaveMode");
				hermesPowerSaveMode(false);
				out("hermesPowerSaveMode");
			} else if (MessageHeaders.PAST_TRIP.equals(msg)) {
				in("hermesPastTrip");
				hermesPastTrip();
				out("hermesPastTrip");
			} else if (MessageHeaders.ORIGIN_OF_TRIP_TOO_FAR_AWAY.equals(msg)) {
				in("originTooFar");
				hermesOriginOfTripTooFar();
				out("originTooFar");
			}
		} catch (Exception e) {
			if (e.getLocalizedMessage() != null)
				Log.e(CLAZZ, e.getLocalizedMessage());
			else
				Log.e(CLAZZ, e.getClass().toString());

			ErrorReporter.getInstance().handleException(e);
		}
		Log.d(CLAZZ, "#onSomethingHappened: <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
	}

	/**
	 * in and out only bracket each handler with log markers for tracing.
	 */
	private void in(String method) {
		Log.d(CLAZZ, "DEBUGGING in: " + method + " >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
	}
	private void out(String method){
		Log.d(CLAZZ, "DEBUGGING out: " + method + " <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
	}

	/**
	 * Switches to the UI thread before building the dialog; the dialog offers an ignore button.
	 */
	private void hermesOriginOfTripTooFar() {
		hermesActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showRescheduleTripDialog(hermesActivity.getString(R.string.warning),
						hermesActivity.getString(R.string.hermes_origin_too_far), true);
			}
		});
	}
	
	/**
	 * The resource text holds a $LINE placeholder that is replaced by the event's long line name.
	 */
	private void hermesStatusHasMissedVehicle(HermesTripEvent tripEvent) {
		String msg = hermesActivity.getString(R.string.hermes_has_missed_vehicle);
		msg = msg.replace("$LINE", tripEvent.getTripEvent().getLongLineName());
		showRescheduleTripDialog(hermesActivity.getString(R.string.warning),
				msg, true);
	}	

	/**
	 * Position updates are used only outside a vehicle. A copy is kept as the replan origin and
	 * sent to the resolver, whose onResult fills the label.
	 */
	private void hermesCurrentPositionUpdate(final Odv odv) {
		hermesActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!insideVehicle) {
					currentOdv = odv.copy();
					positionNameResolver.resolveName(currentOdv);
				}
			}
		});
	}

	/**
	 * Shuts everything down without a replan, then lets the activity record the automatic shut-off
	 * and show the past-trip dialog.
	 */
	private void hermesPastTrip() {
		onDestroy(false);
		hermesActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hermesActivity.onTurnedOffAutomatically();
				hermesActivity.showDialog(HermesActivity.DIALOG_PAST_TRIP);
			}
		});
	}

	private void hermesPowerSaveMode(final boolean active) {
		final StickyTextView currentPositionLabel = (StickyTextView) root.findViewById(R.id.current_position_label);
		currentPositionLabel.post(new Runnable() {
			@Override
			public void run() {
				if (active) {
					currentPositionLabel.setText(R.string.hermes_powersave_mode_on, false);
				} else {
					currentPositionLabel.setText(R.string.hermes_powersave_mode_off, false);
				}
			}
		});
	}

	/**
	 * Realtime changes are shown by rerunning the per-minute refresh on the UI thread.
	 */
	private void hermesRealtimeUpdate() {
		hermesActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				minuteChanged();
			}
		});
	}

	private void hermesTripNotFeasibleAnymore() {
		showRescheduleTripDialog(hermesActivity.getString(R.string.warning),
				hermesActivity.getString(R.string.hermes_unfeasible_trip), true);
	}

	/**
	 * Only a non-null event leads to a dialog; the null branch from STATUS_DELAYED shows nothing.
	 */
	private void hermesStatusNotReachable(HermesTripEvent tripEvent) {
		String msg = hermesActivity.getString(R.string.hermes_next_connection_unreachable);
		if (tripEvent == null)
			msg.replace("$LINE", "");
		else {
			msg = msg.replace("$LINE", tripEvent.getTripEvent().getLongLineName());
			showRescheduleTripDialog(hermesActivity.getString(R.string.warning), msg, true);
		}
	}

	/**
	 * Builds the dialog on the UI thread whatever thread calls it. The positive button runs
	 * onDestroy(true), which stops guidance and asks the activity to replan. The ignore button
	 * only closes the dialog and leaves guidance running.
	 */
	private void showRescheduleTripDialog(final String title, final String message, final boolean showIgnoreButton) {
		hermesActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(hermesActivity);
				builder.setTitle(title);
				builder.setMessage(message);
				builder.setPositiveButton(R.string.hermes_plan_another_trip, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						onDestroy(true);
					}
				});

				if (showIgnoreButton) {
					builder.setNegativeButton(R.string.ignore, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
				}

				AlertDialog alertDialog = builder.create();
				alertDialog.show();
			}
		});
	}

	/**
	 * Events with a parent are handled by the parent's view, since findViewWithTripEvent matches
	 * by identifier. The label update for stops and exits is independent of that.
	 */
	private void hermesApproachingTripEvent(final HermesTripEvent tripEvent) {
		hermesActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (tripEvent.getParent() != null) {
					HermesBasicView view = findViewWithTripEvent(tripEvent.getParent());
					view.approachingTripEvent(tripEvent);
				}
			}
		});
		if (tripEvent.getTripEvent().getAction().equals(TripEvent.Action.PASS_THROUGH_STOP)
				|| tripEvent.getTripEvent().getAction().equals(TripEvent.Action.EXIT_VEHICLE)) {
			final StickyTextView currentPositionLabel = (StickyTextView) root.findViewById(R.id.current_position_label);
			currentPositionLabel.post(new Runnable() {
				@Override
				public void run() {
					currentPositionLabel.setText(tripEvent.getTripEvent().getLocationText(), true);
				}
			});
		}
	}

	/**
	 * Updates the label, then stops the resolver and notifier without setting them to null, so
	 * onDestroy stops them again later.
	 */
	private void hermesDestinationReached() {
		hermesActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				TextView destinationLabel = (TextView) root.findViewById(R.id.destination_label);
				destinationLabel.setText(hermesActivity.getString(R.string.destination_reached) + " "
						+ destinationTripEvent.getTripEvent().getLocationText());
			}
		});
		if (positionNameResolver != null)
			positionNameResolver.stop();
		if (realtimeNotifier != null)
			realtimeNotifier.stopChecking();
	}

	/**
	 * Looks for the event's own view first and falls back to its parent's view; if neither exists,
	 * nothing is shown.
	 */
	private void hermesOffTrack(HermesTripEvent hermesTripEvent) {
		if (hermesTripEvent != null) {
			HermesBasicView view = findViewWithTripEvent(hermesTripEvent);
			if (view == null && hermesTripEvent.getParent() != null) {
				view = findViewWithTripEvent(hermesTripEvent.getParent());
			}
			if (view != null) {
				final HermesBasicView hermesView = view;
				hermesView.post(new Runnable() {
					@Override
					public void run() {
						hermesView.showWarning(MessageHeaders.STATUS_OFF_TRACK);
					}
				});
			}
		}
	}

	/**
	 * Hides the same STATUS_OFF_TRACK warning that hermesOffTrack shows, using the same lookup
	 * with a parent fallback.
	 */
	private void hermesOnTrackAgain(HermesTripEvent hermesTripEvent) {
		if (hermesTripEvent != null) {
			HermesBasicView view = findViewWithTripEvent(hermesTripEvent);
			if (view == null && hermesTripEvent.getParent() != null) {
				view = findViewWithTripEvent(hermesTripEvent.getParent());
			}
			if (view != null) {
				final HermesBasicView hermesView = view;
				hermesView.post(new Runnable() {
					@Override
					public void run() {
						hermesView.hideWarning(MessageHeaders.STATUS_OFF_TRACK);
					}
				});
			}
		}
	}

	/**
	 * Unlike the off-track handlers, there is no null check, so a null event throws inside
	 * findViewWithTripEvent and is caught by onSomethingHappened.
	 */
	private void hermesSpeedUp(HermesTripEvent tripEvent) {
		HermesBasicView view = findViewWithTripEvent(tripEvent);
		if (view == null && tripEvent.getParent() != null) {
			view = findViewWithTripEvent(tripEvent.getParent());
		}
		if (view != null) {
			final HermesBasicView hermesView = view;
			hermesView.post(new Runnable() {
				@Override
				public void run() {
					hermesView.showWarning(MessageHeaders.STATUS_DELAYED, false);
				}
			});
		}
	}

	/**
	 * Linear search under the list's lock, since iterating a synchronized list needs the caller to
	 * hold it. The identifier match ignores case, and the first match wins.
	 */
	private HermesBasicView findViewWithTripEvent(HermesTripEvent tripEvent) {
		synchronized (views) {
			for (HermesBasicView view : views) {
				if (view.getHermesTripEvent().getIdentifier().equalsIgnoreCase(tripEvent.getIdentifier())) {
					return view;
				}
			}
		}
		Log.d(CLAZZ, "WARNING: No view found for " + tripEvent);
		return null;
	}

	/**
	 * While riding, the resolver is stopped, and position updates and no-GPS notices leave the
	 * label alone.
	 */
	private void insideVehicle() {
		insideVehicle = true;
		positionNameResolver.stop();
	}

	/**
	 * Only clears the flag; name resolution starts again at the next position update through
	 * resolveName.
	 */
	private void outsideVehicle() {
		insideVehicle = false;
	}

	/**
	 * Each walk view gets the new position posted to its own thread; other view types ignore it.
	 */
	private void hermesDistancesToCurrentLocationCalculated(final Odv currentOdv) {
		synchronized (views) {
			for (final HermesBasicView basicView : views) {
				if (basicView instanceof HermesWalkITView) {
					final HermesWalkITView walkView = (HermesWalkITView) basicView;
					walkView.post(new Runnable() {
						@Override
						public void run() {
							walkView.newCurrentPosition(currentOdv);
						}
					});
				}
			}
		}
	}

	/**
	 * Events with a parent update their parent's view; top-level events move the expanded slot
	 * through newCurrent. ENTER_VEHICLE and PASS_THROUGH_STOP mark the user as inside a vehicle,
	 * and every other action marks them as outside.
	 */
	private void hermesNewCurrent(final HermesTripEvent hermesTripEvent) {
		hermesActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (hermesTripEvent.getParent() != null) {
					HermesBasicView view = findViewWithTripEvent(hermesTripEvent.getParent());
					view.currentTripEvent(hermesTripEvent);
				} else {
					newCurrent(hermesTripEvent);
				}
			}
		});
		if (hermesTripEvent.getTripEvent().getAction().equals(TripEvent.Action.ENTER_VEHICLE)
				|| hermesTripEvent.getTripEvent().getAction().equals(TripEvent.Action.PASS_THROUGH_STOP)) {
			insideVehicle();
		} else {
			outsideVehicle();
		}

		tripEventsDone += 1;
		if (hermesTripEvent.getTripEvent().getAction().equals(TripEvent.Action.PASS_THROUGH_STOP)
				|| hermesTripEvent.getTripEvent().getAction().equals(TripEvent.Action.EXIT_VEHICLE)) {
			// hermesApproachingTripEvent has already put this location on the label.
			if (hermesTripEvent.isApproached())
				return; // no point in setting current trip event name again
			final StickyTextView currentPositionLabel = (StickyTextView) root.findViewById(R.id.current_position_label);
			currentPositionLabel.post(new Runnable() {
				@Override
				public void run() {
					currentPositionLabel.setText("CUR: " + hermesTripEvent.getTripEvent().getLocationText(), true);
				}
			});
		}
	}

	/**
	 * Outside a vehicle the position label shows the no-GPS text; inside, it keeps the last stop
	 * name.
	 */
	private void hermesNoGPS() {
		if (!insideVehicle) {
			final TextView textView = (TextView) root.findViewById(R.id.current_position_label);
			textView.post(new Runnable() {
				@Override
				public void run() {
					textView.setText(R.string.no_gps);
				}
			});
		}
	}

	public void setHermesSettings(HermesSettings hermesSettings) {
		this.hermesSettings = hermesSettings;
	}

	/**
	 * Before initViewsWithTrip this only stores the engine for turnOn. After it, the sound system
	 * is set up again with the stored settings.
	 */
	public void setTTSEngine(TextToSpeechEngine ttsEngine) {
		this.ttsEngine = ttsEngine;
		if (hermesControl != null) {
			hermesControl.initSoundSystem(hermesSettings, hermesActivity.getApplicationContext(), ttsEngine);
		}
	}

	/**
	 * Makes the control treat the expanded view's event as current, then moves the expanded slot
	 * up one; hermesControl must already exist.
	 */
	public void newCurrentByUser() {
		HermesBasicView expanded = views.get(expandedViewIndex);
		hermesControl.setNewCurrent(expanded.getHermesTripEvent());
		newCurrent(null);
	}

	/**
	 * Starts an AddInfoRequest, and when its response arrives, reports to the activity whether the
	 * stored clock difference is small enough.
	 */
	public void updatedTime() {

		AddInfoRequest request = new AddInfoRequest(new IHttpListener() {
			@Override
			public void onContentUpdate(HttpRequest req) {
			}

			@Override
			public void onResponseReceived(HttpRequest req) {
				// ServerTimeDifference is stored as a Long (0 when the server time could not be read).
				// The threshold is 3*60*1000 = 180,000 ms either way.
				Object difference = GlobalDataManager.getInstance().getGlobalValue("ServerTimeDifference");
				// Example: -120,000 ms gives 120,000, under the threshold, so times match; a
				// missing or non-numeric value counts as 0 and also matches.
				long serverTimeDifference = (difference instanceof Number) ? ((Number) difference).longValue() : 0;
				boolean isServerTimeClose = Math.abs(serverTimeDifference) < 3*60*1000L; 
				hermesActivity.localTimeMatchesServerTime(isServerTimeClose);
			}

			@Override
			public void onAborted(HttpRequest req) {
			}
		});
		request.start();
	}

	/**
	 * Pushes the current wall-clock time to every view and recomputes the time left to
	 * destinationTripEvent. Logs how long the refresh took.
	 */
	public void minuteChanged() {
		long begin = SystemClock.elapsedRealtime();
		for(HermesBasicView view : views) {
			view.timerUpdate(System.currentTimeMillis());
		}
		TextView destinationLabel = (TextView) root.findViewById(R.id.destination_label);
		String duration = DateTimeHelper.getDurationStringLong(System.currentTimeMillis(), destinationTripEvent.getTripEvent().getTime(), false);
		destinationLabel.setText(duration + " " + destinationTripEvent.getTripEvent().getLocationText());
		Log.d(CLAZZ, "BENCHMARK minuteChanged took: " + (SystemClock.elapsedRealtime()-begin));
	}

	/**
	 * 
	 * @return current progress in percent. allways a multiple of 5. Can be 0 if
	 *         there are no tripevents
	 */
	public int getProgress() {
		// A total of zero, from a trip with exactly two events, returns 0 instead of dividing by
		// zero.
		if (tripEventsTotal == 0)
			return 0;
		float current = tripEventsDone / tripEventsTotal;
		int currentPercent = (int) (current * 100);

		// make sure the percentage is in between 0 and 100
		if (currentPercent < 0)
			currentPercent = 0;
		// Done can exceed the total, and a negative total gives a negative ratio; both are
		// clamped.
		if (currentPercent > 100)
			currentPercent = 100;

		// if it is in between 0 and 100, round to the next multiple of 5
		currentPercent = (int) (Math.ceil((double) currentPercent / 5) * 5);
		// Example: 3 done of 8 gives 0.375, 37 percent, ceil(7.4) = 8, so 40.
		return currentPercent;
	}

}
