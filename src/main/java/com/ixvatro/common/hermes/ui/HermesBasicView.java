/*
 * Provides the shared card layout for trip-step views: a one-line header above a padded container
 * with a background drawable, filling the parent's width at a fixed preferred height. Each
 * constructor stores the trip event before calling init(), which subclasses override to fill
 * containerLayout and which may read hermesTripEvent. setHeader cross-fades header changes,
 * showWarning swaps to a warning background and plays a short pulse, and hideWarning restores the
 * normal background. Subclasses implement timerUpdate to refresh time-dependent text, and may
 * react to approachingTripEvent and currentTripEvent, which do nothing here.
 */
package com.ixvatro.common.hermes.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.hermes.HermesListener;
import com.ixvatro.common.hermes.HermesTripEvent;
import com.ixvatro.common.util.ui.UIHelper;

public abstract class HermesBasicView extends RelativeLayout {

	/**
	 * Read only inside init(), so changing it affects only views built afterwards; when set, parts
	 * get contrasting backgrounds and tapping the container calls showWarning.
	 */
	public static boolean HERMES_DEBUGGING_ENABLED = false;

	public static final float PREFERRED_HEIGHT_DP = 111f;

	protected RelativeLayout containerLayout;
	TextView headerView;

	/**
	 * 10 dp in pixels, used as the container's padding on every side and, halved, under the
	 * header.
	 */
	protected int viewPadding;

	private boolean expanded;

	protected HermesTripEvent hermesTripEvent;

	/**
	 * These defaults are fields of this class, so they are already set when a subclass init()
	 * applies them to its text views.
	 */
	protected int textColor = Color.BLACK;
	protected int locationColor = Color.LTGRAY;
	protected float normalFontSize = 15.0f;
	protected float locationFontSize = 14.0f;

	/**
	 * The event is assigned before init() because overriding init() methods read it.
	 */
	public HermesBasicView(Context context, HermesTripEvent hermesTripEvent) {
		super(context);
		this.hermesTripEvent = hermesTripEvent;
		init();
	}

	public HermesBasicView(Context context, AttributeSet attrs, HermesTripEvent hermesTripEvent) {
		super(context, attrs);
		this.hermesTripEvent = hermesTripEvent;
		init();
	}

	public HermesBasicView(Context context, AttributeSet attrs, int defStyle, HermesTripEvent hermesTripEvent) {
		super(context, attrs, defStyle);
		this.hermesTripEvent = hermesTripEvent;
		init();
	}

	/**
	 * Subclasses must call super.init() first, since it creates containerLayout and headerView,
	 * which they add to and position against.
	 */
	protected void init() {
		containerLayout = new RelativeLayout(getContext());

		viewPadding = UIHelper.convertDpToPixelAsInt(10, getContext());

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				UIHelper.convertDpToPixelAsInt(PREFERRED_HEIGHT_DP, getContext()));

		setLayoutParams(layoutParams);

		headerView = new TextView(getContext());
		headerView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
		// The header needs an id so the container's BELOW rule can refer to it.
		headerView.setId(UIHelper.findUnusedId(containerLayout));
		headerView.setTextColor(Color.BLACK);
		headerView.setShadowLayer(.5f, .5f, .5f, Color.LTGRAY);
		headerView.setPadding(0, 0, 0, viewPadding / 2);
		headerView.setSingleLine();
		headerView.setEllipsize(TextUtils.TruncateAt.END);
		addView(headerView);

		RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		// Stacks the container under the header, where it takes the rest of the preferred height.
		layoutParams2.addRule(RelativeLayout.BELOW, headerView.getId());

		containerLayout.setBackgroundResource(R.drawable.hermes_basic_view_background);

		containerLayout.setLayoutParams(layoutParams2);
		containerLayout.setPadding(viewPadding, viewPadding, viewPadding, viewPadding);

