/*
 * Shows the locations of trip events as entrance points. On each draw, the points added by the
 * previous draw are removed through the inherited point list. The trip event set is then read from
 * GlobalDataManager, and a copy of each event's location is added with the entrance icon. The odvs
 * list carries those added points from one draw to the next.
 */
package com.ixvatro.common.map.layer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.ixvatro.common.hermes.Log;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.TripEvent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class SurroundingEntrancesLayer extends SurroundingPointsLayer
{
	private static final String LOG_TAG = "SurroundingEntancesLayer";

	/**
	 * Loaded once in the constructor. When it is null, the points keep whatever icon they already
	 * have.
	 */
	Bitmap icon = null;

	/**
	 * Points added by the last draw, kept so that the next draw can remove them.
	 */
	List<Odv> odvs = new ArrayList<Odv>();

	public SurroundingEntrancesLayer(Context context, MapConfiguration config, String allowedPOIClasses, String allowedFixpointClasses, int textStyle)
	{
		super(context, config, allowedPOIClasses, allowedFixpointClasses, textStyle, false);
		
		icon = ImageHelper.getBitmap(getContext(), "entrance");

		if (icon == null)
		{
			Log.d(LOG_TAG, "Warning: Icon is null.");
		}
	}

	@Override
	public void draw(Canvas canvas)
	{
		// Clearing first means locations whose events have left the set are no longer shown.
		for (Odv odv : odvs)
		{
			removePoint(odv);
		}
		odvs.clear();

		Set<TripEvent> tripEvents = (Set<TripEvent>) GlobalDataManager.getInstance().getGlobalValue("SurroundingEntrancesLayer.TripEvents");

		// With no set stored under this key, the layer shows no points.
		if (tripEvents != null)
		{
			Log.d(LOG_TAG, "#TripEvents: " + tripEvents.size());
			Iterator<TripEvent> iter = tripEvents.iterator();

			while (iter.hasNext())
			{
				TripEvent event = iter.next();

				// Events without a location are skipped.
				if (event.getLocation() != null)
				{
					Odv location = event.getLocation().copy();

					if (icon != null)
					{
						location.setIcon(icon);
					}

					odvs.add(location);

					addPoint(location);
				}
			}
		}
	}
}
