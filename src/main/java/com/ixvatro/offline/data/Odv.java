package com.ixvatro.offline.data;

/**
 * A point of the offline timetable data.
 */
public class Odv {
	public int id;
	public String name;
}
