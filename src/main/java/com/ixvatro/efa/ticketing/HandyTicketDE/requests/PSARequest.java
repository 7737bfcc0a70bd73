/*
 * Asks for the routes that match a ticket and a given price level, and returns them from the
 * response handler as HandyTicketDERoute objects. generateRequest reads the ticket's origin and
 * destination options, then adds the organisation, the network and the area passed to the
 * constructor. It also adds empty hstVon and hstNach elements, all sent under empty credentials.
 */
package com.ixvatro.efa.ticketing.HandyTicketDE.requests;

import com.ixvatro.common.http.HttpListenerHelper;
import com.ixvatro.common.xml.serializer.XmlElement;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.HandyTicketDE.HandyTicketDESettings;
import com.ixvatro.efa.ticketing.HandyTicketDE.HandyTicketRequest;
import com.ixvatro.efa.ticketing.TicketOption;

import java.util.List;

public class PSARequest extends HandyTicketRequest {
    private PSAResponseHandler handler = new PSAResponseHandler();
    private Ticket ticket = null;
    private String area = null;

    public PSARequest(HandyTicketDESettings settings, Ticket theTicket, String theArea, HttpListenerHelper listener) {
        super(settings, listener);

        this.ticket = theTicket;
        this.area = theArea;

        handler = new PSAResponseHandler();
    }

    @Override
    public HandyTicketDEDefaultHandler getResponseHandler() {
        return handler;
    }

    @Override
    public XmlElement generateRequest() {
        super.generateRequest();

        setAuthentication("", 0, "", "generic.PreisstufenAuskunftProzess");

        XmlElement inf    = new XmlElement("inf");

        TicketOption from = ticket.findTicketOptionByType("origin");
        // Only options whose value starts with "ODT:" produce ortVon. For "ODT:12" the first colon
        // is at index 3, so the substring from index 4 gives "12" as needFromTo. With a value such
        // as "ODT:a:b", everything after the first colon is kept.
        if ((from != null) && (from.value.startsWith("ODT:"))) {
            String value = from.value.substring(from.value.indexOf(":") + 1, from.value.length());

            XmlElement ortVon = new XmlElement("ortVon");
            ortVon.setAttribute("needFromTo", value);
            // The content is the name of the ticket's origin, not the option value, so the ticket
            // needs an origin whenever the option matches.
            ortVon.setContent(ticket.getOrigin().getName());
            inf.addChild(ortVon);
        }

        TicketOption to = ticket.findTicketOptionByType("destination");
        // Mirrors the origin case; a missing destination option, or one without the prefix, leaves
        // ortNach out.
        if ((to != null) && (to.value.startsWith("ODT:"))) {
            String value = to.value.substring(to.value.indexOf(":") + 1, to.value.length());

            XmlElement ortNach = new XmlElement("ortNach");
            ortNach.setAttribute("needFromTo", value);
            ortNach.setContent(ticket.getDestination().getName());
            inf.addChild(ortNach);
        }

        XmlElement orgPv  = new XmlElement("orgPv");
        orgPv.setContent(ticket.getOrgId());
        inf.addChild(orgPv);

        XmlElement orgId  = new XmlElement("orgId");
        orgId.setContent(ticket.getTrafficNetworkId());
        inf.addChild(orgId);

        XmlElement preisstufe  = new XmlElement("preisstufe");
        preisstufe.setContent(area);
        inf.addChild(preisstufe);

        // hstVon and hstNach are always sent, with no content.
        XmlElement hstVon = new XmlElement("hstVon");
        inf.addChild(hstVon);

        XmlElement hstNach = new XmlElement("hstNach");
        inf.addChild(hstNach);

        getData().addChild(inf);
        
        return getRoot();
    }

    /**
     * Delegates to the handler, so the list reflects only what has been parsed so far.
     */
    public List<PSAResponseHandler.HandyTicketDERoute> getRoutes() {
        return handler.getRoutes();
    }
}
