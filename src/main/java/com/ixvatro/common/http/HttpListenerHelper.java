package com.ixvatro.common.http;

/**
 * An IHttpListener that does nothing, for listeners that need only some of the calls.
 */
public class HttpListenerHelper implements IHttpListener {
	@Override
	public void onResponseReceived(HttpRequest request) {
	}

	@Override
	public void onAborted(HttpRequest request) {
	}

	@Override
	public void onContentUpdate(HttpRequest request) {
	}
}
