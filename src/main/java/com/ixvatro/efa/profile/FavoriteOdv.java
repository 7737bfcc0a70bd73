/*
 * Extends a stop with a user label and a pinned flag, and can be built from a plain Odv by copying
 * its fields one by one.
 */
package com.ixvatro.efa.profile;

import com.ixvatro.efa.basic.Odv;

public class FavoriteOdv extends Odv {
	private boolean isPinned = false;
	private String label = null;

	public FavoriteOdv() {
		super();
	}

	/**
	 * Only the listed fields are copied; any others keep their defaults. The label starts as the
	 * stop's name and pinned starts false.
	 */
	public FavoriteOdv(Odv odv) {
		this.setCoords(odv.getCoordX(), odv.getCoordY());
		this.setID(odv.getID());
		this.setMapName(odv.getMapName());
		this.setName(odv.getName());
		this.setOmc(odv.getOmc());
		this.setPlaceID(odv.getPlaceID());
		this.setPlaceName(odv.getPlaceName());
		this.setPoolIndex(odv.getPoolIndex());
		this.setType(odv.getType());
		this.setLabel(odv.getName());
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
