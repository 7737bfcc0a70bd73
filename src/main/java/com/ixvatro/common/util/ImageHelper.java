/*
 * Loads drawables by resource name from the package named in PACKAGE and caches their bitmaps in a
 * static map, so repeated lookups return the same Bitmap until clearImage removes it. getLineIcon
 * tries a line-specific name first, then a mot-and-net name, then the plain mot icon, all through
 * that cache. desaturateBitmap turns a bitmap grey in place.
 */
package com.ixvatro.common.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import java.util.HashMap;

public class ImageHelper {

	/**
	 * Failed lookups are not cached, so a missing name is looked up again on every call.
	 */
	private static HashMap<String, Bitmap> images = new HashMap<String, Bitmap>();

	/**
	 * Public and not final, so changing it changes every later lookup; cached entries stay keyed
	 * by the bare resource name.
	 */
	public static String PACKAGE = "com.ixvatro.companion";

	/**
	 * The bitmap has to be mutable, because setPixels writes the result back into it.
	 */
	public static void desaturateBitmap(Bitmap bitmap) {
		int[] allpixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(allpixels, 0, bitmap.getWidth(), 0, 0,
				bitmap.getWidth(), bitmap.getHeight());

		for (int i = 0; i < allpixels.length; i++) {
			int alpha = allpixels[i] & 0xFF000000;
			int red = (allpixels[i] & 0x00FF0000) >> 16;
			int green = (allpixels[i] & 0x0000FF00) >> 8;
			int blue = (allpixels[i] & 0x000000FF);

			// Plain mean of the three channels with alpha kept: red 200, green 100 and blue 0 give
			// grey 100 in all three channels.
			int avg = (red + green + blue) / 3;

			int grey = alpha + (avg << 16) + (avg << 8) + avg;
			allpixels[i] = grey;
		}

		bitmap.setPixels(allpixels, 0, bitmap.getWidth(), 0, 0,
				bitmap.getWidth(), bitmap.getHeight());
	}

	public static Bitmap getBitmap(Context context, String ressourceName) {
		Bitmap bm = null;
		if (images.containsKey(ressourceName)) {
			bm = images.get(ressourceName);
		} else {

			try {
				if (context.getResources() != null) {
					// getIdentifier returns 0 when no such drawable exists, which leaves bm null.
					int drawableId = context.getResources().getIdentifier(
							PACKAGE + ":drawable/" + ressourceName, null, null);
					if (drawableId != 0) {
						// A drawable that is not a BitmapDrawable throws ClassCastException here;
						// the catch below logs it as not found.
						BitmapDrawable d = ((BitmapDrawable) context
								.getResources().getDrawable(drawableId));
						if (d != null) {
							images.put(ressourceName, d.getBitmap());
							bm = d.getBitmap();
						}
					}
				}
			} catch (Exception e) {
				Log.w("ImageHelper", "Could not find image '" + ressourceName
						+ "'.");
			}
		}
		return bm;
	}

	public static void clearImage(String ressourceName) {
		if (images.containsKey(ressourceName)) {
			images.remove(ressourceName);
		}
	}

	public static Bitmap getLineIcon(Context context, String lineName,
									 String net, int mot) {
		String ressourceName;
		Bitmap b;

		// First try to get exact line icon
		ressourceName = "line_" + lineName.toLowerCase() + "_" + mot;
		ressourceName = ressourceName.replace(' ', '_');
		b = getBitmap(context, ressourceName);
		// if this did not work and we have a net
		if (b == null) {
			if (net != null) {
				// -> set ressource name to net
				ressourceName = "mot" + mot + "_" + net.toLowerCase();
				b = getBitmap(context, ressourceName);
				if (b != null) {
					return b;
				}
			}
			// -> else fall back to MOT view
			b = getMotIcon(context, mot);
		}

		return b;
	}

	protected static Bitmap getMotIcon(Context context, int mot) {
		String ressourceName = "mot" + mot;
		return getBitmap(context, ressourceName);
	}
}