		if (HERMES_DEBUGGING_ENABLED) {
			setBackgroundColor(Color.LTGRAY);
			headerView.setBackgroundColor(Color.YELLOW);
			containerLayout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					showWarning(null);
				}
			});

		}
		addView(containerLayout);
	}

	public boolean isExpanded() {
		return expanded;
	}

	/**
	 * Only records the flag here; subclasses override it to show or hide extra detail.
	 */
	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
	Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);

	/**
	 * If the header is empty or already shows the same text ignoring case, the text is set at
	 * once. Otherwise the old text fades out over 150 ms, and the new text is set when that ends
	 * and then fades in over 150 ms. HermesPublicTransportView calls this on every timerUpdate, so
	 * only ticks that change the text animate.
	 */
	public void setHeader(final String header) {
		Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
		fadeOut.setInterpolator(new AccelerateDecelerateInterpolator());
		fadeOut.setDuration(150);
		fadeOut.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {

				headerView.setText(header);
				Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
				fadeIn.setDuration(150);
				fadeIn.setInterpolator(new AccelerateDecelerateInterpolator());
				headerView.startAnimation(fadeIn);

			}
		});

		if ((headerView.getText().length() == 0) || (headerView.getText().toString().equalsIgnoreCase(header))) {
			headerView.setText(header);
		} else {
			headerView.startAnimation(fadeOut);
		}

	}

	public void setHeader(int headerResId) {
		setHeader(getContext().getString(headerResId));

	}

	/**
	 * The padding is re-applied after setBackgroundResource because a background drawable can
	 * bring its own padding. The container then pulses around its centre in three chained 40 ms
	 * steps: 1.0 to 0.9, 0.9 to 1.1, then 1.1 back to 1.0. Each step is started from the previous
	 * one's onAnimationEnd.
	 */
	public void showWarning(HermesListener.MessageHeaders messageId, Object... objects) {
		containerLayout.setBackgroundResource(R.drawable.hermes_basic_view_background_warning);
		containerLayout.setPadding(viewPadding, viewPadding, viewPadding, viewPadding);

		ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 0.9f, // Start and end values for the X axis scaling
				1.0f, 0.9f, // Start and end values for the Y axis scaling
				Animation.RELATIVE_TO_SELF, 0.5f, // Pivot point of X scaling
				Animation.RELATIVE_TO_SELF, 0.5f);
		scaleAnimation.setDuration(40);
		scaleAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				ScaleAnimation scaleAnimation2 = new ScaleAnimation(0.9f, 1.1f, // Start and end values for the X axis scaling
						0.9f, 1.1f, // Start and end values for the Y axis scaling
						Animation.RELATIVE_TO_SELF, 0.5f, // Pivot point of X scaling
						Animation.RELATIVE_TO_SELF, 0.5f);
				scaleAnimation2.setDuration(40);
				scaleAnimation2.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						ScaleAnimation scaleAnimation3 = new ScaleAnimation(1.1f, 1.0f, // Start and end values for the X axis
								// scaling
								1.1f, 1.0f, // Start and end values for the Y axis scaling
								Animation.RELATIVE_TO_SELF, 0.5f, // Pivot point of X scaling
								Animation.RELATIVE_TO_SELF, 0.5f);
						scaleAnimation3.setDuration(40);
						containerLayout.startAnimation(scaleAnimation3);

					}
				});

				containerLayout.startAnimation(scaleAnimation2);
			}
		});

		containerLayout.startAnimation(scaleAnimation);

	}

	/**
	 * Puts back the normal background and padding; a pulse that is still running is not stopped.
	 */
	public void hideWarning(HermesListener.MessageHeaders messageId, Object... objects) {
		containerLayout.setBackgroundResource(R.drawable.hermes_basic_view_background);
		containerLayout.setPadding(viewPadding, viewPadding, viewPadding, viewPadding);
	}

	public HermesTripEvent getHermesTripEvent() {
		return hermesTripEvent;
	}

	/**
	 * Yields the class name, followed by the event identifier in brackets when an event is set.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(getClass().toString());
		if (hermesTripEvent != null) {
			sb.append("[").append(hermesTripEvent.getIdentifier()).append("]");
		}
		return sb.toString();
	}

	/**
	 * Called with the current time in milliseconds; HermesPublicTransportView also calls it at the
	 * end of its own init().
	 */
	abstract void timerUpdate(long currentTimeMillis);

	public void approachingTripEvent(HermesTripEvent approachingTripEvent) {
		// nothing to do here
	}

	public void currentTripEvent(HermesTripEvent current) {
		// nothing to do here
	}
}
