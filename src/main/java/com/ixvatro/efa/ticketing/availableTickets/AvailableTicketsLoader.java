package com.ixvatro.efa.ticketing.availableTickets;

import android.content.Context;
import android.util.Xml;

import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.http.ticketing.AvailableTicketsResponseHandler;
import com.ixvatro.efa.ticketing.MobileTicketing;
import com.ixvatro.efa.ticketing.TicketOption;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Loads the tickets on offer and reports the result through the callback. With a trip, it hands
 * over the trip's tickets. Without one, it parses a bundled XML asset into
 * ticketList and groups the result.
 */
public class AvailableTicketsLoader {

    public static String GENERIC_TICKET_SECTION_KEY = "!@GENERIC@!";

    /**
     * Resource identifier of the ticketing backend icon.
     */
    protected int ticketingBackendIconResId = -1;
    /**
     * Resource identifier of the provider icon.
     */
    protected int providerIconResId = -1;
    /**
     * MobileTicketing object to make use for associating tickets with it.
     */
    protected MobileTicketing backend;

    protected AvailableTicketsLoaderCallback callback;

    /**
     * List of loaded tickets.
     */
    List<Ticket> ticketList = new ArrayList<Ticket>();

    /**
     * Built around ticketList at construction. The area, place, user and title getters below read
     * from this handler, so they reflect the asset parse in loadTickets.
     */
    AvailableTicketsResponseHandler handler = new AvailableTicketsResponseHandler(ticketList);

    /**
     * Selects which asset is parsed. When null, the generic available_tickets.xml is used.
     */
    private String trafficNetworkId;

    /**
     * Loads available tickets.
     */
    public void loadTickets(final Context context, final Trip trip) {
        callback.onTicketLoadingStarted();

        if (trip != null) {
            // the tickets the trip response carried for this trip
            ArrayList<Ticket> trip_tickets = new ArrayList<Ticket>(trip.getTickets());

            if (callback != null) {
                callback.onTripTicketsLoaded(trip_tickets, this);
            }

        } else {
            try {

                // available_tickets.xml may contain available tickets for all trafficNetworks or specific available tickets

                final String TICKETS_FILE = "available_tickets.xml";

                // append the traffic network id to the file name, if one is set
                String fileName = TICKETS_FILE;
                // For example, id "42" turns the name into "available_tickets_42.xml". A missing
                // file for that id ends in onTicketsLoadingFailed, and nothing falls back to the
                // generic file.
                if (trafficNetworkId != null)
                    fileName = TICKETS_FILE.replace(".xml", "_" + trafficNetworkId + ".xml");

                // open an inputStream to given file
                // and parse it with the response handler
                InputStream is = context.getResources().getAssets().open(fileName);
                // Any failure from opening or parsing, such as a missing asset or malformed XML,
                // lands in the catch below.
                try {
                    Xml.parse(is, Xml.Encoding.UTF_8, handler);
                } finally {
                    is.close();
                }

                // group the given tickets if there are more than one ticket-option
                groupTicketsByName(ticketList);

                // Passes the loader's own list instance, not a separate list.
                callback.onTicketsLoaded(ticketList, trafficNetworkId, this);
            } catch (Exception ex) {
                callback.onTicketsLoadingFailed();
            }
        }
    }

    /**
     * Sets the resource identifier for the ticketing backends icon.
     *
     * @param resId Integer
     */
    public void setTicketingBackendIconResId(int resId) {
        this.ticketingBackendIconResId = resId;
    }

    /**
     * Sets the resource identifier for the providers icon
     *
     * @param providerIconResId Integer
     */
    public void setProviderIconResId(int providerIconResId) {
        this.providerIconResId = providerIconResId;
    }

    /**
     * Sets the backend to use for the {@link Ticket}s.
     *
     * @param backend The Backend to set for the ticket.
     */
    public void setBackend(MobileTicketing backend) {
        this.backend = backend;
    }

    /**
     * Gets the callback instance for this AvailableTicketsLoader.
     *
     * @return AvailableTicketsLoaderCallback
     */
    public AvailableTicketsLoaderCallback getCallback() {
        return callback;
    }

