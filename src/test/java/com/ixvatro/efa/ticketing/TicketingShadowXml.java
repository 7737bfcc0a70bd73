package com.ixvatro.efa.ticketing;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Test host only: Robolectric has no native Expat, which android.util.Xml.parse uses on a device,
 * so the ticketing tests parse with the JDK's SAX parser, both from a stream in the given encoding
 * (the asset loader) and from a string (the HandyTicketDE responses).
 */
@Implements(Xml.class)
public class TicketingShadowXml {
	@Implementation
	protected static void parse(InputStream in, Xml.Encoding encoding, ContentHandler handler) throws IOException, SAXException {
		parse(new InputSource(new InputStreamReader(in, encoding.name().replace('_', '-'))), handler);
	}

	@Implementation
	protected static void parse(String xml, ContentHandler handler) throws SAXException {
		try {
			parse(new InputSource(new StringReader(xml)), handler);
		} catch (IOException e) {
			throw new SAXException(e);
		}
	}

	private static void parse(InputSource source, ContentHandler handler) throws IOException, SAXException {
		try {
			SAXParserFactory factory = SAXParserFactory.newDefaultInstance();
			factory.setNamespaceAware(true);
			XMLReader reader = factory.newSAXParser().getXMLReader();
			reader.setContentHandler(handler);
			reader.parse(source);
		} catch (ParserConfigurationException e) {
			throw new SAXException(e);
		}
	}
}
