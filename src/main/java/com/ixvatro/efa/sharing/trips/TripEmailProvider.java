package com.ixvatro.efa.sharing.trips;

/**
 * Sharing a trip by email, as SharingManager lists it (loaded by name). Nothing in the app calls a
 * sharing member beyond the context yet, so it holds none.
 */
public class TripEmailProvider extends ShareableTripProvider {
}
