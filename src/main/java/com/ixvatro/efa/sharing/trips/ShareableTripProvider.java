package com.ixvatro.efa.sharing.trips;

import android.content.Context;

/**
 * A way of sharing a trip (SMS, email, calendar). SharingManager loads each provider by class
 * name and hands it the context before offering it.
 */
public abstract class ShareableTripProvider {

	protected Context context;

	public void setContext(Context context) {
		this.context = context;
	}
}
