/*
 * Builds the user activation request, authenticated with the configured MSISDN and PIN, and
 * exposes the UID that its response handler reads from the reply. The data section carries a
 * single empty nutzerFreischalten element.
 */
package com.ixvatro.efa.ticketing.HandyTicketDE.requests;

import com.ixvatro.common.http.HttpListenerHelper;
import com.ixvatro.common.xml.serializer.XmlElement;
import com.ixvatro.efa.ticketing.HandyTicketDE.HandyTicketDESettings;
import com.ixvatro.efa.ticketing.HandyTicketDE.HandyTicketRequest;

public class ActivateUserRequest extends HandyTicketRequest {

	ActivateUserResponseHandler handler = new ActivateUserResponseHandler();
	public ActivateUserRequest(HandyTicketDESettings settings,
			HttpListenerHelper listener) {
		super(settings, listener);
	}

	@Override
	public XmlElement generateRequest() {
		super.generateRequest();
		// Authenticates with the MSISDN rather than the UID; the UID is the value this request's
		// response supplies through getUid.
		setAuthentication(settings.getMsisdn(), 2, settings.getPin(), "generic.FreischaltenProzess");
		
		getData().addChild(new XmlElement("nutzerFreischalten"));
		
		return getRoot();
	}
	public HandyTicketDEDefaultHandler getResponseHandler() {
		 return handler ;
	 }
	public String getUid() {
		return handler.getUid();
	}


}
