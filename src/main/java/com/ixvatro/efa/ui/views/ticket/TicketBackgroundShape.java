package com.ixvatro.efa.ui.views.ticket;

import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;

/**
 * Plain filled background of the selected ticket row.
 */
public class TicketBackgroundShape extends ShapeDrawable {

	public TicketBackgroundShape(int color) {
		super(new RectShape());
		getPaint().setColor(color);
	}
}
