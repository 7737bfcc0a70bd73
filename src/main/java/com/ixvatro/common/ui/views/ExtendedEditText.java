/*
 * An EditText with one right-hand compound drawable: either a caller-set action icon or, while
 * focused and non-empty, a clear icon. The drawables are recomputed after every text change, focus
 * change and action toggle. A touch near the right edge can clear the text. beforeTouchEvent runs
 * the action on a press in the rightmost 70 pixels, but this class's own touch handling never
 * calls it.
 */
package com.ixvatro.common.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.ixvatro.common.R;
import com.ixvatro.common.util.ImageHelper;

public class ExtendedEditText extends EditText{

	private boolean isActionShown;
	private Runnable action;
	private int leftDrawable = 0;
	private int rightDrawable = 0;
	private int actionDrawable;
	
	private Bitmap clearImage;
	
	public ExtendedEditText(final Context context) {
		super(context);
		init();
	}

	public ExtendedEditText(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public ExtendedEditText(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Returns true for any event in the rightmost 70 pixels while the action is shown, except an
	 * ACTION_DOWN with no action set. On a 400-pixel-wide field, x 331 is inside the zone and x
	 * 330 is not.
	 */
	public boolean beforeTouchEvent(MotionEvent event) {
		if(!isActionShown || event.getX()<=this.getWidth()-70)
			return false;
		
		if(event.getAction()!=MotionEvent.ACTION_DOWN)
			return true;
		
		if(action!=null){
			action.run();
			postInvalidate();
			return true;
		}
		
		return false;
	}

	protected void init() {
		// Loaded before updateDrawables and before any touch, since onTouchEvent measures its
		// touch area from this bitmap's width.
		clearImage = ImageHelper.getBitmap(getContext(), "textbox_clear");
		updateDrawables();
		
		addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				updateDrawables();
			}

			@Override
			public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {	}

			@Override
			public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {}
			
		});
	}

	@Override
	protected void onFocusChanged(final boolean focused, final int direction, final Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		
		updateDrawables();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The touch area is the clear icon's width plus 20 pixels from the right edge. ACTION_DOWN
		// there clears the text while the clear icon is shown, and the text watcher then removes
		// the icon. A touch anywhere else hides the action.
		if (event.getX() + 20 > this.getWidth() - clearImage.getWidth()) {
			// While the action is shown, the touch is consumed here without reaching super, so the
			// text is not cleared.
			if (isActionShown)
				return true;
			if (event.getAction() == MotionEvent.ACTION_DOWN && hasFocus() && getText().length() > 0) {
				this.setText("");
			}
		} else
			setActionShown(false);
		postInvalidate();
		return super.onTouchEvent(event);
	}

	public void setAction(int backgroundId, Runnable myAction) {
		actionDrawable = backgroundId;
		action = myAction;
		setActionShown(true);
	}

	public void setActionShown(boolean isActionShown) {
		this.isActionShown = isActionShown;
		updateDrawables();
	}
	
	protected void updateDrawables(){
		leftDrawable = 0;
		rightDrawable = 0;
		
		// The action icon wins over the clear icon; with neither, resource id 0 leaves the right
		// side without a drawable.
		if(isActionShown)
			rightDrawable = actionDrawable;
		else if(hasFocus() && getText().length()>0)
			rightDrawable = R.drawable.textbox_clear;
		
		setCompoundDrawablesWithIntrinsicBounds(leftDrawable, 0, rightDrawable, 0);
	}
}
