package com.ixvatro.common.util;

import java.util.Locale;

/**
 * Helpers for showing positions and distances.
 */
public class LocationHelper {
	/**
	 * @param meters a distance in metres
	 * @return the distance in whole metres below 1000 m ("350 m"), else in km with one decimal
	 *         ("1.2 km")
	 */
	public static String distance2String(double meters) {
		if (meters < 1000)
			return Math.round(meters) + " m";
		return String.format(Locale.US, "%.1f km", meters / 1000);
	}
}
