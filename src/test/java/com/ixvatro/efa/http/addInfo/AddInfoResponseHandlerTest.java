/*
 * Parses a fixed XML document holding three notices through AddInfoResponseHandler. The notice
 * with an empty header is dropped, and the two kept notices carry their header, priority, provider
 * and concerned lines.
 */
package com.ixvatro.efa.http.addInfo;

import static org.junit.Assert.assertEquals;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.efa.basic.Note;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AddInfoResponseHandlerTest {

	@Test
	public void noticesWithAHeaderAreKeptWithTheirLines() throws Exception {
		// The language is set because a line given only by its transport type gets a localized
		// name, expected here as Bus.
		I18n.setLanguage("en");
		String xml = "<efa><now>2024-05-01T12:00:00</now>"
				+ "<no><he>Route 46A diverted</he><tx>Details</tx><pri>high</pri><sid>PROV</sid><li><nu>46A</nu><des>Airport</des></li></no>"
				+ "<no><he></he><tx>no header</tx></no>"
				+ "<no><he>Buses late</he><li><ty>5</ty></li></no></efa>";
		ArrayList<Note> notes = new ArrayList<Note>();
		HttpRequest.parseXmlResponse(xml.getBytes("ISO-8859-1"), new AddInfoResponseHandler(notes));

		// The middle notice, whose header is empty, is not kept.
		assertEquals(2, notes.size());
		Note diverted = notes.get(0);
		assertEquals("Route 46A diverted", diverted.getHeader());
		assertEquals("high", diverted.getPriority());
		assertEquals("PROV", diverted.getProvider());
		assertEquals("Airport", diverted.getConcernedLines().get(0).getDirection());
		// a line given only by its means of transport is named after it
		assertEquals("Bus", notes.get(1).getConcernedLines().get(0).getName());
	}
}
