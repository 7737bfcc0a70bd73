/*
 * Declares a MobileTicketing backend whose storage setup leaves the passed TicketingStorageManager
 * untouched and registers no storage.
 */
package com.ixvatro.efa.ticketing.deutscheBahn;

import com.ixvatro.efa.ticketing.MobileTicketing;
import com.ixvatro.efa.ticketing.TicketingStorageManager;

public class DeutscheBahn extends MobileTicketing {
    @Override
    public void initStorageBackend(TicketingStorageManager manager) {

    }
}
