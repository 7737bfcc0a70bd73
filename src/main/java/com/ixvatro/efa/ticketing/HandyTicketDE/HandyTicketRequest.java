/*
 * Base class for HandyTicketDE HTTP POST requests. It builds an mserviceRequest XML envelope with
 * portal and process elements, an ident part holding alias and scode, and an empty data element,
 * then serialises it and posts it to the configured base URL. It registers itself as the listener
 * of its own HTTP call. Subclasses supply the response handler and reach the envelope through
 * getRoot and getData. setAuthentication must run after generateRequest, because it writes into
 * the elements that method creates. Results reach the external listener with this object as the
 * request, after parsing and mapping the handler's error code.
 */
package com.ixvatro.efa.ticketing.HandyTicketDE;

import android.util.Xml;

import com.ixvatro.common.http.HttpPostRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.MDVHttpRequestError;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.xml.serializer.XmlElement;
import com.ixvatro.efa.ticketing.HandyTicketDE.requests.HandyTicketDEDefaultHandler;

import java.text.SimpleDateFormat;
import java.util.Date;

public
abstract class HandyTicketRequest extends HttpPostRequest implements IHttpListener {


	public static final int AUTHENTIFICATION_TYPE_NONE = 0;
	public static final int AUTHENTIFICATION_TYPE_PLAIN = 1;
	public static final int AUTHENTIFICATION_TYPE_MD5 = 2;

	public static final int ERROR_AUTHENTIFICATION_FAILED = 999;
	
	private XmlElement data = null;
	private XmlElement root = null;
	private XmlElement process = null;

	private XmlElement ident;

	private XmlElement alias;
	private XmlElement scode;
	


	private String encoding = "UTF-8";

	/**
	 * Null until a failure; set from the HTTP error description, a parse failure or the handler's
	 * error text, and read through getError.
	 */
	String error = null;

	protected HandyTicketDESettings settings;

	/**
	 * Static, so one language value is shared by every request and written into each process
	 * element's lang attribute.
	 */
	public static String currentLanguage = "en";
	
	public HandyTicketRequest(HandyTicketDESettings settings) {
		super();
		this.settings = settings;
	}
	
	public HandyTicketRequest(HandyTicketDESettings settings, IHttpListener httpListener) {
		super();
		this.settings = settings;
		this.setHttpListener(httpListener);
	}
	
	

	/*
	 * Methods to inherit from this class (and to call from outside)
	 */
	public void start() {
		// Generate XML Request
		XmlElement payload = generateRequest();
		
		// Convert XML Request to String
		String payloadString = XmlElement.getXmlString(payload, XmlElement.DEFAULT_ENCODING);
		
		// The request is sent only when HandyTicketDE.EXECUTE_REQUESTS_FOR_DEBUGGING_ONLY is true;
		// passing this as listener routes the HTTP callbacks through the methods below.
		if(HandyTicketDE.EXECUTE_REQUESTS_FOR_DEBUGGING_ONLY) {
			request(AppConfig.getInstance().HandyTicketDEBaseURL, payloadString.getBytes(), this);
		} else {
			// The payload carries the credentials, so it is not logged
			MDVLogger.v("HandyTicketDE", "Would fire request");
		}
	}


	/*
	 * Methods to overwrite from this class
	 */
	 public
	 abstract HandyTicketDEDefaultHandler getResponseHandler();

	 protected
	 XmlElement getData() {
		 return data;
	 }

	 protected
	 XmlElement getRoot() {
		 return root;
	 }
	 
	 protected
	 void setAuthentication(String alias, int type, String password, String act) {
		 // process is null until generateRequest has run, so an earlier call changes nothing.
		 if(process != null) {
			 String encodedPassword = password;
	
			 this.alias.setContent(alias);
			 scode.setAttribute("type", ""+type);
			 // Type 0 leaves scode without content; types 1 and 2 write the password string
			 // unchanged, and a null password is skipped.
			 if(type > 0) {
				 if(encodedPassword != null) {
					 scode.setContent(encodedPassword);
				 }
				
			 }
	    		
			 process.setAttribute("act", act);
			 process.setAttribute("id", "proc01");
			 process.setAttribute("lang", currentLanguage);
		 }
	 }

	 public
	 XmlElement generateRequest() {
		 // Each call rebuilds the whole tree and replaces all element fields, so authentication
		 // set before this call is lost.
		 root = new XmlElement("mserviceRequest", encoding);
		 root.setAttribute("responseEncoding", encoding);
		 root.setAttribute("version", settings.getVersion());

		 XmlElement portal = new XmlElement("portal", encoding);
		 root.addChild(portal);

		 portal.setAttribute("version", settings.getPortalVersion());
		 portal.setAttribute("name", "handyPortal");
		    	
		 // A SimpleDateFormat without a pattern uses the default pattern of the default locale, so
		 // the triggerTime format follows the device locale.
		 SimpleDateFormat dt = new SimpleDateFormat();
		 String time = dt.format(new Date(DateTimeHelper.now()));
		 portal.setAttribute("triggerTime", time);
		    	
		 XmlElement processes = new XmlElement("processes", encoding);
		 root.addChild(processes);

		 process = new XmlElement("process", encoding);
		    	

		 ident = new XmlElement("ident", encoding);
		 alias = new XmlElement("alias", encoding);
		 ident.addChild(alias);
		 scode = new XmlElement("scode",encoding);
		 ident.addChild(scode);
		 process.addChild(ident);


		 data = new XmlElement("data", encoding);
		 process.addChild(data);

		 processes.addChild(process);
		    	
		 return root;
	}

	
	
	// Response from Request
	@Override
	public void onAborted(HttpRequest httpRequest) {

		if(getHttpListener() != null) {
			// The error text is replaced only when an error description exists for the return
			// code; the code itself is always copied.
			MDVHttpRequestError responseErrorObj = httpRequest.getError(httpRequest.getReturnCode());
			if(responseErrorObj != null && responseErrorObj.getDescription() != null) {
				error = responseErrorObj.getDescription();
			}
			setReturnCode(httpRequest.getReturnCode());
			// Listeners receive this wrapper rather than the inner HTTP request, so they can read
			// its fields and getError.
			getHttpListener().onAborted(this);
		}
	}
	
	@Override
	public void onContentUpdate(HttpRequest httpRequest) {
		if(getHttpListener() != null)
			getHttpListener().onContentUpdate(this);
	}
	
	@Override
	public void onResponseReceived(HttpRequest httpRequest) {
		// Get the handler
		
		HandyTicketDEDefaultHandler handler = getResponseHandler();
		
		try {
			String response = httpRequest.getResponseAsString("ISO-8859-2");
			
			MDVLogger.d("HandyTicketDE", "Parsing response: " + response);
			
			Xml.parse(response, handler);
		} catch (Exception e) {
			error = I18n.get("Error_Parsing.Description");
			// Return code -4 marks a response that could not be read or parsed; the listener gets
			// onAborted, and getError returns the localized parsing error.
			setReturnCode(-4);
			if(getHttpListener() != null) {
				getHttpListener().onAborted(this);
			}
			return;
		}
		if(getHttpListener() != null) {
			// A handler error code of -1 means success; any other code becomes the return code,
			// and the handler's text becomes the error before the listener is told the request
			// aborted.
			if(handler.getErrorCode() != -1) {
				setReturnCode(handler.getErrorCode());
				error = handler.getError();
				getHttpListener().onAborted(this);
			} else {
				getHttpListener().onResponseReceived(this);
			}
		}
	}
	
	public String getError() {
		return error;
	}
}
