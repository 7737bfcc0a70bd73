package com.ixvatro.efa.sharing.trips;

/**
 * Sharing a trip by text message (SMS), as SharingManager lists it (loaded by name). Nothing in the app calls a
 * sharing member beyond the context yet, so it holds none.
 */
public class TripSMSProvider extends ShareableTripProvider {
}
