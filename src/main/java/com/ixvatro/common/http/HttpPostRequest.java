/*
 * Sends a byte array as an HTTP POST body with the Apache client and hands the response stream to
 * the listener. The static request helper starts each request on its own new thread. Any status
 * code reaches the listener; only a missing stream or an exception leads to abort.
 */
package com.ixvatro.common.http;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.BasicManagedEntity;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * HTTP POST request.
 * */
public class HttpPostRequest extends HttpRequest
{
	private InputStream in;
	private byte[] request=null;

	public static void request(String url, byte[] postRequest, IHttpListener httpListener)
	{
		HttpPostRequest r = new HttpPostRequest();
		r.setUrl(url);
		r.request=postRequest;
		r.setHttpListener(httpListener);
		Thread th = new Thread(r);
		th.start();
	}

	@Override
	public InputStream getInputStream() {
		return in;
	}

	@Override
	public void run()
	{
		DefaultHttpClient httpClient = null;
		try
		{
			Log.d("HTTP POST", getUrl());
			HttpPost httppost = new HttpPost(getUrl()); 
			httppost.setEntity(new ByteArrayEntity(request)); 
			httpClient = new DefaultHttpClient();
			HttpResponse response = httpClient.execute(httppost);
			HttpEntity httpEntity = response.getEntity();
			setReturnCode(response.getStatusLine().getStatusCode());
			in = ((BasicManagedEntity)httpEntity).getContent();
						
			if(in==null)
				abort();
			else
			{
				if (getHttpListener() != null)
					getHttpListener().onResponseReceived(this);
			}
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
			abort();
		}
		catch (ConnectTimeoutException e)
		{
			setReturnCode(503);
			abort();
		}
		catch (SocketException e)
		{
			setReturnCode(ERROR_NO_NETWORK_AVAILABLE);
			e.printStackTrace();
			abort();
		}
		catch (IOException e) {
			e.printStackTrace();
			abort();
		}
		catch (Exception e) {
			e.printStackTrace();
			abort();
		}
		finally
		{
			// The stream is closed and the client's connections shut down once the listener has
			// returned, so the response must be consumed inside onResponseReceived.
			try{
				if(in!=null)
					in.close();
			}catch(IOException e){}
			if(httpClient!=null)
				httpClient.getConnectionManager().shutdown();
		}
	}
}
