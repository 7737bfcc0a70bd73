package com.ixvatro.efa.basic;

import com.ixvatro.common.util.TwoReturnValues;
import com.ixvatro.efa.social.disruptions.data.Report;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * One leg of a trip between an origin and a destination, possibly with passed stops, a route and
 * turn instructions.
 */
public class PartialTrip implements Serializable
{
	private static DecimalFormat routeLengthFormatter;

	protected String coordString;
	// of route
	private Odv destination;
	private boolean isArtificialInterchange;

	private boolean isRealtimeMonitored;

	private String lineID;
	// the internal line identifier; it consists of several textual fields; this is
	// probably not
	// congruent with lineName (which is compliant to the end-user's expectation):
	// The end-user often sees e.g. "Tram 19", but the internal ID is "19" only.
	private String lineName;
	private String longLineName;
	protected int mot;
	// the type of vehicle; identifier per lookup table
	private final ArrayList<Note> notes;
	// the notes contained in infotexts and infolinks
	private Odv origin;
	private final ArrayList<Odv> passedStops;
	// the stops and/or addresses this partial trip passes by; note that this member
	// is never null
	private final ArrayList<Report> reports;
	// the reports on ongoing disruptions
	private Route route;
	/**
	 * A list of possible tickets applicable for this part of the trip.
	 */
	private final List<Ticket> tickets;
	private String towardsText;
	// a descriptive text of the target; this is the direction coded in lineID
	private ArrayList<TurnInstruction> turnInstructions;

	public PartialTrip()
	{
		coordString = "";
		destination = null;
		isArtificialInterchange = false;
		isRealtimeMonitored = false;
		// Placeholder until setLineID is called; getLineIDFields splits it on ":".
		lineID = "<net>:<branch><line>:<lineExt>:<dir>:<proj>";
		lineName = null;
		longLineName = null;
		mot = -1;
		notes = new ArrayList<Note>();
		origin = null;
		passedStops = new ArrayList<Odv>();
		reports = new ArrayList<Report>();
		route = null;
		tickets = new ArrayList<Ticket>();
		towardsText = null;
		turnInstructions = new ArrayList<TurnInstruction>();
	}

	/**
	 * Overloads rather than overrides Object.equals. Origin and destination must be set on both
	 * trips, or this throws NullPointerException.
	 */
	public boolean equals(PartialTrip otherPpt)
	{
		return (origin.getID().equals(otherPpt.origin.getID()) && destination.getID().equals(otherPpt.destination.getID())
				&& origin.getPlannedTime() == otherPpt.origin.getPlannedTime()
				&& destination.getPlannedTime() == otherPpt.destination.getPlannedTime()
				&& (this.lineID == null ? otherPpt.lineID == null : this.lineID.equals(otherPpt.lineID)));
	}

	/**
	 * Estimates the distance covered between calling pt. origin and terminal pt. destination. The result is the
	 * estimation of the arithmetic sum of the pairwise distances between all subsequent route coordinates. Therefore,
	 * the result may differ from real lengths, e.g. because of the route calculation precision or since efa responses
	 * may sometimes not contain the route for a trip.
	 *
	 * S.a. Route.estimateLength() and getRouteLength().
	 *
	 * @return The length in meters.
	 */
	public double estimateRouteLength()
	{
		// Reads the route field directly. Until setRoute or getRoute has been called, this returns
		// 0 even if coordString holds coordinates.
		return (route == null) ? 0d : route.estimateLength();
	}

	public long getArrivalStamp()
	{
		// -1 signals that the endpoint is not set. The same sentinel applies to the other stamp
		// getters.
		return (destination != null) ? destination.getRealTime() : -1L;
	}

	// of route
	public String getCoordString()
	{
		return coordString;
	}

	public long getDepartureStamp()
	{
		return (origin != null) ? origin.getRealTime() : -1L;
	}

	public Odv getDestination()
	{
		return destination;
	}

	public String getLineID()
	{
		return lineID;
	}

	protected String[] getLineIDFields()
	{
		String[] s = lineID.split(":");

		return s;
	}

