package com.ixvatro.efa.ticketing;

import android.content.Context;
import android.widget.LinearLayout;

import java.util.List;

/**
 * Interface to be implemented by your platform independent shopping cart. Defines
 * a shoppingcartviewcallback to perform actions on the cart and defines what methods
 * an item the cart can contain has to implement.
 *
 */
public interface ShoppingCart {
	
	/**
	 * Methods to perform different actions on the shopping cart
	 */
	public interface ShoppingCartViewCallback {
		/**
		 * Perform checkout of all items in the cart
		 */
		public void onCheckoutButtonClicked();
		/**
		 * Perform a removal of all items in the cart
		 */
		public void onClearButtonClicked();
	}
	
	/**
	 * Basic information of a ShoppingCartItem, which are needed by the mobile ticketing framework
	 */
	public interface ShoppingCartItem {
		/**
		 * Get a title for the shoppingcart representation of this item
		 * @return ShoppingCart item title
		 */
		public String getTitle();
		/**
		 * Get the formatted price of the item. Ensure, that the price has the commercial format [digits].[2 digits]
		 * @return String with the price of this item
		 */
		public String getFormattedPrice();
		/**
		 * Get the price of the item as float.
		 * @return Price of the item
		 */
		public float getPrice();
		/**
		 * Get a description of the item
		 * @param ctx A context typically need for string resources
		 * @return Item description
		 */
		public String getDescription(Context ctx);
	}
	
	/**
	 * Set the callback to use the disclaimer and the buttonbar to show a cart view
	 * @param shoppingCartCallback a callback providing cart, clear and checkout actions to 
	 * perform.
	 */
	public void setCallback(final ShoppingCartViewCallback shoppingCartCallback);
	
	/**
	 * Set the items of this cart
	 * @param items List of items of the cart
	 */
	public void setItems(final List<ShoppingCartItem> items);
	/**
	 * Add a new item to the cart.
	 * @param item the item to be added to the list of current items
	 */
	public void addItem(final ShoppingCartItem item);
	
	/**
	 * Directly part of the ticket settings view, show an extra disclaimer in this view
	 * @param disclaimer Layout to show in a disclaimer view at the bottom of mobile application
	 */
	public void setDisclaimer(final LinearLayout disclaimer);
	
	/** Define when the shopping cart view becomes visible */
	public void show();
	
	/** Define when the shopping cart view becomes invisible */
	public void hide();
}
