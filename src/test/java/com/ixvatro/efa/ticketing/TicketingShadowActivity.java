package com.ixvatro.efa.ticketing;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Test host only: Robolectric's showDialog asks onCreateDialog(int) alone, while Android asks
 * onCreateDialog(int, Bundle), which the ticket list overrides; this lets Android's own
 * showDialog run.
 */
@Implements(Activity.class)
public class TicketingShadowActivity extends ShadowActivity {
	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args) {
		return reflector(ActivityDirect.class, realActivity).showDialog(id, args);
	}

	@ForType(Activity.class)
	interface ActivityDirect {
		@Direct
		boolean showDialog(int id, Bundle args);
	}
}
