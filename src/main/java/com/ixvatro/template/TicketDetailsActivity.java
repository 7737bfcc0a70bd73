/*
 * Pages through the user's purchased tickets, one detail view per page, and reports a delete or
 * repurchase choice back to the caller. onCreate only builds the frame and asks the ticketing
 * manager for purchased tickets. The pages are built in setupUI once onPurchasedTicketsLoaded
 * delivers the list, which it copies into purchasedTickets on the UI thread. The pager adapter
 * reads that shared list and asks the manager for each page's view, passing
 * ticketDetailsViewCallback. The per-ticket buttons then finish this screen with a RESULT_OK
 * intent whose extra names the chosen action. A circle page indicator shows while the user drags
 * and fades out after a swipe settles.
 */
package com.ixvatro.template;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;

import com.ixvatro.common.R;
import com.ixvatro.common.util.ActionBarController;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.ITicketingManager;
import com.ixvatro.efa.ticketing.MobileTicketingUI;
import com.ixvatro.efa.ticketing.TicketingManager;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import java.util.ArrayList;
import java.util.List;

public class TicketDetailsActivity extends TicketingBaseActivity {

    /**
     * Key of an optional int extra giving the page to open first; setupUI reads it.
     */
    protected static final String INTENT_EXTRA_TICKET_INDEX = "ticket_index";
    /**
     * Key of the result extra; its value is one of the two action strings below.
     */
    public static final String INTENT_RESULT_SELECTED_ACTION_KEY = "com.ixvatro.template.TicketDetailsActivity.result";
    public static final String INTENT_RESULT_SELECTED_ACTION_TICKET_DELETE = "com.ixvatro.template.TicketDetailsActivity.action.TICKET_DELETE";
    public static final String INTENT_RESULT_SELECTED_ACTION_TICKET_REPURCHASE = "com.ixvatro.template.TicketDetailsActivity.action.TICKET_REPURCHASE";
    
    private ActionBarController actionBar;
    private ITicketingManager ticketingManager = TicketingManager.getInstance();
    
