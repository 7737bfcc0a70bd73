package com.ixvatro.common.util;

/**
 * The title and description of an HTTP request error, for showing to the user.
 */
public class MDVHttpRequestError {
	private final String title;
	private final String description;

	public MDVHttpRequestError(String title, String description) {
		this.title = title;
		this.description = description;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}
}
