package com.ixvatro.efa.social.disruptions.data;

import java.util.ArrayList;

/** The answer to a request for a report's ratings. */
public class GetRatingsResponse extends Response {

	private final ArrayList<Rating> ratingList = new ArrayList<Rating>();

	public ArrayList<Rating> getRatingList() {
		return ratingList;
	}
}