    List<Ticket> purchasedTickets = new ArrayList<Ticket>();
    /**
     * Page the user last selected, -1 until a page change is reported.
     */
    protected int shownTicketIndex = -1;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        if (savedInstanceState != null) {
            setResult(shownTicketIndex);
            finish();
        }
        
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ticket_details);
        
        View parent = findViewById(R.id.line_disruption_list_root);
        setActionBar(new ActionBarController(parent, R.id.action_bar_icon, R.id.action_bar_title_text,
                R.id.action_bar_action_container));
        actionBar.setText(actionBar.getText() + " - " + getString(R.string.ticket_purchase));
        
        // This activity is passed as the listener, and the list arrives through
        // onPurchasedTicketsLoaded, which builds the pager; until then there are no ticket pages.
        ticketingManager.getPurchasedTickets(this);
    }
    
    /**
     * Creates a new adapter on every call, so a reload after a deletion replaces all pages instead
     * of updating them.
     */
    private void setupUI() {

        PagerAdapter pagerAdapter = new TicketDetailsAdapter();
        ViewPager viewPager = (ViewPager)findViewById(R.id.ticket_view_pager);
        viewPager.setAdapter(pagerAdapter);
        
        final PageIndicator titlePageIndicator = (PageIndicator)findViewById(R.id.titles);
        titlePageIndicator.setViewPager(viewPager);
        ((CirclePageIndicator)titlePageIndicator).setVisibility(View.INVISIBLE);
        
        // Fades the indicator from opaque to transparent over 300 ms and then sets it invisible,
        // so it stays hidden once the animation ends.
        final Runnable invisibleRunnable = new Runnable() {
            @Override
            public void run() {
                AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
                anim.setDuration(300);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                    
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                    
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        ((CirclePageIndicator)titlePageIndicator).setVisibility(View.INVISIBLE);
                    }
                });
                ((CirclePageIndicator)titlePageIndicator).startAnimation(anim);
            }
        };
        
        // Dragging shows the indicator and cancels any pending fade, so it stays visible across
        // repeated swipes; settling schedules the fade 400 ms later. Selecting a page records its
        // index in shownTicketIndex.
        titlePageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
            
            @Override
            public void onPageSelected(int position) {
                shownTicketIndex = position;
            }
            
            @Override
            public void onPageScrollStateChanged(int state) {
                // ignore other states
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    ((CirclePageIndicator)titlePageIndicator).setVisibility(View.VISIBLE);
                    ((CirclePageIndicator)titlePageIndicator).removeCallbacks(invisibleRunnable);
                }
                else if (state == ViewPager.SCROLL_STATE_SETTLING) {
                    ((CirclePageIndicator)titlePageIndicator).postDelayed(invisibleRunnable, 400);
                }
            }
        });
        
        // The start page is applied after the adapter is set, so it refers to loaded pages; for
        // example, an extra of 2 opens the third ticket.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey(INTENT_EXTRA_TICKET_INDEX)) {
            int ticketIndex = bundle.getInt(INTENT_EXTRA_TICKET_INDEX);
            viewPager.setCurrentItem(ticketIndex);
        }
    }
    
    public void setActionBar(ActionBarController actionBar) {
        this.actionBar = actionBar;
    }
    
    /**
     * Each page is a LinearLayout created by the ticketing manager, and instantiateItem returns
     * that view as the page object. That is why isViewFromObject compares the two directly.
     */
    private class TicketDetailsAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return purchasedTickets.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == ((LinearLayout)object);
        }

        @Override
        public Object instantiateItem(View container, final int position) {
            Ticket ticket = purchasedTickets.get(position);
            LinearLayout layout = ticketingManager.createTicketView(TicketDetailsActivity.this, ticket, ticketDetailsViewCallback);
            // activityPadding comes from the base class: 10 dp converted to pixels.
            layout.setPadding(activityPadding, activityPadding, activityPadding, activityPadding);
            
            ((ViewPager)container).addView(layout, 0);
            
            return layout;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager)container).removeView((LinearLayout)object);
        }
    }

    @Override
    public void onPurchasedTicketsLoaded(final List<Ticket> tickets) {
        
        // The list swap and setupUI run on the UI thread because they touch views and the list the
        // adapter reads. Refilling the same list object keeps purchasedTickets the one list the
        // adapter reads.
        runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                purchasedTickets.clear();
                purchasedTickets.addAll(tickets);
                setupUI();
            }
        });
    }

    @Override
    public void onPurchasedTicketDeleted(Ticket ticket) {
        // Requests the list again; when it arrives, onPurchasedTicketsLoaded rebuilds the pager.
        ticketingManager.getPurchasedTickets(this);
    }
    
    MobileTicketingUI.TicketDetailsViewCallback ticketDetailsViewCallback = new MobileTicketingUI.TicketDetailsViewCallback() {

        @Override
        public void onTicketDetailsActionDeleteTicket(View detailsView, Ticket ticket) {
            // The delete request gets this activity as its listener, but the screen finishes right
            // after, with a result that marks a deletion.
            ticketingManager.deletePurchasedTicket(ticket, TicketDetailsActivity.this);
            
            // set result
            Intent i = new Intent();
            i.putExtra(INTENT_RESULT_SELECTED_ACTION_KEY, INTENT_RESULT_SELECTED_ACTION_TICKET_DELETE);
            setResult(RESULT_OK, i);
            // exit the activity
            TicketDetailsActivity.this.finish();
        }

        @Override
        public void onTicketDetailsActionRepurchaseTicket(View detailsView, Ticket ticket) {
            
            // The new ticket is kept in the manager as the one about to be purchased; the caller
            // receives only the REPURCHASE action string.
            Ticket t = ticketingManager.purchaseTicketAgain(ticket);
            ticketingManager.setTicketAboutToPurchase(t);
            
            // set result
            Intent i = new Intent();
            i.putExtra(INTENT_RESULT_SELECTED_ACTION_KEY, INTENT_RESULT_SELECTED_ACTION_TICKET_REPURCHASE);
            setResult(RESULT_OK, i);
            // exit the activity
            TicketDetailsActivity.this.finish();
        }
        
    };
}
