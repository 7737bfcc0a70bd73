/*
 * Extends HandyTicketServer so that it sells tickets and returns them on sync. A purchase builds a
 * ticket fragment, remembers it in the sold list and returns it. A later sync appends every sold
 * ticket to the base sync answer, so a test must buy before syncing to see a ticket. Any other
 * act, and a sync with nothing sold, gets the base answer.
 */
package com.ixvatro.efa.ticketing;

import org.w3c.dom.Element;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import stubs.handyticket.HandyTicketServer;

/**
 * Tests only: the HandyTicketDE stand-in set to paid, so that a purchase answers a ticket (valid
 * until a minute ago, so its details offer delete and repurchase) and the sync returns it.
 */
public class PaidHandyTicketServer extends HandyTicketServer {
	/**
	 * Holds the purchases in order; the list size at purchase time gives the ticket IDs T0, T1 and
	 * so on.
	 */
	private final List<String> sold = new ArrayList<>();

	public PaidHandyTicketServer() throws IOException {
		super(0);
	}

	@Override
	protected String answer(String act, String alias, String pin, Element data) {
		// Locale.ROOT keeps the date text free of locale-specific formatting.
		SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT);
		long now = System.currentTimeMillis();
		if (act.equals("generic.TicketKaufProzess")) {
			// The ticket is valid from 2 hours (7200000 ms) before the purchase until 1 minute
			// (60000 ms) before it, so it has already expired. The alias is echoed back as the
			// security feature.
			String ticket = "<preis>1,60</preis><waehrung>EUR</waehrung><berechtigungsDate>" + iso.format(new Date(now - 7200000))
					+ "</berechtigungsDate><gueltigkeitsBeginn>" + iso.format(new Date(now - 7200000)) + "</gueltigkeitsBeginn><gueltigkeitsEnde>"
					+ iso.format(new Date(now - 60000)) + "</gueltigkeitsEnde><beschreibung>Kurzstrecke</beschreibung><ticketID>T" + sold.size()
					+ "</ticketID><sicherheitsMerkmal>" + alias + "</sicherheitsMerkmal>";
			sold.add(ticket);
			return ticket;
		}
		if (act.equals("generic.SyncTicketStoreProzess") && !sold.isEmpty()) {
			StringBuilder sb = new StringBuilder(super.answer(act, alias, pin, data));
			for (String ticket : sold) {
				// Each sold ticket is wrapped with the same fixed attribute values.
				sb.append("<berechtigung><pv>7</pv><primaerKvp>1</primaerKvp><gebietsGueltigkeit>1</gebietsGueltigkeit><zeitGueltigkeit>4</zeitGueltigkeit><nutzerTyp>1</nutzerTyp>")
						.append(ticket).append("</berechtigung>");
			}
			return sb.toString();
		}
		return super.answer(act, alias, pin, data);
	}
}
