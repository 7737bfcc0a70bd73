/*
 * Fills a caller-supplied list with one stop per treffer element, in document order, taking its
 * place name, stop name and server key from the child elements. The base class meanwhile records
 * any error the response reports.
 */
package com.ixvatro.efa.ticketing.HandyTicketDE.requests;

import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.ticketing.HandyTicketDE.model.HandyTicketDEOdv;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Reads the places and stops found:
 * {@code <treffer><ort>place</ort><hst>stop</hst><universalTyp>key</universalTyp></treffer>}.
 */
public class OdvNameResolutionResponseHandler extends HandyTicketDEDefaultHandler {
	/**
	 * Owned by the caller and appended to in place, so matches already in the list are kept ahead
	 * of the new ones.
	 */
	private final List<Odv> matches;
	private HandyTicketDEOdv current = null;

	public OdvNameResolutionResponseHandler(List<Odv> matches) {
		this.matches = matches;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		if (localName.equals("treffer")) {
			// The match is added to the list as soon as it opens, so a treffer that lacks a child
			// still appears, with that field left unset.
			current = new HandyTicketDEOdv();
			current.setType(Odv.TYPE_ODV_STOP);
			matches.add(current);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);
		// Elements that end before the first treffer are ignored.
		if (current == null) {
			return;
		}
		if (localName.equals("ort")) {
			current.setPlaceName(getCurrentValue());
		} else if (localName.equals("hst")) {
			current.setName(getCurrentValue());
		} else if (localName.equals("universalTyp")) {
			current.setUniversalType(getCurrentValue());
		}
	}
}
