/*
 * Shows a list of values for one ticket option and returns the chosen value to the calling
 * activity. onCreate builds a plain searchable list, or a list with search fields when the intent
 * carries the complex-search key. It then asks the TicketingManager to load data for the given
 * option index, passing a loader whose callbacks fill the list on the UI thread. Choosing an entry
 * finishes with RESULT_OK plus the item text and index; a failed plain-list load finishes with
 * RESULT_ERROR. The volatile loader field marks the current request, so callbacks that compare
 * against it drop results from a loader that a newer search has replaced.
 */
package com.ixvatro.template;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvatro.common.R;
import com.ixvatro.common.ui.views.OdvInputSeparatedFieldsListview;
import com.ixvatro.common.ui.views.SearchableListView;
import com.ixvatro.common.util.ActionBarController;
import com.ixvatro.common.util.GenericCollectionLoaderListener;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.ticketing.ITicketingManager;
import com.ixvatro.efa.ticketing.TicketingManager;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class AdditionalTicketOptionListDataActivity extends Activity implements
		OdvInputSeparatedFieldsListview.OdvInputListViewListener {

	@Deprecated
	public static final String INTENT_KEY_FILE_NAME = "file_name";

	/**
	 * The name of the intent parameter that indicates if the ticket option
	 * requires a complex search.
	 */
	public static final String INTENT_KEY_COMPLEX_SEARCH = "com.ixvatro.common.ticketing.AdditionalTicketOptionListDataActivity.KeyComplexSearch";
	/**
	 * The name of the intent parameter that indicates the ticket option index
	 * to be used by the TicketingManager to load data from. Must be a Int value.
	 */
	public static final String INTENT_KEY_TICKET_OPTION_INDEX = "com.ixvatro.common.ticketing.AdditionalTicketOptionListDataActivity.TicketOptionIndex";
	/**
	 * The name of the intent parameter that indicates the resource id of the
	 * string that should be shown in the title of the activity. Must be a Int
	 * value.
	 */
	protected static final String INTENT_KEY_TICKET_OPTION_TITLE_RESID = "com.ixvatro.common.ticketing.AdditionalTicketOptionListDataActivity.TicketOptionTitleResId";
	/**
	 * The name of the intent parameter that indicates a user readable string
	 * that should be shown in the title of the activity. Must be a String
	 * value.
	 */
	protected static final String INTENT_KEY_TICKET_TITLE = "com.ixvatro.common.ticketing.AdditionalTicketOptionListDataActivity.TicketTitle";

	/**
	 * The name of the intent result parameter that contains the string of the
	 * selected item of the list.
	 */
	public static final String INTENT_RESULT_KEY_SELECTED_ITEM = "com.ixvatro.common.ticketing.AdditionalTicketOptionListDataActivity.Result";
	public static final String INTENT_RESULT_KEY_SELECTED_ITEM_INDEX = "com.ixvatro.common.ticketing.AdditionalTicketOptionListDataActivity.ResultIndex";
	/**
	 * These two extras are set only when a plain-list load fails; the complex-search path shows
	 * the message as a toast instead.
	 */
	public static final String INTENT_RESULT_KEY_ERROR_MESSAGE = "com.ixvatro.common.ticketing.AdditionalTicketOptionListDataActivity.ErrorMessage";
	public static final String INTENT_RESULT_KEY_ERROR_CODE = "com.ixvatro.common.ticketing.AdditionalTicketOptionListDataActivity.ErrorCode";

	/**
	 * The result code that indicates that an error has occurred during loading
	 * of data. Check the intent parameters for more information under the keys
	 * {@link AdditionalTicketOptionListDataActivity#INTENT_RESULT_KEY_ERROR_MESSAGE}
	 * and
	 * {@link AdditionalTicketOptionListDataActivity#INTENT_RESULT_KEY_ERROR_CODE}.
	 */
	public static final int RESULT_ERROR = 0x79;

	/**
	 * Volatile because loader callbacks read it on other threads while the UI thread replaces it
	 * for each new search.
	 */
	private volatile GenericCollectionLoaderListener loader;
	private int ticketOptionIndex;

	ITicketingManager ticketingManager = TicketingManager.getInstance();

	/**
	 * Set in onCreate; the loader callbacks use it with findViewById to find the list view they
	 * fill.
	 */
	private int listViewId = -1;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// Must be requested before setContentView below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.additional_ticketoptions_datainput);

		final View parent = findViewById(R.id.root_container);

		//setup title
		final ActionBarController actionBarController = new ActionBarController(parent,
				R.id.action_bar_icon, R.id.action_bar_title_text,
				R.id.action_bar_action_container);

		actionBarController
				.setText(actionBarController.getText()
						+ " - "
						+ getString(R.string.ticket_purchase));

		// The waiting view stays up until a loader callback calls showListView.
		showWaitingView();

		final Bundle bundle = getIntent().getExtras();

		LinearLayout listContainer = (LinearLayout) findViewById(R.id.listContainer);

		// Only the key's presence matters; its value is not read.
		if (bundle != null
				&& bundle.containsKey(INTENT_KEY_COMPLEX_SEARCH)) {
			OdvInputSeparatedFieldsListview listView = new OdvInputSeparatedFieldsListview(this);
			listViewId = UIHelper.findUnusedId(listContainer);
			listView.setId(listViewId);

			listView.setListener(this);
			
			listContainer.addView(listView);
			loader = new ComplexSearchLoaderListener();
		} else {
			SearchableListView listView = new SearchableListView(this);
			listViewId = UIHelper.findUnusedId(listContainer);
			listView.setId(listViewId);
			
			listContainer.addView(listView);
			
			listView.setListener(new SearchableListView.SearchableListViewListener() {
				@Override
				public void onListItemClicked(String item, int index) {
					listItemSelected(item, index);
				}
			});
			loader = new NoSearchLoaderListener();
		}

		// Without an option index no load is started, so the waiting view remains visible.
		if (bundle != null
				&& bundle.containsKey(INTENT_KEY_TICKET_OPTION_INDEX)) {
			ticketOptionIndex = bundle
					.getInt(INTENT_KEY_TICKET_OPTION_INDEX);
			ticketingManager.loadDataForTicketOption(ticketOptionIndex,
					loader, null);

			String ticketName = bundle
					.getString(INTENT_KEY_TICKET_TITLE);
			String ticketOptionName = getString(bundle.getInt(
					INTENT_KEY_TICKET_OPTION_TITLE_RESID, -1));

			TextView titleView = ((TextView) findViewById(R.id.title));
			titleView.setText(ticketName + " - " + ticketOptionName);
		}
	}

	protected void listItemSelected(String item, int itemIndex) {
		// A null item is sent as an empty string, so the result always carries a string.
		if (item == null)
			item = "";

		Intent data = new Intent();
		data.putExtra(INTENT_RESULT_KEY_SELECTED_ITEM, item);
		data.putExtra(INTENT_RESULT_KEY_SELECTED_ITEM_INDEX, itemIndex);
		setResult(RESULT_OK, data);

		finish();
	}

	protected void showWaitingView() {
		findViewById(R.id.waitingView).setVisibility(View.VISIBLE);
		findViewById(R.id.listContainer).setVisibility(View.GONE);

	}

	protected void showListView() {
		findViewById(R.id.waitingView).setVisibility(View.GONE);
		findViewById(R.id.listContainer).setVisibility(View.VISIBLE);

	}

	protected void showError() {

	}

	class NoSearchLoaderListener extends GenericCollectionLoaderListener {

		@Override
		public void onCollectionLoadingFinished(final Collection<?> result) {
			// A result from a loader that is no longer current is ignored.
			if (loader.equals(this)) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {

						SearchableListView listView = (SearchableListView) findViewById(listViewId);
						listView.setData((List<String>) result);

						showListView();
					}
				});
			}
		}

		@Override
		public void onCollectionLoadingFailed(Exception e,
				final String mdvMessage, final int mdvErrorCode) {
			// Unlike the success path, this does not check the current loader: any failure ends
			// the activity with RESULT_ERROR, the message and the code.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Intent data = new Intent();
					data.putExtra(
							INTENT_RESULT_KEY_ERROR_MESSAGE,
							mdvMessage);
					data.putExtra(
							INTENT_RESULT_KEY_ERROR_CODE,
							mdvErrorCode);
					setResult(RESULT_ERROR, data);

					finish();
				}
			});

		}
	}

	class ComplexSearchLoaderListener extends GenericCollectionLoaderListener {

		@Override
		public void onCollectionLoadingFinished(final Collection<?> result) {
			if (loader.equals(this)) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Checked again on the UI thread, because a new search may replace the
						// loader after the runnable was posted.
						if (!loader.equals(ComplexSearchLoaderListener.this))
							return;
						OdvInputSeparatedFieldsListview listView = (OdvInputSeparatedFieldsListview) findViewById(listViewId);
						listView.setData((List<String>) result);

						showListView();
					}
				});
			}
		}

		@Override
		public void onCollectionLoadingFailed(Exception e,
				final String mdvMessage, int mdvErrorCode) {

			if (loader.equals(this)) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (!loader.equals(ComplexSearchLoaderListener.this))
							return;
						// A failure without a message leaves the waiting view showing.
						if (mdvMessage != null)
						{
							showListView();
							Toast.makeText(getApplicationContext(), mdvMessage, Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		}
	}

	/**
	 * Each search creates a fresh loader and stores it before the request, so the equality checks
	 * drop late results of the previous search.
	 */
	@Override
	public void onOdvInputSearchButtonClicked(
			final View view, final Map<String, String> searchTerms) {
		showWaitingView();
		loader = new ComplexSearchLoaderListener();
		ticketingManager.loadDataForTicketOption(ticketOptionIndex,
				loader, searchTerms);
	}

	@Override
	public void onOdvInputListItemClicked(
			final View view, final String item, final int itemIndex) {
		// Items picked in the search-field list end the activity the same way as the plain list.
		listItemSelected(item, itemIndex);
	}
}
