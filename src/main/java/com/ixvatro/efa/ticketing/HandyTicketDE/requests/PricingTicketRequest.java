/*
 * Requests a price under empty authentication. It places the fbe element from the caller,
 * unchanged, as the whole data section. The response handler is built around the same Ticket the
 * caller passed in.
 */
package com.ixvatro.efa.ticketing.HandyTicketDE.requests;

import com.ixvatro.common.http.HttpListenerHelper;
import com.ixvatro.common.xml.serializer.XmlElement;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.HandyTicketDE.HandyTicketDESettings;
import com.ixvatro.efa.ticketing.HandyTicketDE.HandyTicketRequest;

public class PricingTicketRequest extends HandyTicketRequest {
    private Ticket ticket = null;
    private XmlElement fbe = null;
    private PricingTicketResponseHandler handler;

    public PricingTicketRequest(HandyTicketDESettings settings, Ticket theTicket, XmlElement theFbe, HttpListenerHelper listener) {
        super(settings, listener);

        this.ticket = theTicket;
        this.fbe = theFbe;

        // Created in the constructor rather than at the field because the handler needs the
        // ticket.
        handler = new PricingTicketResponseHandler(ticket);
    }
   
    @Override
    public XmlElement generateRequest() {
        super.generateRequest();

        setAuthentication("", 0, "", "generic.PreisAuskunftProzess");

        // Nothing else is added to the data section, so the caller must build fbe completely
        // beforehand.
        getData().addChild(fbe);

        return getRoot();
    }

    @Override
    public HandyTicketDEDefaultHandler getResponseHandler() {
        return handler;
    }
}
