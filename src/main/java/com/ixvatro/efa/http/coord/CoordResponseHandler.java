/*
 * SAX callbacks that turn each "p" element of a coordinate answer into an Odv. startElement clears
 * the text buffer and opens either a new Odv or an attribute pair. characters collects text, and
 * endElement reads the trimmed text and routes it by local name into the open Odv. The callbacks
 * share currentOdv, inAttribute and innerText, so they rely on the parser's document order.
 */
package com.ixvatro.efa.http.coord;

import android.content.Context;
import android.graphics.Bitmap;

import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Odv;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses the answer to an XML_COORD_REQUEST: one Odv per "p" element, with the stop finder's
 * fields "n" (name), "ty" (type), "id", "pc" (place) and "c" ("x,y"), "mot" (a stop's major means
 * of transport), and its attributes as "attrs/attr/n" and "attrs/attr/v" pairs (such as
 * POI_DRAW_CLASS). The wrapping elements are free:
 * {@code <efa><ci><p><n>Central</n><ty>stop</ty><id>1001</id><c>101000,201000</c><mot>5</mot></p></ci></efa>}.
 * Each object is added to foundMatches and reported at once to the request and to the live
 * listener. After abort() every callback does nothing.
 */
public class CoordResponseHandler extends DefaultHandler {

    /**
     * The caller's list; this handler only appends to it, in the order the "p" elements close.
     */
    private final ArrayList<Odv> foundMatches;
    private final LiveUpdateListener request;
    private final Context context;
    private LiveUpdateListener liveListener = null;
    /**
     * Set by abort() and never cleared, so one aborted handler stays inert for the rest of the
     * parse.
     */
    private boolean isAborting = false;

    /**
     * Non-null only between a "p" start and its end; endElement returns early while it is null, so
     * fields outside a "p" are dropped.
     */
    private Odv currentOdv = null;
    /**
     * While true, "n" and "v" fill the attribute pair rather than the Odv's name:
     * <attr><n>POI_DRAW_CLASS</n><v>Bus</v></attr> stores POI_DRAW_CLASS=Bus.
     */
    private boolean inAttribute = false;
    private String attributeName = null;
    private String attributeValue = null;
    /**
     * Emptied at each start tag and each handled end tag, so it holds only the text read since the
     * last tag.
     */
    private final StringBuilder innerText = new StringBuilder();

    public CoordResponseHandler(ArrayList<Odv> foundMatches, LiveUpdateListener request, Context context) {
        this.foundMatches = foundMatches;
        this.request = request;
        this.context = context;
    }

    public void setLiveListener(LiveUpdateListener liveListener) {
        this.liveListener = liveListener;
    }

    public boolean isActive() {
        return !isAborting;
    }

    public void abort() {
        isAborting = true;
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // A parser may split one text node over several calls, so the chunks are appended rather
        // than replacing each other.
        if (!isAborting) innerText.append(ch, start, length);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        if (isAborting) return;
        // Clearing here keeps whitespace between a parent's tags out of the child's text.
        innerText.setLength(0);
        if (localName.equals("p")) {
            currentOdv = new Odv();
        } else if (localName.equals("attr")) {
            inAttribute = true;
            attributeName = null;
            attributeValue = null;
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (isAborting || currentOdv == null) return;
        String text = innerText.toString().trim();
        if (inAttribute) {
            if (localName.equals("n")) {
                attributeName = text;
            } else if (localName.equals("v")) {
                attributeValue = text;
            } else if (localName.equals("attr")) {
                inAttribute = false;
                // An attr that lacks its n or its v is dropped.
                if (attributeName != null && attributeValue != null)
                    currentOdv.getAttributes().put(attributeName, attributeValue);
            }
        } else if (localName.equals("n")) {
            currentOdv.setName(text);
        } else if (localName.equals("ty")) {
            currentOdv.setType(text);
        } else if (localName.equals("id")) {
            currentOdv.setID(text);
        } else if (localName.equals("pc")) {
            currentOdv.setPlaceName(text);
        } else if (localName.equals("mot")) {
            // Integer.parseInt throws NumberFormatException on empty or non-numeric text, and that
            // ends the parse.
            currentOdv.setMajorMot(Integer.parseInt(text));
        } else if (localName.equals("c")) {
            // "101000,201000" gives x 101000.0 and y 201000.0; any other number of parts leaves
            // the coordinates untouched.
            String[] coords = text.split(",");
            if (coords.length == 2) {
                currentOdv.setCoordX(Double.parseDouble(coords[0]));
                currentOdv.setCoordY(Double.parseDouble(coords[1]));
            }
        } else if (localName.equals("p")) {
            Object drawClass = currentOdv.getAttributes().get("POI_DRAW_CLASS");
            if (context != null && drawClass != null) {
                // The icon name comes from the draw class in lower case, so "Bus" looks up
                // "poi_bus"; with no such image the Odv keeps its icon.
                Bitmap icon = ImageHelper.getBitmap(context, "poi_" + drawClass.toString().toLowerCase());
                if (icon != null) currentOdv.setIcon(icon);
            }
            Odv odv = currentOdv;
            // Cleared before the callbacks run, so later elements are ignored until the next "p"
            // starts.
            currentOdv = null;
            foundMatches.add(odv);
            // The handler passes itself as the source, so a listener can call abort() on it.
            if (request != null) request.onContentUpdate(this, odv);
            if (liveListener != null) liveListener.onContentUpdate(this, odv);
        }
        innerText.setLength(0);
    }
}
