package com.ixvatro.common.http;

import android.util.Log;
import android.util.Xml;

import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.MDVHttpRequestError;
import com.ixvatro.efa.profile.ProfileManager;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.util.ByteArrayBuffer;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Abstract base class to send and receive HTTP requests/responses.
 * */
@SuppressWarnings("deprecation")
public abstract class HttpRequest extends PriorityRunnable {
	public static final int ERROR_NO_NETWORK_AVAILABLE = -2;
	public static final int ERROR_INTERNAL_CLIENT_ERROR = -99;
	public static final int ERROR_PARSING = -4;
	public static final int ERROR_TIMEOUT = -3;
	protected static final int MAX_RUNNING_REQUESTS = 3;

	public static int CONNECTION_TIMEOUT = 30000;
    public static AtomicLong globalRequestID = new AtomicLong();

	private static Xml.Encoding encoding;
	static {
		String efaKey = ProfileManager.getInstance()
				.getActiveEfaKey();
		String enc = AppConfig.getInstance().EfaConfigs.get(efaKey).XMLEncoding;
		try
		{
			encoding = Xml.Encoding.valueOf(enc);
		}
		catch(Exception e)
		{
			encoding = Xml.Encoding.ISO_8859_1; // default: ISO_8859_1;
		}
	}

	
	/**
	 * Reads until end of stream but does not close it. Returns null on an IOException. The 40 KB
	 * buffer grows as needed.
	 */
	public static byte[] readStreamToArray(InputStream in) {
	    byte[] b = new byte[512];
	    int read = 0;
	    ByteArrayBuffer buf = new ByteArrayBuffer(1024*40);
	    try {
	    	while(read >= 0){
	    		read = in.read(b);
	    		if(read > 0)
	    			buf.append(b, 0, read);
	    	}
			Log.v("HTTP", "Successfully read " + buf.length() + " bytes.");
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		return buf.toByteArray();
	}

	
	/**
	 * Starts a bare thread and does not go through HttpRequestManager's queue.
	 */
	public static void request(HashMap<String, String> additionalParameters, IHttpListener httpListener)
	{
		HttpRequest r = new HttpGetRequest(additionalParameters);
		r.httpListener = httpListener;
		Thread th = new Thread(r);
		th.start();
	}

	public static HttpRequest request(String url, IHttpListener httpListener)
	{
		// A null parameter map is allowed. Setting url directly means generateUrl is never used.
		HttpRequest r = new HttpGetRequest(null);
		r.url = url;
        r.httpListener = httpListener;
		Thread th = new Thread(r);
		th.start();
		return r;
	}
	private Object tag;

	public abstract InputStream getInputStream();

	private HashMap<String, String> additionalParameters = new HashMap<String, String>();
	private String baseUrl = null;
	private IHttpListener httpListener = null;
    protected long requestID = 0;
	private boolean isActive = false;
	private LiveUpdateListener liveListener = null;
	private int returnCode = -1;
	private String url = null;

    public HttpRequest() {
        // The atomic counter gives each request a unique id within the process, starting at 1.
        requestID = globalRequestID.addAndGet(1);
    }

	/**
	 * Aborts the request and reports it to the listener.
	 * */
	public void abort() {
		// The listener is notified on every call, even if it already got onResponseReceived.
		isActive = false;
		Log.d("HTTP", "Aborted with code " + getReturnCode() + ": " + getUrl());
		if (httpListener != null)
			httpListener.onAborted(this);
	}

	/**
	 * Generates the additional parameter string out of the individual
	 * parameters as URL.
	 * */
	protected String generateAdditionalParameterString() {
		// HashMap order is unspecified, so {a=1, b=2} may give "a=1&b=2" or "b=2&a=1". Values are
		// appended as they are, so callers pass them already encoded. A null map gives an empty
		// string.
		String s = "";

		if (additionalParameters != null) {
			Iterator<String> keys = additionalParameters.keySet().iterator();
			while (keys.hasNext()) {
				String key = keys.next();
				s += key + "=" + additionalParameters.get(key);
				if (keys.hasNext())
					s += "&";
			}
		}

		return s;
	}

	/**
	 * Assembles the final URL from the base URL and the additional parameters.
	 * */
	public String generateUrl() {
		if (baseUrl != null) {
			String url = baseUrl;
			// E.g. base "svc" with {a=1} gives "svc/a=1".
			if (!url.endsWith("/"))
				url += "/";
			url += generateAdditionalParameterString();
			return url;
		} else {
			throw new IllegalArgumentException("No base url set for HTTP request!");
		}
	}

	public HashMap<String, String> getAdditionalParameters() {
		return additionalParameters;
	}

	public String getAdditionalParametersAsString() {
		return generateAdditionalParameterString();
	}

	/**
	 * @return The base URL of this request.
	 * */
	public String getBaseUrl() {
		return baseUrl;
	}

	public IHttpListener getHttpListener() {
		return httpListener;
	}

	/**
	 * Reads the input stream and returns the result as String encoded in UTF-8.
	 * 
	 * @return The request handler's response as String.
	 * @throws IOException
	 * */
	public String getResponseAsString() throws IOException
	{
		return getResponseAsString("UTF-8");
	}
	
	/**
	 * Reads the input stream and returns the result as String.
	 * 
	 * @return The request handler's response as String.
	 * @throws IOException
	 * */
	public String getResponseAsString(String encoding) throws IOException {
		// Reads the stream once and closes it. A null stream gives an empty string.
		InputStream in = getInputStream();
		String response = "";

		if (in != null) {
			final Writer writer = new StringWriter();

			char[] buffer = new char[1024];
			try {
				Reader reader = new BufferedReader(new InputStreamReader(in, encoding));
				int n;
				while ((n = reader.read(buffer)) != -1) {
					writer.write(buffer, 0, n);
				}
			} finally {
				in.close();
			}
			response = writer.toString();
		}

		return response;
	}

	/**
	 * @return The listener that is informed of live updates.
	 * */
	public LiveUpdateListener getLiveListener() {
		return liveListener;
	}

	/**
	 * @return The response code received from the server or an error code.
	 * */
	public int getReturnCode() {
		return returnCode;
	}

	/**
	 * @return The full URL that is used to send the request.
	 * */
	protected String getUrl() {
		return url;
	}

	/**
	 * @return Whether the request is currently transmitting/receiving data.
	 * */
	public boolean isActive() {
		return isActive;
	}

	public static void parseXmlResponse(byte[] response, ContentHandler handler) {
		try {
			// Parse errors are only printed, so the handler may hold partial results.
			Xml.parse(new ByteArrayInputStream(response), encoding, handler);
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void parseXmlResponse(InputStream in, ContentHandler handler) {
		try {
			Xml.parse(in, encoding, handler);
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void setActive(boolean isActive) {
		this.isActive = isActive;
	}

	/**
	 * Sets the parameters that will be sent to the server along with the
	 * request.
	 * */
	public void setAdditionalParameters(HashMap<String, String> additionalParameters) {
		this.additionalParameters = additionalParameters;
	}

	/**
	 * Sets the base URL that will be used to send the request.
	 * */
	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	/**
	 * Sets the listener that will be informed about state changes in the
	 * request.
	 * */
	public void setHttpListener(IHttpListener httpListener) {
		this.httpListener = httpListener;
	}

	/**
	 * @param liveListener
	 *            The listener that is informed about live updates.
	 * */
	public void setLiveListener(LiveUpdateListener liveListener) {
		this.liveListener = liveListener;
	}

	protected void setReturnCode(int returnCode) {
		this.returnCode = returnCode;
	}

	protected void setUrl(String url) {
		this.url = url;
	}

	public MDVHttpRequestError getError(int responseCode)
	{
		String title;
		String description;
		
		if(responseCode == ERROR_NO_NETWORK_AVAILABLE)
		{
			title = I18n.get("Error_NoConnectionToServer.Header");
			description = I18n.get("Error_NoConnectionToServer.Description");
		}
		else if(	responseCode == ERROR_TIMEOUT ||
					(responseCode >=400 && responseCode <500) )
		{
			title = I18n.get("Error_Http4xx.Header");
			description = I18n.get("Error_Http4xx.Description");
		}
		else if(responseCode >= 500)
		{
			title = I18n.get("Error_Http5xx.Header");
			description = I18n.get("Error_Http5xx.Description");
		}
		else{
			title = I18n.get("Error_Http0.Header");
			description = I18n.get("Error_Http0.Description");
		}
		
		return new MDVHttpRequestError(title, description);
	}

	/**
	 * Returns the request id.
	 * */
	public long getRequestID() {
		return requestID;
	}

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }
}
