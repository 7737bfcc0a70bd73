/*
 * A SAX handler that builds Ticket objects into a caller-supplied list and also collects named
 * areas, places, users and titles from an available-tickets XML response. startElement clears the
 * text buffer and opens lists or new objects. characters collects text, and endElement stores the
 * buffered text according to the element's localName and which list flags are set. Text is only
 * read correctly from leaf elements, because every start tag clears the buffer.
 */
package com.ixvatro.efa.http.ticketing;

import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.TicketOption;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AvailableTicketsResponseHandler extends DefaultHandler {

	private final static String TAG_TICKETS = "tickets";
	private final static String TAG_TICKET = "ticket";
	private final static String TAG_ID = "id";
	private final static String TAG_NAME = "name";
	private final static String TAG_FARE = "fare";
	private final static String TAG_CURRENCY = "currency";
	private final static String TAG_AREA = "area";
	private final static String TAG_TO = "to";
	private final static String TAG_FROM = "from";
	private final static String TAG_USER = "user";
	private final static String TAG_VIA = "via";
	private final static String TAG_VALID_FROM = "validFrom";
	private final static String TAG_VALID_TO = "validTo";	
	private final static String TAG_ORGID = "orgId";
	private final static String TAG_VERSION = "version";
	private final static String TAG_AREAS = "areas";
	private final static String TAG_PLACE = "place";
	private final static String TAG_PLACES = "places";
	private final static String TAG_USERS = "users";
	private final static String TAG_TITLES = "titles";
	private final static String TAG_TITLE = "title";
	
	/**
	 * Track which container element is open; endElement uses them to decide where a leaf element's
	 * text goes.
	 */
	private boolean inTicketsList;
	private boolean inAreasList;
	private boolean inUsersList;
	private boolean inPlacesList;
	private boolean inTitlesList;
	
	String version = null;
	Ticket currentTicket = null;
	/**
	 * The place list of the area element currently being read; it is replaced at every area start
	 * tag.
	 */
	List<String> currentArea = null;
	
	/**
	 * Keeps areas in document order, keyed by area name, with each area's place list as the value.
	 */
	Map<String, List<String>> areas = new LinkedHashMap<String, List<String>>();
	
	List<String> places = new ArrayList<String>();;
	List<String> users = new ArrayList<String>();;
	List<String> titles = new ArrayList<String>();;

	protected StringBuffer currentBuffer = new StringBuffer();
	
	/**
	 * Owned by the caller and filled in place; tickets are added at their start tag, so they are
	 * still incomplete until their end tag.
	 */
	List<Ticket> tickets;
	
	public AvailableTicketsResponseHandler(List<Ticket> tickets) {
		this.tickets = tickets;
	}
	

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		
		// Because the buffer is cleared at every start, a parent's end tag sees only the text
		// after its last child started, not the whole content.
		currentBuffer = new StringBuffer();
		
		if (localName.equals(TAG_TICKETS))
			inTicketsList = true;
		else if (localName.equals(TAG_TICKET)) {
			currentTicket = new Ticket();
			tickets.add(currentTicket);
		}
		else if (localName.equals(TAG_AREAS))
			inAreasList = true;
		else if (localName.equals(TAG_AREA))
			currentArea = new ArrayList<String>();
		else if (localName.equals(TAG_PLACES))
			inPlacesList = true;
		else if (localName.equals(TAG_USERS))
			inUsersList = true;
		else if (localName.equals(TAG_TITLES))
			inTitlesList = true;
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);

		// Branch order matters, since the first match wins. Inside the tickets list, name, area
		// and user go to the current ticket (name, tariff area, owner type), even when the areas
		// or users flags are also set. Area names and list users are recorded only outside
		// tickets.
		if (localName.equals(TAG_TICKETS))
			inTicketsList = false;
		else if (localName.equals(TAG_ID) && inTicketsList)
			currentTicket.setUid(currentBuffer.toString());
		else if (localName.equals(TAG_NAME) && inTicketsList)
			currentTicket.setName(currentBuffer.toString());
		else if (localName.equals(TAG_FARE) && inTicketsList)
			currentTicket.setFare(Float.valueOf(currentBuffer.toString()));
		else if (localName.equals(TAG_CURRENCY) && inTicketsList)
			currentTicket.setCurrencyCode(currentBuffer.toString());
		else if (localName.equals(TAG_AREA) && inTicketsList)
			currentTicket.setTariffArea(currentBuffer.toString());
		else if (localName.equals(TAG_FROM) && inTicketsList) {
			// from, to, via, validFrom and validTo each add a TicketOption initialized with -1,
			// differing only in the init method called.
			TicketOption to = new TicketOption(currentTicket, currentBuffer.toString());
			to.initAsOrigin(-1);
			currentTicket.addTicketOption(to);
		}
		else if (localName.equals(TAG_USER) && inTicketsList)
			currentTicket.setOwnerType(currentBuffer.toString());
		else if (localName.equals(TAG_TO) && inTicketsList) {
			TicketOption to = new TicketOption(currentTicket, currentBuffer.toString());
			to.initAsDestination(-1);
			currentTicket.addTicketOption(to);
		}
		else if (localName.equals(TAG_VIA) && inTicketsList){
			TicketOption to = new TicketOption(currentTicket, currentBuffer.toString());
			to.initAsVia(-1);
			currentTicket.addTicketOption(to);
		}
		else if (localName.equals(TAG_VALID_FROM) && inTicketsList) {
			TicketOption to = new TicketOption(currentTicket, currentBuffer.toString());
			to.initAsValidDateFrom(-1);
			currentTicket.addTicketOption(to);
		}
		else if (localName.equals(TAG_VALID_TO) && inTicketsList) {
			TicketOption to = new TicketOption(currentTicket, currentBuffer.toString());
			 to.initAsValidTimeTo(-1);
			 currentTicket.addTicketOption(to);
		}
		else if (localName.equals(TAG_ORGID) && inTicketsList)
			currentTicket.setOrgId(currentBuffer.toString());
		else if (localName.equals(TAG_VERSION))
			version = currentBuffer.toString();
		else if (localName.equals(TAG_AREAS))
			inAreasList = false;
		else if (localName.equals(TAG_NAME) && inAreasList)
			areas.put(currentBuffer.toString(), currentArea);
		else if (localName.equals(TAG_PLACES) && !inAreasList)
			inPlacesList = false;		
		else if (localName.equals(TAG_PLACE) && inAreasList)
			currentArea.add(currentBuffer.toString());
		else if (localName.equals(TAG_PLACE) && inPlacesList)
			places.add(currentBuffer.toString());	
		else if (localName.equals(TAG_USERS))
			inUsersList = false;	
		else if (localName.equals(TAG_USER) && inUsersList)
			users.add(currentBuffer.toString());
		else if (localName.equals(TAG_TITLES))
			inTitlesList = false;	
		else if (localName.equals(TAG_TITLE))
			titles.add(currentBuffer.toString());
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// SAX may split one text node across several calls, so the pieces are appended rather than
		// assigned.
		currentBuffer.append(ch, start, length);
	}


	public String getVersion() {
		return version;
	}


	public void setVersion(String version) {
		this.version = version;
	}


	public Map<String, List<String>> getAreas() {
		return areas;
	}


	public void setAreas(Map<String, List<String>> areas) {
		this.areas = areas;
	}


	public List<String> getPlaces() {
		return places;
	}


	public void setPlaces(List<String> places) {
		this.places = places;
	}


	public List<String> getUsers() {
		return users;
	}


	public void setUsers(List<String> users) {
		this.users = users;
	}


	public List<String> getTitles() {
		return titles;
	}

}
