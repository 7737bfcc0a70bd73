package com.ixvatro.efa.ticketing.HandyTicketDE.requests;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base handler of the HandyTicketDE responses. It collects the text of the element just ended
 * and the error a process reports: {@code <fehler><nr>402</nr><text>...</text></fehler>}. An error
 * code of -1 means the process succeeded.
 */
public class HandyTicketDEDefaultHandler extends DefaultHandler {
	private static final String TAG_ERROR = "fehler";
	private static final String TAG_ERROR_CODE = "nr";
	private static final String TAG_ERROR_TEXT = "text";

	private StringBuilder buffer = new StringBuilder();
	private boolean inError = false;
	private int errorCode = -1;
	private String error = null;

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		buffer = new StringBuilder();
		if (localName.equals(TAG_ERROR)) {
			inError = true;
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (localName.equals(TAG_ERROR)) {
			inError = false;
		} else if (inError && localName.equals(TAG_ERROR_CODE)) {
			try {
				errorCode = Integer.parseInt(getCurrentValue());
			} catch (NumberFormatException e) {
				throw new SAXException("Illegal error code: " + getCurrentValue());
			}
		} else if (inError && localName.equals(TAG_ERROR_TEXT)) {
			error = getCurrentValue();
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		buffer.append(ch, start, length);
	}

	/** text of the element just ended */
	protected String getCurrentValue() {
		return buffer.toString().trim();
	}

	/** the current value as a fare; a decimal comma is accepted */
	protected float parseFare() {
		return Float.parseFloat(getCurrentValue().replace(",", "."));
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getError() {
		return error;
	}
}
