/*
 * Shows the available tickets as a scrollable list of titled sections, and can swap that list for
 * a loading spinner or an error panel with a retry button. setTickets groups the tickets into the
 * ordered section map through TicketingUIHelper, and fillTickets then rebuilds the scroll content
 * from that map. The interactiveViews flag decides whether purchasable tickets get a row with a
 * purchase button, and whether separators are drawn. Button clicks and retry taps go to the
 * registered listener. setStateWaiting and setStateError hide the scroll area, and setTickets
 * makes it visible again.
 */
package com.ixvatro.efa.ui.views.ticket;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.availableTickets.AvailableTicketsLoader;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * This view will display all available Ticketing.Ticket provided by ticketLoader
 */
public class AvailableTicketsListView extends LinearLayout {
	/**
	 * Section key to tickets; a LinkedHashMap keeps the sections in the order the sectionizing
	 * helper returned them, so fillTickets draws them in that order.
	 */
	Map<String, List<Ticket>> tickets = new LinkedHashMap<String, List<Ticket>>();
	AvailableTicketsLoader ticketsLoader = null;
	boolean interactiveViews = false;
	View.OnClickListener ticketClickListener = null;
	int containerPadding = 10;
	int infoBoxTextColor = Color.WHITE;
	int infoBoxBackgroundColor = Color.BLACK;
	/**
	 * The scroll area that fillTickets fills; it is hidden while the spinner or error panel is
	 * shown.
	 */
	ScrollView listview;
	/**
	 * Current spinner; it is replaced on each addWaitingView call, so only one spinner is ever
	 * attached.
	 */
	private ProgressBar waitingView;

	// This is a helper class to store the Views for a non purchasable ticket
	static class ViewHolderNotPurchasableTicket {
		public int type;
		public TextView title;
		public TextView purchase;
		public ImageView providerIcon;
	}

	// This is a helper class to store the Views for a purchasable ticket
	static class ViewHolderPurchasableTicket {
		public int type;
		public TextView title;
		public Button purchase;
		public ImageView providerIcon;
		public ImageView backendIconFirst;
		public ImageView backendIconSecond;
		public ImageView backendIconThird;
	}

	/*
	 * Interface used to propagate low level events to the core.
	 */
	public interface AvailableTicketsListViewListener {
		/*
		 * Called when a ticket from the view has been clicked
		 * @param v The clicked view
		 * @param t the Ticket
		 */
		public void onTicketClicked(View v, Ticket t);

		/*
		 * Called when the retry button has been clicked
		 */
		public void onRetryButtonClicked(View v);
	}

	/*
	 * Proxy class to report events of views created by this Helper Class
	 */
	class TicketClickedListener implements OnClickListener {
		/**
		 * The ticket this row was built for, captured when the row is created.
		 */
		Ticket ticket = null;

		public TicketClickedListener(Ticket ticket) {
			this.ticket = ticket;
		}

		@Override
		public void onClick(View v) {
			// The listener is read at click time, so one set after the rows were built still gets
			// the event; with none set, the click is dropped.
			if (listener != null) {
				// The listener receives a new Ticket built from the stored one rather than the
				// stored instance.
				Ticket t = new Ticket(this.ticket);
				listener.onTicketClicked(v, t);
			}
		}
	}

	/**
	 * Receives ticket clicks and retry clicks; it may stay null, and every use checks for that.
	 */
	AvailableTicketsListViewListener listener;

	/**
	 * Both constructors run init, so a view built in code and one inflated from XML get the same
	 * child layout.
	 */
	public AvailableTicketsListView(Context context) {
		super(context);
		init();
	}

	public AvailableTicketsListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	protected void init() {
		this.setOrientation(LinearLayout.VERTICAL);
		// With height WRAP_CONTENT and weight 1.0 in this vertical layout, the scroll area takes
		// the height left over by other children.
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT, 1.0f);

		listview = new ScrollView(this.getContext());
		listview.setLayoutParams(params);
		listview.setPadding(containerPadding, containerPadding,
				containerPadding, containerPadding);
		addView(listview);

