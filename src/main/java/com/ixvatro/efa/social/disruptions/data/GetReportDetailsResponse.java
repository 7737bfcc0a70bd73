/*
 * Holds the fields of one report's detail answer beside the inherited error part, with plain
 * getters and setters. The numeric and boolean fields keep Java's defaults, 0 and false, until
 * they are set.
 */
package com.ixvatro.efa.social.disruptions.data;

/** The answer to a request for one report's details. */
public class GetReportDetailsResponse extends Response {

	private String content;
	private boolean creator;
	private String creatorName;
	private float liability;

	public String getContent() {
		return content;
	}

	public String getCreatorName() {
		return creatorName;
	}

	public float getLiability() {
		return liability;
	}

	public boolean isCreator() {
		return creator;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setCreator(boolean creator) {
		this.creator = creator;
	}

	public void setCreatorName(String creatorName) {
		this.creatorName = creatorName;
	}

	public void setLiability(float liability) {
		this.liability = liability;
	}
}
