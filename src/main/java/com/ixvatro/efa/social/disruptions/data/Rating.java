/*
 * A plain value holder for one rating, filled through setters and read through getters. The fields
 * keep Java's defaults (0, 0.0, null, false) until set, and nothing here checks the range of the
 * value.
 */
package com.ixvatro.efa.social.disruptions.data;

/**
 * One user's rating of a report.
 */
public class Rating {

	private int id;
	private float value;
	private String note;
	private boolean creator;
	private String creatorName;

	public String getCreatorName() {
		return creatorName;
	}

	public int getId() {
		return id;
	}

	public String getNote() {
		return note;
	}

	public float getValue() {
		return value;
	}

	public boolean isCreator() {
		return creator;
	}

	public void setCreator(boolean creator) {
		this.creator = creator;
	}

	public void setCreatorName(String creatorName) {
		this.creatorName = creatorName;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public void setValue(float value) {
		this.value = value;
	}
}
