/*
 * Builds, in code, a form with two text fields for a place and a stop, a search button beside them
 * and a list below. Both fields share one watcher that enables the button only while each holds
 * text. A button click hands the two texts to the listener under the keys "place" and "stop", then
 * hides the soft keyboard. A list click hands over the clicked row's text and position. The list
 * contents come from setData; with no listener set, a button click only hides the keyboard and a
 * list click does nothing.
 */
package com.ixvatro.common.ui.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.util.ui.UIHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OdvInputSeparatedFieldsListview extends RelativeLayout {
	
	EditText placeInput;
	EditText stopInput;
	Button searchButton;
	
	ListView listView;
	
	OdvInputListViewListener listener;
	private List<String> data;
	
	public OdvInputSeparatedFieldsListview(Context context) {
		super(context);
		
		init();
	}

	public OdvInputSeparatedFieldsListview(Context context, AttributeSet attrs) {
		super(context, attrs);
	
		init();
	}

	public OdvInputSeparatedFieldsListview(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		init();
	}

	protected void init(){
		placeInput = new EditText(this.getContext());
		stopInput = new EditText(this.getContext());
		searchButton = new Button(this.getContext());
		listView = new ListView(this.getContext());
		
		this.addView(placeInput);
		this.addView(stopInput);
		this.addView(searchButton);
		this.addView(listView);
		
		// Each child needs an id before the layout rules below, since those rules refer to
		// siblings through getId().
		placeInput.setId(UIHelper.findUnusedId(this));
		stopInput.setId(UIHelper.findUnusedId(this));
		searchButton.setId(UIHelper.findUnusedId(this));
		listView.setId(UIHelper.findUnusedId(this));
		
		RelativeLayout.LayoutParams params = UIHelper.generateRLParamsWrapContentWarpContent();
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		// The place field runs from the left edge up to the search button.
		params.addRule(RelativeLayout.LEFT_OF, searchButton.getId());
		placeInput.setLayoutParams(params);
		
		params = UIHelper.generateRLParamsWrapContentWarpContent();
		// The stop field sits under the place field with the same left and right edges.
		params.addRule(RelativeLayout.ALIGN_LEFT, placeInput.getId());
		params.addRule(RelativeLayout.ALIGN_RIGHT, placeInput.getId());
		params.addRule(RelativeLayout.BELOW, placeInput.getId());
		stopInput.setLayoutParams(params);
		
		params = UIHelper.generateRLParamsWrapContentWarpContent();
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		// Aligning its bottom with the stop field lets the button span the height of both text
		// rows.
		params.addRule(RelativeLayout.ALIGN_BOTTOM, stopInput.getId());
		searchButton.setLayoutParams(params);
		
		params = UIHelper.generateRLParamsMatchParentMatchParent();
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		// The list fills the remaining space under the stop field.
		params.addRule(RelativeLayout.BELOW, stopInput.getId());
		listView.setLayoutParams(params);
		
		TextWatcher validInputWatcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				updateSearchButtonState();
			}
		};
		
		// ========== Place Input ==========
		placeInput.setHint("Ort");
		placeInput.addTextChangedListener(validInputWatcher);
		
		// ========== Stop Input ==========
		stopInput.setHint("Haltestelle");
		stopInput.addTextChangedListener(validInputWatcher);
		
		// ========== Search Button ==========
		searchButton.setText(R.string.search);
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener != null){
					// Field texts are read at click time; a new map is built for each click.
					Map<String, String> searchTerms = new HashMap<String, String>();
					searchTerms.put("place", placeInput.getText().toString());
					searchTerms.put("stop", stopInput.getText().toString());
					
					listener.onOdvInputSearchButtonClicked(v, searchTerms);
				}
				
				// Runs whether or not a listener is set.
				InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				if(imm != null){
					imm.hideSoftInputFromWindow(searchButton.getWindowToken(), 0);
				}
			}
		});
		// Sets the initial state: both fields start empty, so the button starts disabled.
		updateSearchButtonState();
		
		// ========== List View ==========
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {		
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(listener != null){
					// The cast holds for rows built from simple_list_item_1, as setData uses,
					// whose row view is a TextView.
					final TextView tv = (TextView) view;
					listener.onOdvInputListItemClicked(view, tv.getText().toString(), position);
				}
			}
		});
	}
	
	protected void updateSearchButtonState(){
		boolean enabled = true;
		// Enabled only when both fields hold at least one character; for example, place "Bonn"
		// with an empty stop leaves the button disabled.
		if(placeInput.getText() == null || placeInput.getText().length() <= 0) enabled = false;
		if(enabled && (stopInput.getText() == null || stopInput.getText().length() <= 0)) enabled = false;
		searchButton.setEnabled(enabled);
	}
	
	public OdvInputListViewListener getListener() {
		return listener;
	}

	public void setListener(OdvInputListViewListener listener) {
		this.listener = listener;
	}
	
	public void setData(List<String> data){
		this.data = data;
		// Each call replaces the adapter, so the list shows the given strings in their order.
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, this.data); 
		listView.setAdapter(adapter);
	}
	
	/**
	 * Implemented by the owner of this view to receive list selections and search requests.
	 */
	public interface OdvInputListViewListener{
		public void onOdvInputListItemClicked(View view, String clicked, int position);
		public void onOdvInputSearchButtonClicked(View view, Map<String, String> elements);
	}
}
