package com.ixvatro.common.map.tiles;

import android.os.SystemClock;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.RequestManager;

/**
 * Downloads one tile. It runs on a thread of RequestManager's queue and tells the manager when it
 * has finished, whatever the outcome, so the next queued tile can start.
 */
public class TileRequest extends HttpGetRequest {

	private final String key;
	private long begin = -1;
	private long end = -1;

	public TileRequest(String url, String key, IHttpListener listener) {
		super(url, listener);
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	/**
	 * Milliseconds since the download started, up to its end once it has finished; -1 before it
	 * starts.
	 */
	public long getDuration() {
		if (begin == -1) return -1;
		return (end == -1 ? SystemClock.elapsedRealtime() : end) - begin;
	}

	@Override
	public void run() {
		begin = SystemClock.elapsedRealtime();
		try {
			super.run();
		} finally {
			end = SystemClock.elapsedRealtime();
			RequestManager.getInstance().onRunnableFinished(this);
		}
	}
}
