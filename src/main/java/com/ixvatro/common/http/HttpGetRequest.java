/*
 * Performs an HTTP GET on the calling thread with up to maxRetries attempts, then reports to the
 * listener. If no URL was set, run builds one from the base URL and parameters. It keeps the
 * response stream only for a 200 reply and maps failures to the base class's error codes. On
 * success the listener reads the stream inside onResponseReceived and run closes it afterwards; on
 * failure abort notifies onAborted.
 */
package com.ixvatro.common.http;

import com.ixvatro.common.util.MDVLogger;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;

/**
 * HTTP GET request.
 * */
public class HttpGetRequest extends HttpRequest {

	private InputStream in;
	/**
	 * Updated before and after waiting for the response code and again after the stream opens, so
	 * callers can see when the server last answered.
	 */
	private long lastServerContact = System.currentTimeMillis();
	private int maxRetries=3;

	public HttpGetRequest() {
		super();
	}
	
	public HttpGetRequest(String url, IHttpListener httpListener)
	{
		super();
		setUrl(url);
		setHttpListener(httpListener);
	}

	public HttpGetRequest(HashMap<String, String> additionalParameters) {
		super();
		setAdditionalParameters(additionalParameters);
	}

	@Override
	public InputStream getInputStream() {
		return in;
	}

	public long getLastServerContact() {
		return lastServerContact;
	}

	public int getMaxRetries() {
		return maxRetries;
	}

	@Override
	public void run() {
		boolean success = false;
		int retries=0;
		setActive(true);
		// A non-200 reply also counts as a failed attempt and is retried; with maxRetries at zero
		// no attempt runs, and abort reports the initial return code of -1.
		while (!success && retries<maxRetries) {
			HttpURLConnection conn = null;
			try {
				if (getUrl() == null)
					setUrl(generateUrl());

				MDVLogger.d("HTTP GET", getUrl());
				URL url = new URL(getUrl());
				conn = (HttpURLConnection) url.openConnection();
				
				conn.setConnectTimeout(CONNECTION_TIMEOUT);
				conn.setReadTimeout(CONNECTION_TIMEOUT);
				
				lastServerContact = System.currentTimeMillis();
				setReturnCode(conn.getResponseCode());
				lastServerContact = System.currentTimeMillis();

				MDVLogger.d("HTTP GET", "Response code: " + getReturnCode());
				if (getReturnCode() == HttpURLConnection.HTTP_OK) {
					in = conn.getInputStream();
					lastServerContact = System.currentTimeMillis();
					success = true;
				}
			} catch (MalformedURLException e) {
				setReturnCode(ERROR_INTERNAL_CLIENT_ERROR);
				e.printStackTrace();
			} catch (SocketTimeoutException e) {
				setReturnCode(HttpURLConnection.HTTP_UNAVAILABLE);
			} catch (SocketException e) {
				setReturnCode(ERROR_NO_NETWORK_AVAILABLE);
				e.printStackTrace();
			} catch (UnknownHostException e) {
				setReturnCode(ERROR_NO_NETWORK_AVAILABLE);
				e.printStackTrace();
			} catch (IOException e) {
				setReturnCode(ERROR_INTERNAL_CLIENT_ERROR);
				e.printStackTrace();
			}
			catch (Exception e) {
				setReturnCode(ERROR_INTERNAL_CLIENT_ERROR);
				e.printStackTrace();
			}

			retries++;
			
			// On success the connection stays open because in still reads from it.
			if (!success && conn != null)
				conn.disconnect();
			
			if (!success)
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
		}

		// Report result
		if (success) {
			// Success replaces the HTTP 200 with 0.
			setReturnCode(0);
			if (getHttpListener() != null)
				try {
					getHttpListener().onResponseReceived(this);
				} catch (Throwable e) {
					e.printStackTrace();
					setReturnCode(ERROR_PARSING);
					abort();
				}
		} else {
			abort();
		}

		setActive(false);
		
		// Close the stream if it is still open
		try{
			if(in!=null)
				in.close();
		}catch(Exception e){}
	}

	public void setLastServerContact(long lastServerContact) {
		this.lastServerContact = lastServerContact;
	}

	public void setMaxRetries(int maxRetries) {
		this.maxRetries = maxRetries;
	}
}
