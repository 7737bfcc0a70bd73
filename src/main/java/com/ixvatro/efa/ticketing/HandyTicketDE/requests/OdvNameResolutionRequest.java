/*
 * Resolves a place or stop description through the backend. generateRequest wraps the Odv's place
 * name, optional stop name and stop type into an inf element, sent with UID-only authentication.
 * The response handler receives the matches list when the fields are initialised, so getMatches
 * returns the same list the handler writes into.
 */
package com.ixvatro.efa.ticketing.HandyTicketDE.requests;

import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.xml.serializer.XmlElement;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.ticketing.HandyTicketDE.HandyTicketDESettings;
import com.ixvatro.efa.ticketing.HandyTicketDE.HandyTicketRequest;

import java.util.ArrayList;
import java.util.List;

public class OdvNameResolutionRequest extends HandyTicketRequest {
    /**
     * Shared with the handler on the next line; reassigning this field would cut getMatches off
     * from the parsed results.
     */
    List<Odv> matches = new ArrayList<Odv>();
    OdvNameResolutionResponseHandler handler = new OdvNameResolutionResponseHandler(matches);


    private String networkTraffId = null;
    private String orgId = null;
    private Odv odv = null;
    /**
     * Sent as vonTyp only when the Odv is a stop.
     */
    private final static String ODV_TYPE_STOP = "4";

    public OdvNameResolutionRequest(String networkTrafficId, String orgId, Odv theOdv, HandyTicketDESettings settings) {
        super(settings);
        this.networkTraffId = networkTrafficId;
        this.orgId = orgId;

        this.odv = theOdv;
    }

    /**
     * Runs the four-argument constructor first to store the lookup inputs, then attaches the
     * listener.
     */
    public OdvNameResolutionRequest(String networkTrafficId, String orgId, Odv theOdv, HandyTicketDESettings settings, IHttpListener listener) {
        this(networkTrafficId, orgId, theOdv, settings);
        setHttpListener(listener);
    }
    
    @Override
    public HandyTicketDEDefaultHandler getResponseHandler() {
        return handler;
    }

    @Override
    public XmlElement generateRequest() {
        super.generateRequest();

        // Uses mode 0 and an empty PIN, unlike the balance and activation requests, which send
        // mode 2 with the PIN.
        setAuthentication(settings.getUid(), 0, "", "generic.AuskunftProzess");

        XmlElement inf    = new XmlElement("inf");

        XmlElement rqp    = new XmlElement("rqp");
        rqp.setContent("ort");
        inf.addChild(rqp);

        XmlElement orgPv  = new XmlElement("orgPv");
        // orgPv takes the constructor's orgId argument, while the orgId element below takes the
        // network traffic id.
        orgPv.setContent(this.orgId);
        inf.addChild(orgPv);

        XmlElement orgId  = new XmlElement("orgId");
        orgId.setContent(networkTraffId);
        inf.addChild(orgId);

        XmlElement ortVon = new XmlElement("ortVon");
        ortVon.setContent(odv.getPlaceName());
        inf.addChild(ortVon);

        // hstVon is left out when the Odv has no name, so a place-only lookup sends just ortVon.
        if (odv.getName() != null) {
            XmlElement hstVon = new XmlElement("hstVon");
            hstVon.setContent(odv.getName());
            inf.addChild(hstVon);
        }

        // getType is called directly, so the Odv must have a non-null type; any type other than a
        // stop leaves vonTyp out.
        if (odv.getType().equals(Odv.TYPE_ODV_STOP)) {
            XmlElement vonTyp = new XmlElement("vonTyp");
            vonTyp.setContent(ODV_TYPE_STOP);
            inf.addChild(vonTyp);
        }

        getData().addChild(inf);
        
        return getRoot();
    }

    public List<Odv> getMatches() {
        return matches;
    }
}
