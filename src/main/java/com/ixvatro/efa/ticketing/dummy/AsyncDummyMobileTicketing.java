/*
 * Simulates a mobile ticketing backend with no network behind it: loading available tickets,
 * buying a ticket and fetching purchased tickets each wait DELAY milliseconds and then fail at
 * random about one time in four. Loading and purchasing run on AsyncTask worker threads and
 * deliver success from onPostExecute, while getPurchasedTickets blocks the calling thread. Login
 * and authentication state go to an AsyncDummyAuthenticator, and storage is an AsyncDummyStorage
 * registered with the TicketingStorageManager. How long a purchase stays valid depends on the
 * static ticketCounter, which every instance shares.
 */
package com.ixvatro.efa.ticketing.dummy;

import android.content.Context;
import android.os.AsyncTask;

import com.ixvatro.common.R;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.ticketing.AuthenticatorCallback;
import com.ixvatro.efa.ticketing.MobileTicketing;
import com.ixvatro.efa.ticketing.MobileTicketingCallback;
import com.ixvatro.efa.ticketing.TicketingStorage;
import com.ixvatro.efa.ticketing.TicketingStorageManager;
import com.ixvatro.efa.ticketing.availableTickets.AvailableTicketsLoader;
import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;
import com.ixvatro.efa.ticketing.exceptions.PurchasedTicketsLoadingException;
import com.ixvatro.efa.ticketing.exceptions.TicketingStorageException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

public class AsyncDummyMobileTicketing extends MobileTicketing {

    /**
     * Simulated latency in milliseconds; every operation sleeps 3000 ms before deciding its
     * outcome.
     */
    public static final long DELAY = 3000;
    /**
     * Failure threshold: random.nextInt(RANDOM_MAX + 2) yields 0 to 3, and only a result above 2,
     * that is 3, fails, which gives roughly a 25 percent failure rate.
     */
    public static final int RANDOM_MAX = 2;

    /**
     * Counts completed dummy purchases across all instances because it is static; the first
     * purchase gets one hour of validity and each later one three hours.
     */
    static int ticketCounter = 0;

    AsyncDummyAuthenticator authenticator = null;
    TicketingStorage storageBackend = null;

    /**
     * One generator, used by the loader task, by purchases and by purchased-ticket loading.
     */
    Random random = new Random();

    public AsyncDummyMobileTicketing() {
        authenticator = new AsyncDummyAuthenticator();
    }

