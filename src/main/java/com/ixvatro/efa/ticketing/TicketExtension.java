package com.ixvatro.efa.ticketing;

import java.io.Serializable;

/**
 * Base of the backend-specific data a ticket carries (see Ticket.getTicketExtension).
 */
public abstract class TicketExtension implements Serializable {
	private static final long serialVersionUID = 1L;
}
