/*
 * Ticket extension holding a drawable resource name, which the QR-code UI resolves to an image; it
 * is null until set.
 */
package com.ixvatro.efa.ticketing.mvgvendingmachine;

import com.ixvatro.efa.ticketing.TicketExtension;

public class MVGQRCodeTicketExtension extends TicketExtension {

	String drawableId = null;

	public String getDrawableId() {
		return drawableId;
	}

	public void setDrawableId(String drawableId) {
		this.drawableId = drawableId;
	}
}