    /**
     * The returned loader keeps the passed callback in its inherited field and replaces
     * loadTickets with the delayed, randomly failing path below.
     */
    @Override
    public AvailableTicketsLoader getAvailableTicketsLoader(final AvailableTicketsLoader.AvailableTicketsLoaderCallback callback, final Context context) {

        // The callback parameter is copied into the loader's inherited field, which the task uses.
        final AvailableTicketsLoader.AvailableTicketsLoaderCallback loaderCallback = callback;
        return new AvailableTicketsLoader() {

            {
                this.callback = loaderCallback;
            }

            // Both arguments are ignored: unlike the base loader, no trip tickets and no XML asset
            // are read.
            @Override
            public void loadTickets(Context c, Trip t) {

                // "callback" below is the loader's inherited field, not the method parameter
                AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... voids) {
                        try {
                            // This start notification is sent from the worker thread, not the UI
                            // thread, so a callback that touches views has to switch threads
                            // itself.
                            callback.onTicketLoadingStarted();
                            Thread.sleep(AsyncDummyMobileTicketing.DELAY);

                            if (random.nextInt(AsyncDummyMobileTicketing.RANDOM_MAX + 2) > AsyncDummyMobileTicketing.RANDOM_MAX) {
                                // On failure the callback is told here, from the worker thread,
                                // and FALSE makes onPostExecute skip delivering tickets.
                                callback.onTicketsLoadingFailed();
                                return Boolean.FALSE;
                            }

                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        return Boolean.TRUE;
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        super.onPostExecute(result);

                        // onPostExecute runs on the UI thread, so the ticket list is built and
                        // delivered there.
                        if (result) {

                            // Default result: the five hard-coded tickets from loadNVBWTickets.
                            List<Ticket> ticketsList = loadNVBWTickets();

                            // A list stored under the global key Tickets replaces the default; it
                            // is cast to ArrayList<Ticket>, so the stored value must be one.
                            if (GlobalDataManager.getInstance().getGlobalValue(
                                    "Tickets") != null) {
                                ticketsList = (ArrayList<Ticket>) GlobalDataManager.getInstance().getGlobalValue(
                                        "Tickets");

                                for (int i = 0; i < ticketsList.size(); i++) {

                                    Ticket ticket = ticketsList.get(i);
                                    // Each global ticket is assigned to this backend by name.
                                    ticket.setTicketingBackends(new String[]{getName()});

                                    // Indices divisible by 2 or 3 are marked purchasable, e.g. 0,
                                    // 2, 3, 4 and 6; indices such as 1 and 5 keep whatever
                                    // purchasable flag they already had.
                                    if (i % 2 == 0 || i % 3 == 0)
                                        ticket.setPurchasable(true);
                                }
                            }

                            // No traffic network id and no loader instance are passed, whereas the
                            // XML-based loader passes both.
                            callback.onTicketsLoaded(ticketsList, null, null);
                        }
                    }
                };

                task.execute();
            }
        };
    }

    /**
     * Builds five fixed purchasable tickets, each tagged with this backend's name and icon; a new
     * list is returned on every call.
     */
    protected List<Ticket> loadNVBWTickets() {

        List<Ticket> retVal = new ArrayList<>();

        Ticket ticket = new Ticket();
        ticket.setName("Mobil 63");
        ticket.setFare(34.5f);
        ticket.setPurchasable(true);
        ticket.setTicketingBackendIconResId(new int[]{R.drawable.handyticket_deutschland});
        ticket.setTicketingBackends(new String[]{getName()});
        retVal.add(ticket);

        ticket = new Ticket();
        ticket.setName("Einzelfahrschein");
        ticket.setFare(1.8f);
        ticket.setPurchasable(true);
        ticket.setTicketingBackendIconResId(new int[]{R.drawable.handyticket_deutschland});
        ticket.setTicketingBackends(new String[]{getName()});
        retVal.add(ticket);

        ticket = new Ticket();
        ticket.setName("Tagesticket Gruppe");
        ticket.setFare(9f);
        ticket.setPurchasable(true);
        ticket.setTicketingBackendIconResId(new int[]{R.drawable.handyticket_deutschland});
        ticket.setTicketingBackends(new String[]{getName()});
        retVal.add(ticket);

        ticket = new Ticket();
        ticket.setName("Entdecker-Ticket (Single)");
        ticket.setFare(11f);
        ticket.setPurchasable(true);
        ticket.setTicketingBackendIconResId(new int[]{R.drawable.handyticket_deutschland});
        ticket.setTicketingBackends(new String[]{getName()});
        retVal.add(ticket);

        ticket = new Ticket();
        ticket.setName("Junior-Monatskarte");
        ticket.setFare(11f);
        ticket.setPurchasable(true);
        ticket.setTicketingBackendIconResId(new int[]{R.drawable.handyticket_deutschland});
        ticket.setTicketingBackends(new String[]{getName()});
        retVal.add(ticket);

        return retVal;
    }

    /**
     * Builds four tickets from a TreeMap, so they come out sorted by name: Adult Single, Arriva
     * Day Ticket Manchester Zone, Rail Ranger, System One Group DaySaver; unlike the NVBW list
     * they carry no icon.
     */
    protected List<Ticket> loadGreaterManchesterTickets() {

        List<Ticket> retVal = new ArrayList<>();
        Map<String, Float> tmpTickets = new TreeMap<>();

        tmpTickets.put("System One Group DaySaver", Float.valueOf(10));
        tmpTickets.put("Arriva Day Ticket Manchester Zone", Float.valueOf(4.2f));
        tmpTickets.put("Adult Single", Float.valueOf(1.2f));
        tmpTickets.put("Rail Ranger", Float.valueOf(4.6f));

        for(Map.Entry<String, Float> entry : tmpTickets.entrySet()) {
            Ticket ticket = new Ticket();
            ticket.setName(entry.getKey());
            ticket.setTicketingBackends(new String[]{getName()});
            ticket.setFare(entry.getValue());
            ticket.setPurchasable(true);
            retVal.add(ticket);
        }

        return retVal;
    }

    @Override
    public void purchaseTicket(final Ticket ticket, final MobileTicketingCallback callback) {

        // Runs the purchase on a worker thread; the ticket passed in is filled in place and handed
        // back on success.
        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                try {
                    Thread.sleep(AsyncDummyMobileTicketing.DELAY);

                    // Same one-in-four failure as loading; the exception is reported from the
                    // worker thread, and onPostExecute then stays silent.
                    if (random.nextInt(AsyncDummyMobileTicketing.RANDOM_MAX + 2) > AsyncDummyMobileTicketing.RANDOM_MAX) {
                        callback.exceptionThrown(new MobileTicketingException("Couldn't purchase ticket."));
                        return Boolean.FALSE;
                    }

                    // Purchase time and validity start come from one Calendar reading, so both
                    // hold the same instant.
                    Calendar cal = Calendar.getInstance();
                    ticket.setPurchasedAt(cal.getTime());
                    ticket.setValidFrom(cal.getTime());

                    // The first purchase since the class was loaded is valid for one hour and
                    // every later one for three; e.g. a purchase at 10:00 with counter 0 runs to
                    // 11:00, and the next one at 10:30 runs to 13:30.
                    if(AsyncDummyMobileTicketing.ticketCounter == 0) {
                        cal.add(Calendar.HOUR, 1);
                    }else {
                        cal.add(Calendar.HOUR, 3);
                    }

                    ticket.setValidTo(cal.getTime());
                    // Incremented after validTo is set, so the current purchase still sees the old
                    // count.
                    AsyncDummyMobileTicketing.ticketCounter++;

                    ticket.setTicketingBackendIconResId(new int[]{R.drawable.handyticket_deutschland});

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                return Boolean.TRUE;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);

                if (result) {
                    callback.ticketPurchased(ticket);
                }
            }
        };

        task.execute();
    }


    @Override
    public boolean userIsAuthenticated() {
        return authenticator.userIsAuthenticated();
    }

    /**
     * Delegates to the authenticator; AsyncDummyUI calls this from its welcome dialog.
     */
    public void login(AuthenticatorCallback callback) {
        authenticator.login(callback);
    }


    @Override
    public void initStorageBackend(TicketingStorageManager manager) {

        // The storage is built on the manager's database and kept in the field before
        // registration.
        storageBackend = new AsyncDummyStorage(manager.getDatabase());

        try {
            manager.registerStorageBackend(storageBackend);
        } catch (TicketingStorageException e) {
            // A failed registration is only printed; storageBackend stays set and no error reaches
            // the caller.
            e.printStackTrace();
        }
    }

    /**
     * Unlike loading and purchasing, this runs on the caller's thread and blocks it for DELAY ms,
     * so calling it on the UI thread would freeze the interface for three seconds.
     */
    @Override
    public void getPurchasedTickets(MobileTicketingCallback callback){

        try {
            Thread.sleep(DELAY);

            // nextInt(4) equals nextInt(RANDOM_MAX + 2) here, so failure again happens only on a
            // 3.
            if (random.nextInt(4) > RANDOM_MAX) {
                callback.exceptionThrown(new PurchasedTicketsLoadingException("Couldn't load purchased tickets."));
                return;
            }

            Calendar cal = Calendar.getInstance();

            List<Ticket> tickets = new ArrayList<Ticket>();

            Ticket ticket = new Ticket();
            ticket.setName("EinzelTicket");
            ticket.setPurchasedAt(new Date());
            ticket.setValidFrom(new Date());

            // The Calendar offsets add up: this first ticket ends one hour from now.
            cal.add(Calendar.HOUR, 1);
            ticket.setValidTo(cal.getTime());

            ticket.setTicketingBackendIconResId(new int[]{R.drawable.handyticket_deutschland});
            ticket.setTicketingBackends(new String[]{getName()});

            tickets.add(ticket);

            ticket = new Ticket();
            ticket.setName("4er-Ticket");
            ticket.setPurchasedAt(new Date());
            ticket.setValidFrom(new Date());

            // Adds four more hours to the already advanced Calendar, so the second ticket ends
            // five hours from now, not four.
            cal.add(Calendar.HOUR, 4);
            ticket.setValidTo(cal.getTime());

            ticket.setTicketingBackendIconResId(new int[]{R.drawable.handyticket_deutschland});
            ticket.setTicketingBackends(new String[]{getName()});

            tickets.add(ticket);

            callback.purchasedTicketsLoaded(tickets);
        } catch (InterruptedException e) {
            // An interrupted sleep reaches the callback as a MobileTicketingException that wraps
            // the cause.
            callback.exceptionThrown(new MobileTicketingException(e));
        }

    }
}
