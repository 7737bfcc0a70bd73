package com.ixvatro.efa.basic;

import com.ixvatro.common.i18n.I18n;
import com.ixvatro.efa.social.disruptions.data.Report;
import com.ixvatro.offline.data.DataManager;
import com.ixvatro.offline.data.FirstDepartures;
import com.ixvatro.offline.data.Place;
import com.ixvatro.offline.data.Stop;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One departure from a stop as shown on a departure board. nextStops, notes and reports are
 * created here and never reassigned, so callers may add to them directly.
 */
public class Departure implements Serializable
{

	private final Odv departurePoint; // where the vehicle departs
	private String fromText; // a descriptive text of the departing stop
	private boolean isArrival; // true, if this departure is an arrival; no further next stops for this departure are
								// available
	private boolean isOutfall; // true, if this departure is an outfall; further next stops for this departure are not
								// displayed
	private boolean isRealtimeMonitored; // true, if the vehicle is giving realtime data
	private String lineID; // the internal line identifier; it consists of several textual fields
	private String lineName; // the commonly used line designator, e.g. "S2"
	private int mot; // the type of vehicle; identifier per lookup table
	private final ArrayList<Odv> nextStops; // the stops this departure will pass by; note that this member is never null
	private final ArrayList<Note> notes; // the notes contained in infotexts and infolinks; note that this member is
											// never null
	private String platform; // platform name, e.g. "Stand B"
	private final ArrayList<Report> reports; // the reports on ongoing disruptions; note that this member is never null
	private String towardsText; // a descriptive text of the departure's target; this is the direction coded in lineID

	public Departure()
	{
		departurePoint = new Odv();
		
		fromText = null;
		isArrival = false;
		isOutfall = false;
		isRealtimeMonitored = false;
		// Placeholder until setLineID is called. Splitting it on ":" gives five fields, and any
		// index past the end reads as "".
		lineID = "<net>:<branch><line>:<lineExt>:<dir>:<proj>";
		lineName = "<unknown>";
		mot = -1;
		nextStops = new ArrayList<Odv>();
		notes = new ArrayList<Note>();
		platform = null;
		reports = new ArrayList<Report>();
		towardsText = null;
	}

	public Departure(FirstDepartures.Departure kernelDeparture)
	{
		departurePoint = new Odv();
		
		fromText = null;
		isArrival = false;
		isOutfall = false;
		isRealtimeMonitored = false;
		lineID = "<net>:<branch><line>:<lineExt>:<dir>:<proj>";
		lineName = "<unknown>";
		mot = -1;
		nextStops = new ArrayList<Odv>();
		notes = new ArrayList<Note>();
		platform = null;
		reports = new ArrayList<Report>();
		towardsText = null;
		
		// An unknown originStopID leaves the departure point without name, ID or coordinates, but
		// the times below are still set.
		Stop stop = DataManager.getInstance().getStop(kernelDeparture.originStopID);
	
		if(stop != null)
		{
			// set departure point
			departurePoint.setAsStop(stop.name, ""+stop.id);
			 
			Place place = DataManager.getInstance().getPlace(stop.placeId);
			if(place != null)
				departurePoint.setPlaceName(place.name);
		}
		
		// set times
		departurePoint.setRealTime(kernelDeparture.departureTime);
		// Real and planned time take the same value, so a departure built here never shows a
		// deviation from schedule.
		departurePoint.setPlannedTime(kernelDeparture.departureTime);
		
		// set coordinates
		if(stop != null)
		{
			departurePoint.setCoordX(stop.realX);
			departurePoint.setCoordY(stop.realY);
		}
		
		// set towards text
		setTowardsText(kernelDeparture.directionTowardsText);
		
		// set line id and name and mot
		com.ixvatro.offline.data.Line line = DataManager.getInstance().getLine(kernelDeparture.lineID);
		// Without a matching line, lineID keeps its placeholder, lineName stays "<unknown>" and
		// mot stays -1.
		if(line != null)
		{
			// The numeric line id replaces the colon-separated form, so getLineIDFields(0) returns
			// the whole id and higher indices return "".
			setLineID(""+(int)line.id);
			setLineName(line.name);
			
			int mot = line.getMot();
			// An "Offline_Mot_<n>" entry remaps the line's mot. Its value must parse as an int, or
			// NumberFormatException escapes the constructor.
			if(I18n.has("Offline_Mot_"+mot))
				mot = Integer.parseInt(I18n.get("Offline_Mot_"+mot));
			setMot(mot);
		}
	}

