/*
 * Shows the ticketing shopping cart as a screen: onCreate builds the layout, extends the action
 * bar title, fills a ShoppingCartView from the shared ticketing manager and wires its two buttons.
 * Clearing empties the cart and returns RESULT_CANCELED, while checkout starts the purchase and
 * returns RESULT_OK. Both close the screen with a slide-out-to-bottom animation.
 */
package com.ixvatro.template;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.ixvatro.common.R;
import com.ixvatro.common.util.ActionBarController;
import com.ixvatro.efa.ticketing.ITicketingManager;
import com.ixvatro.efa.ticketing.ShoppingCart;
import com.ixvatro.efa.ticketing.TicketingManager;
import com.ixvatro.efa.ui.views.ticket.ShoppingCartView;

public class ShoppingCartActivity extends TicketingBaseActivity {
    
    private ActionBarController actionBar;
    
    ITicketingManager ticketingManager = TicketingManager.getInstance();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        // When the activity is being recreated from saved state, it is asked to finish instead of
        // showing a restored cart; the rest of onCreate still runs.
        if (savedInstanceState != null) {
            finish();
        }
        
        // The no-title feature has to be requested before super.onCreate and setContentView,
        // because window features cannot change once content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shopping_cart);
        
        View parent = findViewById(R.id.line_disruption_list_root);
        setActionBar(new ActionBarController(parent, R.id.action_bar_icon, R.id.action_bar_title_text,
                R.id.action_bar_action_container));
        // Appends to the title the controller read from the layout, so a title "X" becomes "X - "
        // followed by the localized ticket purchase text.
        actionBar.setText(actionBar.getText() + " - " + getString(R.string.ticket_purchase));
        
        ShoppingCartView shoppingCart = (ShoppingCartView)findViewById(R.id.shopping_cart);
        
        // The disclaimer is optional; when the manager returns null, setDisclaimer is skipped.
        LinearLayout disclaimer = ticketingManager.createShoppingCartDisclaimerView(this);
        if (disclaimer != null)
            shoppingCart.setDisclaimer(disclaimer);
        
        shoppingCart.setCallback(new ShoppingCart.ShoppingCartViewCallback() {
            
            @Override
            public void onClearButtonClicked() {
                ticketingManager.clearShoppingCart();
                setResult(RESULT_CANCELED);
                ShoppingCartActivity.this.finish();
                // A 0 enter animation and the slide-out exit make the closing screen slide down;
                // it follows finish so that it applies to this transition.
                overridePendingTransition(0, R.anim.slide_out_to_bottom);
            }
            
            @Override
            public void onCheckoutButtonClicked() {
                ticketingManager.purchaseTickets();
                setResult(RESULT_OK);
                ShoppingCartActivity.this.finish();
                overridePendingTransition(0, R.anim.slide_out_to_bottom);
            }
        });
        
        // Loads the cart contents into the view once, at creation.
        shoppingCart.setItems(ticketingManager.getTicketsInShoppingCart());
    }
    
    public void setActionBar(ActionBarController actionBar) {
        this.actionBar = actionBar;
    }
}
