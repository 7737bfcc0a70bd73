/*
 * Shows ticket offers in a ViewPager and drives purchases through the ticketingManager. There is a
 * single page of available tickets, or, when ticketing is enabled and purchased-ticket management
 * is supported, a second page of purchased tickets. The pager adapters create the list and cart
 * views lazily, so those fields stay null until a page is instantiated. Manager events arrive
 * through the listener methods, which hop onto the UI thread to update lists, the cart and
 * action-bar indicators. Clicking a ticket runs initiatePurchaseProcess, which may pass through a
 * backend-choice dialog, a login dialog or an options activity before the ticket reaches the cart.
 * The pending ticket is carried across those steps in ticketAboutToPurchased, and the results
 * return through dialog callbacks and onActivityResult.
 */
package com.ixvatro.template;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ixvatro.common.R;
import com.ixvatro.common.ui.views.ProgressViewWithText;
import com.ixvatro.common.util.ActionBarController;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.IGenericProgressListener;
import com.ixvatro.common.util.StateManager;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.ticketing.AuthenticatorCallback;
import com.ixvatro.efa.ticketing.DefaultTicketingManagerListener;
import com.ixvatro.efa.ticketing.ITicketingManager;
import com.ixvatro.efa.ticketing.ShoppingCart;
import com.ixvatro.efa.ticketing.TicketPurchaseListener;
import com.ixvatro.efa.ticketing.TicketingManagerListener;
import com.ixvatro.efa.ticketing.exceptions.AvailableTicketsLoadingException;
import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;
import com.ixvatro.efa.ticketing.exceptions.PurchasedTicketsLoadingException;
import com.ixvatro.efa.ui.views.ticket.AvailableTicketsListView;
import com.ixvatro.efa.ui.views.ticket.PurchasedTicketsListView;
import com.ixvatro.efa.ui.views.ticket.ShoppingCartView;
import com.viewpagerindicator.TitlePageIndicator;

import java.util.List;

/**
 * Registered as purchase listener in onCreate and removed in onDestroy, both only when ticketing
 * is enabled; as a manager listener it is handed to loadAvailableTickets and getPurchasedTickets
 * as this.
 */
public class TicketListActivity extends TicketingBaseActivity implements TicketPurchaseListener,TicketingManagerListener {
	
	/**
	 * Only the key's presence is checked in onCreate; the trip itself is read from
	 * GlobalDataManager under "SelectedTrip", not from this extra.
	 */
	public static final String INTENT_EXTRA_TRIP_SELECTED = "TripSelected";
	/**
	 * State name handed to StateManager on every resume.
	 */
	private static final String STATE_TICKET_LIST = "Tickets.List";
	/**
	 * Set in onCreate; when true, every load of available tickets passes the globally stored
	 * selected trip, otherwise null.
	 */
	private boolean specificTrip = false;
	/**
	 * Set only while the two-page adapter builds its first page, true when the cart view is a
	 * ShoppingCartView; it decides whether checkout and ticket details happen in this screen or in
	 * separate activities.
	 */
	boolean dualPane = false;
	/**
	 * Pending ticket shared between initiatePurchaseProcess and the backend-selection and
	 * authentication dialogs; the login callback clears it after adding it to the cart, and an
	 * authentication exception clears it without adding.
	 */
	private Ticket ticketAboutToPurchased = null;
	
	/**
	 * Callbacks from the available-tickets list: a click enters the purchase flow, and retry
	 * reloads using the same trip rule as the first load.
	 */
	AvailableTicketsListView.AvailableTicketsListViewListener availableTicketsListViewListener = new AvailableTicketsListView.AvailableTicketsListViewListener() {
		
		@Override
		public void onTicketClicked(View view, Ticket ticket) {
			initiatePurchaseProcess(ticket);
		}

		@Override
		public void onRetryButtonClicked(View view) {
			Trip trip = (Trip) GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");
			
			if(specificTrip)
				ticketingManager.loadAvailableTickets(TicketListActivity.this,trip,getApplicationContext());
			else
				ticketingManager.loadAvailableTickets(TicketListActivity.this,null,getApplicationContext());
		}
		
	};
	