	/**
	 * Overloads rather than overrides Object.equals, so collection lookups and Object-typed calls
	 * still use identity. Two departures match on planned time, lineName and departure point ID.
	 */
	public boolean equals(Departure otherDep)
	{
		return (this.getPlannedDepartureTime() == otherDep.getPlannedDepartureTime() &&
				this.lineName.equals(otherDep.getLineName()) &&
				this.getDeparturePoint().getID().equals(otherDep.getDeparturePoint().getID()));
	}

	public Odv getDeparturePoint()
	{
		return departurePoint;
	}

	public String getFromText()
	{
		return fromText;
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

		// An index past the last field yields "" instead of throwing.
		return (aIndex >= s.length) ? "" : s[aIndex];
	}

	public String getLineName()
	{
		return lineName;
	}

	/**
	 * Determines the most important report out of the reports received by this departure.
	 * @return The determined report. Returns NULL, if no reports were received.
	 */
	public Report getMostImportantReport()
	{
		Report r = null;

		// CANCELED outranks HEAVILY_DELAYED, which outranks any other content. Among equals, a
		// later CANCELED or HEAVILY_DELAYED replaces an earlier one, while for other content the
		// first report is kept. Example: [A, DELAYED1, DELAYED2] gives DELAYED2.
		for (Report candidate : getReports())
		{
			// keep the most important report; per definition, every candidate has a higher priority than null
			if (r == null)
				r = candidate;
			else if (candidate.getContent().equals("CANCELED"))
				r = candidate; // a cancellation is always most important
			else if (candidate.getContent().equals("HEAVILY_DELAYED") && !r.getContent().equals("CANCELED"))
				r = candidate;
		}

		return r;
	}

	public int getMot()
	{
		return mot;
	}

	public ArrayList<Odv> getNextStops()
	{
		return nextStops;
	}

	public ArrayList<Note> getNotes()
	{
		return notes;
	}

	public long getPlannedDepartureTime()
	{
		return departurePoint.getPlannedTime();
	}

	public String getPlatform()
	{
		return platform;
	}

	public long getRealtimeDepartureTime()
	{
		return departurePoint.getRealTime();
	}

	public ArrayList<Report> getReports()
	{
		return reports;
	}

	public String getTowardsText()
	{
		return towardsText;
	}

	public boolean isArrival()
	{
		return isArrival;
	}

	public boolean isOutfall()
	{
		return isOutfall;
	}

	public boolean isRealtimeMonitored()
	{
		return isRealtimeMonitored;
	}

	public void setArrival(final boolean aArrival)
	{
		isArrival = aArrival;
	}

	public void setFromText(final String aFromText)
	{
		fromText = aFromText;
	}

	public void setLineID(final String aLineID)
	{
		lineID = aLineID;
	}

	public void setLineName(final String aLineName)
	{
		lineName = aLineName;
	}

	public void setMot(final int aMot)
	{
		mot = aMot;
	}

	public void setOutfall(final boolean aOutfall)
	{
		isOutfall = aOutfall;
	}

	public void setPlannedDepartureTime(final long aDepartureTime)
	{
		departurePoint.setPlannedTime(aDepartureTime);
	}

	public void setPlatform(final String aPlatform)
	{
		platform = aPlatform;
	}

	public void setRealtimeDepartureTime(final long aRtDepartureTime)
	{
		departurePoint.setRealTime(aRtDepartureTime);
	}

	public void setRealtimeMonitored(final boolean aRtMonitored)
	{
		isRealtimeMonitored = aRtMonitored;
	}

	public void setTowardsText(final String aTowards)
	{
		towardsText = aTowards;
	}
}