	public String getLineIDFields(final int aIndex)
	{
		String[] s = getLineIDFields();

		return (aIndex >= s.length) ? "" : s[aIndex];
	}

	public String getLineName()
	{
		return lineName;
	}

	public String getLongLineName()
	{
		return longLineName;
	}

	public int getMot()
	{
		return mot;
	}

	public ArrayList<Note> getNotes()
	{
		return notes;
	}

	public Odv getOrigin()
	{
		return origin;
	}

	public ArrayList<Odv> getPassedStops()
	{
		return passedStops;
	}

	public long getPlannedArrivalStamp()
	{
		return (destination != null) ? destination.getPlannedTime() : -1L;
	}

	public long getPlannedDepartureStamp()
	{
		return (origin != null) ? origin.getPlannedTime() : -1L;
	}

	public ArrayList<Report> getReports()
	{
		return reports;
	}

	public Route getRoute()
	{
		// Parses coordString once and caches the result. A later setCoordString does not rebuild
		// an already created route.
		if (route == null && coordString != null)
		{
			route = new Route();
			Route.parseRoute(route, coordString, 0);
		}

		return route;
	}

	/**
	 * @see PartialTrip#estimateRouteLength()
	 * @return The route's length in kilometers as a ready-to-display string.
	 */
	public String getRouteLength()
	{
		String s;

		// Like estimateRouteLength, this reports "n/a" until the route has been set or built by
		// getRoute.
		if (route == null)
			s = "n/a";
		else
		{
			// One formatter is shared by all instances and created on first use. DecimalFormat is
			// not thread-safe. Example: 12340 m gives "12.3", and 400 m gives "0.4" with the
			// default locale's separator.
			if (routeLengthFormatter == null)
				routeLengthFormatter = new DecimalFormat("#0.0");

			s = routeLengthFormatter.format(route.estimateLength() / 1000d);
		}

		return s;
	}

	/**
	 * Returns all tickets that apply to this partial trip.
	 *
	 * @return The found tickets or an empty list.
	 */
	public List<Ticket> getTickets()
	{
		return tickets;
	}

	public String getTowardsText()
	{
		return towardsText;
	}

	public ArrayList<TurnInstruction> getTurnInstructions()
	{
		return turnInstructions;
	}

	/**
	 * Determines whether this partial trip is subject to a (positive or negative) realtime change with respect to the
	 * given partial trip.
	 *
	 * @param opt the partial trip to compare against.
	 * @return True, if the realtime departure or arrival differs from the given partial trip.
	 */
	public boolean hasRealtimeChanged(PartialTrip opt)
	{
		// Origin and destination must be non-null on both trips.
		boolean equalDeparture = (this.origin.getRealTime() == opt.origin.getRealTime());
		boolean equalArrival = (this.destination.getRealTime() == opt.destination.getRealTime());
		boolean realtimeIsInvariant = equalDeparture && equalArrival;

		return !realtimeIsInvariant;
	}

	public boolean isArtificialInterchange()
	{
		return isArtificialInterchange;
	}

	public boolean isIndividualTransport()
	{
		// These five mot values count as individual transport. Any other value, including the
		// default -1, returns false.
		return (mot == 100 || mot == 99 || mot == 106 || mot == 107 || mot == 102);
	}

	public boolean isRealtimeMonitored()
	{
		return isRealtimeMonitored;
	}

