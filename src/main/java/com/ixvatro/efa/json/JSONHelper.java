/*
 * Walks a Trip's partial trips and builds one JSON object per leg. For each leg it adds line
 * fields, origin and destination through odvToJSON, the route as coordinate pairs and the turn
 * instructions. The legs go under "partialTrips" next to the session and request ids. Any
 * JSONException from org.json is passed up to the caller.
 */
package com.ixvatro.efa.json;

import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TurnInstruction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes trips as JSON (HERMES keeps such dumps of the trips it guided).
 */
public class JSONHelper {

	/**
	 * The trip with its legs: line, stops with planned and real times, route points and turn
	 * instructions.
	 */
	public static JSONObject tripToJSON(Trip trip) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("sessionID", trip.getSessionId());
		json.put("requestID", trip.getRequestId());
		JSONArray legs = new JSONArray();
		for (PartialTrip pt : trip.getPartialTrips()) {
			JSONObject leg = new JSONObject();
			leg.put("mot", pt.getMot());
			leg.put("lineName", pt.getLineName());
			leg.put("longLineName", pt.getLongLineName());
			leg.put("towards", pt.getTowardsText());
			leg.put("lineID", pt.getLineID());
			leg.put("origin", odvToJSON(pt.getOrigin()));
			leg.put("destination", odvToJSON(pt.getDestination()));
			JSONArray route = new JSONArray();
			// A leg without a route still gets a "route" key holding an empty array.
			if (pt.getRoute() != null) {
				for (RoutePoint p : pt.getRoute().getPoints()) {
					// Each point becomes a two-element array [x, y].
					route.put(new JSONArray().put(p.getX()).put(p.getY()));
				}
			}
			leg.put("route", route);
			JSONArray instructions = new JSONArray();
			for (TurnInstruction ti : pt.getTurnInstructions()) {
				JSONObject i = new JSONObject();
				i.put("action", ti.getAction());
				i.put("distance", ti.getDistance());
				i.put("location", ti.getLocationName());
				i.put("x", ti.getX());
				i.put("y", ti.getY());
				instructions.put(i);
			}
			leg.put("turnInstructions", instructions);
			legs.put(leg);
		}
		json.put("partialTrips", legs);
		return json;
	}

	private static JSONObject odvToJSON(Odv odv) throws JSONException {
		JSONObject json = new JSONObject();
		// A null odv still yields an empty object, so the "origin" or "destination" key is always
		// present.
		if (odv != null) {
			json.put("id", odv.getID());
			// org.json's put removes the key when the value is null, so a stop without a name has
			// no "name" key.
			json.put("name", odv.getName());
			json.put("x", odv.getCoordX());
			json.put("y", odv.getCoordY());
			json.put("mapName", odv.getMapName());
			json.put("plannedTime", odv.getPlannedTime());
			json.put("realTime", odv.getRealTime());
		}
		return json;
	}
}
