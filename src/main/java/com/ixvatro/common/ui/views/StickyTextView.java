/*
 * A TextView whose setText(text, isSticky) can hold the shown text for stickyDuration
 * milliseconds. Texts set during that time are only stored, and when the delay runs out the last
 * stored one is shown.
 */
package com.ixvatro.common.ui.views;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.TextView;

public class StickyTextView extends TextView {
	
	long stickyDuration = 50000;

	boolean inStickyMode = false;
	private CharSequence lastText;
	
	Handler handler = new Handler();
	
	public StickyTextView(Context context) {
		super(context);
	}

	public StickyTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public StickyTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	Runnable stickyRunnable = new Runnable() {
		@Override
		public void run() {
			// after the sticky duration actually set the text
			StickyTextView.this.setText(lastText);
			inStickyMode = false;
		}
	};
	
	public void setText(CharSequence text, boolean isSticky){
		if(inStickyMode){
			// we are currently sticky, thus the provided text is stored and shown once the sticky duration is over
			this.lastText = text;
		} else{
			this.lastText = text;
			this.setText(text);
		}
		
		if(isSticky){
			inStickyMode = true;
			// Removing the pending runnable first leaves at most one timer, so each sticky call
			// restarts the full period, 50000 ms by default.
			handler.removeCallbacks(this.stickyRunnable);
			handler.postDelayed(this.stickyRunnable, stickyDuration);
		}
	}
	
	public void setText(int resId, boolean isSticky){
		String text = getContext().getString(resId);
		
		this.setText(text, isSticky);
	}

	public long getStickyDuration() {
		return stickyDuration;
	}

	public void setStickyDuration(long stickyDuration) {
		// Applies from the next sticky call on; a timer already posted keeps its delay.
		this.stickyDuration = stickyDuration;
	}
}
