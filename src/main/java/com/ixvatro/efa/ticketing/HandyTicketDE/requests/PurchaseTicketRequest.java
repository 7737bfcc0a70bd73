package com.ixvatro.efa.ticketing.HandyTicketDE.requests;

import com.ixvatro.common.http.HttpListenerHelper;
import com.ixvatro.common.xml.serializer.XmlElement;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.HandyTicketDE.HandyTicketDESettings;
import com.ixvatro.efa.ticketing.HandyTicketDE.HandyTicketRequest;

/**
 * Buys the ticket the fbe element describes, for the user's uid and PIN. The handler writes the
 * bought ticket's data into the given ticket.
 */
public class PurchaseTicketRequest extends HandyTicketRequest {
	private final XmlElement fbe;
	private final PurchaseTicketResponseHandler handler;

	public PurchaseTicketRequest(HandyTicketDESettings settings, Ticket ticket, XmlElement fbe, HttpListenerHelper listener) {
		super(settings, listener);
		this.fbe = fbe;
		handler = new PurchaseTicketResponseHandler(ticket);
	}

	@Override
	public XmlElement generateRequest() {
		super.generateRequest();
		setAuthentication(settings.getUid(), AUTHENTIFICATION_TYPE_MD5, settings.getPin(), "generic.TicketKaufProzess");
		getData().addChild(fbe);
		return getRoot();
	}

	@Override
	public HandyTicketDEDefaultHandler getResponseHandler() {
		return handler;
	}
}