		// Empty placeholder container inside the scroll view
		LinearLayout container = new LinearLayout(this.getContext());
		LayoutParams containerParams = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		container.setLayoutParams(containerParams);

		// The empty container exists only until the first fillTickets, which clears the scroll
		// view and adds its own content.
		listview.addView(container);

		if (UIHelper.UI_DEBUGGING_ENABLED) {
			listview.setBackgroundColor(Color.LTGRAY);
			this.setBackgroundColor(Color.MAGENTA);
		}
	}

	/**
	 * fillTickets fills the view with content
	 * 
	 * This helper does not follow the view holder pattern. For the moment,
	 * it is ok, because the number of tickets is small.
	 */
	protected void fillTickets() {
		// Lets remove first all views
		listview.removeAllViews();

		// A ScrollView can host only one direct child, so all rows go into this vertical layout;
		// the removeAllViews above is needed before adding it.
		LinearLayout ll = new LinearLayout(this.getContext());
		ll.setOrientation(LinearLayout.VERTICAL);
		listview.addView(ll);

		// Lets add the tickets

		for (Map.Entry<String, List<Ticket>> entry : tickets.entrySet()) {
			// The section key is passed to I18n.get to get the displayed title, so keys double as
			// translation keys.
			String section = entry.getKey();
			List<Ticket> ticketList = entry.getValue();
			// The generic section is not displayed.
			if (section != AvailableTicketsLoader.GENERIC_TICKET_SECTION_KEY) {
				TicketingUIHelper.addTitleView(ll, I18n.get(section), false);
			}
			for (Ticket ticket : ticketList) {
				// Only tickets at hierarchy level zero or below are drawn; higher levels are
				// skipped in this list.
				if (ticket.getViewHierarchyLevel() <= 0) {
					View v;
					// A purchasable ticket gets the button row only in interactive mode; otherwise
					// it is shown like a non-purchasable one, with its fare as plain text.
					if (ticket.isPurchasable() && interactiveViews) {
						v = generatePurchasableTicketView(ticket);
					}
					else {
						v = generateNonPurchasableTicketView(ticket);
					}
					ll.addView(v);
					// Separators are drawn only in interactive mode, one after each drawn ticket,
					// including the last in a section.
					if (interactiveViews) {
						ll.addView(UIHelper.generateSeparatorView(getContext()));
					}
				}
			}
			// We are adding a little margin
			ImageView spacer = new ImageView(getContext());
			// The dimension is in pixels as a float; the cast truncates it, for example 7.5
			// becomes 7.
			spacer.setMinimumHeight((int) (getResources()
					.getDimension(R.dimen.container_margin_half)));
			ll.addView(spacer);
		}
	}

	/**
	 * generateNonPurchasableTicketView
	 * 
	 * @return
	 */
	private View generateNonPurchasableTicketView(Ticket ticket) {
		View retVal = View.inflate(getContext(),
				R.layout.ticket_list_item_not_purchasable, null);
		TextView title = (TextView) retVal.findViewById(R.id.title);
		TextView purchase = (TextView) retVal.findViewById(R.id.purchase);
		ImageView providerIcon = (ImageView) retVal
				.findViewById(R.id.providerIcon);
		// The provider icon is found by resource name, e.g. org id 12 gives drawable
		// "orgidicon_12"; getIdentifier returns 0 when no such drawable exists.
		int resId = getResources().getIdentifier(
				"orgidicon_" + ticket.getOrgId(), "drawable",
				getContext().getPackageName());
		// With no matching drawable the icon is hidden, so the title takes its space.
		if (resId > 0) {
			providerIcon.setImageResource(resId);
		}
		else {
			providerIcon.setVisibility(View.GONE);
		}
		title.setText(ticket.getName());
		purchase.setText(ticket.getFormattedFare());
		// In interactive mode the fare is right-aligned, so it lines up with the purchase buttons
		// of purchasable rows.
		if (interactiveViews) {
			purchase.setGravity(Gravity.CENTER_VERTICAL
					| Gravity.RIGHT);
		}
		return retVal;
	}

	/**
	 * generatePurchasableTicketView
	 * 
	 * @return
	 */
	private View generatePurchasableTicketView(Ticket ticket) {
		View retVal = View
				.inflate(getContext(), R.layout.ticket_list_item_purchasable,
						null);
		TextView title = (TextView) retVal.findViewById(R.id.title);
		Button purchase = (Button) retVal.findViewById(R.id.purchase);
		ImageView providerIcon = (ImageView) retVal
				.findViewById(R.id.providerIcon);
		ImageView backendIconFirst = (ImageView) retVal
				.findViewById(R.id.backendIconFirst);
		ImageView backendIconSecond = (ImageView) retVal
				.findViewById(R.id.backendIconSecond);
		ImageView backendIconThird = (ImageView) retVal
				.findViewById(R.id.backendIconThird);

		title.setText(ticket.getName());
		// Same name lookup as for non-purchasable rows, but here a missing drawable leaves the
		// icon view as inflated instead of hiding it.
		int resId = this
				.getContext()
				.getResources()
				.getIdentifier("orgidicon_" + ticket.getOrgId(), "drawable",
						this.getContext().getPackageName());
		if (resId > 0) {
			providerIcon.setImageResource(resId);
			if (UIHelper.UI_DEBUGGING_ENABLED) {
				providerIcon.setBackgroundColor(Color.BLUE);
			}
		}
		// A fare of zero or less shows the generic purchase label instead of a price.
		if (ticket.getFare() > 0) {
			purchase.setText(ticket.getFormattedFare());
		}
		else {
			purchase.setText(R.string.purchase);
		}
		// Only the purchase button is clickable; tapping the rest of the row does nothing.
		purchase.setOnClickListener(new TicketClickedListener(ticket));
		int[] iconIds = ticket.getTicketingBackendIconResId();
		// One, two or three backend icon ids show that many icons and hide the rest; a longer
		// array matches no branch, and the icons stay as inflated.
		if (iconIds != null && iconIds.length != 0) {
			if (iconIds.length == 1) {
				backendIconFirst.setVisibility(View.VISIBLE);
				backendIconSecond.setVisibility(View.GONE);
				backendIconThird.setVisibility(View.GONE);
				backendIconFirst.setImageResource(iconIds[0]);
				if (UIHelper.UI_DEBUGGING_ENABLED) {
					backendIconFirst.setBackgroundColor(Color.CYAN);
				}
			}
			else if (iconIds.length == 2) {
				backendIconFirst.setVisibility(View.VISIBLE);
				backendIconSecond.setVisibility(View.VISIBLE);
				backendIconThird.setVisibility(View.GONE);
				backendIconFirst.setImageResource(iconIds[0]);
				backendIconSecond.setImageResource(iconIds[1]);
			}
			else if (iconIds.length == 3) {
				backendIconFirst.setVisibility(View.VISIBLE);
				backendIconSecond.setVisibility(View.VISIBLE);
				backendIconThird.setVisibility(View.VISIBLE);
				backendIconFirst.setImageResource(iconIds[0]);
				backendIconSecond.setImageResource(iconIds[1]);
				backendIconThird.setImageResource(iconIds[2]);
			}
		}
		else {
			// A null or empty icon array hides all three backend icons.
			backendIconFirst.setVisibility(View.GONE);
			backendIconSecond.setVisibility(View.GONE);
			backendIconThird.setVisibility(View.GONE);
		}
		if (UIHelper.UI_DEBUGGING_ENABLED) {
			title.setBackgroundColor(Color.YELLOW);
			retVal.setBackgroundColor(Color.RED);
		}
		return retVal;
	}

	/**
	 * Hides the scroll area and centers the layout, so the spinner appears in the middle of this
	 * view.
	 */
	protected void addWaitingView() {
		listview.setVisibility(View.GONE);
		this.setGravity(Gravity.CENTER);
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);

		// The old spinner is removed before a new one is made, so repeated calls never stack
		// spinners.
		removeView(waitingView);
		waitingView = new ProgressBar(this.getContext(), null,
				android.R.attr.progressBarStyleLarge);
		waitingView.setLayoutParams(params);
		addView(waitingView);
		if (UIHelper.UI_DEBUGGING_ENABLED) {
			waitingView.setBackgroundColor(Color.GREEN);
		}
	}

	/**
	 * Puts the gravity back to top-left after addWaitingView centered it.
	 */
	protected void removeWaitingView() {
		removeView(waitingView);
		this.setGravity(Gravity.TOP | Gravity.LEFT);
	}

	/**
	 * addErrorView adds a view to present the failure to load the
	 * tickets
	 * 
	 * 
	 */
	protected void addErrorView() {
		// The scroll area stays hidden until setTickets makes it visible again.
		listview.setVisibility(View.GONE);
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, 1.0f);
		params.gravity = Gravity.CENTER;

		// A new error panel is built on each call; the retry handler removes this exact instance
		// through the final reference.
		final LinearLayout ll = new LinearLayout(this.getContext());
		ll.setLayoutParams(params);
		// The id comes from UIHelper.findUnusedId, so it does not clash with the ids of other
		// children of this view.
		ll.setId(UIHelper.findUnusedId(this));
		ll.setPadding(5, 5, 5, 5);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setGravity(Gravity.CENTER);

		ImageView imageView = new ImageView(this.getContext());
		imageView.setImageResource(R.drawable.error_simplified);
		imageView.setPadding(0, 0, 0, 10);
		ll.addView(imageView);

		LayoutParams textParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		textParams.setMargins(10, 0, 10, 30);

		TextView tv = new TextView(this.getContext(), null,
				android.R.attr.textAppearanceMedium);
		tv.setTextColor(Color.BLACK);
		tv.setGravity(Gravity.CENTER_HORIZONTAL);
		tv.setText(R.string.available_ticket_list_loading_failed);
		tv.setLayoutParams(textParams);
		ll.addView(tv);

		Button button = new Button(this.getContext());
		button.setLayoutParams(textParams);
		button.setText(R.string.retry);
		button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The panel is removed before the listener is told, so a handler that calls
				// setStateWaiting or setStateError again starts without the old panel.
				removeView(ll);
				if (AvailableTicketsListView.this.listener != null) {
					AvailableTicketsListView.this.listener.onRetryButtonClicked(v);
				}
			}
		});
		ll.addView(button);

		if (UIHelper.UI_DEBUGGING_ENABLED) {
			ll.setBackgroundColor(Color.YELLOW);
		}

		addView(ll);
	}

	/**
	 * Return true if the views are enabled
	 * 
	 */
	public boolean isInteractiveViews() {
		return interactiveViews;
	}

	/**
	 * This flag is read only when fillTickets runs, so it must be set before setTickets for the
	 * rows to use it.
	 */
	public void setInteractiveViews(boolean enabled) {
		interactiveViews = enabled;
	}

	/**
	 * The spinner is removed first, so the error panel does not appear next to a running spinner.
	 */
	public void setStateError() {
		removeWaitingView();
		addErrorView();
	}

	/**
	 * Only shows the spinner; the current section map is kept and comes back with the next
	 * setTickets.
	 */
	public void setStateWaiting() {
		addWaitingView();
	}

	/**
	 * This method will set replace all available tickets from the list view with tickets.
	 * @param tickets
	 */
	public void setTickets(List<Ticket> tickets) {
		// A non-empty ticket list in AppConfig groups tickets by name; otherwise, including when
		// it is null, they are grouped by traffic network.
		if (AppConfig.getInstance().Ticket_List != null
				&& AppConfig.getInstance().Ticket_List.length > 0) {
			this.tickets = TicketingUIHelper
					.sectionizeTicketListByName(tickets);
		}
		else {
			this.tickets = TicketingUIHelper
					.sectionizeTicketListByTrafficNetwork(tickets);
		}
		// Removing the spinner resets the gravity to top-left before the list is shown and
		// rebuilt.
		removeWaitingView();
		listview.setVisibility(View.VISIBLE);
		this.fillTickets();
	}

	public void setListener(AvailableTicketsListViewListener listener) {
		this.listener = listener;
	}
}
