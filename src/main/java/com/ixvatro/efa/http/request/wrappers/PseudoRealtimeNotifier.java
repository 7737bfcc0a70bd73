/*
 * Repeats a trip search between a fixed origin and destination and compares the results with a
 * trip the user already holds. It reports when that trip's realtime data changed, or when it no
 * longer appears. startChecking schedules RealtimeCheckTask on a single-thread scheduler, either
 * once or every 180 seconds. Each run resets the per-round flags and asks TripHelper for trips;
 * TripHelper then calls onNewTrip for each trip and onTripRequestFinished at the end. The flags
 * currentTripInResult, atLeastOneTrip and isStopped are shared between the scheduler thread and
 * these callbacks. The callbacks check isStopped, so after stopChecking they report nothing.
 */
package com.ixvatro.efa.http.request.wrappers;

import android.content.Context;

import com.ixvatro.common.hermes.Log;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.content.TripHelper;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class PseudoRealtimeNotifier implements TripHelper.TripListenerListener {

    private static final String CLAZZ = "PseudoRealtimeNotifier";

    private final ScheduledExecutorService scheduler;

    Odv origin;
    Odv destination;
    long requestTime;
    boolean isArrival;

    /**
     * In seconds, matching the TimeUnit passed to the scheduler.
     */
    private static final int UPDATE_INTERVAL = 180; // 3 min

    Trip currentTrip;
    /**
     * True once a result in the current round matched currentTrip via timeInvariant; later trips
     * in the same round are then not compared.
     */
    boolean currentTripInResult;

    TripHelper tripHelper;
    IRealtimeNotifierListener listener;

    /**
     * Lets a round that delivered no trips at all, such as one ending in onTripError, avoid
     * reporting the trip as not feasible.
     */
    boolean atLeastOneTrip;
    boolean isStopped;

    public interface IRealtimeNotifierListener {

        void onTripNotFeasibleAnymore(Trip currentTrip);

        void onRealtimeChanged(Trip newTrip, Trip currentTrip);
    }

    public PseudoRealtimeNotifier(Context context, Odv origin, Odv destination, long requestTime, boolean isArrival,
                                  Trip currentTrip, IRealtimeNotifierListener listener) {
        this.origin = origin;
        this.destination = destination;
        this.requestTime = requestTime;
        this.isArrival = isArrival;

        this.currentTrip = currentTrip;
        this.listener = listener;

        scheduler = Executors.newSingleThreadScheduledExecutor();

        tripHelper = new TripHelper(context, this);
    }

    /**
     * Start checking for changes
     * @param delay Delay in seconds, how long to wait before request is made
     * @param repeats if repeated checks should be made (in about 3 minutes interval)
     */
    public void startChecking(long delay, boolean repeats) {
        Runnable rtCheck = new RealtimeCheckTask();
        // With repeats, the first check runs after delay and the next ones at fixed 180-second
        // steps. For example, delay 10 gives runs at 10, 190 and 370 seconds.
        if (repeats)
            scheduler.scheduleAtFixedRate(rtCheck, delay, UPDATE_INTERVAL, TimeUnit.SECONDS);
        else
            scheduler.schedule(rtCheck, delay, TimeUnit.SECONDS);
    }

    public void stopChecking() {
        isStopped = true;
        scheduler.shutdownNow();
    }


    @Override
    public void onNewTrip(Trip trip) {
        atLeastOneTrip = true;
        Log.d(CLAZZ, "new trip: " + trip.toFormattedString() + " current: " + currentTrip.toFormattedString());

        // Exceptions from the comparison are only logged, so one bad trip does not stop later
        // onNewTrip calls.
        if (!currentTripInResult && !isStopped)
            try {
                if (trip.timeInvariant(currentTrip)) {
                    currentTripInResult = true;
                    if (trip.hasRealtimeChanged(currentTrip))
                        listener.onRealtimeChanged(trip, currentTrip);
                }

            } catch (Exception ex) {
                android.util.Log.e(CLAZZ, ex.getLocalizedMessage(), ex);
            }
    }

    @Override
    public void onTripError(int errorId) {
        // empty
    }


    @Override
    public void onTripRequestFinished(int existingTrips) {
        // Reports only when checking is still running, at least one trip arrived this round,
        // existingTrips is zero or less, and no trip matched currentTrip.
        if (!isStopped && atLeastOneTrip && existingTrips <= 0 && !currentTripInResult)
            listener.onTripNotFeasibleAnymore(currentTrip);
    }

    /**
     * Repeated check task.
     */
    private final class RealtimeCheckTask implements Runnable {

        @Override
        public void run() {
            if (!isStopped) {
                // Reset before each request so a match from the previous round does not hide a
                // missing trip in this one.
                currentTripInResult = false;
                atLeastOneTrip = false;
                if (AppConfig.getInstance().HERMES_Support_Enabled)
                    Log.d(CLAZZ, "realtime update check");
                tripHelper.requestTrips(origin.copy(), destination.copy(), requestTime, isArrival);
            }
        }
    }

}
