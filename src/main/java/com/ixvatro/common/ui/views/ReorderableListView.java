package com.ixvatro.common.ui.views;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * A list whose rows are moved by dragging their handle (the child view with dragId): the row
 * touched at its handle is dropped at the row under the finger, and the DropListener is told both
 * positions.
 */
public class ReorderableListView extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	private final int dragId;
	private final int dragBackgroundColor;
	private DropListener dropListener;
	private View draggedRow;
	private Drawable draggedRowBackground;
	private int dragFrom = INVALID_POSITION;

	/**
	 * @param dragBackgroundColor the colour behind the row while it is dragged (-1 is white)
	 */
	public ReorderableListView(Context context, int dragId, int dragBackgroundColor) {
		super(context);
		this.dragId = dragId;
		this.dragBackgroundColor = dragBackgroundColor;
	}

	public void setDropListener(DropListener dropListener) {
		this.dropListener = dropListener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			int position = pointToPosition((int) ev.getX(), (int) ev.getY());
			if (position != INVALID_POSITION) {
				View row = getChildAt(position - getFirstVisiblePosition());
				View handle = row.findViewById(dragId);
				if (handle != null && handle.getVisibility() == VISIBLE) {
					Rect bounds = new Rect();
					handle.getHitRect(bounds);
					// The handle lies in its row, so the touch is moved into the row's frame.
					if (bounds.contains((int) ev.getX() - row.getLeft(), (int) ev.getY() - row.getTop())) {
						dragFrom = position;
						draggedRow = row;
						draggedRowBackground = draggedRow.getBackground();
						draggedRow.setBackgroundDrawable(new ColorDrawable(dragBackgroundColor));
						draggedRow.setAlpha(0.6f);
						return true;
					}
				}
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (dragFrom == INVALID_POSITION) {
			return super.onTouchEvent(ev);
		}
		int action = ev.getAction();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			int from = dragFrom;
			int to = pointToPosition((int) ev.getX(), (int) ev.getY());
			if (to == INVALID_POSITION) {
				// Above the first row or below the last one.
				to = ev.getY() < 0 ? 0 : getCount() - 1;
			}
			dragFrom = INVALID_POSITION;
			draggedRow.setAlpha(1f);
			draggedRow.setBackgroundDrawable(draggedRowBackground);
			draggedRowBackground = null;
			draggedRow = null;
			if (action == MotionEvent.ACTION_UP && to != from && dropListener != null) {
				dropListener.drop(from, to);
			}
		}
		return true;
	}
}
