package com.ixvatro.offline.data;

/**
 * The next departures that the offline calculation finds.
 */
public class FirstDepartures {
	/** One departure: from which stop, when (ms), on which line, towards where. */
	public static class Departure {
		public int originStopID;
		public long departureTime;
		public long lineID;
		public String directionTowardsText;
	}
}
