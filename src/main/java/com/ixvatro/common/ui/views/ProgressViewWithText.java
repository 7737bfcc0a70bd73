package com.ixvatro.common.ui.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixvatro.common.util.ui.UIHelper;

/**
 * This is a tiny widget which is to be implemented on top of any given screen or view, 
 * especially used for saying that an application is currently doing some work (thus the progress). 
 * This view includes a ProgressBar and an actual text displaying information about what is going on.
 */
public class ProgressViewWithText extends LinearLayout {

	TextView progressText = null;
	
	public ProgressViewWithText(final Context context) {
		super(context);
		init();
	}

	public ProgressViewWithText(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	/**
	 * Updates the displayed text inside the progress text view 
	 * @param text
	 */
	public void setText(final CharSequence text){
		progressText.setText(text);
	}
	
	/**
	 * Updates the displayed text inside the progress text view 
	 * @param resid
	 */
	public void setText(final int resid){
		progressText.setText(resid);
	}
	
	/**
	 * THis method is being called to hide the progress bar
	 */
	public void hide(){
		// The view becomes GONE only in onAnimationEnd, so it stays in the layout until the 300 ms
		// fade has finished.
		AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
		anim.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				setVisibility(View.GONE);
			}
		});
		anim.setDuration(300);
		this.startAnimation(anim);
	}
	
	/**
	 * method that initializes the two elements being part of the progress view
	 * first the progress bar and afterwards the actual text view
	 * 
	 * in case debug-mode is set visible, each view adds a different background color
	 */
	private void init(){
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		// Padding and margins here are raw pixels, not density-independent units.
		setPadding(5, 5, 5, 5);
		
		final ProgressBar progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleSmall);
		progressBar.setIndeterminate(true);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.setMargins(0, 0, 5, 0);
		progressBar.setLayoutParams(params);
		addView(progressBar);
		
		// Weight 1 gives the text all remaining width, while the spinner keeps its natural size.
		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);
		progressText = new TextView(getContext());
		progressText.setLayoutParams(params1);
		// The text colour is fixed to white, whatever the theme.
		progressText.setTextColor(Color.WHITE);
		addView(progressText);
		
		// The debug colours make the bounds of each part visible.
		if(UIHelper.UI_DEBUGGING_ENABLED){
			progressBar.setBackgroundColor(Color.YELLOW);
			progressText.setBackgroundColor(Color.RED);
			setBackgroundColor(Color.BLUE);
		}
	}
}
