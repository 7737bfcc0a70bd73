package com.ixvatro.efa.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * An icon with a name beside it, such as a line's symbol and its number.
 */
public class ImageWithNameView extends LinearLayout {
	private final ImageView image;
	private final TextView name;

	public ImageWithNameView(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		image = new ImageView(context);
		name = new TextView(context);
		name.setPadding(2, 0, 4, 0);
		addView(image);
		addView(name);
	}

	/** A missing icon leaves only the name. */
	public void setLine(Bitmap icon, String lineName) {
		image.setImageBitmap(icon);
		image.setVisibility(icon != null ? VISIBLE : GONE);
		name.setText(lineName);
	}
}
