package com.ixvatro.efa.basic;

import com.ixvatro.common.i18n.I18n;
import com.ixvatro.efa.social.disruptions.data.Report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One step of a trip as the trip details and the guidance (HERMES) show and announce it: start,
 * walks and their turn instructions, entering a vehicle, passing stops, leaving it, arrival.
 * Its location is a copy of the trip's point, so changing it leaves the trip as it is.
 */
public class TripEvent implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum Action {
		/** the start of the trip */
		STARTING_AT,
		/** a walk leg */
		WALK,
		/** a walk between two public transport legs (an interchange) */
		WALK_PT,
		/** arriving at the end of a walk leg */
		WALK_ARRIVE,
		/** a cycling leg */
		CYCLING,
		/** one instruction of a walk; its action name is the server's turn direction */
		TURN_INSTRUCTION,
		ENTER_VEHICLE,
		PASS_THROUGH_STOP,
		EXIT_VEHICLE,
		/** a leg of means of transport 97: stay in the vehicle */
		CONNECTION_INFO_97,
		/** a leg of means of transport 98: a secured connection */
		CONNECTION_INFO_98,
		/** a text (with an image) such as an indoor instruction */
		PLAIN_TEXT,
		NO_ACTION,
		/** the end of the trip */
		REACHED_DESTINATION
	}

	public static final int MOT_CONNECTION_INFO_97 = 97;
	public static final int MOT_CONNECTION_INFO_98 = 98;
	public static final int MOT_CYCLING = 107;

	/**
	 * Same as generateFromTrip(trip, flat, false).
	 */
	public static List<TripEvent> generateFromTrip(Trip trip, boolean flat) {
		return generateFromTrip(trip, flat, false);
	}

	/**
	 * Turns a trip into its events: STARTING_AT; per leg either CONNECTION_INFO_97/98, or WALK
	 * (an interchange walk: WALK_PT, cycling: CYCLING) followed by the leg's turn instructions and,
	 * when flat, WALK_ARRIVE at the leg's end, or ENTER_VEHICLE, one PASS_THROUGH_STOP per passed
	 * stop and EXIT_VEHICLE; last REACHED_DESTINATION.
	 *
	 * @param flat true: turn instructions, passed stops and indoor instructions follow their
	 *            event in the list (as the guidance needs them); false: they are its child events
	 * @param withIndoorInstructions whether the indoor instructions of the points where a vehicle
	 *            is entered or left become PLAIN_TEXT events
	 */
	public static List<TripEvent> generateFromTrip(Trip trip, boolean flat, boolean withIndoorInstructions) {
		List<TripEvent> events = new ArrayList<TripEvent>();
		int count = trip.getPartialTripCount();
		if (count == 0)
			return events;

		int routeIndex = 0;
		for (int i = 0; i < count; i++) {
			PartialTrip pt = trip.getPartialTrip(i);
			int originIndex = routeIndex;
			int destinationIndex = originIndex + numRoutePoints(pt) + 1;
			routeIndex = destinationIndex + 1;

			if (i == 0) {
				TripEvent start = new TripEvent(Action.STARTING_AT);
				start.setPoint(pt.getOrigin(), pt, i, originIndex);
				events.add(start);
			}

			int mot = pt.getMot();
			if (mot == MOT_CONNECTION_INFO_97 || mot == MOT_CONNECTION_INFO_98) {
				TripEvent info = new TripEvent(mot == MOT_CONNECTION_INFO_97 ? Action.CONNECTION_INFO_97 : Action.CONNECTION_INFO_98);
				info.setPoint(pt.getOrigin(), pt, i, originIndex);
				info.setLeg(pt);
				events.add(info);
			} else if (pt.isIndividualTransport()) {
				Action action = mot == MOT_CYCLING ? Action.CYCLING : pt.isArtificialInterchange() ? Action.WALK_PT : Action.WALK;
				TripEvent walk = new TripEvent(action);
				walk.setPoint(pt.getDestination(), pt, i, destinationIndex);
				walk.setLeg(pt);
				walk.distance = (int) pt.estimateRouteLength();
				walk.time = pt.getDepartureStamp();
				walk.plannedTime = pt.getPlannedDepartureStamp();
				events.add(walk);
				for (TurnInstruction ti : pt.getTurnInstructions()) {
					TripEvent e = new TripEvent(Action.TURN_INSTRUCTION);
					e.turnDirection = ti.getAction();
					Odv location = new Odv(ti.getX(), ti.getY());
					location.setName(ti.getLocationName());
					location.setMapName(pt.getDestination() != null ? pt.getDestination().getMapName() : null);
					e.location = location;
					e.distance = (int) ti.getDistance();
					e.imageURL = ti.getImageURL();
					e.partialTripIndex = i;
					walk.add(e, flat, events);
				}
				if (flat && action == Action.WALK) {
					TripEvent arrive = new TripEvent(Action.WALK_ARRIVE);
					arrive.setPoint(pt.getDestination(), pt, i, destinationIndex);
					events.add(arrive);
				}
			} else {
				TripEvent enter = new TripEvent(Action.ENTER_VEHICLE);
				enter.setPoint(pt.getOrigin(), pt, i, originIndex);
				enter.setLeg(pt);
				events.add(enter);
				enter.addIndoorInstructions(pt.getOrigin(), flat, withIndoorInstructions, events);
				for (Odv stop : pt.getPassedStops()) {
					if (isSameStop(stop, pt.getOrigin()) || isSameStop(stop, pt.getDestination()))
						continue;
					TripEvent pass = new TripEvent(Action.PASS_THROUGH_STOP);
					pass.setPoint(stop, pt, i, -1);
					enter.add(pass, flat, events);
				}
				TripEvent exit = new TripEvent(Action.EXIT_VEHICLE);
				exit.setPoint(pt.getDestination(), pt, i, destinationIndex);
				exit.setLine(pt);
				events.add(exit);
				exit.addIndoorInstructions(pt.getDestination(), flat, withIndoorInstructions, events);
			}

			if (i == count - 1) {
				TripEvent end = new TripEvent(Action.REACHED_DESTINATION);
				end.setPoint(pt.getDestination(), pt, i, destinationIndex);
				events.add(end);
			}
		}
		return events;
	}

	private static int numRoutePoints(PartialTrip pt) {
		Route route = pt.getRoute();
		return route != null ? route.getNumRoutePoints() : 0;
	}

	private static boolean isSameStop(Odv a, Odv b) {
		return a != null && b != null && a.getID() != null && a.getID().equals(b.getID());
	}

	private final Action action;
	private String turnDirection = null;
	private Odv location = null;
	private long time = -1;
	private long plannedTime = -1;
	private boolean realtimeMonitored = false;
	private int distance = 0;
	private String lineName = null;
	private String longLineName = null;
	private String lineID = "";
	private int mot = -1;
	private String towardsText = null;
	private String additionalText = null;
	private String imageURL = null;
	private int partialTripIndex = -1;
	private int routePointIndex = -1;
	private ArrayList<Note> notes = new ArrayList<Note>();
	private ArrayList<Report> reports = new ArrayList<Report>();
	private List<Ticket> tickets = new ArrayList<Ticket>();
	private final ArrayList<TripEvent> childEvents = new ArrayList<TripEvent>();
	private TripEvent parentEvent = null;
	private final ArrayList<Odv> entrances = new ArrayList<Odv>();

	public TripEvent(Action action) {
		this.action = action;
	}

	/** Places the event at a copy of the point, with its times and its leg. */
	private void setPoint(Odv point, PartialTrip pt, int partialTripIndex, int routePointIndex) {
		if (point != null) {
			location = point.copy();
			plannedTime = point.getPlannedTime();
			time = point.getRealTime() != -1 ? point.getRealTime() : plannedTime;
		}
		realtimeMonitored = pt.isRealtimeMonitored();
		this.partialTripIndex = partialTripIndex;
		this.routePointIndex = routePointIndex;
	}

	/** Takes the leg's line, notes, reports and tickets. */
	private void setLeg(PartialTrip pt) {
		setLine(pt);
		notes = pt.getNotes();
		reports = pt.getReports();
		tickets = pt.getTickets();
	}

	private void setLine(PartialTrip pt) {
		lineName = pt.getLineName();
		longLineName = pt.getLongLineName();
		lineID = pt.getLineID() != null ? pt.getLineID() : "";
		mot = pt.getMot();
		towardsText = pt.getTowardsText();
	}

	/** Adds the event as a child of this one, or after it in the list when flat. */
	private void add(TripEvent child, boolean flat, List<TripEvent> events) {
		if (flat) {
			events.add(child);
		} else {
			child.parentEvent = this;
			childEvents.add(child);
		}
	}

	private void addIndoorInstructions(Odv point, boolean flat, boolean withIndoorInstructions, List<TripEvent> events) {
		if (!withIndoorInstructions || point == null)
			return;
		for (TurnInstruction ti : point.getIndoorInstruction()) {
			TripEvent e = new TripEvent(Action.PLAIN_TEXT);
			e.additionalText = ti.getAction();
			e.imageURL = ti.getImageURL();
			e.distance = (int) ti.getDistance();
			e.partialTripIndex = partialTripIndex;
			add(e, flat, events);
		}
	}

	public Action getAction() {
		return action;
	}

	/** @return the turn direction for a turn instruction, else the action's name */
	public String getActionName() {
		return action == Action.TURN_INSTRUCTION && turnDirection != null ? turnDirection : action.name();
	}

	/** @return the text "TripAction.&lt;action name&gt;" of the I18n table */
	public String getActionText() {
		return I18n.get("TripAction." + getActionName());
	}

	public String getAdditionalText() {
		return additionalText;
	}

	public List<TripEvent> getChildEvents() {
		return childEvents;
	}

	public boolean hasChildEvents() {
		return !childEvents.isEmpty();
	}

	public TripEvent getParentEvent() {
		return parentEvent;
	}

	public Odv getLocation() {
		return location;
	}

	public void setLocation(Odv location) {
		this.location = location;
	}

	/** @return the location's name, "" when there is none */
	public String getLocationText() {
		return location != null && location.getName() != null ? location.getName() : "";
	}

	public boolean hasLocationInformation() {
		return location != null && location.hasValidCoordinates();
	}

	/** @return the realtime (if any, else the planned) time in ms, -1 if the event has none */
	public long getTime() {
		return time;
	}

	public long getPlannedTime() {
		return plannedTime;
	}

	public boolean isRealtimeMonitored() {
		return realtimeMonitored;
	}

	/** @return the distance in metres of a walk, cycling or instruction, 0 for other events */
	public int getDistance() {
		return distance;
	}

	public String getLineName() {
		return lineName;
	}

	public String getLongLineName() {
		return longLineName;
	}

	/** @return the short line name, or the long one when there is no short one */
	public String getDisplayLineName() {
		return lineName != null && lineName.length() > 0 ? lineName : longLineName;
	}

	/** @return the field of the colon-separated line id, "" when it has none at that index */
	public String getLineIDFields(int index) {
		String[] fields = lineID.split(":");
		return index < fields.length ? fields[index] : "";
	}

	public int getMot() {
		return mot;
	}

	public String getTowardsText() {
		return towardsText;
	}

	public void setTowardsText(String towardsText) {
		this.towardsText = towardsText;
	}

	public String getImageURL() {
		return imageURL;
	}

	public int getPartialTripIndex() {
		return partialTripIndex;
	}

	/**
	 * @return the index of the event's point in RoutePoint.generateFromTrip(trip), -1 for events
	 *         between the legs' ends
	 */
	public int getRoutePointIndex() {
		return routePointIndex;
	}

	public ArrayList<Note> getNotes() {
		return notes;
	}

	public ArrayList<Report> getReports() {
		return reports;
	}

	/** @return the report that matters most (CANCELED, then HEAVILY_DELAYED, else the first), or null */
	public Report getMostImportantReport() {
		Report worst = null;
		for (Report report : reports) {
			if (worst == null || report.getContent().equals("CANCELED")
					|| (report.getContent().equals("HEAVILY_DELAYED") && !worst.getContent().equals("CANCELED")))
				worst = report;
		}
		return worst;
	}

	public List<Ticket> getTickets() {
		return tickets;
	}

	public boolean isTurnInstruction() {
		return action == Action.TURN_INSTRUCTION;
	}

	public boolean isWalk() {
		return action == Action.WALK || action == Action.WALK_PT || action == Action.WALK_ARRIVE;
	}

	/** @return whether the guidance announces this event */
	public boolean isHermesEvent() {
		switch (action) {
		case ENTER_VEHICLE:
		case EXIT_VEHICLE:
		case WALK_PT:
		case WALK_ARRIVE:
		case CYCLING:
		case TURN_INSTRUCTION:
			return true;
		default:
			return false;
		}
	}

	/** Adds an entrance found near the event's location. */
	public void addEntrance(Odv entrance) {
		entrances.add(entrance);
	}

	public String toShortString() {
		return getActionName() + " " + getLocationText();
	}

	public String toLongerString() {
		return toShortString() + " time=" + time + " planned=" + plannedTime + " distance=" + distance
				+ " partialTrip=" + partialTripIndex + " routePoint=" + routePointIndex;
	}

	@Override
	public String toString() {
		return toShortString();
	}
}
