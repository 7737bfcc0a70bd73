/*
 * A SAX handler that maps the elements of a ticket purchase response onto a Ticket and its
 * HandyTicketDETicketExtension. On each recognised end tag it copies the text gathered by the base
 * handler (getCurrentValue) into a ticket field or an extension field, and ignores any other
 * element. The extension is attached to the ticket only at endDocument.
 * SyncTicketStoreResponseHandler reuses this class for each ticket by forwarding element events to
 * it.
 */
package com.ixvatro.efa.ticketing.HandyTicketDE.requests;

import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.HandyTicketDE.HandyTicketDETicketExtension;

import java.text.ParseException;

import org.xml.sax.SAXException;

public class PurchaseTicketResponseHandler extends HandyTicketDEDefaultHandler {
    /**
     * The caller's ticket, mutated in place; getCurrentTicket returns this same instance.
     */
    Ticket currentTicket = null;
    /**
     * Default extension for the single-argument constructor; the two-argument constructor replaces
     * it with one the caller supplies.
     */
    HandyTicketDETicketExtension extension = new HandyTicketDETicketExtension();

    public PurchaseTicketResponseHandler(Ticket newTicket)
    {
    	super();
    	currentTicket = newTicket;
    }
    public PurchaseTicketResponseHandler(Ticket newTicket, HandyTicketDETicketExtension newExtension)
    {
    	super();
    	currentTicket = newTicket;
    	extension = newExtension;
    }
    public void endDocument() throws SAXException
    {
		super.endDocument();
		// Runs after all elements have been parsed. A handler driven only by forwarded element
		// events, as in SyncTicketStoreResponseHandler, never reaches this step, so there the
		// caller attaches the extension itself.
		currentTicket.setTicketExtension(extension);
   }

    public void endElement(String namespaceURI, String localName, 
			String qName) throws SAXException {
		super.endElement(namespaceURI, localName, qName);
		
	   	if (localName.equals("preis"))
    	{
	   		currentTicket.setFare(parseFare());
    	}
    	else if (localName.equals("waehrung"))
    	{
	        // The currency is set only while the ticket has none, so an existing code or the first
	        // waehrung element wins over any later one.
	        if (currentTicket.getCurrencyCode() == null) {
	            currentTicket.setCurrencyCode(getCurrentValue());
	        }
        }
		else if (localName.equals("berechtigungsDate"))
		{
		    try {
		        
				// A malformed berechtigungsDate is only printed and leaves purchasedAt unchanged,
				// whereas the three date elements below stop parsing with a SAXException after
				// logging.
				currentTicket.setPurchasedAt(DateTimeHelper.getDateFromISO8601String(getCurrentValue()));
			} catch (ParseException e) {
				e.printStackTrace();
			}		
		}
		else if (localName.equals("gueltigkeitsBeginn"))
		{
		    try {
				currentTicket.setValidFrom(DateTimeHelper.getDateFromISO8601String(getCurrentValue()));
			} catch (ParseException e) {
			    MDVLogger.e("PurchaseTicketResponseHandler", e.getLocalizedMessage(), e);
			    throw new SAXException(e.getLocalizedMessage());
			}    	      
		}
	    else if (localName.equals("gueltigkeitsEnde"))
	    {
	        try {
	            currentTicket.setValidTo(DateTimeHelper.getDateFromISO8601String(getCurrentValue()));
	        } catch (ParseException e) {
                MDVLogger.e("PurchaseTicketResponseHandler", e.getLocalizedMessage(), e);
                throw new SAXException(e.getLocalizedMessage());
	        }    	      
	    }
	    else if (localName.equals("endeStorno")) {
	        try {
	            currentTicket.setCancellableTo(DateTimeHelper.getDateFromISO8601String(getCurrentValue()));
	        } catch (ParseException e) {
                MDVLogger.e("PurchaseTicketResponseHandler", e.getLocalizedMessage(), e);
                throw new SAXException(e.getLocalizedMessage());
	        }                     
	    }
	    else if (localName.equals("beschreibung")) {
	        // The remaining branches write to the extension rather than to the ticket.
	        currentTicket.setTariffInfo(getCurrentValue());
	    }
	    else if (localName.equals("sicherheitsMerkmal"))
    	{
	        extension.setSecurityFeature(getCurrentValue());
    	}
	    else if (localName.equals("barcode"))
    	{
	        extension.setBarcode(getCurrentValue());
    	}
	    else if (localName.equals("kontrolleursCode"))
    	{
	        extension.setTicketInspectorCode(getCurrentValue());
    	}
	    else if (localName.equals("kontrollmedium"))
	    {
	        extension.setMedia(getCurrentValue());
	    }
	    else if (localName.equals("tagesCode"))
	    {
	        extension.setDayCode(getCurrentValue());
	    }
	    else if (localName.equals("ticketID")) {
            extension.setTicketID(getCurrentValue());
        }
        else if (localName.equals("signature")) {
            extension.setSignature(getCurrentValue());
        }
	}
	
	public Ticket getCurrentTicket() {
		return currentTicket;
	}
}
