/*
 * Shows a search box above a list of strings and narrows the list as the user types. Each text
 * change passes the box's contents to the current ArrayAdapter's filter. An item click reports the
 * shown text and its position to the listener, if one is set. setData installs a fresh adapter
 * over the given list.
 */
package com.ixvatro.common.ui.views;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvatro.common.R;

import java.util.ArrayList;
import java.util.List;

public class SearchableListView extends LinearLayout{

	EditText searchBox;
	ListView listView;
	
	private SearchableListViewListener listener;
	
	private List<String> data = new ArrayList<String>();
	
	public SearchableListView(Context context) {
		super(context);
		
		init();
	}
	
	public SearchableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init();
	}
	
	protected void init() {
		this.setOrientation(LinearLayout.VERTICAL);
		
		final LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1f);
		
		searchBox = new EditText(getContext());
		this.addView(searchBox);
		
		searchBox.setHint(R.string.search);
		
		searchBox.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {	}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				ArrayAdapter<String> adapter = (ArrayAdapter<String>)listView.getAdapter();
				// no adapter exists until setData has been called
				if (adapter != null)
					adapter.getFilter().filter(s);
			}
		});
		
		listView = new ListView(getContext());
		final LayoutParams params2 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1f);
		listView.setLayoutParams(params2);
		
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position counts within the currently filtered rows, so it can differ from
				// the index in the list passed to setData.
				if(SearchableListView.this.getListener() != null){
					// The cast holds for rows built from simple_list_item_1, whose row view is a
					// TextView.
					final TextView tv = (TextView) view;
					SearchableListView.this.getListener().onListItemClicked(tv.getText().toString(), position);
				}
			}
		});
		
		this.addView(listView);
	}
	
	public void setData(List<String> data) {
		this.data = data;

		// A new adapter starts unfiltered, so text already in the search box is not applied until
		// the box changes again.
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, this.data); 

		listView.setAdapter(adapter);
	}
	
	public SearchableListViewListener getListener() {
		return listener;
	}
	
	public void setListener(SearchableListViewListener listener) {
		this.listener = listener;
	}
	
	public void setEmptyView(View emptyView){
		// A null view is ignored, which leaves any earlier empty view in place.
		if(emptyView != null && listView != null)
			this.listView.setEmptyView(emptyView);
	}
	
	/**
	 * Implemented by the owner of this view to receive the text and filtered position of a clicked
	 * row.
	 */
	public interface SearchableListViewListener{
		public void onListItemClicked(String clicked, int position);
	}
}
