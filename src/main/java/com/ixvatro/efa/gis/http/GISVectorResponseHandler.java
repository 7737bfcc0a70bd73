package com.ixvatro.efa.gis.http;

import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.gis.Area;
import com.ixvatro.efa.gis.GISObject;
import com.ixvatro.efa.gis.Street;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses the GIS objects of an XML_COORD_REQUEST answer, in the vocabulary of CoordResponseHandler:
 * one object per "p" with "n" (name), "ty" (type), "id", "c" (the outline or course as
 * "x,y x,y ...") and "attrs/attr/n" + "attrs/attr/v" pairs (such as GIS_DRAW_CLASS). Type
 * STREETNAME gives a Street, any other type an Area. Each object is added to the results and
 * reported to the live listener. After abort() every callback does nothing.
 */
public class GISVectorResponseHandler extends DefaultHandler {

	private final ArrayList<GISObject> results;
	private final GISVectorRequest request;
	private LiveUpdateListener liveListener = null;
	private boolean active = true;

	private String name;
	private String type;
	private String id;
	private String coords;
	private final HashMap<String, String> attributes = new HashMap<String, String>();
	private boolean inObject = false;
	private boolean inAttribute = false;
	private String attributeName;
	private String attributeValue;
	private final StringBuilder innerText = new StringBuilder();

	public GISVectorResponseHandler(ArrayList<GISObject> results, GISVectorRequest request) {
		this.results = results;
		this.request = request;
	}

	public void abort() {
		active = false;
	}

	public boolean isActive() {
		return active;
	}

	public void setLiveListener(LiveUpdateListener liveListener) {
		this.liveListener = liveListener;
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		if (active) innerText.append(ch, start, length);
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		if (!active) return;
		innerText.setLength(0);
		if (localName.equals("p")) {
			inObject = true;
			name = "";
			type = null;
			id = null;
			coords = null;
			attributes.clear();
		} else if (localName.equals("attr")) {
			inAttribute = true;
			attributeName = null;
			attributeValue = null;
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (!active || !inObject) return;
		String text = innerText.toString().trim();
		innerText.setLength(0);
		if (inAttribute) {
			if (localName.equals("n")) {
				attributeName = text;
			} else if (localName.equals("v")) {
				attributeValue = text;
			} else if (localName.equals("attr")) {
				inAttribute = false;
				if (attributeName != null && attributeValue != null)
					attributes.put(attributeName, attributeValue);
			}
		} else if (localName.equals("n")) {
			name = text;
		} else if (localName.equals("ty")) {
			type = text;
		} else if (localName.equals("id")) {
			id = text;
		} else if (localName.equals("c")) {
			coords = text;
		} else if (localName.equals("p")) {
			inObject = false;
			GISObject object = "STREETNAME".equals(type) ? new Street() : new Area();
			object.setID(id);
			object.setName(name);
			object.getAttributes().putAll(attributes);
			object.setRoute(new Route());
			if (coords != null)
				Route.parseRoute(object.getRoute(), coords, 0);
			results.add(object);
			if (liveListener != null) liveListener.onContentUpdate(this, object);
		}
	}
}
