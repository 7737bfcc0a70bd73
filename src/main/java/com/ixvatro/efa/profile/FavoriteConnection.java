package com.ixvatro.efa.profile;

import com.ixvatro.efa.basic.Odv;

/**
 * A saved trip of the favourites: origin and destination with the user's label.
 */
public class FavoriteConnection extends Connection {
	private boolean isPinned = false;
	private String label;

	public FavoriteConnection(Odv origin, Odv destination, String label) {
		super(origin, destination);
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	public boolean isPinned() {
		return isPinned;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setPinned(boolean isPinned) {
		this.isPinned = isPinned;
	}
}
