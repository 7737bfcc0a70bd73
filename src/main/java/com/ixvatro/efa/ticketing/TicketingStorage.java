/*
 * Base for a SQLite store of purchased tickets. Subclasses supply the schema upgrade scripts and
 * the saving and loading of whole tickets. They share the column names and the helpers that map
 * the common ticket fields to and from a row. update brings the schema up to date from a stored
 * version and returns the new one, which a caller can persist. loadCommonData and saveCommonData
 * read and write the same columns, so a column added to one needs adding to the other.
 */
package com.ixvatro.efa.ticketing;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.exceptions.TicketingStorageException;

import java.util.Date;
import java.util.List;

public abstract class TicketingStorage {
    //table fields for ticket table
    protected static final String COL_TICKET_ID = "ticketId";
    protected static final String COL_ORG_ID = "orgId";
    protected static final String COL_TITLE = "title";
    protected static final String COL_FARE = "fare";
    protected static final String COL_CURRENCY_CODE = "currencyCode";
    protected static final String COL_VALID_FROM = "validFrom";
    protected static final String COL_VALID_TO = "validTo";
    protected static final String COL_PURCHASED_AT = "purchasedAt";
    protected static final String COL_AREA = "area";
    protected static final String COL_ORIGIN = "origin";
    protected static final String COL_DESTINATION = "destination";
    protected static final String COL_VIA = "via";
    protected static final String COL_TARIFF_INFO = "tariffInfo";
    protected static final String COL_OWNER_TYPE = "owner";


    protected SQLiteDatabase db;

    public TicketingStorage(SQLiteDatabase db) {
        this.db = db;
    }

    //update scripts, indexed by the schema version they upgrade from
    protected abstract String[] getUpdates();

    /**
     * Runs the scripts from index version to the end and returns the script count as the new
     * version. With version 1 and three scripts, it runs updates[1] and updates[2] and returns 3.
     * A version at or past the count runs nothing.
     */
    public int update(int version) throws TicketingStorageException {
        String[] updates = getUpdates();
        try {
            for (int i = version; i < updates.length; i++) {
                db.execSQL(updates[i]);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            throw new TicketingStorageException("couldn't execute update scripts! " + e.getLocalizedMessage());
        }

        return updates.length;
    }

    /**
     * Reads the shared columns of the cursor's current row into t; the cursor must already be
     * positioned on a row.
     */
    protected void loadCommonData(Cursor c, Ticket t) {
        String title = c.getString(c.getColumnIndex(COL_TITLE));
        float fare = c.getFloat(c.getColumnIndex(COL_FARE));
        String currencyCode = c.getString(c.getColumnIndex(COL_CURRENCY_CODE));
        long validFrom = c.getLong(c.getColumnIndex(COL_VALID_FROM));
        long validTo = c.getLong(c.getColumnIndex(COL_VALID_TO));
        long purchasedAt = c.getLong(c.getColumnIndex(COL_PURCHASED_AT));
        String uid = c.getString(c.getColumnIndex(COL_TICKET_ID));
        String area = c.getString(c.getColumnIndex(COL_AREA));
        String origin = c.getString(c.getColumnIndex(COL_ORIGIN));
        String destination = c.getString(c.getColumnIndex(COL_DESTINATION));
        String via = c.getString(c.getColumnIndex(COL_VIA));
        String ownerType = c.getString(c.getColumnIndex(COL_OWNER_TYPE));
        String tariffInfo = c.getString(c.getColumnIndex(COL_TARIFF_INFO));
        String orgId = c.getString(c.getColumnIndex(COL_ORG_ID));


        t.setName(title);
        t.setFare(fare);
        t.setCurrencyCode(currencyCode);
        // A stored value of 0 or less leaves the date unset, matching saveCommonData, which writes
        // no value for a null date.
        if (validFrom > 0) {
            t.setValidFrom(new Date(validFrom));
        }
        if (validTo > 0) {
            t.setValidTo(new Date(validTo));
        }
        if (purchasedAt > 0) {
            t.setPurchasedAt(new Date(purchasedAt));
        }
        t.setUid(uid);
        t.setTariffArea(area);

        // Origin and destination come back as new Odv objects holding only the stored name.
        Odv originOdv = new Odv();
        originOdv.setName(origin);
        t.setOrigin(originOdv);
        Odv destOdv = new Odv();
        destOdv.setName(destination);
        t.setDestination(destOdv);
        t.setVia(via);

        t.setOwnerType(ownerType);
        t.setTariffInfo(tariffInfo);
        t.setOrgId(orgId);
    }

    /**
     * Writes the shared fields of t into values; the title column takes getTitle, while loading
     * uses setName.
     */
    protected void saveCommonData(ContentValues values, Ticket t) {
        values.put(COL_TITLE, t.getTitle());
        values.put(COL_FARE, t.getFare());
        values.put(COL_CURRENCY_CODE, t.getCurrencyCode());
        if (t.getValidFrom() != null) {
            values.put(COL_VALID_FROM, t.getValidFrom().getTime());
        }
        if (t.getValidTo() != null) {
            values.put(COL_VALID_TO, t.getValidTo().getTime());
        }

        if (t.getPurchasedAt() != null) {
            values.put(COL_PURCHASED_AT, t.getPurchasedAt().getTime());
        }
        values.put(COL_TICKET_ID, t.getUid());
        values.put(COL_AREA, t.getTariffArea());

        // A null origin or destination leaves its column out of values rather than writing null.
        if (t.getOrigin() != null) {
            values.put(COL_ORIGIN, t.getOrigin().getName());
        }
        if (t.getDestination() != null) {
            values.put(COL_DESTINATION, t.getDestination().getName());
        }
        values.put(COL_VIA, t.getVia());

        values.put(COL_OWNER_TYPE, t.getOwnerType());

        values.put(COL_TARIFF_INFO, t.getTariffInfo());

        values.put(COL_ORG_ID, t.getOrgId());
    }

    //save the ticket
    public abstract void savePurchasedTicket(Ticket ticket) throws TicketingStorageException;

    public void deleteTicket(Ticket ticket) throws TicketingStorageException {

    }

    //load all purchased tickets from storage
    public abstract List<Ticket> loadPurchasedTickets() throws TicketingStorageException;
}
