/*
 * Guides the trip stored under the global "SelectedTrip". onCreate builds a
 * HermesActivityController with the settings and a speech engine, and fills its views from the
 * trip and the stored planning values. A ticker then calls minuteChanged every minute, and the
 * activity binds HERMESService, which is given this class through setMainActivityClass once
 * connected. When guidance turns itself off, or the screen is destroyed, the ticker is removed and
 * the service is unbound once, guarded by serviceBound. replanTrip hands a new origin and
 * destination back through the same global values and closes the screen.
 */
package com.ixvatro.common.hermes.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ixvatro.common.R;
import com.ixvatro.common.hermes.HERMESService;
import com.ixvatro.common.hermes.HermesSettings;
import com.ixvatro.common.speech.textToSpeech.TextToSpeechEngine;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.template.IHermesActivity;

import java.util.Locale;

/**
 * The trip guidance screen: guides the trip selected on the trips tab (global "SelectedTrip",
 * planned from "Origin" to "Destination" at "DateTime") with the cards of HermesActivityController,
 * speech and the ongoing notification of HERMESService.
 */
public class HermesActivity extends Activity implements IHermesActivity {

	/** shown when the trip is over and guidance has turned itself off */
	static final int DIALOG_PAST_TRIP = 5;

	private static final long MINUTE = 60 * 1000L;

	private HermesActivityController controller;
	private TextToSpeechEngine ttsEngine;
	private final Handler minuteHandler = new Handler();
	/**
	 * True only between a successful bindService and the first unbind. unbindService throws on a
	 * connection that is not bound, so onTurnedOffAutomatically and onDestroy both go through this
	 * flag.
	 */
	private boolean serviceBound;

	/**
	 * Reposts itself one MINUTE after each run, so it keeps ticking until removeCallbacks is
	 * called. The first tick comes a minute after onCreate, not at a clock minute.
	 */
	private final Runnable minuteTicker = new Runnable() {
		@Override
		public void run() {
			controller.minuteChanged();
			minuteHandler.postDelayed(this, MINUTE);
		}
	};

	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			((HERMESService.LocalBinder) binder).getService().setMainActivityClass(HermesActivity.class, null);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GlobalDataManager manager = GlobalDataManager.getInstance();
		Trip trip = (Trip) manager.getGlobalValue("SelectedTrip");
		// With no selected trip there is nothing to guide. onDestroy still runs after finish,
		// which is why it checks controller and ttsEngine for null.
		if (trip == null) {
			finish();
			return;
		}
		Odv origin = (Odv) manager.getGlobalValue("Origin");
		Odv destination = (Odv) manager.getGlobalValue("Destination");
		// no stored DateTime means "now", -1 as on the trips tab
		Long dateTime = (Long) manager.getGlobalValue("DateTime");
		boolean isArrival = "arr".equals(manager.getGlobalValue("DepartureOrArrivalTime"));

		LinearLayout root = (LinearLayout) getLayoutInflater().inflate(R.layout.hermes_activity, null);
		setContentView(root);

		HermesSettings settings = new HermesSettings();
		ttsEngine = new TextToSpeechEngine(getApplicationContext(), Locale.getDefault().getLanguage(), settings.mapLocale);
		controller = new HermesActivityController(this, root);
		controller.setHermesSettings(settings);
		controller.setTTSEngine(ttsEngine);
		// An Origin or Destination left in the global values, as replanTrip saves them, takes
		// precedence over the trip's own ends.
		controller.initViewsWithTrip(trip, origin != null ? origin : trip.getOrigin(),
				destination != null ? destination : trip.getDestination(), isArrival, dateTime != null ? dateTime : -1L);
		controller.updatedTime();
		minuteHandler.postDelayed(minuteTicker, MINUTE);

		// BIND_AUTO_CREATE creates the service if it is not running. A false result means binding
		// failed, and nothing is unbound later.
		serviceBound = bindService(new Intent(this, HERMESService.class), serviceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == DIALOG_PAST_TRIP) {
			return new AlertDialog.Builder(this).setMessage(R.string.hermes_past_trip)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).create();
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Guidance has turned itself off (the trip is over): the screen stops its own updates.
	 */
	public void onTurnedOffAutomatically() {
		minuteHandler.removeCallbacks(minuteTicker);
		unbindHermesService();
	}

	/**
	 * Back to the trips tab, which plans again from the given point (the current position when
	 * null) to the destination.
	 */
	public void replanTrip(Odv from, Odv to) {
		GlobalDataManager manager = GlobalDataManager.getInstance();
		if (from != null)
			manager.saveGlobalValue("Origin", from);
		else
			manager.removeGlobalValue("Origin");
		manager.saveGlobalValue("Destination", to);
		// Dropping DateTime makes the trips tab plan for now, the -1 case read in onCreate.
		manager.removeGlobalValue("DateTime");
		finish();
	}

	public void localTimeMatchesServerTime(final boolean matches) {
		if (!matches) {
			// The caller may be on another thread, and a toast must be shown from the main thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(HermesActivity.this, R.string.hermes_clock_differs, Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	private void unbindHermesService() {
		if (serviceBound) {
			serviceBound = false;
			unbindService(serviceConnection);
		}
	}

	@Override
	protected void onDestroy() {
		// The ticker is removed first, so no minuteChanged reaches the controller after its
		// onDestroy.
		minuteHandler.removeCallbacks(minuteTicker);
		if (controller != null)
			controller.onDestroy(false);
		if (ttsEngine != null)
			ttsEngine.shutdown();
		unbindHermesService();
		super.onDestroy();
	}
}
