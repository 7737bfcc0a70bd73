/*
 * Requests the whole ticket store for the configured UID, with mode 0 and no PIN. The request body
 * holds only the authentication data. The reply is parsed into the caller's list, which the
 * response handler extends with one new Ticket per berechtigung element.
 */
package com.ixvatro.efa.ticketing.HandyTicketDE.requests;

import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.xml.serializer.XmlElement;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.HandyTicketDE.HandyTicketDESettings;
import com.ixvatro.efa.ticketing.HandyTicketDE.HandyTicketRequest;

import java.util.List;

public class SyncTicketStoreRequest extends HandyTicketRequest {
    SyncTicketStoreResponseHandler handler = null;
    public SyncTicketStoreRequest(List<Ticket> tickets, HandyTicketDESettings settings, IHttpListener listener) {
        super(settings,listener);

        // The handler keeps a reference to the caller's list, so parsed tickets appear there,
        // added after any entries already present.
        handler = new SyncTicketStoreResponseHandler(tickets);
    }

    @Override
    public HandyTicketDEDefaultHandler getResponseHandler() {
            return handler;
    }

    @Override
    public XmlElement generateRequest() {
        super.generateRequest();
        setAuthentication(settings.getUid(), 0, "", "generic.SyncTicketStoreProzess");
        return getRoot();
    }
}
