/*
 * Models one journey as an ordered list of partial trips, plus tariff zones, tickets and request
 * metadata such as the session id, request id and result index. The trip-level origin, destination
 * and departure and arrival stamps come from the first and last partial trip. The aggregate
 * queries (notes, reports, realtime changes, route length, per-MOT totals) loop over the partial
 * trips and delegate to each one. The classification methods (walk, cycle, public or individual
 * transport) compare each partial trip's MOT code against fixed values.
 */
package com.ixvatro.efa.basic;

import com.ixvatro.common.util.DateTimeHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Trip implements Serializable {
	public void addPartialTrip(PartialTrip pt) {
		partialTrips.add(pt);
	}

	public void addTicket(Ticket ticket) {
		tickets.add(ticket);
	}

	/**
	 * Overloads rather than overrides equals(Object), so hash-based collections do not use it. Two
	 * trips match only with the same count and pairwise-equal partial trips, in order.
	 */
	public boolean equals(Trip other) {
		boolean result = false;
		if (getPartialTripCount() == other.getPartialTripCount()) {
			for (int i = 0; i < getPartialTripCount(); i++) {
				PartialTrip pt = getPartialTrip(i);
				PartialTrip opt = other.getPartialTrip(i);
				if (!(pt.equals(opt)))
					return result;
			}
			result = true;
		}
		return result;
	}

	public double estimateRouteLength() {
		double retVal=0;
		for(PartialTrip pt:getPartialTrips()) {
			retVal+=pt.estimateRouteLength();
		}
		return retVal;
	}

	public Odv getDestination() {
		// An empty trip makes this index lookup fail, unlike the stamp getters below, which return
		// -1.
		PartialTrip pt = getPartialTrip(getPartialTripCount() - 1);
		return pt.getDestination();
	}

	public int getDurationMin() {
		// Stamps are milliseconds, so dividing by 60000 truncates: a 125000 ms span gives 2. An
		// empty trip gives -1 minus -1, which is 0.
		int mins = (int) ((getRealtimeArrivalStamp() - getRealtimeDepartureStamp()) / (1000 * 60));
		return mins;
	}

	/**
	 * Ranks by report content: a CANCELED report always takes over, and a HEAVILY_DELAYED one
	 * takes over unless the current pick is CANCELED. Any other content wins only as the very
	 * first report. For example, X, HEAVILY_DELAYED, CANCELED, HEAVILY_DELAYED yields the CANCELED
	 * report.
	 */
	public com.ixvatro.efa.social.disruptions.data.Report getMostImportantReport() {
		com.ixvatro.efa.social.disruptions.data.Report worst = null;
		for (PartialTrip pt : partialTrips) {
			for (com.ixvatro.efa.social.disruptions.data.Report report : pt.getReports()) {
				if (worst == null)
					worst = report;
				else {
					if (report.getContent().equals("CANCELED"))
						worst = report;
					else if (report.getContent().equals("HEAVILY_DELAYED")
							&& !worst.getContent().equals("CANCELED"))
						worst = report;
				}
			}
		}
		return worst;
	}

	public Odv getOrigin() {
		PartialTrip pt = getPartialTrip(0);
		return pt.getOrigin();
	}

	public PartialTrip getPartialTrip(int index) {
		return partialTrips.get(index);
	}

	public int getPartialTripCount() {
		return partialTrips.size();
	}

	/**
	 * Returns the live list, so callers that change it change this trip.
	 */
	public List<PartialTrip> getPartialTrips() {
		return partialTrips;
	}

	/**
	 * The planned stamps use the Odv planned times, while the realtime stamps below use the
	 * partial trip's own stamps. All four return -1 for a trip with no partial trips.
	 */
	public long getPlannedArrivalStamp() {
		long stamp;
		if (partialTrips.size() <= 0) {
			stamp = -1;
		} else {
			PartialTrip pt = partialTrips.get(partialTrips.size() - 1);
			stamp = pt.getDestination().getPlannedTime();
		}
		return stamp;
	}

	public long getPlannedDepartureStamp() {
		long stamp;
		if (partialTrips.size() <= 0)
			stamp = -1;
		else {
			PartialTrip pt = partialTrips.get(0);
			stamp = pt.getOrigin().getPlannedTime();
		}
		return stamp;
	}

	public long getRealtimeArrivalStamp() {
		long stamp;
		if (partialTrips.size() <= 0)
			stamp = -1;
		else {
			PartialTrip pt = partialTrips.get(partialTrips.size() - 1);
			stamp = pt.getArrivalStamp();
		}
		return stamp;
	}

	public long getRealtimeDepartureStamp() {
		long stamp;
		if (partialTrips.size() <= 0)
			stamp = -1;
		else {
			PartialTrip pt = partialTrips.get(0);
			stamp = pt.getDepartureStamp();
		}
		return stamp;
	}

	/**
	 * @return the tariffZones
	 */
	public List<String> getTariffZones() {
		return tariffZones;
	}

	/**
	 * @return the tickets
	 */
	public List<Ticket> getTickets() {
		return tickets;
	}

	/**
	 * Takes each partial trip's best note from Note.getMostImportantNote and keeps the one with
	 * the higher priority level. The strict comparison means that on a tie the note from the
	 * earlier partial trip stays.
	 */
	public Note getMostImportantNote() {
		Note mostImportant = null;
		for (int i = 0; i < getPartialTripCount(); i++) {
			PartialTrip pt = getPartialTrip(i);
			Note note = Note.getMostImportantNote(pt.getNotes());
			if (note != null) {
				if (mostImportant == null)
					mostImportant = note;
				else if (Note.getPriorityLevel(mostImportant.getPriority()) < Note.getPriorityLevel(note.getPriority()))
					mostImportant = note;
			}
		}
		return mostImportant;
	}

	public boolean hasNotes(String minimumPriority) {
		boolean result = false;
		for (int i = 0; i < getPartialTripCount(); i++) {
			PartialTrip pt = getPartialTrip(i);
			if (Note.hasNotes(pt.getNotes(), minimumPriority)) {
				result = true;
				return result;
			}
		}
		return result;
	}

	/**
	 * Precondition: other must have at least as many partial trips as this one, because the loop
	 * indexes it by this trip's count. Extra partial trips in other are never compared.
	 */
	public boolean hasRealtimeChanged(Trip other) {
		boolean result = false;
		for (int i = 0; i < getPartialTripCount(); i++) {
			PartialTrip pt = getPartialTrip(i);
			PartialTrip opt = other.getPartialTrip(i);
			if (pt.hasRealtimeChanged(opt)) {
				result = true;
				return result;
			}
		}
		return result;
	}

	public boolean hasReports() {
		boolean result = false;
		for (int i = 0; i < getPartialTripCount(); i++) {
			PartialTrip pt = getPartialTrip(i);
			if (pt.getReports() != null && pt.getReports().size() > 0) {
				result = true;
				return result;
			}
		}
		return result;
	}

	public boolean hasRoute() {
		boolean result = false;
		for (int i = 0; i < getPartialTripCount(); i++) {
			PartialTrip pt = getPartialTrip(i);
			if (pt.getRoute() != null) {
				result = true;
				return result;
			}
		}
		return result;
	}

	/**
	 * True only if every MOT is 99 or higher. An empty trip counts as true.
	 */
	public boolean isIndividualTransportTrip() {
		boolean result = true;
		for (PartialTrip parTrip : partialTrips) {
			if (parTrip.getMot() < 99) {
				result = false;
				break;
			}
		}
		return result;
	}

	/**
	 * True as soon as one MOT lies outside 99, 100, 107 and 102. An empty trip gives false.
	 */
	public boolean isPartialPublicTransport() {
		boolean result = false;
		for (PartialTrip parTrip : partialTrips) {
			int mot = parTrip.getMot();
			boolean isPT = mot == 99 || mot == 100 || mot == 107 || mot == 102;
			if (!(isPT)) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * False as soon as one MOT is 99, 100 or 107. Unlike the method above, this set leaves out
	 * 102.
	 */
	public boolean isPublicTransport() {
		boolean result = true;
		for (PartialTrip parTrip : partialTrips) {
			int mot = parTrip.getMot();
			boolean isIT = mot == 99 || mot == 100 || mot == 107;
			if (isIT) {
				result = false;
				break;
			}
		}
		return result;
	}

	/**
	 * Like the other all-legs checks here, this returns true for a trip with no partial trips.
	 */
	public boolean isCycleTrip() {
		boolean result = true;
		for (PartialTrip parTrip : partialTrips) {
			if (parTrip.getMot() != TripEvent.MOT_CYCLING) {
				result = false;
				break;
			}
		}
		return result;
	}

	/**
	 * Accepts only MOT 99 or 100 on every leg.
	 */
	public boolean isWalk() {
		boolean result = true;
		for (PartialTrip parTrip : partialTrips) {
			int mot = parTrip.getMot();
			boolean isIT = mot >= 99 && mot <= 100;
			if (!(isIT)) {
				result = false;
				break;
			}
		}
		return result;
	}

	public void setPartialTrips(List<PartialTrip> partialTrips) {
		this.partialTrips = partialTrips;
	}

	/**
	 * Describe this transport in a short way (Brinkumer_Mitte-Hauptbahnhof-16_14)
	 */
	public String shortName() {
		String origin = getOrigin().getName().replace(" ", "_");
		String destination = getDestination().getName().replace(" ", "_");
		// Uses the realtime departure, not the planned one.
		String dep = DateTimeHelper.getTimeString(getRealtimeDepartureStamp(), null);
		return origin + "-" + destination + "-" + dep.replace(":", "_");
	}

	/**
	 * Has the same shape as equals(Trip), but each pair is compared with
	 * PartialTrip.timeInvariant.
	 */
	public boolean timeInvariant(Trip other) {
		boolean result = false;
		if (getPartialTripCount() == other.getPartialTripCount()) {
			for (int i = 0; i < getPartialTripCount(); i++) {
				PartialTrip pt = getPartialTrip(i);
				PartialTrip opt = other.getPartialTrip(i);
				if (!(pt.timeInvariant(opt)))
					return result;
			}
			result = true;
		}
		return result;
	}

	/**
	 * Calculate the sum of all durations for partial trips for every MOT
	 */
	public Map<Integer, Long> calculateMotDurations() {
		Map<Integer, Long> retVal = new HashMap<Integer, Long>();
		for (PartialTrip partialTrip : partialTrips) {
			int mot = partialTrip.getMot();
			long duration = partialTrip.getArrivalStamp() - partialTrip.getDepartureStamp();
			// Seeds a zero so the get below never unboxes null. Two legs of MOT 5 lasting 600000
			// and 300000 ms give {5: 900000}.
			if (!retVal.containsKey(mot))
				retVal.put(mot, (long) 0);
			long totalDuration = retVal.get(mot);
			totalDuration += duration;
			retVal.put(mot, totalDuration);
		}
		return retVal;
	}

	/**
	 * Calculate the sum of all route lengths of partial trips for every MOT
	 */
	public Map<Integer, Double> calculateMotRouteLengths() {
		Map<Integer, Double> retVal = new HashMap<Integer, Double>();
		for (PartialTrip partialTrip : partialTrips) {
			int mot = partialTrip.getMot();
			double length = partialTrip.estimateRouteLength();
			// The same seeding keeps the Double lookup from being null. The per-MOT sums add up to
			// estimateRouteLength().
			if (!retVal.containsKey(mot))
				retVal.put(mot, (double) 0);
			double totalLength = retVal.get(mot);
			totalLength += length;
			retVal.put(mot, totalLength);
		}
		return retVal;
	}

	public String toFormattedString() {
		StringBuffer sb = new StringBuffer();

		String dep = DateTimeHelper.getTimeString(getRealtimeDepartureStamp(), null);
		String arr = DateTimeHelper.getTimeString(getRealtimeArrivalStamp(), null);
		sb.append(dep).append(" - ").append(arr);
		if (getPartialTripCount() > 0) {
			sb.append("(");
			for (int i = 0; i < getPartialTripCount(); i++) {
				PartialTrip pt = partialTrips.get(i);
				String lineName=pt.getLineName();
				// A leg with no line name shows its numeric MOT instead, for example "S1 - 100".
				if(lineName==null || lineName.length()==0) 
					lineName=String.valueOf(pt.getMot());
				sb.append(lineName);
				if (i < getPartialTripCount() - 1)
					sb.append(" - ");
			}
		}
		sb.append(")");
		return sb.toString();
	}

	@Override
	public String toString() {
		String date = DateTimeHelper.getDateString(getRealtimeDepartureStamp(), null, false);
		String dep = DateTimeHelper.getTimeString(getRealtimeDepartureStamp(), null);
		String arr = DateTimeHelper.getTimeString(getRealtimeArrivalStamp(), null);
		// The interchange count is the partial trip count minus one, so three legs print "2
		// interchanges".
		return date + ": " + dep + " - " + arr + " (" + (getPartialTripCount() - 1) + " interchanges)";
	}

	public Object getTag() {
		return tag;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public int getResultIndex() {
		return resultIndex;
	}

	public void setResultIndex(int resultIndex) {
		this.resultIndex = resultIndex;
	}

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	public HashMap<String, String> getGenericAttributes() {
		return genericAttributes;
	}

	public void setGenericAttributes(HashMap<String, String> genericAttributes) {
		this.genericAttributes = genericAttributes;
	}

	protected List<PartialTrip> partialTrips = new ArrayList<PartialTrip>();
	/**
	 * Final, so the lists can be filled through their getters but never replaced. Unlike
	 * partialTrips, they have no setter.
	 */
	private final List<String> tariffZones = new ArrayList<String>();
	private final List<Ticket> tickets = new ArrayList<Ticket>();
	/** Object for an arbitrary usage - e.g. as id for a foreign system -  **/
	private Object tag;
	protected String sessionId;
	protected String requestId;
	/**
	 * Null until set. resultIndex stays -1 until it is assigned.
	 */
	protected HashMap<String, String> genericAttributes=null;
	protected int resultIndex=-1;
}
