/*
 * Wraps a header view made of an icon, an editable text field and a horizontal container of action
 * views, all found by ID under one parent view. The constructor records the text field's
 * background and text and the icon's drawable as defaults, then calls clear(), which puts those
 * defaults back, disables the field and empties the container. The addAction overloads append
 * views to the container up to a fixed child limit. setTextEditable turns the field into an input
 * with one TextWatcher and restores the background that clear() removed. The padding and margin
 * setters only affect actions added after they are called.
 */
package com.ixvatro.common.util;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixvatro.common.R;

public class ActionBarController {
	private final View parent;
	private final ImageView imageView;
	private final EditText textView;
	private final LinearLayout actionContainer;

	private Drawable textBackground;
	private Drawable defaultIcon;
	
	private String defaultText = "";
	private TextWatcher textWatcher;
	/**
	 * Compared against the container's child count, which includes separator images, so with
	 * separators three actions fit: counts go 0, 2, 4, 6, and the fourth call sees 6 and is
	 * refused.
	 */
	private final int maxNumberOfActions = 5;
	private int actionPaddingLeft = 10;
	private int actionPaddingTop = 1;
	private int actionPaddingRight = 10;
	private int actionPaddingBottom = 1;
	private int actionMarginRight = 5;
	
	public ActionBarController(View parent, int iconViewID, int textViewID, int actionContainerID) {
		this.parent = parent;
		this.imageView =(ImageView) parent.findViewById(iconViewID);
		this.textView =(EditText) parent.findViewById(textViewID);
		this.actionContainer = (LinearLayout)parent.findViewById(actionContainerID);
		if (this.textView != null) {
			// Saved before clear() sets the background to null, so setTextEditable can give it
			// back later.
			this.textBackground = this.textView.getBackground();
			this.defaultText = this.textView.getText().toString();
		}
		this.defaultIcon = imageView.getDrawable();
		
		// Runs the same reset as a later clear() call, so a freshly built controller starts
		// disabled, without a hint and with no actions.
		clear();
	}

	public boolean addAction(View v) {
		// Integer.MIN_VALUE marks "no forced width", so this overload uses the default width of 70
		// and adds a separator.
		return addAction(v, Integer.MIN_VALUE, true);
	}
	
	public boolean addAction(View v, int forcedWidth, boolean addSeparator) {
		boolean result = false;
		if (actionContainer != null) {
			if (actionContainer.getChildCount() < maxNumberOfActions) {
				v.setBackgroundResource(R.drawable.action_bar_action_background);
				int width = 70; // default
				// Any other value is used as the width, including 0 or a negative LayoutParams
				// constant.
				if (forcedWidth > Integer.MIN_VALUE) {
					width = forcedWidth;
				}
				
				v.setPadding(actionPaddingLeft, actionPaddingTop, actionPaddingRight, actionPaddingBottom);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, LayoutParams.MATCH_PARENT);
				params.gravity = Gravity.CENTER_VERTICAL;

				// The right margin is only applied when there is no separator to space the actions
				// apart.
				if (!addSeparator) {
					params.setMargins(0, 0, actionMarginRight, 0);
				}
				
				v.setLayoutParams(params);
				
				if (addSeparator) {
					// The separator is added before the action view, so it sits to the action's
					// left.
					ImageView separator = new ImageView(parent.getContext());
					separator.setImageResource(R.drawable.vertical_line);
					LinearLayout.LayoutParams separatorParams = new LinearLayout.LayoutParams(2, LayoutParams.WRAP_CONTENT);
					separatorParams.gravity=Gravity.CENTER;
					separator.setLayoutParams(separatorParams);
					actionContainer.addView(separator);
				}
				
				actionContainer.addView(v);
				parent.requestLayout();
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Add an action, optionally keeping the layout configuration of the view.
	 * @param keepViewsLayoutParams Keep the layouting of the view instead of using the automatic layouting.
	 */
	public boolean addAction(View v, boolean keepViewsLayoutParams) {
		// With false this takes the default path above, replacing the view's background, padding
		// and layout params.
		if (!keepViewsLayoutParams) {
			return addAction(v);
		}
		if (actionContainer != null) {
			// Same child limit as the other overloads, but the view keeps its own background,
			// padding and layout.
			if (actionContainer.getChildCount() < maxNumberOfActions) {
				actionContainer.addView(v);
				parent.requestLayout();
				return true;
			}
		}
		return false;
	}

	public void removeAction(View v) {
		if (actionContainer != null) {
			// Only v is removed; a separator added next to it stays in the container.
			actionContainer.removeView(v);
			parent.requestLayout();
		}
	}
	
	public void clear() {
		// When the container was not found, the whole reset is skipped, including the icon and
		// text.
		if (actionContainer != null) {
			imageView.setImageDrawable(defaultIcon);
			// The watcher is taken off before the text is reset, so restoring defaultText does not
			// reach it.
			if (textWatcher != null) {
				textView.removeTextChangedListener(textWatcher);
				textWatcher = null;
			}
			if (textView != null) {
				textView.setEnabled(false);
				textView.setHint(null);
				textView.setText(defaultText);
				textView.setBackgroundDrawable(null);
			}
			actionContainer.removeAllViews();
		}
	}
	
	/**
	 * Counts separator images as well as actions.
	 */
	public int getActionCount() {
		return actionContainer.getChildCount();
	}
	
	public String getDefaultText() {
		return defaultText;
	}
	
	public String getText() {
		return textView.getText().toString();
	}
	
	public void refresh() {
		for (int i = 0; i < actionContainer.getChildCount(); i++) {
			View v = actionContainer.getChildAt(i);
			v.requestLayout();
		}
	}
	
	/**
	 * Only shown after the next clear().
	 */
	public void setDefaultText(String defaultText) {
		this.defaultText = defaultText;
	}
	
	public void setIcon(Bitmap b) {
		imageView.setImageBitmap(b);
	}
	
	public void setIcon(Drawable d) {
		imageView.setImageDrawable(d);
	}
	
	public void setText(String text) {
		textView.setText(text);
	}
	
	public void setTextEditable(TextWatcher textWatcher, String hint) {
		if (textWatcher == null) {
			throw new IllegalArgumentException("The text watcher may not be null!");
		}
		textView.setEnabled(true);
		// Removing the old watcher first keeps at most one watcher attached to the field.
		if (this.textWatcher != null) {
			textView.removeTextChangedListener(this.textWatcher);
		}
		this.textWatcher = textWatcher;
		// Cleared before the new watcher is attached, so the new watcher does not see this change.
		setText("");
		textView.setHint(hint);
		textView.addTextChangedListener(textWatcher);
		textView.setBackgroundDrawable(textBackground);
	}
	
	public void setActionPadding(int left, int top, int right, int bottom) {
		actionPaddingLeft = left;
		actionPaddingTop = top;
		actionPaddingRight = right;
		actionPaddingBottom = bottom;
	}
	
	public void setActionMargin(int right) {
		actionMarginRight = right;
	}
}
