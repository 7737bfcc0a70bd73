/*
 * Adapts favorite connections to FavoriteConnectionView rows, giving each row the click listener,
 * the favorite toggle listener and a long-press detector. A GestureDetector fed from the row's
 * touch listener reports long presses to the toggle listener, while taps still reach the row's own
 * click handling. Listeners are reapplied on every getView, so recycled rows pick up the current
 * ones.
 */
package com.ixvatro.efa.ui.views.trip;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.ixvatro.efa.profile.FavoriteConnection;

public class FavoriteConnectionListAdapter extends ArrayAdapter<FavoriteConnection>{
	private final int style;
	private View.OnClickListener onClicklistener = null;
	private FavoriteConnectionView.ToggleFavoriteListener toggleFavoriteListener = null;

	public FavoriteConnectionListAdapter(Context context, int style) {
		super(context, 0);
		this.style = style;
	}

	protected void addLongPressListener(final FavoriteConnectionView v) {
		final GestureDetector gt = new GestureDetector(getContext(), new GestureDetector.OnGestureListener() {

			private boolean wasLongPress = false;

			@Override
			public void onShowPress(MotionEvent e) {
			}

			@Override
			public boolean onDown(MotionEvent e) {
				// Returning false lets the touch listener pass the down event on, so the row still
				// handles its normal press and click.
				wasLongPress = false;
				return false;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// This is true only after a long press since the last down, which makes the touch
				// listener consume that up event.
				return wasLongPress;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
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

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				return false;
			}

		});
		v.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// When this returns true, the view's own touch handling is skipped for that event.
				return gt.onTouchEvent(event);
			}
		});
	}

	public View.OnClickListener getListener() {
		return onClicklistener;
	}

	public FavoriteConnectionView.ToggleFavoriteListener getToggleFavoriteLsitener(){
		return toggleFavoriteListener;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FavoriteConnection connection = getItem(position);
		View view;

		if (convertView == null) {
			FavoriteConnectionView v = new FavoriteConnectionView(getContext(), connection, this.style);
			view = v;
			v.setPadding(10, 15, 10, 15);
			v.setOnClickListener(onClicklistener);
			v.setToggleFavoriteListener(toggleFavoriteListener);
			addLongPressListener(v);
		} else {
			((FavoriteConnectionView)convertView).setConnection(connection);
			view = convertView;
			view.setPadding(10, 15, 10, 15);
			view.setOnClickListener(onClicklistener);
			((FavoriteConnectionView)view).setToggleFavoriteListener(toggleFavoriteListener);
			view.requestLayout();
			// Each call installs a new detector and touch listener, replacing the ones from the
			// row's previous use.
			addLongPressListener((FavoriteConnectionView)view);
		}

		return view;
	}

	/**
	 * Sets the listener for long taps that toggle the favorite state.
	 * @param toggleFavoriteLsitener
	 */
	public void setToggleFavoriteLsitener(FavoriteConnectionView.ToggleFavoriteListener toggleFavoriteLsitener) {
		this.toggleFavoriteListener = toggleFavoriteLsitener;
	}

	/**
	 * Sets the on view click listener, which will be installed in FavoriteConnectionView
	 * @param listener	on click listener
	 */
	public void setViewOnClickListener(View.OnClickListener listener) {
		this.onClicklistener = listener;
	}
}
