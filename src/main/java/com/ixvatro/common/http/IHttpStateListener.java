package com.ixvatro.common.http;

/**
 * An IHttpListener that is also told when a request is sent again.
 */
public interface IHttpStateListener extends IHttpListener {
	public void onRetry(HttpRequest sender, int retry, int maxRetries);
}
