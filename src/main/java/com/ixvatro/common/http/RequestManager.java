/*
 * Throttles background requests. enqueue puts a Runnable in a synchronized list, and checkQueue
 * starts at most MAX_PARALLEL of them, each on a new Thread. The code that finishes a request must
 * call onRunnableFinished, so the active count drops and the next queued item starts. Waiting
 * items can be dropped by tile key or by request ID before they start.
 */
package com.ixvatro.common.http;

import android.util.Log;

import com.ixvatro.common.map.tiles.TileRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class RequestManager {
	public static final int MAX_PARALLEL = 2;
	/**
	 * Counts requests that were started and have not reported back yet. It is raised in checkQueue
	 * and lowered in onRunnableFinished, and being static it is shared by every manager.
	 */
	private static int CURRENTLY_ACTIVE = 0;
	
	private final List<Runnable> queue = Collections.synchronizedList(new ArrayList<Runnable>());
	
	private static RequestManager instance = null;
	
	public static RequestManager getInstance() {
		if (instance == null) instance = new RequestManager();
		return instance;
	}

	/**
	 * Starts at most one request per call. With MAX_PARALLEL 2 and one request active, a call
	 * starts one more, and later calls do nothing until a finish is reported. Every queued item
	 * must be a TileRequest, because it is cast for logging.
	 */
	public synchronized void checkQueue() {
		if (queue.size() > 0 && CURRENTLY_ACTIVE < MAX_PARALLEL) {
			Runnable r = queue.remove(0);
			TileRequest tr = (TileRequest)r;
			Log.v("TileReq", "TileReq: starting " + tr.getKey());
			Thread th = new Thread(r);
			th.start();
			Log.v("TileReq", "Queue size: " + queue.size() + " TileReq: started " + tr.getKey() + " id: " + tr.getRequestID());
			CURRENTLY_ACTIVE ++;
		}
	}
	
	public synchronized void clearQueue() {
		queue.clear();
	}
	
	public synchronized void clearTileDownloads(Set<String> keys) {
		Iterator<Runnable> iter = queue.iterator();
		while (iter.hasNext()) {
			Runnable r = iter.next();
			if (r instanceof TileRequest) {
				TileRequest tr = (TileRequest)r;
				if (keys.contains(tr.getKey())) { 
					if (tr.isActive()) tr.abort();
					iter.remove();
				}
			}
		}
	}
	
	public synchronized void enqueue(Runnable r, boolean prioritized) {
		// A prioritized request goes to the head only when something is already waiting; on an
		// empty list both branches add it the same way.
		if (queue.size() > 0 && prioritized) queue.add(0, r);
		else queue.add(r);
		TileRequest tr = (TileRequest)r;
		Log.v("TileReq", "TileReq: enqueued " + tr.getKey());
		checkQueue();
	}
	
	public synchronized void onRunnableFinished(RequestThread r) {
		CURRENTLY_ACTIVE --;
		checkQueue();
	}
	
	public synchronized void onRunnableFinished(Runnable r) {
		CURRENTLY_ACTIVE --;
		TileRequest tr = (TileRequest)r;
		Log.v("TileReq", "TileReq: finished " + tr.getKey());
		checkQueue();
	}
	
	/**
	 * Searches only requests that are still waiting. checkQueue removes a request from the list
	 * when it starts it, so this returns false for a running request.
	 */
	public synchronized boolean abortRequest(long requestID) {
		boolean retVal = false;
		Iterator<Runnable> iter = queue.iterator();
		while(iter.hasNext()) {
			Runnable r = iter.next();
			if (r instanceof HttpRequest) {
				HttpRequest request = (HttpRequest)r;
				if (request.getRequestID() == requestID) {
					Log.v("TileReq", " abort: " + requestID);
					request.abort();
					iter.remove();
					retVal = true;
					break;
				}
			}
		}
		return retVal;
	}
	
	
	public class RequestThread extends Thread {
		
		private final RequestManager manager = null;
		private Runnable request;
		private boolean isRunning;
		
		@Override
		public void run() {
			while(isRunning) {
				try {
					if (request != null) {
						request.run();
						manager.onRunnableFinished(this.request);
					}
				} catch (Exception ex) {
					
				}
			}
		}
		
		public void setRequest(Runnable r) {
			this.request = r;
		}
		
	}
}
