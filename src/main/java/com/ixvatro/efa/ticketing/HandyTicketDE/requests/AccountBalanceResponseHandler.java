/*
 * Keeps the balance text exactly as the server formats it, while the base class still records any
 * error; the result stays null if no kontostand element arrives.
 */
package com.ixvatro.efa.ticketing.HandyTicketDE.requests;

import org.xml.sax.SAXException;

/** Reads the formatted account balance: {@code <kontostand>12,50 EUR</kontostand>}. */
public class AccountBalanceResponseHandler extends HandyTicketDEDefaultHandler {
	private String accountBalance = null;

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);
		if (localName.equals("kontostand")) {
			accountBalance = getCurrentValue();
		}
	}

	public String getAccountBalance() {
		return accountBalance;
	}
}
