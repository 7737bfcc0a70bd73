/*
 * Lists search results as OdvView rows ordered by match quality, skipping null entries and those
 * of type "unknown"; header rows are disabled and carry no click listener.
 */
package com.ixvatro.efa.ui.views.odv;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.ixvatro.efa.basic.Odv;

public class OdvListAdapter extends ArrayAdapter<Odv> {

	private View.OnClickListener listener = null;

    private final int style;


	public OdvListAdapter(Context context,int style) {
		super(context, 0);
        this.style=style;
	}

    /**
     * An entry goes before the first one with strictly lower quality, so ties keep arrival order:
     * with [90, 70], a new 70 is appended and an 80 goes to index 1.
     */
    @Override
    public void add(Odv odv) {
        // entries are kept sorted by descending match quality
        if (odv!=null && !odv.getType().equals("unknown")) {
            boolean added = false;
            for (int i=0;i<this.getCount();i++){
                Odv o = this.getItem(i);
                if (odv.getMatchQuality()>o.getMatchQuality()){

                    insert(odv, i);
                    added=true;
                    break;
                }
            }
            if (!added){
                super.add(odv);
            }
        }

    }

    /**
     * Appends at the end with no ordering, under the same null and type filter.
     */
    public void addUnfiltered(Odv odv){
        if (odv!=null && !odv.getType().equals("unknown")) {
            super.add(odv);
        }
    }

	/**
	 * False makes the list ask isEnabled for each position, which is how header rows get disabled.
	 */
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}


    public View.OnClickListener getListener() {
		return this.listener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Odv odv = this.getItem(position);
		if (convertView == null) {
			OdvView v = new OdvView(getContext(), odv,style);
			convertView = v;
			v.setPadding(0, 5, 0, 5);


			if (!odv.getType().equals(Odv.TYPE_HEADER))
				v.setOnClickListener(listener);
		} else {
			((OdvView) convertView).setOdv(odv);
            // A recycled view may still carry the listener from a non-header row, so for headers
            // it is removed and clickability switched off.
            if (!odv.getType().equals(Odv.TYPE_HEADER))
                convertView.setOnClickListener(listener);
            else {
                convertView.setOnClickListener(null);
                convertView.setClickable(false);
            }
			convertView.setPadding(0, 5, 0, 5);
			convertView.requestLayout();
		}

		return convertView;
	}

	@Override
	public boolean isEnabled(int position) {
		Odv odv = this.getItem(position);
		return (!odv.getType().equals(Odv.TYPE_HEADER));
	}


	public void setViewOnClickListener(View.OnClickListener l) {
		this.listener = l;
	}
}
