package com.ixvatro.common.util;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's heartbeat: while it has listeners, it calls each of them on the UI thread once per
 * period (3000 ms unless set) with the milliseconds since the previous beat.
 */
public class MainLoop implements IMainLoop {
	public interface HeartbeatListener {
		public void onHeartbeat(long sinceLastHeartbeat);
	}

	private static MainLoop instance;

	public static synchronized MainLoop getInstance() {
		if (instance == null)
			instance = new MainLoop();
		return instance;
	}

	private final CopyOnWriteArrayList<HeartbeatListener> listeners = new CopyOnWriteArrayList<HeartbeatListener>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private long period = 3000;
	private long lastHeartbeat;

	private final Runnable beat = new Runnable() {
		@Override
		public void run() {
			long now = SystemClock.elapsedRealtime();
			long since = now - lastHeartbeat;
			lastHeartbeat = now;
			for (HeartbeatListener l : listeners)
				l.onHeartbeat(since);
			synchronized (MainLoop.this) {
				if (!listeners.isEmpty())
					handler.postDelayed(this, period);
			}
		}
	};

	private MainLoop() {
	}

	@Override
	public synchronized void addListener(HeartbeatListener listener) {
		listeners.addIfAbsent(listener);
		if (!handler.hasCallbacks(beat)) {
			lastHeartbeat = SystemClock.elapsedRealtime();
			handler.postDelayed(beat, period);
		}
	}

	@Override
	public synchronized void removeListener(HeartbeatListener listener) {
		listeners.remove(listener);
		if (listeners.isEmpty())
			handler.removeCallbacks(beat);
	}

	/** The next beat comes one new period from now. */
	@Override
	public synchronized void setPeriod(long milliseconds) {
		this.period = milliseconds;
		if (handler.hasCallbacks(beat)) {
			handler.removeCallbacks(beat);
			handler.postDelayed(beat, period);
		}
	}
}
