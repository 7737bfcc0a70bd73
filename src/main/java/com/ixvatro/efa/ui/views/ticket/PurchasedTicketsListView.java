package com.ixvatro.efa.ui.views.ticket;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.Ticket;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * This class represents the purchased tickets visually within a ListView
 * 
 * @see PurchasedTicketsListViewCallback
 */
public class PurchasedTicketsListView extends LinearLayout {

	LinearLayout container;
	ListView listView;
	TicketAdapter adapter;
	private List<Ticket> tickets = new ArrayList<Ticket>();
	int containerPadding = 10;
	private TextView emptyView;
	private PurchasedTicketsListViewCallback callback = null;
	private ProgressBar waitingView;
	private LinearLayout errorView;
	static Calendar calendar = Calendar.getInstance();
	static Format threeLetterMonth = new SimpleDateFormat("MMM");
	static Format dateFormat = new SimpleDateFormat("dd. MMM");
	static Format timeFormat = new SimpleDateFormat("HH:mm");


	/**
	 * Forwards any view events to the handler
	 */
	public interface PurchasedTicketsListViewCallback {

		/**
		 * Called if a click has been detected on the ticket
		 * 
		 * @param v
		 */
		public void onTicketClicked(View v, Ticket t);

		/**
		 * Called if a long click has been detected at the ticket
		 * 
		 * @param v
		 */
		public void onTicketLongClicked(View v, Ticket t);
	}

	public PurchasedTicketsListView(Context context) {
		super(context);
		init();
	}

	public PurchasedTicketsListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	protected void init() {
		this.setOrientation(LinearLayout.VERTICAL);

		LayoutParams listParams = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT, 1.0f);

