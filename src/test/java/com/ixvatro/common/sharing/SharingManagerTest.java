package com.ixvatro.common.sharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixvatro.efa.sharing.trips.ShareableTripProvider;
import com.ixvatro.efa.sharing.trips.TripCalendarProvider;
import com.ixvatro.efa.sharing.trips.TripEmailProvider;
import com.ixvatro.efa.sharing.trips.TripSMSProvider;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharingManagerTest {

	@Test
	public void tripProvidersAreLoadedInOrder() {
		ArrayList<ShareableTripProvider> providers = new SharingManager(RuntimeEnvironment.getApplication()).getSharableTripProviders();
		assertEquals(3, providers.size());
		assertTrue(providers.get(0) instanceof TripSMSProvider);
		assertTrue(providers.get(1) instanceof TripEmailProvider);
		assertTrue(providers.get(2) instanceof TripCalendarProvider);
	}
}
