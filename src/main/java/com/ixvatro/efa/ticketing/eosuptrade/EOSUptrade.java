/*
 * Ticketing backend whose storage setup does nothing; it keeps no state of its own.
 */
package com.ixvatro.efa.ticketing.eosuptrade;

import com.ixvatro.efa.ticketing.MobileTicketing;
import com.ixvatro.efa.ticketing.TicketingStorageManager;

public class EOSUptrade extends MobileTicketing {

	@Override
	public void initStorageBackend(TicketingStorageManager storageManager) {
	}

}
