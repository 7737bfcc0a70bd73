package com.ixvatro.common.http;

/**
 * Is told what becomes of an HTTP request: its answer arrived, it was aborted, or new content was
 * parsed from it.
 */
public interface IHttpListener {
	public void onResponseReceived(HttpRequest request);

	public void onAborted(HttpRequest request);

	public void onContentUpdate(HttpRequest request);
}
