/*
 * Looks up nearby entrance and bus-point locations for a trip event and attaches those lying next
 * to its route. findEntrancesForTripEvent starts an asynchronous coordinate request filtered to
 * those two types. When the response arrives, CoordRequestListener copies the matches and passes
 * them to setFoundEntrances. That method compares each match against up to three route points at
 * or before the event's route index. The route point list is shared by the finder and every
 * listener it creates.
 */
package com.ixvatro.common.hermes;

import android.util.Log;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.http.coord.CoordRequest;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AdditionalEntrancesFinder {

    private final static String LOG_TAG = "AdditionalEntranceFinder";

	private final List<RoutePoint> routePoints;


	public AdditionalEntrancesFinder(List<RoutePoint> routePoints) {
		this.routePoints = routePoints;
	}


	/**
	 * Returns as soon as the request starts; entrances are added to attachTo later, when the
	 * listener gets the response.
	 */
	public void findEntrancesForTripEvent(Odv location, TripEvent attachTo) {
		CoordRequest coordRequest = new CoordRequest(location, 300,
				new CoordRequestListener(routePoints, attachTo), null);
		coordRequest.addFilter("ENTRANCE");
		coordRequest.addFilter("BUS_POINT");
		// Live updates are ignored, so only the final response handled by CoordRequestListener has
		// any effect.
		coordRequest.setLiveListener(new LiveUpdateListener() {

			@Override
			public void onContentUpdate(Object sender, Object data) {
			}
		});
		coordRequest.start();
	}


	protected void setFoundEntrances(List<Odv> result, TripEvent tripEvent) {
        Log.d(LOG_TAG, "tripEvent: " + tripEvent.toLongerString());
        for (Odv odv : result) {
            Log.d(LOG_TAG, "result: " + odv.toString());
        }
		int tripEventRouteIndex = tripEvent.getRoutePointIndex();
		// The index is reduced by i on each pass, so the offsets add up: index 5 checks 5, 4 and
		// 2, while index 2 checks 2 and 1 and then stops at -1.
		for (int i = 0; i < 3; i++) {
			tripEventRouteIndex -= i;
			if (tripEventRouteIndex < 0) {
				break;
			}
			RoutePoint rp = routePoints.get(tripEventRouteIndex);
			for (Iterator<Odv> iterator = result.iterator(); iterator.hasNext();) {
				Odv odv = iterator.next();
				double distance = odv.distanceTo((float) rp.getX(),
						(float) rp.getY());
				if (distance < 20) {
					// Adds the match only when the event location differs from the route point in
					// both X and Y.
					if ((tripEvent.getLocation().getCoordX() != rp.getX() && tripEvent
							.getLocation().getCoordY() != rp.getY())) {
						tripEvent.addEntrance(odv.copy());
                        Log.d(LOG_TAG, "Added, index,distance " + tripEventRouteIndex+ " " +distance+ " " + odv.toString());
                    }
				} else {
					Log.d(LOG_TAG, "index,distance " + tripEventRouteIndex + " " + distance + " " + odv.toString());
				}
			}
		}
	}

	class CoordRequestListener implements IHttpListener {

		private final List<RoutePoint> routePoints;
		private final TripEvent tripEvent;


		CoordRequestListener(List<RoutePoint> routePoints, TripEvent tripEvent) {
			this.routePoints = routePoints;
			this.tripEvent = tripEvent;
		}

		public void onResponseReceived(HttpRequest sender) {
			List<Odv> result = new ArrayList<Odv>();
			// If the sender is of another type, the list stays empty and nothing is attached,
			// though the event is still logged.
			if (sender instanceof CoordRequest) {
				for (Iterator<Odv> iter = ((CoordRequest) sender)
						.getFoundMatches().iterator(); iter.hasNext();) {
					result.add(iter.next().copy());
				}
			}
			setFoundEntrances(result, tripEvent);
		}

		public void onAborted(HttpRequest sender) {
		}

		public void onContentUpdate(HttpRequest sender) {
		}

	}

}
