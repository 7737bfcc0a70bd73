/*
 * Builds the list of trip-sharing providers by loading three fixed class names through reflection,
 * so any provider whose class cannot be loaded is skipped instead of stopping the others. Each
 * provider that is created gets the Context stored at construction before it is added.
 */
package com.ixvatro.common.sharing;

import android.content.Context;

import com.ixvatro.efa.sharing.trips.ShareableTripProvider;

import java.util.ArrayList;

public class SharingManager {
	private Context context = null;
	
	public static final String CONTENT_TYPE_TRIPS = "trips";
	
	public SharingManager(Context context) {
		this.context = context;
	}
	
	/**
	 * Builds a new list on each call, so each call also creates new provider instances. The order
	 * is SMS, email, calendar, minus any that failed. If all three fail, the list is empty.
	 */
	public ArrayList<ShareableTripProvider> getSharableTripProviders() {
		ArrayList<ShareableTripProvider> sharableProviders = new ArrayList<ShareableTripProvider>();
		
		// instance new providers via reflection (if they are part of the build or not)
		// SMS
		try {
			// Any exception is caught and only printed, so the next provider is still tried. This
			// covers a missing class, a class without an accessible no-arg constructor, and a
			// class that is not a ShareableTripProvider (ClassCastException).
			ShareableTripProvider provider = (ShareableTripProvider) Class.forName("com.ixvatro.efa.sharing.trips.TripSMSProvider").newInstance();
			provider.setContext(context);
			sharableProviders.add(provider);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Email
		try {
			ShareableTripProvider provider = (ShareableTripProvider) Class.forName("com.ixvatro.efa.sharing.trips.TripEmailProvider").newInstance();
			provider.setContext(context);
			sharableProviders.add(provider);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Calendar
		try {
			ShareableTripProvider provider = (ShareableTripProvider) Class.forName("com.ixvatro.efa.sharing.trips.TripCalendarProvider").newInstance();
			provider.setContext(context);
			sharableProviders.add(provider);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sharableProviders;
	}
}
