package com.ixvatro.common.hermes;

import java.util.Arrays;

/**
 * One entry of the guidance engine's queue. Types: 0 position (Odv, Location), 2 timer (Long), 3 new
 * trip (Trip, List of HermesTripEvent), 4 clock jump (Long), 5 current set by the user
 * (HermesTripEvent), 6 realtime events (List of HermesTripEvent), 7 update rate (Long), 8 maximum
 * deviation from the route (Float), 9 due Runnable.
 */
public class HermesEvent {

	public final int type;
	public final Object[] data;

	private HermesEvent(int type, Object[] data) {
		this.type = type;
		this.data = data;
	}

	public static HermesEvent create(int type, Object... data) {
		return new HermesEvent(type, data);
	}

	@Override
	public String toString() {
		return "HermesEvent[type=" + type + ", data=" + Arrays.toString(data) + "]";
	}
}
