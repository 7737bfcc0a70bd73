/*
 * SAX handler that turns each "p" element of a stop finder response into an Odv. A "p" start tag
 * creates the Odv. Each child's text is assigned when that child ends. The closing "p" adds the
 * Odv to the shared list if it has a name or a place name, then reports it to the listener.
 * startDocument clears the list, and endDocument logs match-quality statistics. After abort(),
 * every callback does nothing.
 */
package com.ixvatro.efa.http.point;

import android.util.Log;

import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.efa.basic.Odv;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class StopFinderResponseHandler extends DefaultHandler {

	/**
	 * Holds the name of the element that started most recently, and endElement branches on it. A
	 * parent's end tag therefore runs its last child's branch again, using the text collected
	 * since that child started.
	 */
	private String currentElement = "";
	private Odv currentOdv = null;
	private ArrayList<Odv> possibleMatches = null;
	/**
	 * Once set by abort(), this is never cleared, so the rest of the document is ignored.
	 */
	private boolean isAborting;
	private LiveUpdateListener listener  = null;
	private StopFinderRequest liveUpdateSource = null;
	private String innerText;
	private long begin;

	public StopFinderResponseHandler(ArrayList<Odv> possibleMatches, LiveUpdateListener listener, StopFinderRequest liveUpdateSource){
		this.possibleMatches = possibleMatches;
		this.listener = listener;
		this.liveUpdateSource = liveUpdateSource;

	}

	public void abort(){
		isAborting = true;
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		if (!isAborting){
		super.characters(ch, start, length);
		innerText = innerText + new String(ch, start, length);		
		}
	}



	@Override
	public void endDocument() throws SAXException {
		if (!isAborting){
		Log.d("Xml Parsing","Finished Xml parsing for STOP_FINDER");
		printResponseStats();

		super.endDocument();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (!isAborting){
		super.endElement(uri, localName, qName);
		if (currentOdv != null){

			if (currentElement.equals("n")){
				if (innerText != null) {
					// Replaces the $XINT$, $N$, $E$, $S$ and $W$ placeholders with localized
					// strings. The dollar signs are escaped because replaceAll takes a regex.
					String xint = I18n.get("CROSSING_SEPARATOR");
					innerText = innerText.replaceAll("\\$XINT\\$",xint);					
					
					String n = I18n.get("NORTH");
					innerText = innerText.replaceAll("\\$N\\$",n);
					String e = I18n.get("EAST");
					innerText = innerText.replaceAll("\\$E\\$",e);
					String s = I18n.get("SOUTH");
					innerText = innerText.replaceAll("\\$S\\$",s);
					String w = I18n.get("WEST");
					innerText = innerText.replaceAll("\\$W\\$",w);
				}
				// Any name that contains the unknown-point placeholder is replaced as a whole by
				// the localized "UnknownPoint" text.
				if (innerText.contains("$UNKNOWN_POINT$")) {
					currentOdv.setName(I18n.get("UnknownPoint"));
				} else {
					currentOdv.setName(innerText);					
				}
			}else if (currentElement.equals("ty")){
				currentOdv.setType(innerText);
			}else	if (currentElement.equals("stateless")){
				currentOdv.setStatelessID(innerText);
			}else	if (currentElement.equals("id")){
				currentOdv.setID(innerText);
			}else	if (currentElement.equals("omc")){
				// Integer.parseInt here, and for "pid" and "qal", throws on text that is not an
				// integer. StopFinderRequest catches that and keeps the matches already added.
				currentOdv.setOmc(Integer.parseInt(innerText));
			}else	if (currentElement.equals("pid")){
				currentOdv.setPlaceID(Integer.parseInt(innerText));	
			}else	if (currentElement.equals("pc")){
				currentOdv.setPlaceName(innerText);	
			}else	if (currentElement.equals("c")){
				// "10.5,48.1" sets x=10.5 and y=48.1. Text that does not split into exactly two
				// parts leaves the coordinates unchanged.
				String[] coords = innerText.split(",");
				if (coords.length == 2){
					currentOdv.setCoordX(Float.parseFloat(coords[0]));
					currentOdv.setCoordY(Float.parseFloat(coords[1]));
				}
			}else if (currentElement.equals("qal")){
				currentOdv.setMatchQuality(Integer.parseInt(innerText));
			}

			if (localName.equals("p")){

				//use the place name instead of an unknown point name
				if (currentOdv.getName().equals(I18n.get("UnknownPoint"))&& currentOdv.getPlaceName()!= null && currentOdv.getPlaceName().length() > 0 && !currentOdv.getPlaceName().equals(I18n.get("UnknownPoint"))){
					currentOdv.setName(currentOdv.getPlaceName());
				}

				
				//add result if name or location is defined
				if (currentOdv.getName() != null && currentOdv.getName().length() > 0 || currentOdv.getPlaceName() != null && currentOdv.getPlaceName().length() > 0){
					possibleMatches.add(currentOdv);		
					
					if (listener != null){
						try{					
							listener.onContentUpdate(liveUpdateSource, currentOdv);
							// currentOdv is cleared only when a listener is set and the callback
							// does not throw; otherwise the next "p" start replaces it.
							currentOdv = null;
						}catch (Exception e){
							e.printStackTrace();
						}
					}
				}

			}
		}
		}
	}

	public LiveUpdateListener getListener() {
		return listener;
	}

	/**
	 * Sums, minimum and maximum of match quality, with an integer average. Qualities 900, 700 and
	 * 650 log "650-900 (750)". An empty list logs min Integer.MAX_VALUE, max 0 and avg 0.
	 */
	protected void printResponseStats(){
		int avgMQ = 0;
		int maxMQ = 0;
		int minMQ = Integer.MAX_VALUE;

		for (Odv odv : possibleMatches){
			avgMQ = avgMQ + odv.getMatchQuality();
			if (odv.getMatchQuality() > maxMQ){
				maxMQ = odv.getMatchQuality();
			}
			if (odv.getMatchQuality() < minMQ){
				minMQ = odv.getMatchQuality();
			}			
		}
		
		if (possibleMatches.size() >0){
			avgMQ = avgMQ /possibleMatches.size();
		}
		Log.v("STOP_FINDER", "Match quality (min, max, avg): " + minMQ + "-" + maxMQ +  " (" + avgMQ + ")");	
	}

	public void setListener(LiveUpdateListener listener) {
		this.listener = listener;
	}

	@Override
	public void startDocument() throws SAXException {
		if (!isAborting){
		super.startDocument();
					
		// This list belongs to StopFinderRequest, so clearing it drops any matches from an earlier
		// response or retry.
		possibleMatches.clear();

		Log.d("Xml Parsing","Starting Xml parsing for STOP_FINDER");
		}
	}

	
	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		if (!isAborting){
		super.startElement(uri, localName, name, attributes);
		innerText = "";
		currentElement = localName;
		if (currentElement.equals("p")){
			currentOdv = new Odv();
			begin = System.currentTimeMillis();

		}
		}
	}

}
