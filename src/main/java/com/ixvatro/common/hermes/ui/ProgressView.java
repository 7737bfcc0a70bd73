/*
 * Draws a stack of ten rounded boxes that fill from the bottom up in proportion to a progress
 * value clamped to 0..1. setProgress stores the value and schedules a redraw, and onDraw works out
 * from it how many boxes get the filled color.
 */
package com.ixvatro.common.hermes.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ProgressView extends View {

	private static final int PADDING = 1;
	private static final int NUMBER_OF_BOXES = 10;
	private float progress;
	int emptyBoxColor = 0xcc008dff;
	int filledBoxColor = 0xcc55fb55;
	
	public ProgressView(Context context) {
		super(context);
	}

	public ProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ProgressView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		float height = getHeight();
		float y = PADDING;
		float width = getWidth();
		// Nine 1px gaps separate the ten boxes, so the gaps come off the height before it is split
		// into boxes.
		float boxHeight = (height - PADDING * 9) / NUMBER_OF_BOXES;
		
		// Truncates, so a box fills only once its whole tenth is reached: 0.35 gives 3 and 0.99
		// gives 9.
		int scaledProgress = (int) (progress * NUMBER_OF_BOXES);
		
		
		for (int i = 0; i < NUMBER_OF_BOXES; i++) {
			Paint paint = new Paint();
			// Counting from the top, box i stays empty while 10 - i exceeds the filled count; with
			// 3 filled, boxes 7, 8 and 9 (the bottom three) take the filled color.
			if (NUMBER_OF_BOXES - i > scaledProgress) {
				paint.setColor(emptyBoxColor);
			} else {
				paint.setColor(filledBoxColor);
			}
			RectF rect = new RectF(PADDING, y, width, y + boxHeight);
			canvas.drawRoundRect(rect, 4, 4, paint);
			y += boxHeight + PADDING;
		}
	}

	public float getProgress() {
		return progress;
	}

	public void setProgress(float progress) {
		if (progress < 0) {
			progress = 0;
		}
		this.progress = progress > 1 ? 1 : progress;
		// postInvalidate schedules the redraw, so setProgress may be called from a background
		// thread.
		postInvalidate();
	}
}
