/*
 * Adapts a list of connections to ConnectionView rows, reusing a recycled row by swapping in the
 * new connection. The click listener is reapplied on every call, so a later setViewOnClickListener
 * also reaches rows that are already built.
 */
package com.ixvatro.efa.ui.views.trip;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.ixvatro.efa.profile.Connection;

public class ConnectionListAdapter extends ArrayAdapter<Connection> {
	private final int style;
	private View.OnClickListener listener = null;

	public ConnectionListAdapter(Context context, int style) {
		// Resource id 0 means the base class inflates no layout, so getView builds every row
		// itself.
		super(context, 0);
		this.style = style;
	}

	public View.OnClickListener getListener() {
		return listener;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Connection connection = getItem(position);
		View view;

		if (convertView == null) {
			ConnectionView v = new ConnectionView(getContext(), connection, this.style);
			view = v;
			v.setOnClickListener(listener);
			v.setPadding(10, 15, 10, 15);
		} else {
			((ConnectionView)convertView).setConnection(connection);
			view = convertView;
			view.setOnClickListener(listener);
			// A new connection can need a different height, so the row is measured again.
			view.requestLayout();
			view.setPadding(10, 15, 10, 15);
		}

		return view;
	}


	public void setViewOnClickListener(View.OnClickListener listener) {
		this.listener = listener;
	}
}