	/**
	 * Groups the turn instructions into segments of the same hiking path name.
	 *
	 * @return Returns a list of TwoReturnValues :
	 *         firstValue is the index into the turnInstructions array
	 *         secondValue is the distance
	 */
	public List<TwoReturnValues<Integer, Float>> segmentHikingPath()
	{
		List<TwoReturnValues<Integer, Float>> retVal = new ArrayList<>();

		String previousHikePathName = "";

		for (int i = 0; i < turnInstructions.size(); i++)
		{
			TurnInstruction ti = turnInstructions.get(i);

			String hikePathName;

			// A missing attribute map labels the step "Unbekannt", and a missing HIKE_PATH_NAME
			// labels it "".
			if (ti.getAttributes() == null)
				hikePathName = "Unbekannt";
			else
			{
				hikePathName = ti.getAttributes().get("HIKE_PATH_NAME");
				if (hikePathName == null)
					hikePathName = "";
			}

			// Only steps whose name equals the previous segment's name merge into that segment.
			boolean duplicate = hikePathName.equals(previousHikePathName);

			if (i > 0 && duplicate)
			{
				// same path as the previous segment; just add the distance to it
				TwoReturnValues values = retVal.get(retVal.size() - 1);
				// Adds this step's distance to the open segment. The segment keeps the index of
				// its first step.
				values.secondValue = (Float) values.secondValue + ti.getDistance();
			}
			else
			{
				// first iteration or the path name is different from
				// previous one (not duplicate)
				previousHikePathName = hikePathName;
				TwoReturnValues<Integer, Float> entry = new TwoReturnValues<Integer, Float>();

				entry.firstValue = i;
				entry.secondValue = ti.getDistance();

				retVal.add(entry);
			}
		}

		return retVal;
	}

	public void setArtificialInterchange(final boolean aIsArtificialInterchange)
	{
		isArtificialInterchange = aIsArtificialInterchange;
	}

	// of route
	public void setCoordString(final String aCoordString)
	{
		coordString = aCoordString;
	}

	public void setDestination(final Odv aDestination)
	{
		destination = aDestination;
	}

	public void setLineID(final String aLineID)
	{
		lineID = aLineID;
	}

	public void setLineName(final String aLineName)
	{
		lineName = aLineName;
	}

	public void setLongLineName(final String aLongLineName)
	{
		longLineName = aLongLineName;
	}

	public void setMot(final int aMot)
	{
		mot = aMot;
	}

	public void setOrigin(final Odv aOrigin)
	{
		origin = aOrigin;
	}

	public void setRealtimeMonitored(final boolean aRtMonitored)
	{
		isRealtimeMonitored = aRtMonitored;
	}

	public void setRoute(final Route aRoute)
	{
		route = aRoute;
	}

	public void setTowardsText(final String aTowards)
	{
		towardsText = aTowards;
	}

	public void setTurnInstructions(ArrayList<TurnInstruction> turnInstructions)
	{
		// Stores the given list itself rather than a copy. A null list makes segmentHikingPath
		// throw.
		this.turnInstructions = turnInstructions;
	}

	/**
	 * Determines whether the partial trip is time invariant from another partial trip.
	 *
	 * @param otherPpt
	 * @return True, if both trips are equal - EXCEPT their realtime departure and arrival times.
	 * Otherwise, false is returned.
	 */
	public boolean timeInvariant(PartialTrip otherPpt)
	{
		// Origin, destination and lineName must be non-null on this trip.
		boolean originsEqual     = (origin.getID().equals(otherPpt.origin.getID()));
		boolean destinationsEqual  = (destination.getID().equals(otherPpt.destination.getID()));
		boolean departureTimeEqual = (origin.getPlannedTime() == otherPpt.origin.getPlannedTime());
		boolean arrivalTimeEqual   = (destination.getPlannedTime() == otherPpt.destination.getPlannedTime());
		boolean motsEqual          = (this.getMot() == otherPpt.getMot());
		boolean lineNamesEqual     = (this.getLineName().equals(otherPpt.getLineName()));
		// A null towardsText on this trip matches any towards text on the other. The comparison is
		// therefore not symmetric.
		boolean towardsEqual       = (this.getTowardsText() != null) ? this.getTowardsText().equals(otherPpt.getTowardsText()) : true;
		boolean isEqualTdInvar     = originsEqual && destinationsEqual && departureTimeEqual && arrivalTimeEqual &&
				                     motsEqual && lineNamesEqual && towardsEqual;

		return isEqualTdInvar;
	}

	@Override
	public String toString() {
		return "PartialTrip [destination=" + destination + ", lineID=" + lineID + ", lineName=" + lineName + ", mot="
				+ mot + ", origin=" + origin + ", route=" + route + ", towardsText=" + towardsText + ", isArtificialInterchange="
				+ isArtificialInterchange + "]";
	}

}
