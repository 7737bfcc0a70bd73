/*
 * Answers position queries over a trip's ordered list of HermesTripEvents: the next or previous
 * entry, or the nearest entry with a given action. Each query first locates its start with
 * indexOf, which matches by identity because HermesTripEvent defines no equals. The list is kept
 * by reference, so later changes made by the caller show up in the queries.
 */
package com.ixvatro.common.hermes;

import com.ixvatro.efa.basic.TripEvent;

import java.util.List;

public class TripEventStorage   {

    List<HermesTripEvent> tripEvents;

    public  TripEventStorage(List<HermesTripEvent> tripEvents)  {
        this.tripEvents=tripEvents;
    }

    /**
     * The search includes start itself, so a start with the wanted action is returned. It gives
     * null when no later entry matches.
     */
    public HermesTripEvent findNextWithAction(TripEvent.Action action, HermesTripEvent start) {
        HermesTripEvent retVal= null;
        int startIndex = tripEvents.indexOf(start);

        for (int i=startIndex;i<tripEvents.size();i++)  {
            HermesTripEvent hermesTripEvent = tripEvents.get(i);
            if (hermesTripEvent.getTripEvent().getAction()==action)   {
                retVal = hermesTripEvent;
                break;
            }
        }

        return retVal;

    }

    /**
     * This walks backwards and includes start itself, returning null when nothing at or before
     * start matches.
     */
    public HermesTripEvent findPreviousWithAction(TripEvent.Action action, HermesTripEvent start) {
        HermesTripEvent retVal= null;
        int startIndex = tripEvents.indexOf(start);

        for (int i = startIndex;i>=0;i--)  {
            HermesTripEvent hermesTripEvent = tripEvents.get(i);
            if (hermesTripEvent.getTripEvent().getAction().equals(action)) {
                retVal = hermesTripEvent;
                break;
            }
        }

        return retVal;

    }


    /**
     * Searches the whole list from its first entry and returns null when no entry has the action.
     */
    public HermesTripEvent findFirstWithAction(TripEvent.Action action) {
        HermesTripEvent retVal= null;

        for (HermesTripEvent hermesTripEvent:tripEvents ) {

            if (hermesTripEvent.getTripEvent().getAction() == action)   {
                retVal = hermesTripEvent;
                break;
            }
        }

        return retVal;
    }


    /**
     * Counts matches from start, inclusive, to the end of the list. A start with the action is
     * therefore counted too.
     */
    public int findNumberOfTripEventsWithAction(TripEvent.Action action,HermesTripEvent start) {
        int retVal= 0;
        int startIndex = tripEvents.indexOf(start);

        for (int i=startIndex;i<tripEvents.size();i++)  {
            HermesTripEvent hermesTripEvent = tripEvents.get(i);

            if (hermesTripEvent.getTripEvent().getAction().equals(action))   {
                retVal++;
            }
        }


        return retVal;
    }



    /**
     * Gives null for the first entry and for an event not in the list, since indexOf then returns
     * 0 or -1.
     */
    public HermesTripEvent previous(HermesTripEvent tripEvent) {
        HermesTripEvent retVal = null;
        int index = tripEvents.indexOf(tripEvent);
        if (index > 0)
           retVal =  tripEvents.get(index - 1);

        return retVal;
    }

    public HermesTripEvent next(HermesTripEvent tripEvent) {
        HermesTripEvent retVal = null;
        int index = tripEvents.indexOf(tripEvent);
        // The last entry gives null because its index equals size - 1.
        if (index < tripEvents.size() - 1)
            retVal =  tripEvents.get(index + 1);

        return retVal;
    }
}
