package com.ixvatro.efa.ticketing.HandyTicketDE.requests;

import com.ixvatro.efa.basic.Ticket;

import org.xml.sax.SAXException;

/**
 * Writes the price of the chosen options into the ticket: {@code <preis>2,50</preis>},
 * {@code <waehrung>EUR</waehrung>}, {@code <details>...</details>} and
 * {@code <beschreibung>...</beschreibung>} (the tariff info).
 */
public class PricingTicketResponseHandler extends HandyTicketDEDefaultHandler {
	private final Ticket ticket;

	public PricingTicketResponseHandler(Ticket ticket) {
		this.ticket = ticket;
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);
		if (localName.equals("preis")) {
			ticket.setFare(parseFare());
		} else if (localName.equals("waehrung")) {
			ticket.setCurrencyCode(getCurrentValue());
		} else if (localName.equals("details")) {
			ticket.setDetails(getCurrentValue());
		} else if (localName.equals("beschreibung")) {
			ticket.setTariffInfo(getCurrentValue());
		}
	}
}
