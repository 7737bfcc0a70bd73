/*
 * Runs HTTP requests on a shared thread pool and takes queued work in priority order. enqeue wraps
 * each request in a WorkerRunnable that carries its priority and registers it by request ID. That
 * lets cancelRequest pull it from the queue before it starts, and the worker removes the entry
 * when the request ends. The map is locked around each change, so the lookup and the removals in
 * cancelRequest happen together.
 */
package com.ixvatro.common.http;

import android.util.Log;

import com.ixvatro.common.util.MDVLogger;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.acra.ErrorReporter;

public class HttpRequestManager {


	@SuppressWarnings("rawtypes")
	private static class ComparePriority<T extends PriorityRunnable> implements Comparator<T> {
		@SuppressWarnings("unchecked")
		@Override
		public int compare(T lhs, T rhs) {
			return lhs.getPriority().compareTo(rhs.getPriority());
		}
	}
	
	/**
	 * The holder class is initialized on the first getInstance call, which creates the single
	 * manager lazily.
	 */
	private static class Holder {
		private static final HttpRequestManager INSTANCE = new HttpRequestManager();
	}
	
	private static final String LOG_TAG = "HttpRequestManager";

	public static HttpRequestManager getInstance() {
		return Holder.INSTANCE;
	}

	ThreadPoolExecutor threadPool = null;
	@SuppressWarnings("rawtypes")
	final PriorityBlockingQueue workQueue = new PriorityBlockingQueue(1000, new ComparePriority());
	Map<Long,Runnable> runnablesMap = Collections.synchronizedMap(new HashMap<Long,Runnable>());
	private HttpRequestManager() {
		// Because the queue is unbounded, the pool does not grow past its two core threads; 30000
		// * 2 read as seconds gives a keep-alive of 60000 seconds.
		threadPool = new ThreadPoolExecutor(2, 4, 
								HttpRequest.CONNECTION_TIMEOUT*2, TimeUnit.SECONDS, 
								workQueue);
		
		// A rejected task is only logged and reported, not run.
		threadPool.setRejectedExecutionHandler(new RejectedExecutionHandler(){
			@Override
			public void rejectedExecution(Runnable r,
					ThreadPoolExecutor executor) {
				String message = "execution rejected. #queue" + workQueue.size() + " #threads " + threadPool.getActiveCount() + " #completed " + threadPool.getCompletedTaskCount();
				IllegalStateException exception = new IllegalStateException( message);
				MDVLogger.e(LOG_TAG, message);
				ErrorReporter.getInstance().handleException(exception);
				
			}
		});
	}

	public void enqeue(HttpRequest request){
		MDVLogger.v(LOG_TAG, "enqeueing request: " + request.getRequestID() + " priority: " + request.getPriority() + " " + request.getClass());
		MDVLogger.v(LOG_TAG, "ThreadPool active tasks: " + workQueue.size() + " " +
				"threads: " + threadPool.getActiveCount() + " " +
				"completed tasks " + threadPool.getCompletedTaskCount() + " " +
				"runnable size: " + runnablesMap.size());

		WorkerRunnable wr = new WorkerRunnable(request);
		synchronized (runnablesMap) {
			// Registered before execute, so a cancel issued right after enqeue can find it.
			runnablesMap.put(request.getRequestID(), wr);
		}
		threadPool.execute(wr);
	}
	
	public void cancelRequest(long requestId){
		synchronized (runnablesMap) {
			Runnable workerRunnable = runnablesMap.get(requestId);
			runnablesMap.remove(requestId);
			// Removal works only while the worker waits in the queue; a running request keeps
			// going and removed is false.
			boolean removed = threadPool.remove(workerRunnable);
			threadPool.purge();
			Log.v(LOG_TAG, "Cancel request: " + requestId + " removed: " + removed);
		}
	}

	private class WorkerRunnable extends PriorityRunnable {

		HttpRequest httpRequest = null;
		
		public WorkerRunnable(HttpRequest request) {
			httpRequest = request;
			// Copied once, so a request's place in the queue is fixed when it is enqueued.
			this.priority = httpRequest.getPriority();
		}

		@Override
		public void run() {
			try {
				// Runs the request on the pool thread itself; exceptions are reported here instead
				// of ending the worker thread.
				httpRequest.run();
				MDVLogger.v(LOG_TAG, "execution done: " + httpRequest.getRequestID() + " " + httpRequest.getClass());
			} catch (Exception e) {
				MDVLogger.e(LOG_TAG, e.getLocalizedMessage() + " id: " + httpRequest.getRequestID() );
				e.printStackTrace();
				ErrorReporter.getInstance().handleException(e);
			} finally {
				// Runs whether the request ends normally or throws, so the map holds only requests
				// that are pending or running.
				synchronized (runnablesMap) {
					runnablesMap.remove(httpRequest.getRequestID());
				}
			}
		}
	}
}
