/*
 * Confirms a purchased ticket by sending a confirmTicket element, authenticated with the UID, mode
 * 2 and the PIN. The element's id attribute is the ticket id held in the ticket's
 * HandyTicketDETicketExtension.
 */
package com.ixvatro.efa.ticketing.HandyTicketDE.requests;

import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.xml.serializer.XmlElement;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.HandyTicketDE.HandyTicketDESettings;
import com.ixvatro.efa.ticketing.HandyTicketDE.HandyTicketDETicketExtension;
import com.ixvatro.efa.ticketing.HandyTicketDE.HandyTicketRequest;

public class PurchaseTicketConfirmationRequest extends HandyTicketRequest{
	
	HandyTicketDETicketExtension extension = null;
	PurchaseTicketConfirmationResponseHandler handler = new PurchaseTicketConfirmationResponseHandler();
	public  PurchaseTicketConfirmationRequest(HandyTicketDESettings settings, Ticket ticket, IHttpListener listener)
	{
		super(settings, listener);
		// The cast requires the ticket to carry a HandyTicketDETicketExtension, such as the one
		// PurchaseTicketResponseHandler attaches. A different extension type throws
		// ClassCastException here, and a null extension passes the cast but fails at getTicketID
		// in generateRequest.
		extension = (HandyTicketDETicketExtension)ticket.getTicketExtension();
	}
	@Override
	public XmlElement generateRequest() {

		super.generateRequest();
		setAuthentication(settings.getUid(), 2,settings.getPin(), "generic.ConfirmTicketProzess");
        XmlElement confirmTicket = new XmlElement("confirmTicket");
        // The id is read when the request is built, not when it is constructed, so it reflects the
        // extension's state at that moment.
        confirmTicket.setAttribute("id", extension.getTicketID());
        getData().addChild(confirmTicket);
        return getRoot();
	}
	@Override
	public HandyTicketDEDefaultHandler getResponseHandler() {
		
		return handler;
	}
}
