/*
 * Stores the simulated backend's tickets with only the shared ticket columns, so a saved ticket
 * loads back with only the data that loadCommonData restores. There is no row id, deleted flag or
 * extension, so tickets cannot be told apart beyond their common fields.
 */
package com.ixvatro.efa.ticketing.dummy;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.TicketingStorage;
import com.ixvatro.efa.ticketing.exceptions.TicketingStorageException;

import java.util.ArrayList;
import java.util.List;

/**
 * Storage of the simulated backend: the shared ticket columns only.
 */
public class AsyncDummyStorage extends TicketingStorage {
    private static final String TABLE = "AsyncDummyTickets";

    public AsyncDummyStorage(SQLiteDatabase db) {
        super(db);
    }

    @Override
    protected String[] getUpdates() {
        // Unlike the HandyTicketDE table there is no row id or deleted column.
        return new String[] { "CREATE TABLE " + TABLE + " (" + COL_TICKET_ID + " TEXT, " + COL_ORG_ID + " TEXT, "
                + COL_TITLE + " TEXT, " + COL_FARE + " REAL, " + COL_CURRENCY_CODE + " TEXT, " + COL_VALID_FROM
                + " INTEGER, " + COL_VALID_TO + " INTEGER, " + COL_PURCHASED_AT + " INTEGER, " + COL_AREA + " TEXT, "
                + COL_ORIGIN + " TEXT, " + COL_DESTINATION + " TEXT, " + COL_VIA + " TEXT, " + COL_TARIFF_INFO
                + " TEXT, " + COL_OWNER_TYPE + " TEXT)" };
    }

    @Override
    public void savePurchasedTicket(Ticket ticket) throws TicketingStorageException {
        ContentValues values = new ContentValues();
        saveCommonData(values, ticket);
        // db.insert returns -1 instead of throwing when the insert fails, and the result is
        // ignored, so a failed save stays silent.
        db.insert(TABLE, null, values);
    }

    @Override
    public List<Ticket> loadPurchasedTickets() throws TicketingStorageException {
        List<Ticket> tickets = new ArrayList<Ticket>();
        // No filter and no sort order, so tickets come back in whatever order the database returns
        // them.
        Cursor c = db.query(TABLE, null, null, null, null, null, null);
        while (c.moveToNext()) {
            Ticket t = new Ticket();
            loadCommonData(c, t);
            tickets.add(t);
        }
        c.close();
        return tickets;
    }
}
