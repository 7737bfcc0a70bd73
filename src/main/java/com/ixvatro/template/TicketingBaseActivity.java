/*
 * Base activity for the ticketing screens: it converts the shared padding, adds Help and Settings
 * to the options menu, and implements TicketingManagerListener with empty callbacks that
 * subclasses override. A static counter shared by all subclasses lets the first created instance
 * give the application context to the ticketing manager. The last destroyed instance tears the
 * manager down. Both steps happen only when ticketing is enabled.
 */
package com.ixvatro.template;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.ITicketingManager;
import com.ixvatro.efa.ticketing.TicketingManager;
import com.ixvatro.efa.ticketing.TicketingManagerListener;
import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.acra.ErrorReporter;

public class TicketingBaseActivity extends Activity implements TicketingManagerListener {
    
    /**
     * Ids are offset from Menu.FIRST and differ from each other; orders 199 and 200 place Help
     * before Settings.
     */
    private static final int MENU_ITEM_HELP = Menu.FIRST + 100;
    private static final int MENU_ITEM_SETTINGS = Menu.FIRST + 102;
    protected final ITicketingManager ticketingManager = TicketingManager.getInstance();
    protected int activityPadding = 10;
    
    /**
     * Static, so it counts live instances of every subclass together; atomic updates keep the
     * count consistent.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // 10 dp in pixels, for example 20 at a density of 2.0; subclasses use it as page padding.
        activityPadding = UIHelper.convertDpToPixelAsInt(10, this);
        
        this.getWindow().setFormat(PixelFormat.RGBA_8888);
        
        // Only the step from 0 to 1 sets the context, so opening a second ticketing screen on top
        // does not set it again.
        if (instanceCounter.addAndGet(1) == 1) {
            if (ticketingManager.isTicketingEnabled()) {
                // A failing setContext is reported and logged, and the activity carries on.
                try {
                    ticketingManager.setContext(getApplicationContext());
                } catch (MobileTicketingException e) {
                    ErrorReporter.getInstance().handleException(e);
                    MDVLogger.e("TicketingBaseActivity", e.getLocalizedMessage(), e);
                }
            }
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // Teardown happens only when the count returns to 0, that is, when the last ticketing
        // screen is destroyed.
        if (instanceCounter.decrementAndGet() == 0) {
            if (ticketingManager.isTicketingEnabled()) {
                ticketingManager.teardown();
            }
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_ITEM_HELP, 199, I18n.get("Help")).setIcon(R.drawable.help);
        menu.add(0, MENU_ITEM_SETTINGS, 200, I18n.get("Settings")).setIcon(R.drawable.settings_tab);
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        
        if (item.getItemId() == MENU_ITEM_HELP) {
            Intent intent = new Intent(getApplicationContext(), HelpForm.class);
            startActivity(intent);
        } else if (item.getItemId() == MENU_ITEM_SETTINGS) {
            Intent intent = new Intent(this, Settings.class);
            startActivity(intent);
        } else {
            // Other items fall through to the platform handling and its return value.
            ret = super.onOptionsItemSelected(item);
        }
        
        return ret;
    }

    @Override
    public void onAvailableTicketsLoadingStarted() {
    }

    @Override
    public void onAvailableTicketsLoaded(List<Ticket> tickets) {
    }

    @Override
    public void onPurchasedTicketsLoadingStarted() {
    }

    @Override
    public void onPurchasedTicketsLoaded(List<Ticket> tickets) {
    }

    @Override
    public void onExceptionThrown(MobileTicketingException exception) {
    }

    @Override
    public void onPurchasedTicketDeleted(Ticket ticket) {
    }
}
