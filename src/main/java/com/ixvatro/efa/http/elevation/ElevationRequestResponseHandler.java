/*
 * SAX handler that reads an elevation response. It collects the text of each element and stores
 * "n"/"v" element pairs as name and value in a map. It takes the text of "ur" straight into the
 * ElevationData. At endDocument, values under known names are parsed and copied into the
 * ElevationData, and the map is cleared.
 */
package com.ixvatro.efa.http.elevation;

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ElevationRequestResponseHandler extends DefaultHandler {

	String currentText;
	/**
	 * Maps pair names to values. The startElement parameter with the same name hides this field
	 * inside that method.
	 */
	HashMap<String, String> attributes = new HashMap<String, String>();
	private String attributeName;

	private String innerText;
	private ElevationData elevationData;
	
	
	public ElevationRequestResponseHandler(ElevationData elevationData){
		super();
		this.elevationData = elevationData;
	}
	

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);

		// Resetting at every start tag keeps innerText to the text read since the most recent
		// element began.
		innerText = "";
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);

		
		if (qName.equals("n")){
			// The name waits here until the next "v" element, so each value pairs with the latest
			// name before it.
			attributeName = innerText;
		}else if (qName.equals("v")){
			// A duplicate name overwrites the earlier value. A "v" with no "n" before it is stored
			// under a null key.
			attributes.put(attributeName, innerText);
		}else if (qName.equals("ur")){
			elevationData.setElevationUrl(innerText);
		}
		
	}
	
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		super.characters(ch, start, length);
		
		// SAX may deliver one element's text in several chunks, so they are appended rather than
		// assigned.
		innerText = innerText + new String(ch, start, length);		
	}
	
	
	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
		
		// Integer.parseInt throws NumberFormatException for text such as "345.0" or " 345", and
		// that ends parsing. The double fields below use Double.parseDouble, which accepts "345"
		// and "345.0".
		if (attributes.containsKey("pixelWidth")){
			elevationData.setPixelWidth(Integer.parseInt(attributes.get("pixelWidth")));
		}
		
		if (attributes.containsKey("pixelHeight")){
			elevationData.setPixelHeight(Integer.parseInt(attributes.get("pixelHeight")));
		}
	
		if (attributes.containsKey("Length")){
			elevationData.setLength(Double.parseDouble(attributes.get("Length")));
		}		
		if (attributes.containsKey("TotalUpwardMeters")){
			elevationData.setTotalUpwardMeters(Double.parseDouble(attributes.get("TotalUpwardMeters")));
		}		
		if (attributes.containsKey("TotalDownwardMeters")){
			elevationData.setTotalDownwardMeters(Double.parseDouble(attributes.get("TotalDownwardMeters")));
		}		
		if (attributes.containsKey("MaxHeightMeters")){
			elevationData.setMaxHeightMeters(Double.parseDouble(attributes.get("MaxHeightMeters")));
		}
		if (attributes.containsKey("MinHeightMeters")){
			elevationData.setMinHeightMeters(Double.parseDouble(attributes.get("MinHeightMeters")));
		}

		if (attributes.containsKey("MaxInclinePercent")){
			elevationData.setMaxInclinePercent(Double.parseDouble(attributes.get("MaxInclinePercent")));
		}
		if (attributes.containsKey("MaxDeclinePercent")){
			elevationData.setMaxDeclinePercent(Double.parseDouble(attributes.get("MaxDeclinePercent")));
		}

		if (attributes.containsKey("OrigHeightMeter")){
			elevationData.setOrigHeightMeter(Double.parseDouble(attributes.get("OrigHeightMeter")));
		}
		if (attributes.containsKey("DestHeightMeter")){
			elevationData.setDestHeightMeter(Double.parseDouble(attributes.get("DestHeightMeter")));
		}
		if (attributes.containsKey("TotalInclineMeter")){
			elevationData.setTotalInclineMeter(Double.parseDouble(attributes.get("TotalInclineMeter")));
		}
		if (attributes.containsKey("TotalDeclineMeters")){
			elevationData.setTotalDeclineMeters(Double.parseDouble(attributes.get("TotalDeclineMeters")));
		}

		
		
		if (attributes.containsKey("AddYAxisImage")){
			elevationData.setDdYAxisImage(attributes.get("AddYAxisImage"));
		}		
		if (attributes.containsKey("SmallElevationFile")){
			elevationData.setSmallElevationUrl(attributes.get("SmallElevationFile"));	
		}
		
		// Leaves the map empty for any later document parsed with this handler.
		attributes.clear();
	}

}
