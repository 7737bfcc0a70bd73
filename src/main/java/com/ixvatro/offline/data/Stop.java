package com.ixvatro.offline.data;

/**
 * A stop of the offline timetable data, in its place, at map coordinates realX, realY.
 */
public class Stop extends Odv {
	public int placeId;
	public double realX;
	public double realY;
}
