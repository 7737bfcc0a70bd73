/*
 * Keeps purchased HandyTicketDE tickets in one SQLite table that holds the shared ticket columns
 * plus the extension's fields, a network id and a deleted flag. savePurchasedTicket writes one
 * row, and syncTickets calls it for each server ticket whose server id has no row yet.
 * deleteTicket only sets the flag, and loadPurchasedTickets rebuilds tickets, each with a fresh
 * extension, from the rows whose flag is still 0. Because a deletion sets the flag and keeps the
 * row, a later sync still finds that row and skips the ticket.
 */
package com.ixvatro.efa.ticketing.HandyTicketDE;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.TicketingStorage;
import com.ixvatro.efa.ticketing.exceptions.TicketingStorageException;

import java.util.ArrayList;
import java.util.List;

/**
 * The purchased HandyTicketDE tickets. A row is keyed by the server's ticket id; a deleted ticket
 * keeps its row, marked deleted, so that the next sync with the server does not bring it back.
 */
public class HandyTicketDEStorage extends TicketingStorage {
	private static final String TABLE = "HandyTicketDETickets";
	private static final String COL_ROW_ID = "_id";
	private static final String COL_NETWORK = "trafficNetworkId";
	private static final String COL_SERVER_ID = "serverTicketId";
	private static final String COL_BARCODE = "barcode";
	private static final String COL_SECURITY = "securityFeature";
	private static final String COL_INSPECTOR = "inspectorCode";
	private static final String COL_MEDIA = "media";
	private static final String COL_DAY_CODE = "dayCode";
	private static final String COL_SIGNATURE = "signature";
	private static final String COL_DELETED = "deleted";

	/**
	 * Set on every loaded ticket, with iconResId wrapped as a one-element array, because neither
	 * value is stored in the table.
	 */
	private final String backendName;
	private final int iconResId;

	public HandyTicketDEStorage(SQLiteDatabase db, String backendName, int iconResId) {
		super(db);
		this.backendName = backendName;
		this.iconResId = iconResId;
	}

	@Override
	protected String[] getUpdates() {
		// A single CREATE TABLE statement; the deleted column defaults to 0, so rows inserted by
		// savePurchasedTicket are visible to loadPurchasedTickets at once.
		return new String[] { "CREATE TABLE " + TABLE + " (" + COL_ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ COL_TICKET_ID + " TEXT, " + COL_ORG_ID + " TEXT, " + COL_TITLE + " TEXT, " + COL_FARE + " REAL, "
				+ COL_CURRENCY_CODE + " TEXT, " + COL_VALID_FROM + " INTEGER, " + COL_VALID_TO + " INTEGER, "
				+ COL_PURCHASED_AT + " INTEGER, " + COL_AREA + " TEXT, " + COL_ORIGIN + " TEXT, " + COL_DESTINATION
				+ " TEXT, " + COL_VIA + " TEXT, " + COL_TARIFF_INFO + " TEXT, " + COL_OWNER_TYPE + " TEXT, "
				+ COL_NETWORK + " TEXT, " + COL_SERVER_ID + " TEXT, " + COL_BARCODE + " TEXT, " + COL_SECURITY
				+ " TEXT, " + COL_INSPECTOR + " TEXT, " + COL_MEDIA + " TEXT, " + COL_DAY_CODE + " TEXT, "
				+ COL_SIGNATURE + " TEXT, " + COL_DELETED + " INTEGER DEFAULT 0)" };
	}

	@Override
	public void savePurchasedTicket(Ticket ticket) throws TicketingStorageException {
		ContentValues values = new ContentValues();
		saveCommonData(values, ticket);
		values.put(COL_NETWORK, ticket.getTrafficNetworkId());
		// A ticket without a HandyTicketDE extension is still stored, with its server id and
		// inspection columns left null.
		if (ticket.getTicketExtension() instanceof HandyTicketDETicketExtension) {
			HandyTicketDETicketExtension ext = (HandyTicketDETicketExtension) ticket.getTicketExtension();
			values.put(COL_SERVER_ID, ext.ticketID);
			values.put(COL_BARCODE, ext.barcode);
			values.put(COL_SECURITY, ext.securityFeature);
			values.put(COL_INSPECTOR, ext.ticketInspectorCode);
			values.put(COL_MEDIA, ext.media);
			values.put(COL_DAY_CODE, ext.dayCode);
			values.put(COL_SIGNATURE, ext.signature);
		}
		try {
			// insertOrThrow turns a failed insert into SQLException, which is rewrapped so callers
			// only see TicketingStorageException.
			db.insertOrThrow(TABLE, null, values);
		} catch (SQLException e) {
			throw new TicketingStorageException("couldn't save ticket! " + e.getLocalizedMessage());
		}
	}

