/*
 * Collects the routes of a price level in document order, one object per route element, with its
 * title and raw via text; the base class records any error.
 */
package com.ixvatro.efa.ticketing.HandyTicketDE.requests;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Reads the routes of a price level: {@code <route><titel>title</titel><via>A#B</via></route>};
 * the vias are "#"-separated.
 */
public class PSAResponseHandler extends HandyTicketDEDefaultHandler {
	private final List<HandyTicketDERoute> routes = new ArrayList<HandyTicketDERoute>();
	private HandyTicketDERoute current = null;

	/**
	 * The via text is kept unsplit, as in "A#B".
	 */
	public static class HandyTicketDERoute {
		public String title;
		public String via;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		if (localName.equals("route")) {
			current = new HandyTicketDERoute();
			// Added as soon as it opens, so a route without titel or via still counts, with that
			// field left null.
			routes.add(current);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);
		// Text that ends before the first route is ignored.
		if (current == null) {
			return;
		}
		if (localName.equals("titel")) {
			current.title = getCurrentValue();
		} else if (localName.equals("via")) {
			current.via = getCurrentValue();
		}
	}

	public List<HandyTicketDERoute> getRoutes() {
		return routes;
	}
}
