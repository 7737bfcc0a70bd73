package com.ixvatro.offline.data;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the offline timetable data (stops, places, lines) by id. It is ready for use once it holds
 * stops; this app ships no offline data, so it stays empty and every look-up gives null.
 */
public class DataManager {
	/** the character encoding of the offline data files */
	public static final String DATA_ENCODING = "ISO-8859-1";

	private static DataManager instance;

	public static synchronized DataManager getInstance() {
		if (instance == null)
			instance = new DataManager();
		return instance;
	}

	private final Map<Integer, Stop> stops = new HashMap<Integer, Stop>();
	private final Map<Integer, Place> places = new HashMap<Integer, Place>();
	private final Map<Long, Line> lines = new HashMap<Long, Line>();

	public synchronized boolean isReadyForUse() {
		return !stops.isEmpty();
	}

	public synchronized Stop getStop(int id) {
		return stops.get(id);
	}

	public synchronized Place getPlace(int id) {
		return places.get(id);
	}

	public synchronized Line getLine(long id) {
		return lines.get(id);
	}
}
