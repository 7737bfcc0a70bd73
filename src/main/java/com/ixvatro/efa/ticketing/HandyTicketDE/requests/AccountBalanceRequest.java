/*
 * Builds the authenticated account balance query and reads the balance back through its response
 * handler. The request body holds only the authentication block, sent with the UID, mode 2 and the
 * PIN.
 */
package com.ixvatro.efa.ticketing.HandyTicketDE.requests;

import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.xml.serializer.XmlElement;
import com.ixvatro.efa.ticketing.HandyTicketDE.HandyTicketDESettings;
import com.ixvatro.efa.ticketing.HandyTicketDE.HandyTicketRequest;

public class AccountBalanceRequest extends HandyTicketRequest{

	AccountBalanceResponseHandler handler = new AccountBalanceResponseHandler();
	public AccountBalanceRequest(HandyTicketDESettings settings,
			IHttpListener listener) {
		super(settings, listener);
	}

	@Override
	public XmlElement generateRequest() {
		super.generateRequest();
		setAuthentication(settings.getUid(), 2, settings.getPin(), "generic.GetKontostandProzess");
		return getRoot();
	}

	@Override
	public HandyTicketDEDefaultHandler getResponseHandler() {
		return handler;
	}

	public String getAccountBalance()
	{
		// Returns whatever the handler has stored, so it is only meaningful after the response has
		// been parsed by the handler from getResponseHandler.
		return handler.getAccountBalance();
	}
}
