package com.ixvatro.offline.data;

/**
 * A place (town) of the offline timetable data.
 */
public class Place {
	public int id;
	public String name;
}