		listView = new ListView(this.getContext());
		listView.setLayoutParams(listParams);
		// A transparent zero-height divider lets rows sit directly against each other.
		listView.setDivider(new ColorDrawable(0x00000000));
		listView.setDividerHeight(0);
		// A transparent cache hint keeps the background drawable visible while scrolling.
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// Click listener
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (callback != null) {
					// The position indexes the field list, which setTickets fills with the same
					// tickets it hands to the adapter.
					Ticket ticket = tickets.get(position);
					callback.onTicketClicked(view, ticket);
				}
			}
		});

		// Long click lister
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				boolean retval = false;
				if (callback != null) {
					// The long click is reported as handled when a callback is present
					Ticket ticket = tickets.get(position);
					// Unlike the plain click, the long click passes this whole view rather than
					// the clicked row.
					callback.onTicketLongClicked(
							PurchasedTicketsListView.this, ticket);
					retval = true;
				}
				return retval;
			}
		});

		listView.setBackgroundResource(R.drawable.purchased_tickets_background);

		LayoutParams emptyParams = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);

		emptyView = new TextView(this.getContext());
		emptyView.setPadding(containerPadding, containerPadding,
				containerPadding, containerPadding);
		emptyView.setLayoutParams(emptyParams);
		// With setEmptyView, the ListView toggles this view's visibility itself, depending on
		// whether the adapter has items.
		emptyView.setId(android.R.id.empty);
		emptyView.setText(R.string.ticket_purchase_empty);
		emptyView.setTextColor(Color.DKGRAY);
		listView.setEmptyView(emptyView);

		// The empty view is placed above the list. Only one of the two is shown once the ListView
		// manages them.
		this.addView(emptyView);
		this.addView(listView);

		adapter = new TicketAdapter(tickets);
		listView.setAdapter(adapter);
		if (UIHelper.UI_DEBUGGING_ENABLED) {
			emptyView.setBackgroundColor(Color.LTGRAY);
			listView.setBackgroundColor(Color.CYAN);
		}
	}

	public void setTickets(List<Ticket> list) {
		// If setTickets was called the ticket list has been loaded
		this.removeWaitingView();
		this.removeErrorView();
		// Both views were hidden by the waiting or error state. Setting the adapter below lets the
		// ListView decide which of the two stays visible.
		emptyView.setVisibility(View.VISIBLE);
		listView.setVisibility(View.VISIBLE);
		// The field list is refilled in place, since click handlers read from it. The adapter gets
		// the caller's list instead.
		this.tickets.clear();
		this.tickets.addAll(list);
		if (listView != null) {
			// A new adapter starts with no selection, so any earlier highlight is dropped.
			adapter = new TicketAdapter(list);
			listView.setEmptyView(emptyView);
			listView.setAdapter(adapter);
		}
	}

	/**
	 * Called when purchasing a ticket starts. Currently does nothing.
	 */
	public void purchasingTicketsStarted() {
	}

	/**
	 * Called when purchasing a ticket has finished. Currently does nothing.
	 */
	public void purchasingTicketsFinished() {
	}

	public PurchasedTicketsListViewCallback getCallback() {
		return callback;
	}

	public void setCallback(PurchasedTicketsListViewCallback callback) {
		this.callback = callback;
	}

	/**
	 * This method allows to set the selection of one list item.
	 * <p>
	 * It should be called from the contentView in order to mark the current ticket
	 * 
	 * @param index
	 */
	public void selectItemAtIndex(int index) {
		// Passing -1, or any index matching no row, leaves every row unhighlighted.
		adapter.setSelected(index);
		adapter.notifyDataSetChanged();
	}

	public void setStateWaiting() {
		this.addWaitingView();
	}

	public void setStateError() {
		this.removeWaitingView();
		this.addErrorView();
	}

	public void timeTick() {
		if (adapter != null) {
			// Makes the ListView call getView again for the visible rows.
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * The ticketAdapter will shows the items of the Ticket history.
	 */
	class TicketAdapter extends BaseAdapter {
		List<Ticket> tickets = new ArrayList<Ticket>();
		
		/**
		 * -1 means no row is selected.
		 */
		private int selectedIndex = -1;

		public TicketAdapter(List<Ticket> tickets) {
			this.tickets = tickets;
		}

		@Override
		public int getCount() {
			return tickets.size();
		}

		@Override
		public Object getItem(int position) {
			return tickets.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Ticket ticket = (Ticket) this.getItem(position);
			// built anew for each row, so a recycled row never shows another ticket
			View v = TicketingUIHelper.createPurchasedTicketView(
					PurchasedTicketsListView.this.getContext(),
					parent, ticket);
			// The background is set on every call, so a recycled row does not keep a previous
			// highlight.
			if (position == selectedIndex) {
				v.setBackgroundDrawable(new TicketBackgroundShape(
						PurchasedTicketsListView.this.getResources().getColor(
								R.color.corporate_identity_primary_color)));
			}
			else {
				v.setBackgroundColor(Color.TRANSPARENT);
			}
			return v;
		}


		public void setSelected(int index) {
			selectedIndex = index;
		}
	}

	protected void removeWaitingView() {
		removeView(waitingView);
		this.setGravity(Gravity.TOP | Gravity.LEFT);
	}

	protected void addWaitingView() {
		// Lets hide the empty view
		emptyView.setVisibility(View.GONE);
		listView.setVisibility(View.GONE);
		this.setGravity(Gravity.CENTER);
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		/**
		 * If the loading has been startet, we will add a loading Animation
		 */
		removeView(waitingView);
		waitingView = new ProgressBar(this.getContext(), null,
				android.R.attr.progressBarStyleLarge);
		waitingView.setLayoutParams(params);
		addView(waitingView);
		if (UIHelper.UI_DEBUGGING_ENABLED) {
			waitingView.setBackgroundColor(Color.GREEN);
		}
	}

	protected void removeErrorView() {
		if (errorView != null) {
			removeView(errorView);
		}
	}

	protected void addErrorView() {
		emptyView.setVisibility(View.GONE);
		listView.setVisibility(View.GONE);
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, 1.0f);
		params.gravity = Gravity.CENTER;
		// errorView should only instantiated one time
		if (errorView == null) {
			errorView = new LinearLayout(this.getContext());
			errorView.setLayoutParams(params);
			errorView.setId(UIHelper.findUnusedId(this));
			errorView.setPadding(5, 5, 5, 5);
			errorView.setOrientation(LinearLayout.VERTICAL);
			errorView.setGravity(Gravity.CENTER);

			ImageView imageView = new ImageView(this.getContext());
			imageView.setImageResource(R.drawable.error_simplified);
			imageView.setPadding(0, 0, 0, 10);
			errorView.addView(imageView);

			LayoutParams textParams = new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			textParams.setMargins(10, 0, 10, 30);

			TextView tv = new TextView(this.getContext(), null,
					android.R.attr.textAppearanceMedium);
			tv.setTextColor(Color.BLACK);
			tv.setGravity(Gravity.CENTER_HORIZONTAL);
			tv.setText(R.string.purchased_ticket_list_loading_failed);
			tv.setLayoutParams(textParams);
			errorView.addView(tv);

			Button button = new Button(this.getContext());
			button.setLayoutParams(textParams);
			button.setText(R.string.retry);
			button.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The retry button only removes the error view. It notifies no one, and the
					// list stays hidden.
					removeView(errorView);
				}
			});
			errorView.addView(button);

			if (UIHelper.UI_DEBUGGING_ENABLED) {
				errorView.setBackgroundColor(Color.YELLOW);
			}
		}
		// A View can have only one parent, so errorView is detached before it is added again.
		removeView(errorView);
		addView(errorView);
	}

}
