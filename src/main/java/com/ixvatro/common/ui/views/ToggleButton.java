package com.ixvatro.common.ui.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's two-state button (the trips tab keeps a field of this type).
 */
public class ToggleButton extends android.widget.ToggleButton {

	public ToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
