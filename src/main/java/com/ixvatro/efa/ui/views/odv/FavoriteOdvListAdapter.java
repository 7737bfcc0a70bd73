/*
 * Feeds FavoriteOdvView rows to a list, placing each pinned favorite ahead of the first entry
 * whose name sorts after it and appending the others. Every row it builds or recycles gets the
 * adapter's click listener, its toggle listener and a fresh gesture detector that reports long
 * presses through that toggle listener. getView reads the listener fields when a row is bound, so
 * setters called later reach only rows bound afterwards.
 */
package com.ixvatro.efa.ui.views.odv;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.ixvatro.efa.profile.FavoriteOdv;

public class FavoriteOdvListAdapter extends ArrayAdapter<FavoriteOdv> {

	private View.OnClickListener onClicklistener = null;
	private FavoriteOdvView.ToggleFavoriteListener toggleFavoriteListener = null;

	private final int style;


	public FavoriteOdvListAdapter(Context context, int style) {
		super(context, 0);
		this.style=style;

	}

	/**
	 * Scans from the top and inserts before the first entry whose name compares greater by
	 * String.compareTo, which is case-sensitive; with names [Bonn, Kiel], a pinned Essen goes to
	 * index 1. A pinned entry that sorts after all others, and any unpinned entry, is appended at
	 * the end.
	 */
	@Override
	public void add(FavoriteOdv odv)
	{
		// pinned favorites are kept sorted by name
		if (odv.isPinned()){
			for (int i=0;i<this.getCount();i++){
				FavoriteOdv o = getItem(i);
				if (o.getName().compareTo(odv.getName())>0){
					insert(odv, i);
					return;
				}
			}
		}

		super.add(odv);


	}

	protected void addLongPressListener(final FavoriteOdvView v) {


        // Each call builds a new detector, and setOnTouchListener below replaces the view's
        // previous touch listener, so a recycled row keeps only the latest detector.
        final GestureDetector gt = new GestureDetector(getContext(),new GestureDetector.OnGestureListener() {

            // Cleared on every down and set by onLongPress, so it reflects only the current
            // gesture.
            private boolean wasLongPress;

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return wasLongPress;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {
            }

            @Override
            public boolean onDown(MotionEvent e) {
                wasLongPress = false;
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (toggleFavoriteListener != null)
                    toggleFavoriteListener.onLongPressed(v);
                wasLongPress = true;
                // The detector does not report the up event after a long press, so end the view's
                // own press here to keep the release from also counting as a click.
                MotionEvent cancel = MotionEvent.obtain(e);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                v.onTouchEvent(cancel);
                cancel.recycle();
            }
        });

		v.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gt.onTouchEvent(event);
			}

		});
	}

	public View.OnClickListener getOnClickListener() {
		return this.onClicklistener;
	}

	public FavoriteOdvView.ToggleFavoriteListener getToggleFavoriteListener() {
		return this.toggleFavoriteListener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FavoriteOdv odv = this.getItem(position);
		// Both branches set padding 10 on all sides, which drawOdv uses to offset the text, icon
		// and star.
		if (convertView == null) {
			FavoriteOdvView v = new FavoriteOdvView(getContext(), odv,style);
			convertView = v;
			v.setOnClickListener(this.onClicklistener);
			v.setToggleFavoriteListener(this.toggleFavoriteListener);
			v.setPadding(10, 10, 10, 10);

            addLongPressListener(v);
		} else {
			((FavoriteOdvView) convertView).setOdv(odv);
			convertView.setOnClickListener(this.onClicklistener);
			((FavoriteOdvView) convertView).setToggleFavoriteListener(this.toggleFavoriteListener);
			// The row's height comes from how the new label and place name wrap, so a recycled row
			// must be measured again.
			convertView.requestLayout();
			convertView.setPadding(10, 10, 10, 10);
            addLongPressListener((FavoriteOdvView)convertView);
		}

		return convertView;
	}



	public void setToggleFavoriteListener(FavoriteOdvView.ToggleFavoriteListener toggleFavoriteListener) {
		this.toggleFavoriteListener = toggleFavoriteListener;
	}

	public void setViewOnClickListener(View.OnClickListener l) {
		this.onClicklistener = l;
	}
}
