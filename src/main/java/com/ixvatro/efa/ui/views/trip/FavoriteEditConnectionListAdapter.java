/*
 * Builds the rows of a list of favorite connections for editing, using the layout and view ids
 * supplied in a spec object. Each row holds a delete button and a FavoriteConnectionView bound to
 * the row's item, both sharing one click listener. The delete button gets the listener only when a
 * row is first inflated, so setViewOnClickListener should be called before the list builds its
 * rows.
 */
package com.ixvatro.efa.ui.views.trip;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.ixvatro.efa.profile.FavoriteConnection;

public class FavoriteEditConnectionListAdapter extends ArrayAdapter<FavoriteConnection> {
	
	private final int style;
	private final FavoriteEditConnectionListAdapterSpec spec;
	private View.OnClickListener listener = null;
	
	public FavoriteEditConnectionListAdapter(Context context, int style, FavoriteEditConnectionListAdapterSpec spec) {
		// Resource 0 is passed because getView inflates the rows itself.
		super(context, 0);
		this.style = style;
		this.spec = spec;
	}	 

	public View.OnClickListener getListener() {
		return listener;
	}
	
    @Override
    public View getView(int position, View view, ViewGroup parent) {

    	FavoriteConnection connection = null;
    	connection = (FavoriteConnection)getItem(position);    	
    	
        // New rows are inflated without a parent, and the root is cast to LinearLayout, so the
        // layout must have that root type.
        if (view == null) {
        	view = (LinearLayout)spec.inflator.inflate(spec.viewId, null);
        	
        	ImageButton deleteButton = (ImageButton)view.findViewById(spec.deleteButtonId);
        	deleteButton.setOnClickListener(listener);
        	
	        FavoriteConnectionView cv = (FavoriteConnectionView)view.findViewById(spec.connectionViewId);
			cv.setConnection(connection);
			cv.setOnClickListener(listener);

			view.setPadding(10, 10, 10, 10);
        }
        else {
	        // A reused row is rebound to the current item and listener; the delete button keeps
	        // the listener it got when the row was created.
	        FavoriteConnectionView cv = (FavoriteConnectionView)view.findViewById(spec.connectionViewId);
			cv.setConnection(connection);
			cv.setOnClickListener(listener);
			view.setPadding(10, 10, 10, 10);
        }
        
        return view;
    }

	public void setViewOnClickListener(View.OnClickListener listener) {
		this.listener = listener;
	}

	/**
	 * Holds the inflater and resource ids, which the caller fills in before the adapter builds any
	 * rows.
	 */
	public static class FavoriteEditConnectionListAdapterSpec {
		public LayoutInflater inflator;
		public int viewId;
		public int connectionViewId;
		public int dragButtonId;
		public int deleteButtonId;
	}
}