	/**
	 * Cart buttons; clearing delegates to the manager, which reports back through
	 * onShoppingCartChanged.
	 */
	ShoppingCart.ShoppingCartViewCallback shoppingCartViewCallback = new ShoppingCart.ShoppingCartViewCallback() {
		
		@Override
		public void onClearButtonClicked() {
			ticketingManager.clearShoppingCart();
		}
		
		@Override
		public void onCheckoutButtonClicked() {
			// In dual pane the purchase starts in place and the pager jumps to the purchased page;
			// otherwise ShoppingCartActivity opens, and its RESULT_OK later switches tabs in
			// onActivityResult.
			if(dualPane)
			{
				ticketingManager.purchaseTickets();
				showPurchasedTicketsTab();
			}
			else
			{
				Intent intent = new Intent(getApplicationContext(), ShoppingCartActivity.class);
				startActivityForResult(intent,INTENT_REQUEST_CODE_TICKET_PURCHASING);
				// Exit animation 0 leaves this activity unanimated while the cart grows in.
				overridePendingTransition(R.anim.grow_from_bottom_quick, 0);
			}
		}
	};
	
	/**
	 * Forwards each ACTION_TIME_TICK broadcast, which the system sends once a minute, to the
	 * purchased list; registered in onResume and unregistered in onPause under the same condition
	 * so the calls stay paired.
	 */
	private BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			purchasedTicketsView.timeTick();
		}
	};
	
	/**
	 * Builds the available-tickets list in code for the single-page adapter, replacing the field
	 * that the loading callbacks later fill; rows are interactive only when ticketing is enabled.
	 */
	public LinearLayout createAvailableTicketsScrollView()
	{
		availableTicketsListView = new AvailableTicketsListView(getApplicationContext());
		availableTicketsListView.setListener(availableTicketsListViewListener);
		if(ticketingManager.isTicketingEnabled())
			availableTicketsListView.setInteractiveViews(true);
		else 
			availableTicketsListView.setInteractiveViews(false);
		return availableTicketsListView;
	}
	
	
	/**
	 * Item ids matched in onContextItemSelected.
	 */
	private static final int MENU_ITEM_DELETE_PURCHASED_TICKET = 0;
	private static final int MENU_ITEM_PURCHASE_AGAIN_TICKET = 1;
	
	/**
	 * Ids for showDialog, dispatched in onCreateDialog; id 2 is DIALOG_AUTHENTICATION_REQUIRED,
	 * declared further down.
	 */
	private static final int DIALOG_ID_PURCHASING_FAILED = 1;
	protected static final int DIALOG_ID_ADDITIONAL_OPTIONS_TICKET_PURCHASE = 3;
	protected static final int DIALOG_SELECT_TICKETING_BACKEND = 5;

	/**
	 * Request codes dispatched in onActivityResult.
	 */
	private static final int INTENT_REQUEST_CODE_TICKET_DETAILS = 45;
	public static final int INTENT_REQUEST_CODE_TICKET_PURCHASING = 44;
	private static final int INTENT_REQUEST_CODE_ADDITIONAL_TICKET_OPTIONS = 46;

	/**
	 * Set by a long click just before openContextMenu, then read when the menu is built and when
	 * an item is chosen.
	 */
	protected Ticket selectedPurchasedTicket;
	
	protected static final int DIALOG_ID_THIRD_PARTY_APP_NOT_FOUND = 4;
	/**
	 * Filled just before showDialog(DIALOG_ID_THIRD_PARTY_APP_NOT_FOUND) so onCreateDialog can put
	 * them into the message and store links.
	 */
	protected static String missingAppName;
	protected static String missingAppPackageName;

	/**
	 * Pulses a view: it shrinks to 80% over 50 ms, then on end plays a 100% to 120% scale over 50
	 * ms; with repeat set, it posts a fresh instance to run again 15000 ms later.
	 */
	class ScaleAnimationRunnable implements Runnable
	{
		View view=null;
		boolean repeat=false;
		
		public ScaleAnimationRunnable(View view, boolean repeat)
		{
			this.view=view;
			this.repeat=repeat;
		}
		
		@Override
		public void run() {
			// Pivots of 0.5 relative to the view keep the scaling centred.
			ScaleAnimation scaleAnimation = new ScaleAnimation(1,0.8f,1,0.8f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			scaleAnimation.setDuration(50);

			scaleAnimation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					ScaleAnimation scaleAnimation = new ScaleAnimation(1,1.2f,1,1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
					scaleAnimation.setDuration(50);
					view.startAnimation(scaleAnimation);
				}
			});

			view.startAnimation(scaleAnimation);

			if(repeat)
			{
				view.postDelayed( new ScaleAnimationRunnable(view,repeat), 15000);
			}
			
		}
	}
	
	/**
	 * Built in initErrorView and posted on the error button when a purchase fails.
	 */
	Runnable errorViewScaleAnimation =  null; 
	private ImageButton errorAction;
	
	/**
	 * Two pages: index 0 holds available tickets plus the cart, index 1 holds purchased tickets;
	 * the tab-switch methods use these indices.
	 */
	private class TicketsPagerAdapterWithTicketingSupport extends PagerAdapter
    {
    	public static final int ITEM_INDEX_AVAILABLE_TIckets = 0;
    	public static final int ITEM_INDEX_PURCHASED_TICKETS = 1;
    	
    	/**
    	 * Shadows the activity field with the same value passed in by onCreate.
    	 */
    	private boolean specificTrip = false;
    	
    	public TicketsPagerAdapterWithTicketingSupport(boolean specificTrip)
    	{
    		this.specificTrip = specificTrip;
    	}

		@Override
        public int getCount()
        {
            return 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            // Each page object is the LinearLayout added to the pager, so identity decides the
            // match.
            return view == ((LinearLayout) object);
        }

        /**
         * Page 0 inflates the list and cart, wires their callbacks, sets dualPane and starts
         * loading tickets; page 1 wires the purchased list and requests its tickets. In both cases
         * results come back through the listener methods below.
         */
        @Override
        public Object instantiateItem(View container, int position)
        {
        	LinearLayout layout = null;
        	
            if (position == ITEM_INDEX_AVAILABLE_TIckets) {
                LayoutInflater inflater = (LayoutInflater) container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                layout = (LinearLayout) inflater.inflate(R.layout.available_tickets, null, false);
                
                availableTicketsListView = (AvailableTicketsListView) layout.findViewById(R.id.ticket_list);
        		availableTicketsListView.setListener(availableTicketsListViewListener);
        		if(ticketingManager.isTicketingEnabled())
        			availableTicketsListView.setInteractiveViews(true);
        		else 
        			availableTicketsListView.setInteractiveViews(false);
        		
        		shoppingCartView = (ShoppingCart) layout.findViewById(R.id.shopping_cart);
        		shoppingCartView.setCallback(shoppingCartViewCallback);
        		// The view is new, so it is seeded with the manager's current cart before any
        		// change event arrives.
        		shoppingCartView.setItems(ticketingManager.getTicketsInShoppingCart());
        		LinearLayout disclaimer = ticketingManager.createShoppingCartDisclaimerView(TicketListActivity.this);
                if(disclaimer!=null)
                	shoppingCartView.setDisclaimer(disclaimer);
                
                // the inline cart view means cart and ticket details are shown side by side
                dualPane = (shoppingCartView instanceof ShoppingCartView);
                
        		
        		if(specificTrip){
        			Trip trip = (Trip) GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");
        			ticketingManager.loadAvailableTickets(TicketListActivity.this,trip,getApplicationContext());
        		}
        		else
        			ticketingManager.loadAvailableTickets(TicketListActivity.this,null,getApplicationContext());
            }
            else if(position == ITEM_INDEX_PURCHASED_TICKETS) {
            	LayoutInflater inflater = (LayoutInflater) container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                layout = (LinearLayout) inflater.inflate(R.layout.purchased_tickets, null, false);
                
                purchasedTicketsView= (PurchasedTicketsListView) layout.findViewById(R.id.ticket_list);
        		// Registration lets the long-click callback call openContextMenu, and
        		// onCreateContextMenu recognises this view by equals.
        		TicketListActivity.this.registerForContextMenu(purchasedTicketsView);
        		ticketingManager.getPurchasedTickets(TicketListActivity.this);
            	
            	purchasedTicketsView.setCallback(new PurchasedTicketsListView.PurchasedTicketsListViewCallback() {
        			
        			@Override
        			public void onTicketLongClicked(View view, Ticket ticket) {
        				selectedPurchasedTicket = ticket;
        				openContextMenu(view);
        			}
        			
        			@Override
        			public void onTicketClicked(View view, Ticket ticket) {
        				showTicket(ticket);
        			}
        		});
            }
            
            ((ViewPager) container).addView(layout ,0);
            
            // The returned layout is the key object later handed to isViewFromObject and
            // destroyItem.
            return layout;
        }

        
        
        /**
         * The view is only detached; the activity fields still point at it.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container)
                    .removeView((LinearLayout) object);
        }

        @Override
		public CharSequence getPageTitle(int position) {
        	// Titles shown by the TitlePageIndicator in upper case; any other position gets an
        	// empty title.
        	if(position == ITEM_INDEX_AVAILABLE_TIckets)
        		return getString(R.string.available).toUpperCase();
        	else if(position == ITEM_INDEX_PURCHASED_TICKETS)
        		return getString(R.string.purchased).toUpperCase();
        	return "";
		}

    }
	
	/**
	 * Single-page variant used when ticketing is disabled or purchased-ticket management is
	 * unsupported.
	 */
	private class TicketsPagerAdapter extends PagerAdapter
    {
    	private boolean specificTrip = false;
    	
    	public TicketsPagerAdapter(boolean specificTrip)
    	{
    		this.specificTrip = specificTrip;
    	}

		@Override
        public int getCount()
        {
            return 1;
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            return view == ((LinearLayout) object);
        }

        @Override
        public Object instantiateItem(View container, int position)
        {
        	// Every instantiation builds a new list and starts a new load, whose callbacks fill
        	// this list.
        	LinearLayout scrollView =  createAvailableTicketsScrollView();
            
            ((ViewPager) container).addView(scrollView ,0);
            
            if(specificTrip){
    			Trip trip = (Trip) GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");
    			ticketingManager.loadAvailableTickets(TicketListActivity.this,trip,getApplicationContext());
    		}
    		else
    			ticketingManager.loadAvailableTickets(TicketListActivity.this,null,getApplicationContext());
            
            return scrollView;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container)
                    .removeView((LinearLayout) object);
        }
    }
	
	private ActionBarController actionBar;
	
	public ActionBarController getActionBarController()
	{
		return actionBar;
	}
	
	private LinearLayout header;
	private AvailableTicketsListView availableTicketsListView;

	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
		// Window features must be requested before content is set, so this runs first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ticket_list);

		header = (LinearLayout) findViewById(R.id.ticket_lsit_header);		
		
		View parent = findViewById(R.id.line_disruption_list_root);
		// The controller wraps the root view's icon, title and action container.
		setActionBar(new ActionBarController(parent, R.id.action_bar_icon,R.id.action_bar_title_text, R.id.action_bar_action_container));
		
		if(ticketingManager.isTicketingEnabled())
			actionBar.setText(actionBar.getText()+" - "+getString(R.string.ticket_purchase));
		
		// Params for the progress view: centred, with activityPadding on the right and half of it
		// above and below, e.g. 16 gives 16, 8 and 8.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity=Gravity.CENTER;
		lp.rightMargin = activityPadding;
		lp.bottomMargin = activityPadding / 2;
		lp.topMargin = activityPadding / 2;
		
		// Built once and reused; the purchase callbacks add it to and remove it from the action
		// bar.
		progressBarAction = new ProgressViewWithText(getApplicationContext());
		progressBarAction.setText(R.string.purchasing);
		progressBarAction.setLayoutParams(lp);
		
		Bundle data = getIntent().getExtras();
		// Any value under the key counts, even null, as long as the key exists.
		specificTrip  = data!=null && data.containsKey(INTENT_EXTRA_TRIP_SELECTED);
		
		ViewPager viewPager = (ViewPager) findViewById(R.id.ticket_view_pager);
		
		PagerAdapter pagerAdapter = null;
		// The null argument asks about purchased-ticket management without naming a backend; the
		// same check picks the adapter, shows the indicator and guards the time-tick receiver.
		if(ticketingManager.isTicketingEnabled() && ticketingManager.supportsPurchasedTicketsManagement(null))
			pagerAdapter = new TicketsPagerAdapterWithTicketingSupport(specificTrip);
		else
			pagerAdapter = new TicketsPagerAdapter(specificTrip);

		viewPager.setAdapter(pagerAdapter);
		TitlePageIndicator titlePageIndicator = (TitlePageIndicator)findViewById(R.id.titles);
		// Tabs make sense only with two pages, so the indicator is hidden for the single page.
		if(ticketingManager.isTicketingEnabled() && ticketingManager.supportsPurchasedTicketsManagement(null))
			titlePageIndicator.setViewPager(viewPager);
		else
			titlePageIndicator.setVisibility(View.GONE);
		
		initErrorView();
		
		// Analytics start only for a non-empty tracking id, but onDestroy stops them
		// unconditionally.
		String GoogleAnalytics_UA = AppConfig.getInstance().GoogleAnalytics_UA;
		if(GoogleAnalytics_UA!=null&&GoogleAnalytics_UA.length()>0)
			StateManager.getInstance().startGoogleAnalytics(GoogleAnalytics_UA,getApplication());
		
		// Paired with the removal in onDestroy under the same condition.
		if(ticketingManager.isTicketingEnabled())
			ticketingManager.addTicketPurchaseListener(this);
		
	}
    
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		StateManager.getInstance().stopGoogleAnalytics();
		if(ticketingManager.isTicketingEnabled())
			ticketingManager.removeTicketPurchaseListener(this);
	}

	@Override
	public void onResume() 
	{
		super.onResume();

		StateManager.getInstance().changeToState(STATE_TICKET_LIST);

		if(ticketingManager.isTicketingEnabled())
		{
			// A purchase may have started while this screen was away, so the progress view is
			// restored.
			if(ticketingManager.isPurchasingGoingOn())
				onPurchasingStarted();
			// The cart may have changed in ShoppingCartActivity, so the view is refreshed from the
			// manager.
			if(shoppingCartView!=null)
				shoppingCartView.setItems(ticketingManager.getTicketsInShoppingCart());
		}
		
		if(ticketingManager.isTicketingEnabled() && ticketingManager.supportsPurchasedTicketsManagement(null))
			registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
	}


	@Override
	protected void onPause() {
		super.onPause();
		
		if(ticketingManager.isTicketingEnabled() && ticketingManager.supportsPurchasedTicketsManagement(null))
			unregisterReceiver(timeTickReceiver);
	}
  
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		// Only the purchased list gets a menu, and its items follow the actions the manager allows
		// for the long-pressed ticket; an empty action list adds no header and no items.
		if(v.equals(purchasedTicketsView))
		{
			List<ITicketingManager.TicketActions> ticketActions = ticketingManager.getTicketActions(selectedPurchasedTicket);
			
			if(!ticketActions.isEmpty())
			{
				menu.setHeaderTitle(selectedPurchasedTicket.getTitle());
				if(ticketActions.contains(ITicketingManager.TicketActions.DELETE))
					menu.add(0, MENU_ITEM_DELETE_PURCHASED_TICKET, 0, R.string.delete);
				if(ticketActions.contains(ITicketingManager.TicketActions.REPURCHASE))
					menu.add(0, MENU_ITEM_PURCHASE_AGAIN_TICKET, 1, R.string.repurchase_ticket);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Delete passes this activity as listener, so the refreshed list arrives through the
		// callbacks; repurchase takes the manager's ticket and runs it through the normal purchase
		// flow.
		if(item.getItemId() == MENU_ITEM_DELETE_PURCHASED_TICKET)
		{
			ticketingManager.deletePurchasedTicket(selectedPurchasedTicket, this);
		}
		else if(item.getItemId() == MENU_ITEM_PURCHASE_AGAIN_TICKET)
		{
			Ticket ticket = ticketingManager.purchaseTicketAgain(selectedPurchasedTicket);
			
			initiatePurchaseProcess(ticket);
		}
		
		return super.onContextItemSelected(item);
	}
	
	/**
	 * Shares the numbering of the other dialog ids above.
	 */
	private static final int DIALOG_AUTHENTICATION_REQUIRED = 2;
	
	
	
	/**
	 * Builds dialogs 1, 2, 4 and 5; any other id falls through to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id, Bundle args)
	{
		Dialog result = null;
		
		if(id == DIALOG_ID_PURCHASING_FAILED)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(getApplicationContext());
			builder.setMessage(R.string.ticket_purchasing_failed);
			builder.setTitle(R.string.error);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			       public void onClick(DialogInterface dialog, int which) {
			    	   dialog.dismiss();
			       }
			   });
			
			result = builder.create();
		}
		else if(id==DIALOG_AUTHENTICATION_REQUIRED)
		{
			// The manager supplies the login dialog; a successful login moves the pending ticket
			// into both the cart view and the manager's cart, and an exception just drops it.
			result = ticketingManager.createAuthenticationView(this,new AuthenticatorCallback() {
				
				@Override
				public void onUserLoggedIn() {
					if(ticketAboutToPurchased!=null)
					{
						if(shoppingCartView!=null)
							shoppingCartView.addItem(ticketAboutToPurchased);
						
						ticketingManager.addToCart(ticketAboutToPurchased);
						ticketAboutToPurchased = null;
					}
				}
				
				@Override
				public void onExceptionThrown(MobileTicketingException e) {
					ticketAboutToPurchased = null;
				}
			}, ticketAboutToPurchased);
		}
		else if(id== DIALOG_ID_THIRD_PARTY_APP_NOT_FOUND)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.information);

			String thirdPartyAppNotFoundString = getString(R.string.ticketing_missing_app);
			
			// The string resource carries a $APP_NAME$ placeholder that is replaced with the
			// missing app's name.
			thirdPartyAppNotFoundString = thirdPartyAppNotFoundString.replace("$APP_NAME$", missingAppName);
			
			builder.setMessage(thirdPartyAppNotFoundString);
			
			builder.setPositiveButton(R.string.google_play, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Tries the store app's market URI first and falls back to the web URL when no
					// activity handles it.
					try {
						startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=" + missingAppPackageName)));
					} catch (ActivityNotFoundException anfe) {
						startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://play.google.com/store/apps/details?id="
						+ missingAppPackageName)));
					}
				}
			});
			builder.setNegativeButton(android.R.string.cancel, null);


			result = builder.create();
			

			
		}
		else if(id==DIALOG_SELECT_TICKETING_BACKEND)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Select ticketing backend:");
			LinearLayout ll = new LinearLayout(getApplicationContext());
			ll.setOrientation(LinearLayout.HORIZONTAL);
			// One icon button per backend; the backend and icon arrays are read with the same
			// index, so the icon array must be at least as long.
			for(int i=0;i<ticketAboutToPurchased.getTicketingBackends().length;i++)
			{
				final String backend = ticketAboutToPurchased.getTicketingBackends()[i];
				int resID = ticketAboutToPurchased.getTicketingBackendIconResId()[i];
				
				ImageButton imageButton = new ImageButton(getApplicationContext());
				imageButton.setImageResource(resID);
				imageButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Tapping an icon only records the choice on the pending ticket; the
						// dialog stays open.
						ticketAboutToPurchased.setSelectedTicketingBackend(backend);
					}
				});
				
				ll.addView(imageButton);
			}
			
			builder.setView(ll);
			
			
			builder.setNegativeButton(android.R.string.cancel, null);
			
			builder.setPositiveButton("OK - But remove me!", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Re-enters the purchase flow with the pending ticket; once a backend is set,
					// it passes the backend check, and if none is set, this dialog is shown again.
					availableTicketsListViewListener.onTicketClicked(null, ticketAboutToPurchased);
				}
			});
			
			result = builder.create();
		}
		else
			result = super.onCreateDialog(id, args);
		
		return result;
	}

	public void setActionBar(ActionBarController actionBar) {
		this.actionBar = actionBar;
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// A successful checkout in ShoppingCartActivity moves the pager to purchased tickets.
		if(requestCode==INTENT_REQUEST_CODE_TICKET_PURCHASING)
		{
			if(resultCode==Activity.RESULT_OK)
				showPurchasedTicketsTab();
		}
		else if(requestCode ==INTENT_REQUEST_CODE_TICKET_DETAILS)
		{
			// In dual pane the result code is used directly as the list index to select.
			if(purchasedTicketsView!=null&&dualPane)
				purchasedTicketsView.selectItemAtIndex(resultCode);
			else if(!dualPane)
			{
				// In single pane the details screen reports its action as a string extra: delete
				// reloads the purchased list, and repurchase restarts the flow with the manager's
				// pending ticket.
				if(data!=null && data.getExtras()!=null)
				{
					String result = data.getStringExtra("com.ixvatro.template.TicketDetailsActivity.result");
					if(result!=null&&result.equals("com.ixvatro.template.TicketDetailsActivity.action.TICKET_DELETE"))
					{
						ticketingManager.getPurchasedTickets(this);
					}
					else if(result!=null&&result.equals("com.ixvatro.template.TicketDetailsActivity.action.TICKET_REPURCHASE"))
					{
						initiatePurchaseProcess(ticketingManager.getTicketAboutToPurchase());
					}
				}
			}
		}
		else if(requestCode==INTENT_REQUEST_CODE_ADDITIONAL_TICKET_OPTIONS)
		{
			// Confirmed options put the manager's pending ticket in the cart; with no cart view
			// the purchase starts at once, otherwise the pager returns to the cart page.
			if(resultCode==Activity.RESULT_OK)
			{
				ticketingManager.addToCart(ticketingManager.getTicketAboutToPurchase());
				
				if(shoppingCartView==null)
					ticketingManager.purchaseTickets();
				else
					showAvailableTicketsTab();
			}
		}
	
	}


	/**
	 * Uses the two-page adapter's indices whichever adapter is installed.
	 */
	protected void showPurchasedTicketsTab() {
		ViewPager viewPager = (ViewPager) findViewById(R.id.ticket_view_pager);
		viewPager.setCurrentItem(TicketsPagerAdapterWithTicketingSupport.ITEM_INDEX_PURCHASED_TICKETS,true);
	}

	protected void showAvailableTicketsTab() {
		ViewPager viewPager = (ViewPager) findViewById(R.id.ticket_view_pager);
		viewPager.setCurrentItem(TicketsPagerAdapterWithTicketingSupport.ITEM_INDEX_AVAILABLE_TIckets,true);
	}

	private PurchasedTicketsListView purchasedTicketsView;
	
	/**
	 * Reloads purchased tickets with a one-off listener to find the ticket's position by indexOf,
	 * which is -1 if it is absent. Dual pane then swaps the inline detail view and selects that
	 * row; single pane opens TicketDetailsActivity with the index.
	 */
	protected void showTicket(final Ticket ticket) {
		ticketingManager.getPurchasedTickets(new DefaultTicketingManagerListener() {
			@Override
			public void onPurchasedTicketsLoaded(
					final List<Ticket> tickets) {
				TicketListActivity.this.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						int index = tickets.indexOf(ticket);
						
						if(dualPane)
						{
							LinearLayout ticketView = (LinearLayout) findViewById(R.id.ticket);
							ticketView.removeAllViews();
					    	LinearLayout ll = ticketingManager.createTicketView(TicketListActivity.this, ticket, null);
					    	ticketView.addView(ll);
					    	
							purchasedTicketsView.selectItemAtIndex(index);
						}
						else
						{
							Intent i = new Intent(getApplicationContext(), TicketDetailsActivity.class);
							i.putExtra("ticket_index", index);
							startActivityForResult(i,INTENT_REQUEST_CODE_TICKET_DETAILS);
						}
					}
				});
			}
		});
	}

	/**
	 * Error button: tapping it shows the failure toast, takes the button off the action bar and
	 * cancels the pending pulse.
	 */
	protected void initErrorView() {
		errorAction = new ImageButton(getApplicationContext());
		errorAction.setImageResource(R.drawable.error_simplified_inverse);
		errorAction.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Toast.makeText(getApplicationContext(), R.string.ticket_purchasing_failed, Toast.LENGTH_LONG).show();
				getActionBarController().removeAction(errorAction);
				errorAction.removeCallbacks(errorViewScaleAnimation);
			}
		});
		
		// Repeat is on, so the pulse recurs every 15 seconds until removed.
		errorViewScaleAnimation = new ScaleAnimationRunnable(errorAction,true);
	}
	
	
	private ProgressViewWithText progressBarAction;
	
	/**
	 * Purchase callbacks may arrive off the main thread, so each view change is posted with
	 * runOnUiThread; removing before adding makes a repeat call, as from onResume, re-add the view
	 * rather than add it twice.
	 */
	@Override
	public void onPurchasingStarted() {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				getActionBarController().removeAction(progressBarAction);
				getActionBarController().addAction(progressBarAction,true);
			}
		});
	}
	
	@Override
	public void onPurchasingFinished() {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				getActionBarController().removeAction(progressBarAction);
			}
		});
	}
	

	@Override
	public void onPurchasingTicketFailed(Ticket ticket) {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				getActionBarController().removeAction(errorAction);
				getActionBarController().addAction(errorAction,Integer.MIN_VALUE,false);
				// Any pending pulse is cancelled before posting, so a new failure pulses now and
				// restarts the 15-second cycle.
				errorAction.removeCallbacks(errorViewScaleAnimation);
				errorAction.post(errorViewScaleAnimation);
			}
		});
	}

	@Override
	public void onPurchasedTicketsChanged(final List<Ticket> purchasedTickets) {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if(purchasedTicketsView!=null)
					purchasedTicketsView.setTickets(purchasedTickets);
			}
		});
	}

	private ShoppingCart shoppingCartView;
	
	/**
	 * Both cart and list updates skip views whose page has not been built yet.
	 */
	@Override
	public void onShoppingCartChanged(final List<ShoppingCart.ShoppingCartItem> items) {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if(shoppingCartView != null)
					shoppingCartView.setItems(items);
			}
		});
	}

	@Override
	public void onAvailableTicketsLoadingStarted() {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				availableTicketsListView.setStateWaiting();
			}
		});
	}

	/**
	 * The cart is shown when at least one ticket loaded and hidden for an empty list.
	 */
	@Override
	public void onAvailableTicketsLoaded(final List<Ticket> tickets) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				availableTicketsListView.setTickets(tickets);
				
				if(shoppingCartView!=null)
				{
					if(tickets.size()>0)
						shoppingCartView.show();
					else
						shoppingCartView.hide();
				}
			}
		});
	}

	/**
	 * Only the two loading exceptions change the UI: available-ticket failures mark the list as
	 * failed and hide the cart, while purchased-ticket failures mark that list; other exceptions
	 * are ignored here.
	 */
	@Override
	public void onExceptionThrown(final MobileTicketingException exception) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(exception instanceof AvailableTicketsLoadingException)
				{
					availableTicketsListView.setStateError();

					if(shoppingCartView!=null)
						shoppingCartView.hide();
				}
				else if (exception instanceof PurchasedTicketsLoadingException)
				{
					purchasedTicketsView.setStateError();
				}
			}
		});
	}

	/**
	 * Launches an intent requested by the manager; if no activity handles it, the missing app's
	 * package and name are taken from the intent's extras and the store dialog is shown.
	 */
	@Override
	public void onStartIntent(final Intent intent) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try{
					startActivity(intent);
				}
				catch(ActivityNotFoundException e)
				{
					missingAppPackageName = intent.getStringExtra("com.ixvatro.ticketing.MissingAppPackage");
					missingAppName = intent.getStringExtra("com.ixvatro.ticketing.MissingAppName");
					
					showDialog(DIALOG_ID_THIRD_PARTY_APP_NOT_FOUND);
				}
				
			}
		});
		
	}

	@Override
	public void onPurchasedTicketsLoadingStarted() {
		runOnUiThread(new Runnable() {	
			@Override
			public void run() {
				purchasedTicketsView.setStateWaiting();
			}
		});
		
	}


	@Override
	public void onPurchasedTicketsLoaded(final List<Ticket> tickets) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				purchasedTicketsView.setTickets(tickets);
			}
		});
		
	}


	/**
	 * Same store dialog when the manager already knows which app is missing.
	 */
	@Override
	public void onThirdPartyAppNotFound(String packageName, String appName) {
		missingAppPackageName = packageName;
		missingAppName = appName;
		showDialog(DIALOG_ID_THIRD_PARTY_APP_NOT_FOUND);
	}
	
	/**
	 * Picks the next step for a ticket. Example: two backends with none selected opens the backend
	 * dialog, while one backend falls through with the selection still null.
	 */
	private void initiatePurchaseProcess(Ticket ticket)
	{
		// The null check on the backends array comes before its length is read.
		if(ticket.getSelectedTicketingBackend() == null && ticket.getTicketingBackends()!=null && ticket.getTicketingBackends().length>1)
		{
			ticketAboutToPurchased = ticket;
			// The dialog lists this ticket's backends, so one built for an earlier ticket is dropped.
			removeDialog(DIALOG_SELECT_TICKETING_BACKEND);
			showDialog(DIALOG_SELECT_TICKETING_BACKEND);
		}
		else
	    {
			// With purchased-ticket management the user must be allowed for the chosen backend;
			// tickets with options go to AdditionalTicketOptionsActivity, and the rest go into the
			// cart.
			if(ticketingManager.supportsPurchasedTicketsManagement(ticket.getSelectedTicketingBackend()))
			{
				if(ticketingManager.userIsAllowedToUseTicketingSystem(ticket.getSelectedTicketingBackend()))
				{
					if(ticket.getTicketOptions()!=null && ticket.getTicketOptions().size()>0)		
					{
						ticketAboutToPurchased = ticket;
						ticketingManager.setTicketAboutToPurchase(ticket);
						Intent intent = new Intent(getApplicationContext(), AdditionalTicketOptionsActivity.class);
						// Tells the options screen whether a cart view exists; true exactly when
						// shoppingCartView is not null.
						intent.putExtra("key_shopping_cart",shoppingCartView == null?false:true);
						startActivityForResult(intent,INTENT_REQUEST_CODE_ADDITIONAL_TICKET_OPTIONS);
					}
					else
					{
						// The listener ignores every result, so the ticket is added to the cart
						// without waiting for verification.
						ticketingManager.verifyTicketOptions(ticket, new IGenericProgressListener() {
							@Override public void onStarted() {}
							@Override public void onProgress(long progress, long total) {}
							@Override public void onFinished(boolean successful, String errorMessage) {}
						});
						
						// The cart view, when built, is updated directly as well as through the
						// manager.
						if(shoppingCartView!=null)
							shoppingCartView.addItem(ticket);
						
						ticketingManager.addToCart(ticket);
					}
				}
				else
				{
					// Not yet allowed: the ticket waits in ticketAboutToPurchased until the login
					// callback adds it.
					ticketAboutToPurchased = ticket;
					showDialog(DIALOG_AUTHENTICATION_REQUIRED);
				}
			}
			else
			{
				// Without purchased-ticket management there is no login step; a ticket without
				// options is bought straight away.
				if(ticket.getTicketOptions()!=null && ticket.getTicketOptions().size()>0)
				{
					ticketAboutToPurchased = ticket;
					ticketingManager.setTicketAboutToPurchase(ticket);
					Intent intent = new Intent(getApplicationContext(), AdditionalTicketOptionsActivity.class);
					intent.putExtra("key_shopping_cart",shoppingCartView == null?false:true);
					startActivityForResult(intent,INTENT_REQUEST_CODE_ADDITIONAL_TICKET_OPTIONS);
				}
				else
				{
					// The ticket is added first so that purchaseTickets includes it.
					ticketingManager.addToCart(ticket);
					ticketingManager.purchaseTickets();
				}
			}
	    }
	}
}
