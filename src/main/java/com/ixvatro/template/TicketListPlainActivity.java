/*
 * Shows a ticket and fare list for the trip stored under "SelectedTrip" in GlobalDataManager,
 * using the "Tickets" list from the same store. onCreate finds the header and content containers
 * and starts Google Analytics when a tracking id is configured. onResume records the state name
 * and rebuilds both containers through updateTickets each time the screen comes to the front. When
 * the configured Ticket_List is present, it fixes the order and grouping of the shown tickets.
 */
package com.ixvatro.template;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Layout;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.ActionBarController;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.StateManager;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.ui.views.ticket.TicketView;
import com.ixvatro.efa.ui.views.trip.TripView;

import java.util.ArrayList;

public class TicketListPlainActivity extends Activity {
    /**
     * State name for the list of Tickets
     */
    private static final String STATE_TICKET_LIST = "Tickets.List";
    private ActionBarController actionBar;
    private LinearLayout header;
    private LinearLayout content;
    
    public ActionBarController getActionBarController() {
        return actionBar;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ticket_list_plain);
        
        header = (LinearLayout) findViewById(R.id.ticket_lsit_header);
        content = (LinearLayout) findViewById(R.id.ticket_list_content);
        
        View parent = findViewById(R.id.line_disruption_list_root);
        setActionBar(new ActionBarController(parent, R.id.action_bar_icon, R.id.action_bar_title_text,
                R.id.action_bar_action_container));
        
        // Analytics starts only when the configured id is non-null and non-empty; onDestroy stops
        // it again.
        String analyticsUA = AppConfig.getInstance().GoogleAnalytics_UA;
		if (analyticsUA != null && analyticsUA.length() > 0) {
			StateManager.getInstance().startGoogleAnalytics(analyticsUA, getApplication());
		}

    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	StateManager.getInstance().stopGoogleAnalytics();
    }
    
    @Override
    public void onPause(){
        super.onPause();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // The state change and rebuild run on every resume, so tickets stored while another screen
        // was on top are shown on return.
        StateManager.getInstance().changeToState(STATE_TICKET_LIST);
        updateTickets();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }
    
    public void setActionBar(ActionBarController actionBar) {
        this.actionBar = actionBar;
    }
    
    /**
     * Entries of Ticket_List in angle brackets are group headers shown as translated bars. Any
     * other entry is a ticket key, and every ticket with that key and a fare of zero or more is
     * added in list order.
     */
    @SuppressWarnings("unchecked")
    protected void updateTickets(){
        header.removeAllViews();
        Trip trip = (Trip) GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");
        // With no selected trip the header is hidden; otherwise a centered TripView is added to
        // it.
        if (trip == null) {
            header.setVisibility(View.GONE);
        } else {
            TripView tv = new TripView(getApplicationContext(), R.style.EfaView);
            tv.setTrip(trip);
            tv.setAlignment(Layout.Alignment.ALIGN_CENTER);
            header.addView(tv);
        }

        content.removeAllViews();
        ArrayList<Ticket> tickets = (ArrayList<Ticket>) GlobalDataManager.getInstance().getGlobalValue("Tickets");
        String[] ticketList = AppConfig.getInstance().Ticket_List;
        if ((tickets != null) && (tickets.size() > 0)) {
        	if (ticketList != null) {
        		for (int i = 0; i < ticketList.length; i++){
        			if (ticketList[i].startsWith("<")){
        				// Drops the first and last character, so "<Ticket.Zones>" gives the
        				// translation key "Ticket.Zones".
        				String group = ticketList[i].substring(1, ticketList[i].length()-1);
        				String translated = I18n.get(group);
        				TextView tv = new TextView(getApplicationContext());
        				tv.setTextColor(Color.BLACK);
        				tv.setPadding(10, 10, 10, 10);
        				tv.setBackgroundResource(R.drawable.emphasized_bar_background);
        				tv.setText(translated);
        				content.addView(tv);
        				
                        // Under the zones header, the trip's tariff zones follow, joined by
                        // commas; zones 1, 2 and 3 give "1, 2, 3".
                        if (ticketList[i].equals("<Ticket.Zones>") && trip != null){
                            String zoneStr = "";
                            for (int j = 0; j < trip.getTariffZones().size(); j++){
                            	if (j > 0){
                            		zoneStr += ", ";
                            	}
                            	zoneStr += trip.getTariffZones().get(j);
                            }
                        	tv = new TextView(getApplicationContext());
        			        tv.setPadding(10, 10, 10, 10);
                            tv.setText(zoneStr);
                            content.addView(tv);
        				}
        			}else{
                        for(Ticket ticket : tickets) {
                            if (ticket.getKey().equals(ticketList[i])){
                                // Tickets with a negative fare are left out.
                                if(ticket.getFare() >= 0){
                                    TicketView tv = new TicketView(this, R.style.EfaView);
                                    tv.setExpandPrice(true);
                                    tv.setTicket(ticket);
                                    content.addView(tv);
                                }
                            }
                        }
        			}
        		}
        	} else{
                // Without a configured list, every ticket with a non-negative fare is shown in
                // stored order.
                for(Ticket ticket : tickets) {
                    if(ticket.getFare() >= 0){
                        TicketView tv = new TicketView(this, R.style.EfaView);
                        tv.setExpandPrice(true);
                        tv.setTicket(ticket);
                        content.addView(tv);
                    }
                }
        	}
            
        }else{
            // With no tickets stored, a single placeholder ticket is shown instead, named by the
            // "NoTicketInformation" text and with fare 0.
            Ticket t = new Ticket();
            t.setName(I18n.get("NoTicketInformation"));
            t.setFare(0);
            TicketView tv = new TicketView(this, R.style.EfaView);
            tv.setExpandPrice(true);
            tv.setTicket(t);
            content.addView(tv);
        }

    }
 


}
