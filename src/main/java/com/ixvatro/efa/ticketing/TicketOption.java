/*
 * Describes one selectable parameter of a ticket (origin, destination, via, zone, user, or a
 * validity date or time), together with the ticket it belongs to and the value the user has
 * picked. An option is built with one of the constructors and then typed by a chained initAs call,
 * which sets the type and a title resource. selectedData is filled from outside, and isValid and
 * getVisualLine read it. getOrder ranks options by the position of their type in the order list,
 * and the copy constructor reuses an option's settings for another ticket.
 */
package com.ixvatro.efa.ticketing;

import android.content.Context;
import android.text.format.DateFormat;

import com.ixvatro.common.R;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Ticket;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class TicketOption {
    public static final String TYPE_ORIGIN = "origin";
    public static final String TYPE_VIA = "via";
    public static final String TYPE_DESTINATION = "destination";
    public static final String TYPE_VALID_DATE_FROM = "validDateFrom";
    public static final String TYPE_TIME = "time";
    public static final String TYPE_VALID_DATE_TO = "validDateTo";
    public static final String TYPE_ZONE = "zone";
    public static final String TYPE_USER = "user";

    /**
     * String resource id shown as the option's title; the initAs methods fall back to a default
     * resource when given a negative id.
     */
    public int titleResId;

    public String type;
    public List<Odv> odvs;

    /**
     * The user's pick, which may be an Odv, a String or a Date; null means nothing is chosen yet.
     */
    public Object selectedData;
    public String value;

    public Map<String, String> data;

    public Ticket ticket = null;

    public List<TicketOptionViaRoute> routeTitles = null;

    public boolean complexSearchEnabled = false;

    /**
     * Ranking used by getOrder; TYPE_TIME is not listed, so getOrder returns -1 for a time option
     * or for an option whose type is unset.
     */
    public List<String> order = Arrays.asList(TYPE_ZONE, TYPE_ORIGIN, TYPE_DESTINATION, TYPE_VIA, TYPE_USER, TYPE_VALID_DATE_FROM, TYPE_VALID_DATE_TO);

    public TicketOption(Ticket ticket, String value) {
        this.ticket = ticket;
        this.value = value;
    }

    /**
     * Copies another option's settings onto a new ticket; the via routes and odv lists are copied
     * into new lists, while selectedData is shared by reference and data is not carried over.
     */
    public TicketOption(TicketOption baseOption, Ticket ticket) {
        this.type = baseOption.type;
        this.titleResId = baseOption.titleResId;
        this.value = baseOption.value;
        this.ticket = ticket;
        this.complexSearchEnabled = baseOption.complexSearchEnabled;

        this.selectedData = baseOption.selectedData;

        if(baseOption.routeTitles != null) {
            routeTitles = new ArrayList<>(baseOption.routeTitles);
        }

        if(baseOption.odvs != null) {
            odvs = new ArrayList<>(baseOption.odvs);
        }
    }

    public TicketOption initAsOrigin(int titleResId){
        this.type = TYPE_ORIGIN;
        // A titleResId of -1 or lower selects the default title R.string.from.
        this.titleResId = titleResId > -1 ? titleResId : R.string.from;
        return this;
    }

    public TicketOption initAsDestination(int titleResId){
        this.type = TYPE_DESTINATION;
        this.titleResId = titleResId > -1 ? titleResId : R.string.to;
        return this;
    }

    public TicketOption initAsVia(int titleResId) {
        this.type = TYPE_VIA;
        this.titleResId = titleResId > -1 ? titleResId : R.string.via;
        return this;
    }

    public TicketOption initAsZone(int titleResId) {
        this.type = TYPE_ZONE;
        this.titleResId = titleResId > -1 ? titleResId : R.string.zone;
        return this;
    }

    public TicketOption initAsValidDateFrom(int titleResId){
        this.type = TYPE_VALID_DATE_FROM;
        this.titleResId = titleResId > -1 ? titleResId : R.string.date;
        return this;
    }

    /**
     * Uses TYPE_TIME, the only type that getVisualLine formats as a time of day.
     */
    public TicketOption initAsValidTimeFrom(int titleResId) {
        this.type = TYPE_TIME;
        this.titleResId = titleResId > -1 ? titleResId : R.string.date;
        return this;
    }

    /**
     * Sets TYPE_VALID_DATE_TO, so getVisualLine shows the selection as a date.
     */
    public TicketOption initAsValidTimeTo(int titleResId){
        this.type = TYPE_VALID_DATE_TO;
        this.titleResId = titleResId > -1 ? titleResId : R.string.date;
        return this;
    }

    public TicketOption initAsUser(int titleResId) {
        this.type = TYPE_USER;
        this.titleResId = titleResId > -1 ? titleResId : R.string.user;
        return this;
    }

    public boolean isValid() {
        return selectedData != null;
    }

    public void reset() {
        this.selectedData = null;
    }

    public Integer getOrder() {
        return order.indexOf(this.type);
    }

    @Override
    public String toString() {
        return "TicketOption [type=" + type + ", value=" + value + ", selectedData=" + selectedData + ", complexSearchEnabled=" + complexSearchEnabled
                + "]";
    }

    public void addRoute(String odvName, String viaName){
        if(routeTitles == null ){
            routeTitles = new ArrayList<>();
        }

        routeTitles.add(new TicketOptionViaRoute(odvName, viaName));
    }

    public void addOdv(Odv odv) {
        if(this.odvs == null) {
            this.odvs = new ArrayList<Odv>();
        }

        this.odvs.add(odv);
    }

    public void setGenericData(Map<String, String> data) {
        this.data = data;
    }

    /**
     * Picks the display text by the runtime class of selectedData: a prompt string when null, the
     * Odv's full name, a String as is, or a Date in the device's time or date format; any other
     * class yields an empty string.
     */
    public String getVisualLine(Context context) {
        String visualLine = "";

        if( selectedData == null ) {
            visualLine = context.getString(R.string.select);
        } else if( selectedData instanceof Odv) {
            Odv odv = (Odv)selectedData;
            visualLine = odv.getFullName();
        } else if( selectedData instanceof String ) {
            visualLine = (String) selectedData;
        } else if( selectedData instanceof Date ){
            Calendar cal = Calendar.getInstance();
            cal.setTime((Date)selectedData);

            // A Date selection needs type to be set, since type is dereferenced here.
            if( type.equals(TYPE_TIME) ) {
                visualLine = DateFormat.getTimeFormat(context).format(cal.getTime());
            } else {
                visualLine = DateFormat.getDateFormat(context).format(cal.getTime());
            }
        }

        return visualLine;
    }

    public class TicketOptionViaRoute {
        public String title;
        public String via;

        public TicketOptionViaRoute(String title, String via) {
            this.title = title;
            this.via = via;
        }
    }
}
