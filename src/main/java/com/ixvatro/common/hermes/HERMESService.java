/*
 * Locally bound Android service that keeps an ongoing notification for the app. A client binds,
 * gets the instance through LocalBinder and calls setMainActivityClass, which stores the activity
 * to open and posts the notification. updateNotficationbar builds its intent from that stored
 * class, so the class must be set before it runs. onCreate prepares the manager and channel that
 * posting relies on, and onDestroy cancels the notification by its fixed id.
 */
package com.ixvatro.common.hermes;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.ixvatro.common.R;

public class HERMESService extends Service implements HermesListener {
	private final IBinder binder = new LocalBinder();

	private NotificationManager notificationManager;
	private Notification notification;
	private PendingIntent contentIntent;

	private Class<?> mainActivityClass;
	private String mainActivityAction;

	/**
	 * The same id is used on every post, so each notify replaces the previous notification, and
	 * onDestroy can cancel it.
	 */
	private static int NOTIFICATION_ID = 41;

	private static final String CHANNEL_ID = "hermes";

	public class LocalBinder extends Binder {
		public HERMESService getService() {
			return HERMESService.this;
		}
	}

	@Override
	public IBinder onBind(Intent arg) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	@Override
	public void onCreate() {
		this.notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		// From API 26 on, a notification is shown only in a channel.
		notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name),
				NotificationManager.IMPORTANCE_LOW));
	}

	@Override
	public void onDestroy() {
		this.notificationManager.cancel(NOTIFICATION_ID);
	}

	public void onSomethingHappened(MessageHeaders msg, Object... data) {
		// Do nothing
	}

	public void setMainActivityClass(Class<?> mainActivity, String activityAction) {
		this.mainActivityClass = mainActivity;
		this.mainActivityAction = activityAction;
		this.updateNotficationbar(getString(R.string.hermes_is_running));
	}

	protected void updateNotficationbar(String msg) {
		Intent myIntent = new Intent(getApplicationContext(), this.mainActivityClass);
		if (this.mainActivityAction != null)
			myIntent.setAction(this.mainActivityAction);
		// Together these flags bring an existing instance of the activity to the front instead of
		// stacking a new one.
		myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// From API 31 on, a PendingIntent must say whether it is mutable.
		this.contentIntent = PendingIntent.getActivity(this, 0, myIntent, PendingIntent.FLAG_IMMUTABLE);
		this.notification = new Notification.Builder(this, CHANNEL_ID).setSmallIcon(this.getIconResId()).setContentTitle(getString(R.string.app_name))
				.setContentText(msg).setContentIntent(this.contentIntent).setWhen(System.currentTimeMillis()).build();
		// These flags keep the notification from being cleared by the user and mark it as ongoing.
		this.notification.flags |= Notification.FLAG_NO_CLEAR;
		this.notification.flags |= Notification.FLAG_ONGOING_EVENT;
		this.notificationManager.notify(NOTIFICATION_ID, this.notification);
	}

	protected int getIconResId() {
		return R.drawable.icon;
	}
}
