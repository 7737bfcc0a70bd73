/*
 * Checks I18n texts in English: a known key is reported present and resolves to its text, an
 * unknown key is reported absent and resolves to the key itself, and getError(0) on an HTTP
 * request falls back to a generic message.
 */
package com.ixvatro.common.i18n;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixvatro.common.http.HttpGetRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class I18nTest {

	@Test
	public void textsComeFromTheLanguagesTableAndUnknownKeysStayKeys() {
		I18n.setLanguage("en");

		assertTrue(I18n.has("Error_Http5xx.Header"));
		assertEquals("Server error", I18n.get("Error_Http5xx.Header"));
		assertFalse(I18n.has("Ticket.Day_Pass"));
		assertEquals("Ticket.Day_Pass", I18n.get("Ticket.Day_Pass"));
		// every HTTP error gets a text, the unknown ones too
		assertEquals("The request failed. Please try again.", new HttpGetRequest(null).getError(0).getDescription());
	}
}
