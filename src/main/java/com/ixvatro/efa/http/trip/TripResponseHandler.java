/*
 * Parses a trip-planning XML response, read through SAX events, into Trip objects and appends each
 * finished trip to the list the caller passes in. startElement pushes each element's local name
 * onto the xPath stack, clears innerText and creates a new object for elements that open a unit:
 * trip, leg, point, note, turn instruction, ticket pair or passed stop. characters collects the
 * text. endElement uses the innermost tag and its parent to send that text into the current
 * object, attaches finished objects to their container, then pops the stack. When a "tp" closes,
 * the trip's fares, interchange walks and reports are finished, the trip is appended and the
 * optional live listener is told.
 */
package com.ixvatro.efa.http.trip;

import android.util.Log;

import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TurnInstruction;
import com.ixvatro.efa.social.disruptions.data.Report;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class TripResponseHandler extends DefaultHandler {

	/**
	 * Rebuilds the leg's reports from the global "Reports" list, keeping each report that
	 * references a line whose name and direction equal the leg's line name and towards text. The
	 * contains check stops a report from being added twice when several of its lines match. The
	 * leg's line name and towards text must be non-null, since equals is called on them.
	 */
	public static void addReports(PartialTrip pt) {
		@SuppressWarnings("unchecked")
		ArrayList<Report> reports = (ArrayList<Report>)GlobalDataManager.getInstance().getGlobalValue("Reports");
		// Clearing first means a repeated call replaces the list instead of adding to it.
		pt.getReports().clear();

		if(reports != null) {
			for(Report r : reports) {
				for(Line line : r.getReferencedLines()) {
					if(pt.getLineName().equals(line.getName()) &&
						pt.getTowardsText().equals(line.getDirection()) &&		
						!pt.getReports().contains(r)) {
						pt.getReports().add(r);
					}
				}
			}
		}
	}
	
	/**
	 * Cleared only by abort(). Every SAX callback checks it, so after that nothing is recorded and
	 * xPath is no longer kept up to date.
	 */
	private boolean active = true;
	private Trip currentTrip = null;
	private PartialTrip currentPartialTrip;
	/**
	 * The four date and time strings of the current "st" element. They are all reset when "st"
	 * closes, so one stop's values never carry into the next.
	 */
	private String currentDateString;
	private String currentTimeString;
	private String currentRTDateString;
	private String currentRTTimeString;
	private Odv currentPoint = null;
	private Odv currentPassedStop;
	/**
	 * Reset to "" on each element start but not at element end, so a parent closing after its
	 * children holds the last child's text plus any text that came after it.
	 */
	private String innerText;	
		
	private String sessionID;
	private String requestID;
	private String serverID;
	/**
	 * Set by an "n" inside "pa" and read by the "v" that follows it, so parameters must arrive as
	 * name then value.
	 */
	private String currentParameterName;
		
	private String currentAttributeKey;
	private Note currentNote = null;
	private Note.Link currentNoteLink = null;
	private TurnInstruction currentTurnInstruction = null;
	private Ticket currentTicketAdult;
	private Ticket currentTicketChild;
	
	/**
	 * Created by an "interchange" element and reset to null at each "l" start, so a walk is
	 * appended only after the leg that contained it.
	 */
	private PartialTrip interchangeFootwalk;
	
	private LiveUpdateListener liveListener = null;

	private final ArrayList<Trip> trips;
	/**
	 * Adult tickets grouped by the "ix" leg index, where the index counts only legs that are not
	 * artificial interchanges. Cleared at each "tp" start.
	 */
	private final HashMap<Integer,ArrayList<Ticket>> partialTripTickets = new HashMap<Integer,ArrayList<Ticket>>();
	/**
	 * Stack of open element local names. The last entry is the element being processed and the one
	 * before it is its parent.
	 */
	private final List<String> xPath = new LinkedList<String>();

	public TripResponseHandler(ArrayList<Trip> list) {
		this.trips = list;
	}
	
	public void abort() {
		this.active = false;
	}
	
	/**
	 * Replaces the trip's tickets with per-leg fares. For each index it finds the leg position by
	 * skipping artificial interchanges: with legs [bus, walk, tram] and index 1, the bus raises
	 * the counter to 1 and the walk is passed over, so the tram at position 2 is chosen. Tickets
	 * with a non-negative fare are copied to that leg. The first non-negative ticket whose name
	 * contains the configured key adds its fare to a combined single ticket.
	 */
	protected void adjustPartialTripTickets(Trip trip) {
		trip.getTickets().clear();
		
		String tripTicketKey = AppConfig.getInstance().TripCalculation_PartialTripTripTicketKey;
		int tripTicketCount = 0;
		Ticket tripTicket = new Ticket();
		tripTicket.setName(I18n.get("Ticket.SINGLE_TICKET"));
		tripTicket.setFare(0);
		Iterator<Integer> iter = partialTripTickets.keySet().iterator();
		while(iter.hasNext()) {
			Integer index = iter.next();

			ArrayList<Ticket> tickets = partialTripTickets.get(index);
			int ptIndex = 0;
			int i = 0;
			for(PartialTrip pt : currentTrip.getPartialTrips()) {
				if(pt.isArtificialInterchange()) {
				}
				else {
					if(i == index) {
						break;
					}
					i++;
				}
				ptIndex++;
			}
			PartialTrip pt = currentTrip.getPartialTrip(ptIndex);
			
			for(Ticket t : tickets) {
				if(t.getFare() >= 0) {
					pt.getTickets().add(t);
				}
			}
			
			// Ticket for the whole trip ?
			for(Ticket ticket : pt.getTickets()) {
				if(ticket.getFare() < 0) {
				}
				else if(!ticket.getName().contains(tripTicketKey)) {
				}
				else {
					tripTicket.setFare(tripTicket.getFare() + ticket.getFare());
					tripTicketCount++;
					break;
				}
			}
		}		
		// The combined ticket is added only if every indexed leg supplied a matching ticket. For
		// example, two legs with 2.0 and 1.5 give one 3.5 ticket, but if one leg has no match, no
		// combined ticket is added.
		if(tripTicketCount == partialTripTickets.size()) { 
			trip.addTicket(tripTicket);
		}
	}
	
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		if (active) {
			super.characters(ch, start, length);
			// SAX may split an element's text into several calls, so the pieces are joined.
			innerText += new String(ch, start, length);
		}
	}
	
	@Override
	public void endDocument() throws SAXException {
		if (active) {
			super.endDocument();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (active) {
			super.endElement(uri, localName, qName);
			// The closing element is still on top of the stack here; it is popped at the end of
			// this method.
			String tag = xPath.get(xPath.size() - 1);
			String parentTag = null;
			if (xPath.size() > 1) {
				parentTag = xPath.get(xPath.size() - 2);
			}

			// The server time comes with a "T" between date and time, which is swapped for a space
			// to fit the pattern. The stored difference is device time minus server time: a device
			// 5 seconds ahead gives 5000. A parse failure stores 0.
			if (tag.equals("now")) {
				try {
					String s = innerText.replace("T", " ");
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					Date server = format.parse(s);

					long diff = System.currentTimeMillis() - server.getTime();
					GlobalDataManager.getInstance().saveGlobalValue("ServerTimeDifference", diff);
				} catch (ParseException e) {
					GlobalDataManager.getInstance().saveGlobalValue("ServerTimeDifference", 0L);
					e.printStackTrace();
				} 
			}
			else if (tag.equals("n") && parentTag.equals("pa")) {
				currentParameterName = innerText;
			} 
			else if (tag.equals("v") && parentTag.equals("pa")) {
				if (currentParameterName.equals("sessionID")) {
					sessionID = innerText;
					MDVLogger.d("TRIP_REQUEST", "TRIP_REQUEST SessionID=" + innerText);
				} else if (currentParameterName.equals("requestID")) {
					requestID = innerText;
				} else if (currentParameterName.equals("serverID")) {
					serverID = innerText;
					MDVLogger.d("TRIP_REQUEST", "TRIP_REQUEST ServerID=" + innerText);
				}
			} else if (tag.equals("n") && parentTag.equals("p")) {
				// The placeholder tokens are regexes, which is why the dollar signs are escaped.
				// They are replaced by localized words for the crossing separator and the compass
				// points.
				if (innerText != null) {
					String seperator = I18n.get("CROSSING_SEPARATOR");
					innerText = innerText.replaceAll("\\$XINT\\$", seperator);
					
					String n = I18n.get("NORTH");
					innerText = innerText.replaceAll("\\$N\\$", n);
					
					String e = I18n.get("EAST");
					innerText = innerText.replaceAll("\\$E\\$", e);
					
					String s = I18n.get("SOUTH");
					innerText = innerText.replaceAll("\\$S\\$", s);
					
					String w = I18n.get("WEST");
					innerText = innerText.replaceAll("\\$W\\$", w);
				}
				
				// A name containing the unknown-point token is replaced entirely by the localized
				// text, not just the token.
				if(innerText.contains("$UNKNOWN_POINT$")) {
					currentPoint.setName(I18n.get("UnknownPoint"));
				}
				else {
					currentPoint.setName(innerText);
				}
			}
			else if (tag.equals("id")) {
				currentPoint.setID(innerText);
			}
			else if (tag.equals("c") && parentTag.equals("r")) {
				// Only an "x,y" pair is used. Any other count is logged and the point keeps its
				// coordinates, and a missing current point is skipped.
				String[] coords = innerText.split(",");
				if (coords.length == 2 ) {
					if (currentPoint != null) {
						currentPoint.setCoords(Double.parseDouble(coords[0]), Double.parseDouble(coords[1]));
					}
				} 
				else {
					Log.e("TripResponse", "Coordinates malformed: '" + innerText + "'.");
				}
			}
			else if (tag.equals("pl") && parentTag.equals("r")) {
				// Adds the platform to the point name. A value with "#" has the "#" removed and is
				// appended bare; the second check below then skips the template text. Otherwise,
				// with a template "Platform <platform>" and value "3", "Stop" becomes "Stop
				// Platform 3". A template without the marker gets the platform appended after a
				// space.
				if(AppConfig.getInstance().TripEvents_ShowPlatform) {
					String pl = innerText;
					if(pl.contains("#")) {
						pl = pl.replace("#", "").trim();
						currentPoint.setName(currentPoint.getName() + " " + pl);
					}
					String template = I18n.get("FromPlatform");
					String platformText;
					if(template.contains("<platform>")) {
						platformText = template.replaceAll("<platform>", pl);
					}
					else {
						platformText = template + " " +  pl;
					}
					if(platformText.length() > 0 && !innerText.contains("#")) {
						currentPoint.setName(currentPoint.getName() + " " + platformText);
					}
				}
			}
			else if (tag.equals("da") && parentTag.equals("st")) {
				// an incomplete date string (not 8 characters) is continued by the next one
				if((this.currentDateString != null) && (this.currentDateString.length() != 8)) {
					this.currentDateString += innerText;
				}
				else {
					this.currentDateString = innerText;	
				}
			}
			else if (tag.equals("t") && parentTag.equals("st")) {
				// A planned time is set only after a date has been read. Real time takes the
				// planned value only while it is still -1, so a real time set earlier is kept.
				currentTimeString = innerText;
				if (currentDateString != null) {
					long time = DateTimeHelper.getStamp(currentDateString, currentTimeString);
					currentPoint.setPlannedTime(time);
					if(currentPoint.getRealTime() == -1) {
						currentPoint.setRealTime(time);
					}
				}
			}
			else if (tag.equals("rda") && parentTag.equals("st")) {
				// an incomplete date string (not 8 characters) is continued by the next one
				if((this.currentRTDateString != null) && (this.currentRTDateString.length() != 8)) {
					this.currentRTDateString += innerText;
				}
				else {
					// On this path only an 8-character value is kept. Any other value clears it,
					// and "rt" then sets no real time.
					if(innerText.length() == 8) {
						this.currentRTDateString = innerText;
					}
					else {
						this.currentRTDateString = null;
					}
				}
			}
			else if (tag.equals("rt") && parentTag.equals("st")) {
				// Only 4-character times are used, and only when a real-time date is present.
				if (innerText.length() == 4) {
					currentRTTimeString = innerText;
					if (currentRTDateString != null) {
						long time = DateTimeHelper.getStamp(currentRTDateString, currentRTTimeString);
						if (currentPoint != null) {
							currentPoint.setRealTime(time);
						}
					}
				}
			}
			else if (tag.equals("n") && parentTag.equals("m")) {
				// The "m/n" name fills the line name only when it is empty, while "nu" always
				// overwrites it. The long name keeps the first value set unless "de" overwrites
				// it.
				if (currentPartialTrip.getLineName() == null || currentPartialTrip.getLineName().length() == 0) {
					currentPartialTrip.setLineName(innerText);
				}
				if(currentPartialTrip.getLongLineName() == null) {
					currentPartialTrip.setLongLineName(innerText);
				}
			}
			else if (tag.equals("nu")) {
				currentPartialTrip.setLineName(innerText);
				if(currentPartialTrip.getLongLineName() == null) {
					currentPartialTrip.setLongLineName(innerText);					
				}
			}
			else if (tag.equals("de") && parentTag.equals("m")) {
				currentPartialTrip.setLongLineName(innerText);
			}
			else if (tag.equals("des") && parentTag.equals("m")) {
				currentPartialTrip.setTowardsText(innerText);
			}
			else if (tag.equals("co") && parentTag.equals("m")) {
				// "co" gives the transport mode unless config forces the type to be used. "ty"
				// then sets the mode only while it is still negative.
				if(!AppConfig.getInstance().TripRequest_ForceUsingTypeAsMOT) {
					int mot = Integer.parseInt(innerText);
					currentPartialTrip.setMot(mot);
				}
			}
			else if (tag.equals("ty") && parentTag.equals("m")) {
				if(currentPartialTrip.getMot() < 0) {
					int mot = Integer.parseInt(innerText);
					currentPartialTrip.setMot(mot);
				}
			}
			else if (tag.equals("pt") && parentTag.equals("interchange")) {
				// Must come before the plain "pt" branch, which would otherwise also match route
				// points inside an interchange.
				interchangeFootwalk.setCoordString(innerText);
			} else if (tag.equals("pt")) {
				currentPartialTrip.setCoordString(innerText);
			} else if (tag.equals("realtime")) {
				// Only the exact text "1" counts as monitored.
				if (innerText.equals("1")) {
					currentPartialTrip.setRealtimeMonitored(true);
				} else {
					currentPartialTrip.setRealtimeMonitored(false);
				}
			} else if (tag.equals("he")) {
				 // Header and text each fill the other when it is empty, after unescaping &lt; and
				 // &gt;.
				 String s = innerText.replaceAll("&lt;", "<");
				 s = s.replaceAll("&gt;", ">");
				currentNote.setHeader(s);
				if((currentNote.getText() == null) || (currentNote.getText().length() == 0)) {
					currentNote.setText(s);
				}
			} else if (tag.equals("tx")) {
				// Same unescaping as the header. Whichever of header and text is empty takes the
				// other's value.
				String s = innerText.replaceAll("&lt;", "<");
				s = s.replaceAll("&gt;", ">");
				currentNote.setText(s);
				if((currentNote.getHeader() == null) || (currentNote.getHeader().length() == 0)) {
					currentNote.setHeader(s);
				}
			} else if (tag.equals("hr") && parentTag.equals("no")) {
				currentNote.setReferenceLink(innerText);
			} else if (tag.equals("apc") && parentTag.equals("no")) {
				currentNote.setAppearance(innerText);
			} else if (tag.equals("pri") && parentTag.equals("no")) {
				// An empty priority keeps the note's current value.
				if (innerText.length() > 0) {
					currentNote.setPriority(innerText);
				}
			}
			else if (tag.endsWith("di") && parentTag.equals("i")) {
				currentTurnInstruction.setAction(innerText);
			}
			else if (tag.equals("ds") && parentTag.equals("i")) {
				currentTurnInstruction.setDistance(Integer.parseInt(innerText));
			}
			else if (tag.equals("n") && parentTag.equals("i")) {
				currentTurnInstruction.setLocationName(innerText);
			}
			else if (tag.equals("c") && parentTag.equals("i")) {
				// A value missing its comma throws an index error, which is caught and logged here
				// like a parse error.
				String[] coords = innerText.split(",");
				try{
					currentTurnInstruction.setX(Float.parseFloat(coords[0]));
					currentTurnInstruction.setY(Float.parseFloat(coords[1]));
				}
				catch(Exception e) {
					Log.e("TripResponse", "Coordinates malformed: '" + innerText + "'");
				}
			}
			else if (tag.equals("instruction") && parentTag.equals("ind")) {
				// Parsing failures give null, and such rows are skipped.
				TurnInstruction ti = generateIndoorTurnInstruction(innerText);
				if(ti != null) {
					currentPoint.getIndoorInstruction().add(ti);
				}
			}
			else if (tag.equals("n") && parentTag.equals("tc")) {
				// Each "tc" makes an adult and a child ticket from the same key. The child key
				// gets a ".Child" suffix so the two stay distinct.
				String name = Ticket.getTranslatedName(innerText);
				String nameChild = Ticket.getTranslatedNameChild(innerText); 
				currentTicketAdult.setName(name);
				currentTicketAdult.setKey(innerText);
				
				currentTicketChild.setName(nameChild);
				currentTicketChild.setKey(innerText + ".Child");
			}
			else if (tag.equals("fa") && parentTag.equals("tc")) {
				// An empty fare keeps the default. Unparsable text gives -1, which the
				// positive-fare check at "tc" end and the non-negative filter in
				// adjustPartialTripTickets both exclude.
				if(innerText.trim().length() > 0) {
					try {
						float fare = Float.parseFloat(innerText.trim());
						currentTicketAdult.setFare(fare);
					}
					catch(NumberFormatException e) {
						currentTicketAdult.setFare(-1.0f);
					}
				}
			}
			else if (tag.equals("fc") && parentTag.equals("tc")) {
				if(innerText.trim().length() > 0) {
					try {
						float fare = Float.parseFloat(innerText.trim());
						currentTicketChild.setFare(fare);
					}
					catch(NumberFormatException e) {
						currentTicketChild.setFare(-1.0f);
					}
				}
			}
			else if (tag.equals("ua") && parentTag.equals("tc")) {
				if(innerText.trim().length() > 0) {
					try {
						String units = innerText.trim();
						currentTicketAdult.setUnits(units);
					}
					catch(NumberFormatException e) {
						currentTicketAdult.setUnits(null);
					}
				}
				else {
					currentTicketAdult.setUnits(null);					
				}
			}
			else if (tag.equals("uc") && parentTag.equals("tc")) {
				if(innerText.trim().length() > 0) {
					try {
						String units = innerText.trim();
						currentTicketChild.setUnits(units);
					}
					catch(NumberFormatException e) {
						currentTicketAdult.setUnits(null);
					}
				}
				else {
					currentTicketChild.setUnits(null);					
				}
			}
			else if (tag.equals("un") && parentTag.equals("tc")) {
				currentTicketAdult.setUnitName(innerText);
				currentTicketChild.setUnitName(innerText);
			}
			else if (tag.equals("z") && parentTag.equals("zs")) {
				// Tariff zones are stored on the trip, not on a leg.
				currentTrip.getTariffZones().add(innerText);
			}
			else if (tag.equals("ix") && parentTag.equals("tc")) {
				try {
					// Only the adult ticket is recorded per leg index. Non-numeric indices are
					// ignored.
					Integer index = new Integer(innerText);
					
					ArrayList<Ticket> tickets;
					if(!partialTripTickets.containsKey(index)) {
						tickets = new ArrayList<Ticket>();
						partialTripTickets.put(index, tickets);
					}
					else {
						tickets = partialTripTickets.get(index);
					}
					tickets.add(currentTicketAdult);
				}
				catch(Exception e) {
				}
			}
			else if (tag.equals("branch") && parentTag.equals("dv")) {
				// The line ID is a template whose placeholders are filled from the "dv" children.
				// It must be non-null here. Placeholders still unfilled are removed when "l"
				// closes.
				currentPartialTrip.setLineID(currentPartialTrip.getLineID().replaceAll("<branch>", innerText));
			}
			else if (tag.equals("dct") && parentTag.equals("dv")) {
				currentPartialTrip.setLineID(currentPartialTrip.getLineID().replaceAll("<dir>", innerText));
			}
			else if (tag.equals("li") && parentTag.equals("dv")) {
				currentPartialTrip.setLineID(currentPartialTrip.getLineID().replaceAll("<line>", innerText));
			}
			else if (tag.equals("su") && parentTag.equals("dv")) {
				currentPartialTrip.setLineID(currentPartialTrip.getLineID().replaceAll("<lineExt>", innerText));
			}
			else if (tag.equals("pr") && parentTag.equals("dv")) {
				currentPartialTrip.setLineID(currentPartialTrip.getLineID().replaceAll("<proj>", innerText));
			}
			else if (tag.equals("ne") && parentTag.equals("dv")) {
				currentPartialTrip.setLineID(currentPartialTrip.getLineID().replaceAll("<net>", innerText));
			} 
			else if (tag.equals("attrs") && parentTag.equals("i")) {
				// Close the generation of the turn instruction attributes for the currentInstruction
				currentTurnInstruction.setAttributes(currentTurnInstructionsAttributes);
			}
			else if (tag.equals("attrs") && parentTag.equals("tp")) {
				// Clearing the flag sends later "attr" values to the turn-instruction map. The
				// attributes are copied into a new map that is given to the trip.
				inGenericAttributeList = false;
				if(genericTripAttributes != null && genericTripAttributes.size() > 0) {
					// Close the generation of the trip generic attributes
					HashMap<String,String> h = new HashMap<>();
					h.putAll(genericTripAttributes);
					currentTrip.setGenericAttributes(h);
				}
			}
			else if (tag.equals("n") && parentTag.equals("attr")) {
				// Attributes come as "n" then "v" pairs. The value goes to the trip map or the
				// turn-instruction map depending on inGenericAttributeList.
				currentAttributeKey = innerText;
			}
			else if (tag.equals("v") && parentTag.equals("attr") && !inGenericAttributeList) {
				currentTurnInstructionsAttributes.put(currentAttributeKey,innerText);
			}
			else if (tag.equals("v") && parentTag.equals("attr") && inGenericAttributeList) {
				genericTripAttributes.put(currentAttributeKey,innerText);
			}
			else if (tag.equals("lk") && parentTag.equals("lis") && currentNote != null && currentNoteLink != null ) {
				currentNote.getLinks().add(currentNoteLink);
			}
			else if (tag.equals("n") && parentTag.equals("lk") && currentNoteLink != null ) {
				currentNoteLink.setLabel(innerText);
			}
			else if (tag.equals("hr") && parentTag.equals("lk") && currentNoteLink != null ) {
				currentNoteLink.setUrl(innerText);
			}
			
			//--------------------------------------------------------------------------------------------
			if (localName.equals("tp")) {
				boolean usePartialTripFares = AppConfig.getInstance().TripCalculation_UsePartialTripFareInformation;
				if(usePartialTripFares && partialTripTickets.size() > 0) {
					adjustPartialTripTickets(currentTrip);
				}
				fixInterchangeWalks(currentTrip);
								
				long now = System.currentTimeMillis();
				// 20 minutes is 1,200,000 ms. Reports are added to trips that depart within 20
				// minutes, are under way, or ended less than 20 minutes ago; a trip departing in
				// 30 minutes gets none.
				long maxDiff = 1000 * 60 * 20;
				if(currentTrip.getRealtimeDepartureStamp() - maxDiff < now && currentTrip.getRealtimeArrivalStamp() + maxDiff > now) {
					// Only add free text messages for current trips
					for(PartialTrip pt : currentTrip.getPartialTrips()) {
						addReports(pt);
					}					
				}
				
				trips.add(currentTrip);
				Log.v("TripResponse", currentTrip.hashCode() + ": " + currentTrip.toString());
				if (liveListener != null) {
					try {
						// A listener exception is printed and does not stop the parse.
						liveListener.onContentUpdate(null, currentTrip);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else if (localName.equals("l")) {
				// Remove the line id placeholders that were not filled
				if(currentPartialTrip.getLineID() != null) {
					String s = currentPartialTrip.getLineID().replaceAll("<net>", "");
					s = s.replaceAll("<branch>", "");
					s = s.replaceAll("<line>", "");
					s = s.replaceAll("<lineExt>", "");
					s = s.replaceAll("<dir>", "");
					s = s.replaceAll("<proj>", "");
					currentPartialTrip.setLineID(s);
				}
				// The leg is added before its interchange walk, so the walk follows it. Both ends
				// of the walk are first set to the leg's destination; fixInterchangeWalks later
				// points its destination at the next leg's origin.
				currentTrip.addPartialTrip(currentPartialTrip);
				if (interchangeFootwalk != null) {
					RoutePoint rp = interchangeFootwalk.getRoute().getPoint(0);
					Odv o = new Odv();
					o.setCoords(rp.x, rp.y);
					interchangeFootwalk.setOrigin(currentPartialTrip.getDestination());
					interchangeFootwalk.setDestination(currentPartialTrip.getDestination());
					interchangeFootwalk.setMot(99);
					interchangeFootwalk.setLineName("");
					currentTrip.addPartialTrip(interchangeFootwalk);
				} 
			}
			else if (localName.equals("p")) {
				if(!currentPoint.getID().equals("99999997") && !currentPoint.getID().equals("99999998")) {
					currentPoint.setType(Odv.TYPE_ODV_STOP);
				}
				
				// The first point in a leg becomes the origin, and each later point overwrites the
				// destination, so the last point wins.
				if (currentPartialTrip.getOrigin() == null) {
					currentPartialTrip.setOrigin(currentPoint);
				} else {
					currentPartialTrip.setDestination(currentPoint);
				}
				currentPoint = null;
			}
			else if (localName.equals("no")) {
				
				if(currentNote != null) {
					// A note with no header has its text moved into the header. Notes whose header
					// is 2 characters or fewer are dropped; for example "OK" is dropped.
					if((currentNote.getHeader() == null) || (currentNote.getHeader().length() == 0)) {
						currentNote.setHeader(currentNote.getText());				
						currentNote.setText("");
					}
	
					if((currentNote.getHeader() != null) && (currentNote.getHeader().length() > 2)) {
						currentPartialTrip.getNotes().add(currentNote);
					}
					currentNote = null;
				}
			}
			else if (localName.equals("i")) {
				// Instructions whose action is one of these two values are not added to the leg.
				if(!currentTurnInstruction.getAction().equals("UNKNOWN_TURN_DIRECTION") && !currentTurnInstruction.getAction().equals("NO_ACTION")) {
					currentPartialTrip.getTurnInstructions().add(currentTurnInstruction);
				}
			}
			else if (localName.equals("tc")) {
				// Only tickets with a positive fare reach the trip, so zero-fare and -1 tickets
				// are left out.
				if(currentTicketAdult.getFare() > 0) {
					currentTrip.addTicket(currentTicketAdult);
				}
				if(currentTicketChild.getFare() > 0) {
					currentTrip.addTicket(currentTicketChild);
				}
			}
			else if (localName.equals("st")) {
				currentRTDateString = null;
				currentDateString = null;
				currentRTTimeString = null;
				currentTimeString = null;
			} 
			else if (localName.equals("s")) {
				// Semicolon-separated: id;name;date;time, then optional x:y:map and an optional
				// delay in minutes. A delay of 2 sets real time to planned plus 120000 ms. Errors
				// in the optional columns are ignored.
				String[] cols = innerText.split(";");
				currentPassedStop.setID(cols[0]);
				currentPassedStop.setName(cols[1]);
				long stamp = DateTimeHelper.getStamp(cols[2], cols[3]);
				currentPassedStop.setPlannedTime(stamp);
				if(cols.length > 4) {
					try {
						String[] coords = cols[4].split(":");
						this.currentPassedStop.setCoordX(Double.parseDouble(coords[0]));
						this.currentPassedStop.setCoordY(Double.parseDouble(coords[1]));
						this.currentPassedStop.setMapName(coords[2]);
					}
					catch(Exception e) {	
					}
				}
				if(cols.length > 5) {
					try {
						int delay = Integer.parseInt(cols[5]);
						currentPassedStop.setRealTime(stamp + (delay * 60 * 1000));
					}
					catch(Exception e) {	
					}
				}
				
				// A stop is kept only if it has an id other than "-1" and a valid planned time.
				if((currentPassedStop.getID() != null) && !currentPassedStop.getID().equals("-1") && stamp != -1) {
					currentPartialTrip.getPassedStops().add(currentPassedStop);
				}
				currentPassedStop = null;
			}
			else if (localName.equals("lk") && parentTag.equals("bk")) {
				String bookingLink = innerText;
				if(!bookingLink.contains("://")) {
					bookingLink = "http://" + bookingLink;
				}
				
				Note n = new Note();
				n.setHeader(I18n.get("BookingRequired"));
				n.setText("<a href=\"" +bookingLink + "\">" + I18n.get("BookingLink") + "</a>");
				n.setPriority("normal");

				currentPartialTrip.getNotes().add(n);
			}

			// Pops the entry pushed in startElement, keeping the stack in step with nesting.
			xPath.remove(xPath.size() - 1);			
		}
	}

	/**
	 * Each artificial interchange gets the next leg's origin as its destination and towards text.
	 * The last leg has no next leg, so the loop stops one short.
	 */
	private void fixInterchangeWalks(Trip trip) {
		for(int i=0;i<trip.getPartialTripCount()-1;i++) {
			PartialTrip current = trip.getPartialTrip(i);
			PartialTrip next = trip.getPartialTrip(i+1);
			
			if(current.isArtificialInterchange()) {
				current.setTowardsText(next.getOrigin().getName());
				current.setDestination(next.getOrigin());
			}
		}
	}

	/**
	 * The row is split on "#": column 3 is a direction code, 4 the action text, 6 the distance and
	 * 8 an image name added to the configured base URL. A row with fewer than five columns throws
	 * and gives null.
	 */
	protected TurnInstruction generateIndoorTurnInstruction(String rowText) {
		try {
			// &amp; is decoded last, so "&amp;gt;" becomes "&gt;" and is not decoded twice.
			String[] cols = rowText.replaceAll("&gt;", ">").replaceAll("&quot;", "\"").replaceAll("&amp;", "&").split("#");
			String dir = cols[3];						
			int direction = -1;
			try {
				direction = Integer.parseInt(dir);
			}
			catch(Exception e) {}
			
			String action = cols[4].trim();
			String highlight = "0";
			if(cols.length > 5) {
				highlight = cols[5];
			}
			String dist = "";
			if(cols.length > 6) {
				dist = cols[6];
			}
						
			String imageURL = null;
			if(cols.length > 8 && cols[8].length() > 0) {
				imageURL = AppConfig.getInstance().TripEvents_IndoorImagesBaseURL + cols[8];
			}
			
			// Spaces and the letters k, m and i are stripped before parsing, so "1.5 km" gives
			// 1.5. Unparsable text leaves 0.
			float distance = 0;
			try {
				distance = Float.parseFloat(dist.replaceAll("[ kmi]", ""));
			}
			catch(Exception e) {}
			
			TurnInstruction instruction = new TurnInstruction();
			instruction.setDistance(distance);
			instruction.setImageURL(imageURL);
			
			String actionString = "";
			// Codes 361, 45, 90, 270 and 315 map to the straight, slight right, right, left and
			// slight left texts. Other codes add no direction text.
			if(direction != -1) {
				if(direction == 361) {
					actionString = I18n.get("TripAction.STRAIGHT");
				}
				else if(direction == 45) {
					actionString = I18n.get("TripAction.SLIGHT_RIGHT");
				}
				else if(direction == 90) {
					actionString = I18n.get("TripAction.RIGHT");
				}
				else if(direction == 270) {
					actionString = I18n.get("TripAction.LEFT");
				}
				else if(direction == 315) {
					actionString = I18n.get("TripAction.SLIGHT_LEFT");
				}
			}
			// Direction and action are joined with a comma, for example "Right, Stairs".
			if(action != null && action.length() > 0) {
				if(actionString.length() > 0) {
					actionString += ", ";
				}
				
				actionString += action;
			}
			instruction.setAction(actionString.trim());
			
			return instruction;
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public LiveUpdateListener getLiveListener() {
		return liveListener;
	}

	public boolean isActive() {
		return active;
	}

	public void setLiveListener(LiveUpdateListener liveListener) {
		this.liveListener = liveListener;
	}

	@Override
	public void startDocument() throws SAXException {
		if (active) {
			super.startDocument();
		}
	}
	
	private HashMap<String,String> currentTurnInstructionsAttributes = null;

	boolean inGenericAttributeList = false;
	private HashMap<String,String> genericTripAttributes = null;
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		if (active) {
			super.startElement(uri, localName, qName, atts);
			// Text is collected fresh for each element, which is why only the innermost text
			// reaches endElement.
			innerText = "";
	
			xPath.add(localName);
			String parentTag = null;
			if (xPath.size() > 1) {
				parentTag = xPath.get(xPath.size() - 2);
			}
	
			if (localName.equals("tp")) {
				currentTrip = new Trip();
				// Per-leg tickets belong to one trip, so they are cleared at each new trip.
				partialTripTickets.clear();
			} else if (localName.equals("l")) {
				currentPartialTrip = new PartialTrip();
				// Dropping the previous walk stops it from being added again after this leg.
				interchangeFootwalk = null;
			}
			else if(localName.equals("interchange")) {
				interchangeFootwalk = new PartialTrip();
				interchangeFootwalk.setArtificialInterchange(true);
			}
			else if (localName.equals("p")) {
				currentPoint = new Odv();
			} else if (localName.equals("no")) {
				currentNote  = new Note();
				currentNote.setContentType((byte) 0);
			}
			else if(localName.equals("i")) {
				currentTurnInstruction = new TurnInstruction();
			}
			else if(localName.equals("tc")) {
				currentTicketAdult = new Ticket();
				currentTicketChild = new Ticket();
			}
			else if(localName.equals("s")) {
				currentPassedStop = new Odv();
				currentPassedStop.setType(Odv.TYPE_ODV_STOP);
			}
			else if(localName.equals("attrs") && parentTag.equals("i")) {
				// Begin the generation of the turn instruction attributes for the currentInstruction
				currentTurnInstructionsAttributes = new HashMap<String, String>();
			}
			else if(localName.equals("attrs") && parentTag.equals("tp")) {
				// Begin the generation of the trip generic attributes
				genericTripAttributes = new HashMap<String, String>();	
				// While set, attribute values go to the trip map instead of the turn instruction.
				inGenericAttributeList = true;
			}
			else if(localName.equals("lk") && currentNote != null) {
				// An inner-class link bound to the open note. Any "lk" seen while a note is open
				// creates one.
				currentNoteLink = currentNote.new Link();
			}
		}
	}

	/**
	 * Filled from the "sessionID" parameter in the response, or set directly by the caller.
	 */
	public String getSessionID() {
		return sessionID;
	}
	
	public void setSessionID(String sessionID) {
		this.sessionID = sessionID;
	}

	public String getRequestID() {
		return requestID;
	}

	public void setRequestID(String requestID) {
		this.requestID = requestID;
	}
}
