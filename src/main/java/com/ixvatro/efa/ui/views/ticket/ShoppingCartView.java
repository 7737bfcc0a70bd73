/*
 * Shows a shopping cart as a vertical stack: a title, a list of cart items whose footer holds the
 * formatted total, an empty-cart text, an optional disclaimer and a bar with clear and purchase
 * buttons. Both constructors run init, which builds the child views and hands the view's own items
 * list to the adapter. Because of that, addItem and setItems only change that list and then
 * refresh the adapter, the total and the disclaimer visibility. Button clicks go to whatever
 * callback is set, if any. setDisclaimer relies on init having already assigned the button bar id.
 */
package com.ixvatro.efa.ui.views.ticket;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.ticketing.ShoppingCart;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

public class ShoppingCartView extends LinearLayout implements ShoppingCart {

	/**
	 * The adapter holds this same list object, so change it in place rather than reassigning it,
	 * or the list view would stop seeing changes.
	 */
	List<ShoppingCartItem> items = new ArrayList<ShoppingCartItem>();
	private ShoppingCartAdapter adapter;
	private LinearLayout disclaimer;
	
	private ListView listView;
	ShoppingCartViewCallback callback;
	
	private TextView emptyView;
	
	private TextView total;
	
	

	public ShoppingCartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public ShoppingCartView(Context context) {
		super(context);
		init();
	}

	@Override
	public void addItem(ShoppingCartItem item) {
		items.add(item);
		if (adapter != null){
			adapter.notifyDataSetChanged();
		}
		
		// The total and the disclaimer are recomputed from the full list on every change, not
		// incrementally.
		updateTotal();
		updateDisclaimer();
	}
	
	@Override
	public void show(){
		
	}
	
	@Override
	public void hide(){
		
	}

	@Override
	public void setItems(List<ShoppingCartItem> item) {
		// Clearing and refilling keeps the list object the adapter holds; the given elements are
		// copied in, so later changes to the caller's list do not reach the cart.
		this.items.clear();
		this.items.addAll(item);
		if (listView != null){
			adapter.notifyDataSetChanged();
		}
		
		updateTotal();
		updateDisclaimer();
	}

	@Override
	public void setCallback(ShoppingCartViewCallback cb){
		callback = cb;
	}

	/**
	 * Id of the button bar, chosen at runtime in init; it is -1 only before init has run.
	 */
	int buttonbarId = -1;
	
	@Override
	public void setDisclaimer(LinearLayout disclaimer) {
		this.disclaimer = disclaimer;
		
		// 10 dp converted to pixels: full padding at top and bottom, half of it left and right.
		int padding = UIHelper.convertDpToPixelAsInt(10, getContext());
		this.disclaimer.setPadding(padding/2, padding, padding/2, padding);
		
		// place the disclaimer directly above the button bar
		LinearLayout buttonBar = (LinearLayout) findViewById(buttonbarId);
		int idx = indexOfChild(buttonBar);
		// Inserting at the bar's index pushes the bar down one slot, so the disclaimer sits
		// directly above it.
		addView(disclaimer, idx);
		
		// Hides the new disclaimer right away if the cart is still empty.
		updateDisclaimer();
		
	}
	
