/*
 * Requests GIS vector objects around a location through the coordinate request, asking for street
 * names, POI areas and GIS areas with no object limit. When the response arrives, a
 * GISVectorResponseHandler parses it into foundObjects and forwards live updates. The HTTP
 * listener is told afterwards.
 */
package com.ixvatro.efa.gis.http;

import android.content.Context;
import android.util.Log;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.gis.GISObject;
import com.ixvatro.efa.http.coord.CoordRequest;

import java.util.ArrayList;

public class GISVectorRequest extends CoordRequest implements IHttpListener, LiveUpdateListener {

	private final ArrayList<GISObject> foundObjects = new ArrayList<GISObject>();
	private GISVectorResponseHandler handler;

	public GISVectorRequest(Odv odv, int areaSizeForMapRead,
			IHttpListener listener, Context context) {
		super(odv, areaSizeForMapRead, listener, context);
		// CoordRequest keeps its listener to itself; onResponseReceived tells getHttpListener().
		setHttpListener(listener);
		addFilter("STREETNAME");
		addFilter("POI_AREA");
		addFilter("GIS_AREA");
		setMaxObjectNum(Integer.MAX_VALUE);
	}

	public GISVectorRequest(Odv odv, int areaSizeForMapRead,
			String drawClassesLines, String drawClassesAreas,
			IHttpListener listener, Context context) {
		super(odv, areaSizeForMapRead, listener, context);
		// CoordRequest keeps its listener to itself; onResponseReceived tells getHttpListener().
		setHttpListener(listener);
		// The line draw classes limit only STREETNAME, while both area filters share the same area
		// class list.
		addFilter("STREETNAME", drawClassesLines);
		addFilter("POI_AREA", drawClassesAreas);
		addFilter("GIS_AREA", drawClassesAreas);
		setMaxObjectNum(Integer.MAX_VALUE);		
	}

	@Override
	public void onResponseReceived(HttpRequest request) {
		if (isActive()) {
			// A new handler is created per response, and it collects into the same foundObjects
			// list this request owns.
			handler = new GISVectorResponseHandler(foundObjects, this); 
			handler.setLiveListener(getLiveListener());
			long begin = System.currentTimeMillis();
			// A parse failure is caught here. Objects parsed before it stay in foundObjects, and
			// the listener is still called if the handler reports itself active.
			try {
				parseXmlResponse(request.getInputStream(), handler); 
			}	
			catch (Exception ex) {
			}			
			long delta = System.currentTimeMillis() - begin;
			Log.v("GISVector HTTP","Parsing took "+delta+"ms.");
			if (handler.isActive()) {
				if (getHttpListener() != null) {
					getHttpListener().onResponseReceived(this);
				}
			}
		}		
	}

}
