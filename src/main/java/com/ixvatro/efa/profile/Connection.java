/*
 * Pairs an origin and a destination Odv, both replaceable after construction, and renders them as
 * one arrow-joined label.
 */
package com.ixvatro.efa.profile;

import com.ixvatro.efa.basic.Odv;

public class Connection {
	private Odv destination;
	private Odv origin;

	public Connection(Odv origin, Odv destination) {
		this.setOrigin(origin);
		this.setDestination(destination);
	}

	public Odv getDestination() {
		return destination;
	}

	public Odv getOrigin() {
		return origin;
	}

	public void setDestination(Odv destination) {
		this.destination = destination;
	}

	public void setOrigin(Odv origin) {
		this.origin = origin;
	}
	
	/**
	 * Both ends must be set, otherwise the name lookup throws; the result looks like "A → B".
	 */
	public String getFromToString() {
		return origin.getName() + " \u2192 " + destination.getName();
	}

}
