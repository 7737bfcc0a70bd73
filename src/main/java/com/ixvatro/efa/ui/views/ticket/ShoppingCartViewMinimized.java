/*
 * Shows a compact cart bar with an icon, a ticket-count text and a checkout button. It keeps only
 * the number of items, not the items themselves. Every count change goes through updateViews,
 * which rewrites the text, enables checkout only for a positive count, binds the checkout listener
 * again when a callback is present and replays a scale animation on the icon. addItem and setItems
 * map onto increaseAmount and setAmount, while show and hide toggle visibility.
 */
package com.ixvatro.efa.ui.views.ticket;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.ticketing.ShoppingCart;

import java.util.List;

public class ShoppingCartViewMinimized extends LinearLayout implements ShoppingCart{
	
	/**
	 * String resource shown when the count is zero.
	 */
	int emptyResId = R.string.empty;
	private TextView amountView;
	/**
	 * Count that drives the text and the button state; decreaseAmount clamps it at zero, but
	 * setAmount stores any value as given.
	 */
	int numberOfItems;
	private int shoppingCartImageViewID;
	private OnClickListener action;
	private Button checkoutButton;
	private ShoppingCartViewCallback callback;

	public ShoppingCartViewMinimized(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public ShoppingCartViewMinimized(Context context) {
		super(context);
		init();
	}
	
	protected void init(){
		this.setOrientation(HORIZONTAL);
		this.setGravity(Gravity.CENTER_VERTICAL);
		
		// 10 dp as pixels on both sides, half of it on top, none at the bottom.
		final int padding = UIHelper.convertDpToPixelAsInt(10, getContext());
		this.setPadding(padding, padding/2, padding, 0);
		this.setBackgroundColor(0xBB1A1A1A);
		
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		this.setLayoutParams(layoutParams);
		
		// Runtime id so updateViews can find the icon again for the animation.
		shoppingCartImageViewID = UIHelper.findUnusedId(this);
		
		final ImageView imageView = new ImageView(getContext());
		imageView.setImageResource(R.drawable.shopping_cart);
		imageView.setId(shoppingCartImageViewID);
		this.addView(imageView);
		
		
		amountView = new TextView(getContext());
		LinearLayout.LayoutParams layoutParamsAmountView;
		
		// Weight 1 lets the count text fill the space between the icon and the button; the 10
		// margin is in raw pixels, not dp.
		layoutParamsAmountView = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		layoutParamsAmountView.setMargins(10, 0, 0, 0);
		
		amountView.setLayoutParams(layoutParamsAmountView);
		
		amountView.setText(R.string.empty);
		amountView.setTextColor(Color.WHITE);
		amountView.setTextSize( TypedValue.COMPLEX_UNIT_DIP, 20);
		this.addView(amountView);
		
		checkoutButton = new Button(getContext());
		checkoutButton.setText(R.string.ticket_purchase_checkout);
		// Stays disabled until the count becomes positive.
		checkoutButton.setEnabled(false);
		this.addView(checkoutButton);

		if (UIHelper.UI_DEBUGGING_ENABLED){
			amountView.setBackgroundColor(Color.GREEN);
			imageView.setBackgroundColor(Color.YELLOW);
		}
	}
	
	protected void updateViews(){
		// For example, 0 shows the empty text, 1 shows "1 " plus the singular ticket string, and 3
		// shows "3 " plus the plural string.
		if (numberOfItems == 0){
			amountView.setText(emptyResId);
		}
		else {
			if (numberOfItems == 1){
				amountView.setText(numberOfItems + " " + this.getResources().getString(R.string.ticket));

			}
			else {
				amountView.setText(numberOfItems + " " + this.getResources().getString(R.string.tickets));
			}
		}
		
		checkoutButton.setEnabled(numberOfItems>0);
		// A new listener is installed on each update; it reads the callback field when clicked.
		if (callback != null){
			checkoutButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					callback.onCheckoutButtonClicked();
				}
			});
		}

		ImageView iconImageView = (ImageView) findViewById(shoppingCartImageViewID);
		if (iconImageView != null){
			// The icon animates on every update, even when the count did not change.
			TicketingUIHelper.startFancyScaleAnimation(iconImageView);
		}
	}
	
	public void increaseAmount(){
		numberOfItems++;
		
		updateViews();

	}
	
	public void decreaseAmount(){
		// Decrements first, then clamps: from 0 the count goes to -1 and back to 0, so this path
		// never leaves it below zero.
		numberOfItems = Math.max(0, --numberOfItems);
		updateViews();
	}
	
	public void setAmount(int amount){
		numberOfItems = amount;
		updateViews();
	}
	
	public void setShoppingCartAction(OnClickListener listener){
		this.action = listener;
		updateViews();
	}
	
	
	public ShoppingCartViewCallback getCallback() {
		return callback;
	}

	@Override
	public void setCallback(ShoppingCartViewCallback callback) {
		this.callback = callback;
		// The listener reads the callback field at click time, so a later setCallback takes effect
		// without binding the button again.
		checkoutButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ShoppingCartViewMinimized.this.callback.onCheckoutButtonClicked();
			}
		});
	}

	@Override
	public void addItem(ShoppingCartItem item) {
		increaseAmount();
	}
	
	@Override
	public void show(){
		this.setVisibility(VISIBLE);
	}
	
	@Override
	public void hide(){
		this.setVisibility(GONE);
	}

	@Override
	public void setItems(List<ShoppingCartItem> items) {
		// Only the size is kept; the items themselves are not stored.
		setAmount(items.size());
	}

	@Override
	public void setDisclaimer(LinearLayout disclaimer) {
	}
	
}
