/*
 * Parses a ticket store response that holds several tickets. Each berechtigung start tag creates a
 * Ticket with a fresh extension, appends it to the shared list and starts a new
 * PurchaseTicketResponseHandler for it. From then on, every start, end and character event also
 * goes to that delegate, so purchase-style fields fill the latest ticket. This class handles the
 * store-only elements itself: server time, organisation, network, tariff area, name, owner type
 * and formatted price.
 */
package com.ixvatro.efa.ticketing.HandyTicketDE.requests;

import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.HandyTicketDE.HandyTicketDETicketExtension;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SyncTicketStoreResponseHandler extends HandyTicketDEDefaultHandler  {

    List<Ticket> tickets = null;
    Ticket currentTicket = null;
    HandyTicketDETicketExtension currentExtension = null;
    
    /**
     * Delegate for the ticket being parsed; it stays null until the first berechtigung and
     * afterwards points at the most recent ticket.
     */
    PurchaseTicketResponseHandler handler = null;
    Date serverTime = null;
    public SyncTicketStoreResponseHandler(List<Ticket> newTickets)
    {
        super();
        tickets = newTickets;      
    }
    
    public void startElement(String namespaceURI, String localName,
				String qName, Attributes attrbts) throws SAXException {
    	super.startElement(namespaceURI, localName, qName, attrbts);
    	// The event is forwarded before the check below, so the previous delegate also sees the
    	// new berechtigung start tag, and the new delegate receives events only from the next one
    	// on.
    	if (handler != null) handler.startElement(namespaceURI, localName, qName, attrbts);
    	if (localName.equals("berechtigung")) {
    	    currentExtension = new HandyTicketDETicketExtension();
    	    currentTicket = new Ticket();
    	    // Attached at once because the delegate's endDocument, which would otherwise attach
    	    // it, is never called from here.
    	    currentTicket.setTicketExtension(currentExtension);
    		tickets.add(currentTicket);
    		handler = new PurchaseTicketResponseHandler(currentTicket, currentExtension);
    	}
    }

	public void endElement(String namespaceURI, String localName,
			String qName) throws SAXException {
		super.endElement(namespaceURI, localName, qName);
		if (handler != null) handler.endElement(namespaceURI, localName, qName);

		if (localName.equals("systemDate")) {
	        try {
	            serverTime = DateTimeHelper.getDateFromISO8601String(getCurrentValue());
            } catch (ParseException e) {
                e.printStackTrace();
            }
		}
		if (localName.equals("pv")) {
			// This and the following branches write to currentTicket, so these elements must come
			// after a berechtigung start tag; before one, currentTicket is null.
			currentTicket.setOrgId(getCurrentValue());
		}
		else if(localName.equals("primaerKvp")) {
			currentTicket.setTrafficNetworkId(getCurrentValue());
		}
		else if (localName.equals("gebietsGueltigkeit")) {
		    currentTicket.setTariffArea(getCurrentValue());
		}
		else if (localName.equals("zeitGueltigkeit")) {
            currentTicket.setName(getCurrentValue());
        }
		else if (localName.equals("nutzerTyp")) {
			currentTicket.setOwnerType(getCurrentValue());
		}
		else if (localName.equals("formattedPreis")) {
			// the amount may come before or after the currency code
			String split[] = getCurrentValue().split(" ");

		    // Only values with exactly one space are handled; anything else leaves fare and
		    // currency untouched.
		    if (split.length == 2) {
			    String currency = split[0];
			    String fare = split[1];
			    // A decimal mark identifies the amount. "2,50 EUR" splits into "2,50" and "EUR",
			    // the first part contains a comma, so the parts are swapped, and "2,50" becomes
			    // "2.50", which parses to 2.5.
			    if((currency.contains(".") || (currency.contains(",")))) {
                    String tmp = currency;
                    currency = fare;
                    fare = tmp;
                }
                try {
                    float f = Float.parseFloat(fare.replace(",", "."));
                    // Both values are set only if parsing succeeds. They replace any fare and
                    // currency set earlier, including those the delegate took from preis and
                    // waehrung, and a later preis element would in turn replace the fare.
                    currentTicket.setFare(f);
                    currentTicket.setCurrencyCode(currency.trim());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
		}
	}

	public void characters(char[] buffer, int start, int length)
			throws SAXException {
		super.characters(buffer, start, length);
		// Forwarded so that the delegate gathers the same text for getCurrentValue as this handler
		// does.
		if (handler != null) handler.characters(buffer, start, length);
	}

	/**
	 * Null if the response had no systemDate or its value could not be parsed.
	 */
	public Date getServerTime() {
	    return serverTime;
	}
}
