/*
 * Keeps the activation uid, while the base class records any error; getUid returns null if the
 * response holds no uid element.
 */
package com.ixvatro.efa.ticketing.HandyTicketDE.requests;

import org.xml.sax.SAXException;

/** Reads the uid handed out on activation: {@code <uid>...</uid>}. */
public class ActivateUserResponseHandler extends HandyTicketDEDefaultHandler {
	private String uid = null;

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);
		if (localName.equals("uid")) {
			uid = getCurrentValue();
		}
	}

	public String getUid() {
		return uid;
	}
}
