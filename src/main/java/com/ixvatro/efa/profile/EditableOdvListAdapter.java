/*
 * Turns a list of FavoriteOdv items into rows whose layout, inner view ids and inflater all come
 * from the spec. Rows are either built from scratch or rebound when recycled. The one click
 * listener is attached to the stop view, and on fresh rows also to the delete button.
 */
package com.ixvatro.efa.profile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.ixvatro.efa.ui.views.odv.FavoriteOdvView;
import com.ixvatro.efa.ui.views.odv.OdvView;

import org.acra.ErrorReporter;

public class EditableOdvListAdapter extends ArrayAdapter<FavoriteOdv> {
	/**
	 * Holds the resource ids and inflater that getView uses, so callers choose the row layout.
	 */
	public static class EditableOdvListAdapterSpec {
		public int deleteButtonId;
		public int dragButtonId;
		public LayoutInflater inflator;
		public int odvViewId;
		public int viewId;
	}

	private View.OnClickListener listener = null;
	private final int style;

	private final EditableOdvListAdapterSpec spec;

	public EditableOdvListAdapter(Context context, int style, EditableOdvListAdapterSpec spec) {
		// The resource id 0 is never inflated here because getView builds every row itself.
		super(context, 0);
		this.style = style;
		this.spec = spec;
	}

	public View.OnClickListener getListener() {
		return listener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FavoriteOdv odv = (FavoriteOdv) getItem(position);
		// A recycled row is only rebound when it is itself an OdvView; any other row falls through
		// and a new one is inflated.
		if (convertView != null && convertView instanceof OdvView) {
			try {
				OdvView ov = (OdvView) convertView.findViewById(spec.odvViewId);
				ov.setOdv(odv);			
				ov.setOnClickListener(listener);
			} catch (Exception ex) {
				ErrorReporter.getInstance().addCustomData("convertView.getClass", convertView.getClass().getName());
				ErrorReporter.getInstance().handleException(ex);
			}
		} else {			
			// The row is inflated without a parent, so it is not attached until the list adds it.
			LinearLayout eov = (LinearLayout) spec.inflator.inflate(spec.viewId, null);
			ImageButton delete = (ImageButton)eov.findViewById(spec.deleteButtonId);
			delete.setOnClickListener(listener);	
			FavoriteOdvView ov = (FavoriteOdvView)eov.findViewById(spec.odvViewId);
			ov.setOdv(odv);			
			ov.setOnClickListener(listener);
			convertView = eov;
		}
		return convertView;
	}

	/**
	 * Only rows built or rebound after this call get the new listener, and on recycled rows only
	 * the stop view gets it.
	 */
	public void setViewOnClickListener(View.OnClickListener listener) {
		this.listener = listener;
	}
}