    /**
     * Sets the callback for this AvailableTicketsLoader instance.
     *
     * @param callback AvailableTicketsLoaderCallback
     */
    public void setCallback(AvailableTicketsLoaderCallback callback) {
        this.callback = callback;
    }

    /**
     * Groups runs of adjacent tickets that share a name, so only neighbours are grouped and list
     * order matters. Every ticket after the first in a run gets view hierarchy level 1. When a run
     * spans more than one tariff area or owner type, each ticket in it gets a zone or user option.
     * Example: names A, A, B with areas x, y, x give both A tickets a zone option when B is
     * reached.
     */
    public static void groupTicketsByName(List<Ticket> tickets) {

        // proceed only if there is at least one ticket
        if (tickets.size() < 1)
            return;

        // The first ticket is seeded here and added again at i == 0. The findTicketOptionByType
        // checks keep it from receiving the same option twice.
        String ticketName = tickets.get(0).getName();
        List<Ticket> ticketsInGroup = new ArrayList<Ticket>();
        Set<String> areas = new HashSet<String>();
        Set<String> users = new HashSet<String>();

        // initialize options with with their available keys
        Ticket init = tickets.get(0);
        ticketsInGroup.add(init);
        areas.add(init.getTariffArea());
        users.add(init.getOwnerType());

        for (int i = 0; i <= tickets.size(); i++) {

            Ticket ticket = i < tickets.size() ? tickets.get(i) : null;

            // check if tickets equals or name has been changed
            if (ticket == null || !ticketName.equals(ticket.getName())) {

                // iterate over the filled groups list and append options, if groups has been filled
                for (int j = 0; j < ticketsInGroup.size(); j++) {
                    Ticket t = ticketsInGroup.get(j);

                    // check if there are more than one areas and no zone ticket option
                    // has been appended yet
                    if (areas.size() > 1 && t.findTicketOptionByType("zone") == null) {
                        t.addTicketOption(new TicketOption(t, t.getTariffArea()).initAsZone(-1));
                    }

                    // check if there are more than one users and no user ticket option
                    // has been appended yet
                    if (users.size() > 1 && t.findTicketOptionByType("user") == null) {
                        t.addTicketOption(new TicketOption(t, t.getOwnerType()).initAsUser(-1));
                    }
                }

                // clear all groups and proceed with the next possible group
                ticketsInGroup.clear();
                // Cleared before the current ticket is added below, so the ticket whose name
                // differs starts the next run and keeps its level as its header.
                areas.clear();
                users.clear();
                if (ticket == null)
                    break;
            }

            // change view hierarchy level.. if the previous entry was a header
            else if (i > 0) {
                // Skips index 0, whose level is left unchanged.
                ticket.setViewHierarchyLevel(1);
            }

            // finally update the list for a new upcoming group
            ticketsInGroup.add(ticket);
            areas.add(ticket.getTariffArea());
            users.add(ticket.getOwnerType());
            ticketName = ticket.getName();
        }
    }

    public Map<String, List<String>> getAreas() {
        return handler.getAreas();
    }

    public List<String> getPlaces() {
        return handler.getPlaces();
    }

    public List<String> getUsers() {
        return handler.getUsers();
    }

    public List<String> getTicketsTitles() {
        return handler.getTitles();
    }

    public void setTrafficNetworkId(String trafficNetworkId) {
        this.trafficNetworkId = trafficNetworkId;
    }

    /**
     * onTicketLoadingStarted comes first. It is followed by exactly one of the three outcome calls
     * in the base loader.
     */
    public interface AvailableTicketsLoaderCallback {
        /**
         * Will be called if ticket loading has been started.
         */
        public void onTicketLoadingStarted();

        /**
         * Is being called after loading has been successfully finished.
         *
         * @param tickets the loaded list of {@link Ticket}s.
         */
        public void onTicketsLoaded(List<Ticket> tickets, String trafficNetworkId, AvailableTicketsLoader loader);

        /**
         * Is being called after loading has been successfully finished.
         *
         * @param tripTickets the loaded list of {@link Ticket}s.
         */
        public void onTripTicketsLoaded(List<Ticket> tripTickets, AvailableTicketsLoader loader);

        /**
         * Will be called if an exception was thrown.
         */
        public void onTicketsLoadingFailed();
    }

}
