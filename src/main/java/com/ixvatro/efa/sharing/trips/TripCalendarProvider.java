package com.ixvatro.efa.sharing.trips;

/**
 * Sharing a trip as a calendar entry, as SharingManager lists it (loaded by name). Nothing in the app calls a
 * sharing member beyond the context yet, so it holds none.
 */
public class TripCalendarProvider extends ShareableTripProvider {
}