	private void init(){
		LinearLayout.LayoutParams layoutParamsShoppingCart;
				
		this.setOrientation(LinearLayout.VERTICAL);

		adapter = new ShoppingCartAdapter(this.items);
				
		
		TicketingUIHelper.addTitleView(this, getContext().getString(R.string.your_shopping_cart), false);
		
		// Weight 1 lets the list take the height left after the title, the empty text and the
		// button bar.
		layoutParamsShoppingCart = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		
		listView = new ListView(getContext());
		listView.setLayoutParams(layoutParamsShoppingCart);
		listView.setFooterDividersEnabled(false);
		
		LinearLayout.LayoutParams layoutParamsEmpty = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

		
		emptyView = new TextView(getContext());
		emptyView.setLayoutParams(layoutParamsEmpty);
		emptyView.setId(android.R.id.empty);
		emptyView.setText(R.string.ticket_empty_shopping_cart);
		emptyView.setTextColor(Color.DKGRAY);
		emptyView.setPadding(5, 5, 5, 5);
		
		// The ListView shows or hides the empty view against itself depending on whether the
		// adapter is empty, which is why the empty view is added to this layout as a sibling.
		listView.setEmptyView(emptyView);
		
		// A transparent cache colour hint stops the list from painting an opaque background while
		// scrolling.
		listView.setCacheColorHint(0);

		addView(emptyView);

		// Width 0 with weight 1 splits a row equally; these params are reused for both total texts
		// and both buttons.
		LinearLayout.LayoutParams layoutParamsFooter = new LinearLayout.LayoutParams(
				0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);

		LinearLayout footer = new LinearLayout(getContext());
		// This first TextView is the static label; the field is overwritten below, so total ends
		// up as the right-aligned value view that updateTotal writes to.
		total = new TextView(getContext());
		total.setTextColor(Color.BLACK);
		total.setText(R.string.total);
		total.setTypeface(Typeface.DEFAULT_BOLD);
		
		total.setLayoutParams(layoutParamsFooter);
		
		footer.addView(total);
		
		total = new TextView(getContext());
		total.setTextColor(Color.BLACK);
		total.setGravity(Gravity.RIGHT);
		total.setText("0");
		total.setTypeface(Typeface.DEFAULT_BOLD);
		total.setLayoutParams(layoutParamsFooter);
		footer.addView(total);
		
		// The footer scrolls with the list, and it is added before setAdapter, the order ListView
		// needs on older platform versions.
		listView.addFooterView(footer);
		
		listView.setAdapter(adapter);
		
		addView(listView);
		// The id lets setDisclaimer find the bar again with findViewById.
		buttonbarId = UIHelper.findUnusedId(this);
		
		LinearLayout buttonBarLayout = new LinearLayout(getContext());
		buttonBarLayout.setId(buttonbarId);
		buttonBarLayout.setOrientation(LinearLayout.HORIZONTAL);
		addView(buttonBarLayout);
		
		final Button button = new Button(getContext());
		button.setLayoutParams(layoutParamsFooter);
		button.setText(R.string.clear_shopping_cart);
		button.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// With no callback set, the click does nothing.
				if (callback != null){
					callback.onClearButtonClicked();
				}
			}
		});
		buttonBarLayout.addView(button);
		
		final Button purchaseButton = new Button(getContext());
		purchaseButton.setLayoutParams(layoutParamsFooter);
		purchaseButton.setText(R.string.purchase_now);
		purchaseButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (callback != null){
					callback.onCheckoutButtonClicked();
				}
			}
		});
		buttonBarLayout.addView(purchaseButton);

	}
	
	/**
	 * Sums the prices as a float. For example, items at 2.50 and 1.20 give 3.7, which
	 * formattedTotal turns into a currency string. An empty list shows the formatted zero, which
	 * replaces the initial "0".
	 */
	private void updateTotal(){
		float t = 0;
		for (ShoppingCartItem i : items){
			t += i.getPrice();
		}
		total.setText(formattedTotal(t));
	}
	
	/**
	 * Visible only when the cart holds at least one item; does nothing until a disclaimer has been
	 * set.
	 */
	private void updateDisclaimer(){
		if (disclaimer != null){
			if ((items != null) && (items.size() > 0)){
				disclaimer.setVisibility(View.VISIBLE);
			}
			else {
				disclaimer.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Uses the default locale's currency format with the configured currency code, or EUR when
	 * none is configured. Any exception, such as an unknown code rejected by Currency.getInstance,
	 * is printed and "n/a" is returned instead.
	 */
	private String formattedTotal(float total){
		String ticketStr = "n/a";
		
		try {
	        NumberFormat formatter = NumberFormat.getCurrencyInstance();
	        String currencyCode = AppConfig.getInstance().Ticket_CurrencyCode;
	        if (currencyCode == null){
	        	currencyCode = "EUR";
	        }
	        Currency cur = Currency.getInstance(currencyCode);
	        formatter.setCurrency(cur);
	        ticketStr = formatter.format(total);	
		}
		catch (Exception e){
			e.printStackTrace();
		}

		return ticketStr;
	}
	

	
	class ShoppingCartAdapter extends BaseAdapter {

		List<ShoppingCartItem> items;
		
		public ShoppingCartAdapter(List<ShoppingCartItem> items){
			this.items = items;
		}
		
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, so ids are not stable when items change.
			return position;
		}
		
		/**
		 * Every row reports itself disabled, so rows are neither clickable nor selectable.
		 */
		@Override
		public boolean areAllItemsEnabled (){
			return false;
		}
		
		@Override
		public boolean isEnabled (int position){
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView; 
			
			ShoppingCartItem item = items.get(position);

			// A recycled row is reused as it is; only when there is none is the item layout
			// inflated, without a parent.
			if (v == null) { 
				LayoutInflater vi = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
				v = vi.inflate(R.layout.shopping_cart_item, null, false); 
			} 

			TextView titleView = (TextView) v.findViewById(R.id.title);
			titleView.setText(item.getTitle());
			
			TextView priceView = (TextView) v.findViewById(R.id.price);
			priceView.setText(item.getFormattedPrice());
			
			TextView descriptionView = (TextView) v.findViewById(R.id.description);
			// The description is built with the cart view's context.
			descriptionView.setText(item.getDescription(getContext()));
			
			return v;
		}

	}
}
