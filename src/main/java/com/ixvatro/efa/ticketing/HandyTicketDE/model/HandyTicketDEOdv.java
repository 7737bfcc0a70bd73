package com.ixvatro.efa.ticketing.HandyTicketDE.model;

import com.ixvatro.efa.basic.Odv;

/**
 * A place or stop found by the HandyTicketDE server, with the server's own key (universalTyp)
 * that the fare request sends back.
 */
public class HandyTicketDEOdv extends Odv {
	private static final long serialVersionUID = 1L;

	private String universalType;

	public String getUniversalType() {
		return universalType;
	}

	public void setUniversalType(String universalType) {
		this.universalType = universalType;
	}
}
