package com.ixvatro.efa.ticketing.HandyTicketDE;

import com.ixvatro.efa.ticketing.TicketExtension;

/**
 * The HandyTicketDE data of a purchased ticket: the server's ticket id and what an inspector
 * checks (barcode as Base64 image, security feature, inspector code, media, day code, signature).
 */
public class HandyTicketDETicketExtension extends TicketExtension {
	private static final long serialVersionUID = 1L;

	String ticketID;
	String barcode;
	String securityFeature;
	String ticketInspectorCode;
	String media;
	String dayCode;
	String signature;

	public String getTicketID() {
		return ticketID;
	}

	public void setTicketID(String ticketID) {
		this.ticketID = ticketID;
	}

	public String getBarcode() {
		return barcode;
	}

	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}

	public String getSecurityFeature() {
		return securityFeature;
	}

	public void setSecurityFeature(String securityFeature) {
		this.securityFeature = securityFeature;
	}

	public void setTicketInspectorCode(String ticketInspectorCode) {
		this.ticketInspectorCode = ticketInspectorCode;
	}

	public void setMedia(String media) {
		this.media = media;
	}

	public void setDayCode(String dayCode) {
		this.dayCode = dayCode;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}
}