	/** Stores the server's tickets that are not stored yet (a deleted one counts as stored). */
	public void syncTickets(List<Ticket> serverTickets) throws TicketingStorageException {
		for (Ticket ticket : serverTickets) {
			// A ticket without a server id cannot be matched and is inserted on every call; a
			// ticket whose id already has a row, deleted or not, is skipped.
			String serverId = ticket.getTicketExtension() instanceof HandyTicketDETicketExtension
					? ((HandyTicketDETicketExtension) ticket.getTicketExtension()).ticketID : null;
			if (serverId != null) {
				Cursor c = db.query(TABLE, new String[] { COL_ROW_ID }, COL_SERVER_ID + "=?", new String[] { serverId }, null, null, null);
				boolean known = c.moveToFirst();
				c.close();
				if (known) {
					continue;
				}
			}
			savePurchasedTicket(ticket);
		}
	}

	@Override
	public void deleteTicket(Ticket ticket) throws TicketingStorageException {
		ContentValues values = new ContentValues();
		values.put(COL_DELETED, 1);
		String serverId = ticket.getTicketExtension() instanceof HandyTicketDETicketExtension
				? ((HandyTicketDETicketExtension) ticket.getTicketExtension()).ticketID : null;
		// Rows are matched by server id first, otherwise by title plus purchase time in
		// milliseconds, so a ticket bought at new Date(1000) matches rows whose purchase column
		// equals 1000. With neither key nothing is marked, and an update that matches no row is
		// not an error.
		if (serverId != null) {
			db.update(TABLE, values, COL_SERVER_ID + "=?", new String[] { serverId });
		} else if (ticket.getPurchasedAt() != null) {
			db.update(TABLE, values, COL_TITLE + "=? AND " + COL_PURCHASED_AT + "=?",
					new String[] { ticket.getTitle(), String.valueOf(ticket.getPurchasedAt().getTime()) });
		}
	}

	@Override
	public List<Ticket> loadPurchasedTickets() throws TicketingStorageException {
		List<Ticket> tickets = new ArrayList<Ticket>();
		// Only rows without the deleted flag, newest purchase first.
		Cursor c = db.query(TABLE, null, COL_DELETED + "=0", null, null, null, COL_PURCHASED_AT + " DESC");
		// The query itself runs outside the try, so an SQLException it throws is not rewrapped.
		try {
			while (c.moveToNext()) {
				Ticket t = new Ticket();
				loadCommonData(c, t);
				t.setTrafficNetworkId(c.getString(c.getColumnIndex(COL_NETWORK)));
				HandyTicketDETicketExtension ext = new HandyTicketDETicketExtension();
				ext.ticketID = c.getString(c.getColumnIndex(COL_SERVER_ID));
				ext.barcode = c.getString(c.getColumnIndex(COL_BARCODE));
				ext.securityFeature = c.getString(c.getColumnIndex(COL_SECURITY));
				ext.ticketInspectorCode = c.getString(c.getColumnIndex(COL_INSPECTOR));
				ext.media = c.getString(c.getColumnIndex(COL_MEDIA));
				ext.dayCode = c.getString(c.getColumnIndex(COL_DAY_CODE));
				ext.signature = c.getString(c.getColumnIndex(COL_SIGNATURE));
				t.setTicketExtension(ext);
				t.setSelectedTicketingBackend(backendName);
				t.setTicketingBackendIconResId(new int[] { iconResId });
				tickets.add(t);
			}
		} catch (SQLException e) {
			throw new TicketingStorageException("couldn't load tickets! " + e.getLocalizedMessage());
		} finally {
			// Closed in finally so that a failing read does not leave the cursor open.
			c.close();
		}
		return tickets;
	}
}
