package com.ixvatro.common.util.ui;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ixvatro.common.R;

/**
 * Helper class for UI generation and manipulation.
 * 
 */
public class UIHelper {

	/** Holds if UI debugging is active. */
	public static boolean UI_DEBUGGING_ENABLED = false;

	/**
	 * Converts a dp value to its equivelant pixel value.
	 * 
	 * @param dp
	 *            The value in density pixel.
	 * @param context
	 *            A valid context for accessing resources.
	 * @return The converted pixel value.
	 */
	public static float convertDpToPixel(float dp, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// DENSITY_DEFAULT is 160 dpi, so 10 dp on a 240 dpi screen gives 15 px.
		float px = dp * ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
		return px;
	}

	/**
	 * Converts a dp value to its equivelant pixel value.
	 * 
	 * @param dp
	 *            The value in density pixel.
	 * @param context
	 *            A valid context for accessing resources.
	 * @return The converted pixel value as an integer.
	 */
	public static int convertDpToPixelAsInt(float dp, Context context) {
		// The cast truncates toward zero, so 15.9 px becomes 15.
		return (int) convertDpToPixel(dp, context);
	}

	/**
	 * Converts a pixel value to its equivelant dp value.
	 * 
	 * @param px
	 *            The value in pixel.
	 * @param context
	 *            A valid context for accessing resources.
	 * @return The converted dp value.
	 */
	public static float convertPixelsToDp(float px, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// Inverse of convertDpToPixel: 15 px at 240 dpi gives 10 dp.
		float dp = px / ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
		return dp;
	}

	/**
	 * Converts a pixel value to its equivelant dp value.
	 * 
	 * @param px
	 *            The value in pixel.
	 * @param context
	 *            A valid context for accessing resources.
	 * @return The converted dp value as an integer.
	 */
	public static int convertPixelsToDpAsInt(float px, Context context) {
		// Truncates like convertDpToPixelAsInt, so 9.7 dp becomes 9.
		return (int) convertPixelsToDp(px, context);
	}

	/**
	 * Tries to find an unused id within a given view group.
	 * 
	 * @param viewGroup
	 *            The parent view group to search for an id.
	 * @return An unused id.
	 */
	public static int findUnusedId(ViewGroup viewGroup) {
		// The pre-decrement runs before the first lookup, so the search starts at
		// Integer.MAX_VALUE - 1. Only views inside viewGroup are checked, so the id may still be
		// in use elsewhere in the window.
		int id = Integer.MAX_VALUE;
		while (viewGroup.findViewById(--id) != null) {
		}
		return id;
	}

	/**
	 * 
	 * @param context The context to create the image view.
	 * @return A separator view with specified color.
	 */
	public static ImageView generateSeparatorView(Context context) {
		ImageView separatorView = new ImageView(context);
		// Height is fixed at 1 px on every density and is not converted from dp.
		separatorView.setMinimumHeight(1);
		separatorView.setMaxHeight(1);
		separatorView.setBackgroundColor(context.getResources().getColor(R.color.separator_view_background_color));
		return separatorView;
	}

	/**
	 * Creates layout params with match parent width and wrap content height
	 * 
	 * @return The generated layout params.
	 */
	public static LinearLayout.LayoutParams generateLLParamsMatchParentWrapContent() {
		return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Creates layout params with wrap content width and match parent height
	 * 
	 * @return The generated layout params.
	 */
	public static LinearLayout.LayoutParams generateLLParamsWrapContentMatchParent() {
		return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	/**
	 * Generates a layout params with width and height set to match parent
	 * 
	 * @return The generated layout params.
	 */
	public static RelativeLayout.LayoutParams generateRLParamsMatchParentMatchParent() {
		return new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	/**
	 * Generates a layout params with width to match parent and height to wrap
	 * content
	 * 
	 * @return The generated layout params.
	 */
	public static RelativeLayout.LayoutParams generateRLParamsMatchParentWarpContent() {
		return new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}
	
	/**
	 * Generates a layout params with width and height set to wrap content
	 * 
	 * @return The generated layout params.
	 */
	public static RelativeLayout.LayoutParams generateRLParamsWrapContentWarpContent() {
		return new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}
}
