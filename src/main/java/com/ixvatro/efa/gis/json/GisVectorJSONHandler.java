/*
 * Reads a JSON array of GIS objects as a stream into Street or Area instances. Each one is added
 * to the caller's list and pushed to an optional live listener as soon as it is built. Each object
 * carries a type t, a label l, a coordinate string c and an attribute list a. abort only clears
 * the isActive flag, which requesting code reads after parsing to decide whether to report the
 * result.
 */
package com.ixvatro.efa.gis.json;

import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.gis.Area;
import com.ixvatro.efa.gis.GISObject;
import com.ixvatro.efa.gis.Street;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class GisVectorJSONHandler {

	private boolean isActive = true;

	private LiveUpdateListener liveListener;

	public void abort() {
		this.isActive = false;
	}

	protected LiveUpdateListener getLiveListener() {
		return liveListener;
	}

	public boolean isActive() {
		return isActive;
	}

	public void parseResponse(byte[] response, ArrayList<GISObject> results) {
		try {
			JsonFactory f = new JsonFactory();
			JsonParser jp = f.createJsonParser(response);
			parse(results,jp);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void parseResponse(InputStream in, ArrayList<GISObject> results) {
		try {
			JsonFactory f = new JsonFactory();
			JsonParser jp = f.createJsonParser(in);
			parse(results,jp);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	protected void parse(ArrayList<GISObject> results, JsonParser jp) throws IOException, JsonParseException {
		MessageDigest sha1;

		try {
			sha1 = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return;
		}

		// Consumes the opening START_ARRAY, so the loop below sees one START_OBJECT per item.
		jp.nextToken();
		while (jp.nextToken() != JsonToken.END_ARRAY) {
			Area newArea = new Area();
			HashMap<String,String> attributes = new HashMap<String, String>();
			String name = null;

			String tempType = null;
			String tempCoords = null;

			while (jp.nextToken() != JsonToken.END_OBJECT) {
				// Field names are matched exactly, and any other field is ignored.
				String fieldName = jp.getCurrentName();
				jp.nextToken();
				if (fieldName.equals("t")){
					tempType = jp.getText();
				}
				if (fieldName.equals("l")){
					name = jp.getText();
					if (name.equals("null")) // the text "null" stands for no name
						name = "";
				}
				if (fieldName.equals("c")){
					tempCoords = jp.getText(); //coords
				}
				if (fieldName.equals("a")){
					// attribute list of {"k": key, "v": value} objects
					String k = null;
					while (jp.nextToken() != JsonToken.END_ARRAY) {
						while (jp.nextToken() != JsonToken.END_OBJECT) {
							fieldName = jp.getCurrentName();
							jp.nextToken();
							// In each pair, "k" must come before its "v"; otherwise the value is
							// stored under the previous key, or under null.
							if (fieldName.equals("k"))	k = jp.getText();
							if (fieldName.equals("v")) {
								String v = jp.getText();
								attributes.put(k, v);
							}
						}
					}
				}
			}

			String value = tempType + ";" + name + ";" + tempCoords;
			GISObject gisObj = null;
			// Any type other than STREETNAME becomes an Area, and both kinds get a Route parsed
			// from the coordinate string.
			if (tempType.equals("STREETNAME")) {
				Street newStreet = new Street();
				newStreet.setRoute(new Route());
				Route.parseRoute(newStreet.getRoute(), tempCoords, 0); 
				gisObj = newStreet; 
			}
			else { 
				newArea.setRoute(new Route());
				Route.parseRoute(newArea.getRoute(), tempCoords, 0); 
				gisObj = newArea;
			}

			// The ID is the SHA-1 of "type;name;coords", so objects with the same type, name and
			// coordinates get the same ID. digest() resets the digest, so each object starts a
			// fresh hash.
			sha1.update(value.getBytes());

			byte[] sha1hash = sha1.digest();

			// The 20 digest bytes are decoded as ISO-8859-1, which maps each byte to its own char.
			String id = new String(sha1hash, "ISO-8859-1");
			gisObj.setID(id);
			gisObj.setName(name);
			gisObj.getAttributes().putAll(attributes);

			results.add(gisObj);

			// The listener is called once per object, after the object is already in results.
			if (liveListener != null) {
				liveListener.onContentUpdate(this, gisObj);
			}

		}
	}

	public void setLiveListener(LiveUpdateListener liveListener) {
		this.liveListener = liveListener;
	}

}
