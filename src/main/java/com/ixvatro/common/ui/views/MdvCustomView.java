package com.ixvatro.common.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public abstract class MdvCustomView extends View {

	private boolean isTouched;
	/**
	 * ARGB colour with partial alpha, so the highlight tints the content instead of hiding it.
	 */
	private int backgroundColorWhileBeingTouched = 0x44888888;
	
	private boolean defaultAndroidTouchBehaviour = false;
	
	
	public MdvCustomView(Context context) {
		super(context);
	}

	public MdvCustomView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MdvCustomView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Unless the default Android touch behaviour is enabled, tracks whether the view is
	 * currently touched so that it can be highlighted.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// In custom mode this stays true so the view keeps receiving MOVE and UP after DOWN.
		boolean result = true;
		if(defaultAndroidTouchBehaviour){
			result = super.onTouchEvent(event);
		} else{
			// Only DOWN and MOVE count as touched; UP, CANCEL and any other action clear the
			// highlight.
			if(event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE)
				isTouched = true;
			else
				isTouched = false;
			postInvalidate();
			
			// Still called so click handling works, but its result is ignored in this mode.
			super.onTouchEvent(event);
		}
		
		return result;
	}
	
	/**
	 * convenience method for drawLine(canvas, text, paint, xpos, ypos, maxwidth, false)
	 * 
	 * @param canvas the canvas on which to draw
	 * @param text the text to draw
	 * @param paint the details for the text to draw
	 * @param xpos the x position of the text to draw
	 * @param ypos the y position of the text to draw
	 * @param maxWidth the maximum width the text may reach
	 * 
	 * @return a boolean indicating whether the text was drawn (true) or not (false), if it did not fit
	 */
	protected boolean drawLine(Canvas canvas, String text, Paint paint, int xpos, int ypos, int maxWidth) {
		return drawLine(canvas, text, paint, xpos, ypos, maxWidth, false);
	}
	
	/**
	 * Draws the given text on the canvas at the defined xpos and ypos, but only if the text is short enough to 
	 * stay within the given maxWidth.
	 * 
	 * @param canvas the canvas on which to draw
	 * @param text the text to draw
	 * @param paint the details for the text to draw
	 * @param xpos the x position of the text to draw
	 * @param ypos the y position of the text to draw
	 * @param maxWidth the maximum width the text may reach
	 * @param forceDraw indicates, whether the text should if necessary, overdraw the maxWidth
	 * 
	 * @return a boolean indicating whether the text was drawn (true) or not (false), if it did not fit
	 */
	protected boolean drawLine(Canvas canvas, String text, Paint paint, int xpos, int ypos, int maxWidth, boolean forceDraw) {
		boolean drawOk = true;
		int length = (int)paint.measureText(text);

		// maxWidth is an absolute right edge, not a width from xpos, e.g. xpos 10 with text 85
		// wide fits a maxWidth of 100 since 95 <= 100.
		if (forceDraw || xpos + length <= maxWidth) {
			// A null canvas lets callers test whether text fits without drawing it.
			if (canvas != null)
				canvas.drawText(text , xpos, ypos, paint);
		} else {
			drawOk = false;
		}

		return drawOk;
	}
	
	/**
	 * Highlights the view while it is being touched.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(isTouched){
			// Drawn after the base drawing, so subclasses that draw after calling super put their
			// content over the highlight.
			canvas.drawColor(backgroundColorWhileBeingTouched);
		}
	}

	public boolean isDefaultAndroidTouchBehaviour() {
		return defaultAndroidTouchBehaviour;
	}

	public void setDefaultAndroidTouchBehaviour(boolean defaultTouchBehaviour) {
		this.defaultAndroidTouchBehaviour = defaultTouchBehaviour;
	}
}
