/*
 * Wraps each TripEvent of a trip in a node that carries display, speech and progress flags, and
 * builds the flat list of these nodes for a whole trip. generateFromTripEvents flattens parents
 * and their child events into one numbered list. It then links pass-through stops to the following
 * vehicle exit and turn instructions to the following walk arrival. Next it strips a shared
 * leading word from location and towards names, marks which events may be spoken, and finally
 * drops a few actions. The remaining flags are only stored here, through plain accessors.
 */
package com.ixvatro.common.hermes;

import com.ixvatro.common.i18n.I18n;
import com.ixvatro.efa.basic.TripEvent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class HermesTripEvent {

    private TripEvent tripEvent;
    private String identifier;
    private HermesTripEvent parent;
    private double distanceFromCurrentPosition;
    /**
     * Events grouped under this one. Linking fills it by inserting each found entry at index 0
     * while walking backwards, so the children end up in the same order as in the flat list.
     */
    private List<HermesTripEvent> childs;
    private boolean audible;
    private boolean visible;

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public TripEvent getTripEvent() {
        return tripEvent;
    }

    public void setTripEvent(TripEvent tripEvent) {
        this.tripEvent = tripEvent;
    }




    /**
     * The result follows the input order, with each top-level event directly followed by its own
     * child events. Identifiers count across both levels, so parent A with two children followed
     * by parent B gives 1, 2, 3 and 4. The constructor keeps the caller's TripEvent reference, so
     * setTowardsText later changes the caller's own objects.
     */
    public static List<HermesTripEvent> generateFromTripEvents(List<TripEvent> tripEvents) {
        int counter = 0;
        List<HermesTripEvent> retVal=new ArrayList<>();
        // Alle parent events hinzufügen
        for (TripEvent tripEvent:tripEvents)  {
            counter++;
            HermesTripEvent hermesTripEvent = new HermesTripEvent(tripEvent);
               // Top-level events start visible, while child events below always start hidden.
               hermesTripEvent.setVisible(true);


               // alle WALK Events verstecken
               if (hermesTripEvent.getTripEvent().getAction().equals(TripEvent.Action.WALK))
                    hermesTripEvent.setVisible(false);


               hermesTripEvent.setIdentifier(String.valueOf(counter));
                retVal.add(hermesTripEvent);

              // Children go right after their parent, so the position-based linking below treats
              // them like any other entry.
              for (TripEvent child:tripEvent.getChildEvents()) {
                  counter++;
                  HermesTripEvent hermesChildEvent = new HermesTripEvent(child);
                  hermesChildEvent.setVisible(false);

                  hermesChildEvent.setIdentifier(String.valueOf(counter));
                  retVal.add(hermesChildEvent);

              }

        }



        // child Relationen setzen

        for (int i=0;i<retVal.size();i++)   {
            HermesTripEvent tripEvent = retVal.get(i);
                // A vehicle exit collects the unbroken run of pass-through stops directly before
                // it. The backward walk ends at the first earlier entry whose action is something
                // else.
                if (tripEvent.getTripEvent().getAction().equals(TripEvent.Action.EXIT_VEHICLE)) {


                    int pos = i - 1;
                    HermesTripEvent passThroughStop = retVal.get(pos);

                    while (passThroughStop.getTripEvent().getAction().equals(TripEvent.Action.PASS_THROUGH_STOP)) {
                        // a child is shown inside its parent's card, not on a card of its own
                        passThroughStop.setVisible(false);
                        // The parent field is set directly, so the later getParent() of a linked
                        // stop returns this exit.
                        passThroughStop.parent = tripEvent;
                        tripEvent.addChild(passThroughStop,true);
                        pos--;
                        passThroughStop = retVal.get(pos);
                    }


                }
                else if (tripEvent.getTripEvent().getAction().equals(TripEvent.Action.WALK_ARRIVE))  {
                    // A walk arrival collects the run of turn instructions directly before it, in
                    // the same way and with the same stop rule as the exit case above.
                    int pos = i - 1;
                    HermesTripEvent turnInstruction= retVal.get(pos);

                    while (turnInstruction.getTripEvent().isTurnInstruction()) {
                        turnInstruction.setVisible(false);
                        turnInstruction.parent = tripEvent;
                        tripEvent.addChild(turnInstruction,true);
                        pos--;
                        turnInstruction= retVal.get(pos);
                    }


                }

        }


        // gemeinsame Namepräfixe suchen
        List<String> odvNames = new ArrayList();



       // Only named locations of events that are not turn instructions take part, so a street name
       // from a turn instruction cannot break the shared prefix.
       for (HermesTripEvent tripEvent:retVal)    {
            if (tripEvent.getTripEvent().getLocation() !=null &&tripEvent.getTripEvent().getLocation().getName() !=null&&!tripEvent.getTripEvent().isTurnInstruction())
                odvNames.add(tripEvent.getTripEvent().getLocation().getName());
        }


        String prefix="";
        try {
            // Any exception while computing the prefix is logged and leaves the prefix empty,
            // which skips all shortening below.
            prefix = commonPrefix(odvNames);
        } catch (Exception e)   {
            e.printStackTrace();
            Log.e("HermesTripEvent",e.getLocalizedMessage());
        }

        if(prefix != null && prefix.length() > 0) {

            for (HermesTripEvent tripEvent:retVal)  {
                try {
                    // Appending a space to both sides makes the match whole-word. With prefix
                    // "Graz", "Graz Hauptplatz" becomes "Hauptplatz" and a bare "Graz" becomes an
                    // empty name, but "Grazer Straße" stays unchanged.
                    if (tripEvent.getTripEvent().getLocation() !=null &&tripEvent.getTripEvent().getLocation().getName() != null && (tripEvent.getTripEvent().getLocation().getName() + " ").startsWith(prefix + " ")) {
                        String name = tripEvent.getTripEvent().getLocation().getName().substring(prefix.length()).trim();
                        tripEvent.getTripEvent().getLocation().setName(name);

                    }

                    // towards
                    if (tripEvent.getTripEvent().getTowardsText() != null && (tripEvent.getTripEvent().getTowardsText() + " ").startsWith(prefix + " ")) {
                        String towards = tripEvent.getTripEvent().getTowardsText().substring(prefix.length()).trim();
                        tripEvent.getTripEvent().setTowardsText(towards);
                    }
                } catch (Exception e)   {
                    e.printStackTrace();
                    Log.e("HermesTripEvent",e.getLocalizedMessage());
                }

            }
        }

        // Events with these actions get audible false, and every other action gets true.
        // NoiseMaker uses this flag to skip approaching announcements.
        List<TripEvent.Action> nonAudibleAction= new ArrayList<TripEvent.Action>();
        nonAudibleAction.add(TripEvent.Action.PASS_THROUGH_STOP);
        nonAudibleAction.add(TripEvent.Action.STARTING_AT);
        nonAudibleAction.add(TripEvent.Action.REACHED_DESTINATION);
        nonAudibleAction.add(TripEvent.Action.WALK);


        for (HermesTripEvent hermesTripEvent:retVal) {

           if (nonAudibleAction.contains(hermesTripEvent.getTripEvent().getAction()))
                hermesTripEvent.setAudible(false);
            else
                hermesTripEvent.setAudible(true);
        }



        // Removal comes last, after numbering and child linking, so dropped entries leave gaps in
        // the identifiers. They also remain reachable through any child list that took them in.
        List<TripEvent.Action> unusedActions= new ArrayList<TripEvent.Action>();
        unusedActions.add(TripEvent.Action.CONNECTION_INFO_97);
        unusedActions.add(TripEvent.Action.CONNECTION_INFO_98);
        unusedActions.add(TripEvent.Action.NO_ACTION);
        unusedActions.add(TripEvent.Action.PLAIN_TEXT);



        // Removing through the iterator avoids the ConcurrentModificationException that a remove
        // inside the for-each loop would raise.
        Iterator<HermesTripEvent> iter = retVal.iterator();
        while (iter.hasNext()) {
            HermesTripEvent event = iter.next();
            if (unusedActions.contains(event.getTripEvent().getAction())) {
                iter.remove();
            }
        }



        return retVal;
    }

    /**
     * Vehicle exits use their own translation key, built from the action name plus "_HERMES".
     * Every other action uses the TripEvent's own text.
     */
    public String getActionText() {
        if (tripEvent.getAction().equals(TripEvent.Action.EXIT_VEHICLE))
            return I18n.get("TripAction."+getTripEvent().getActionName()+"_HERMES");
        else
            return tripEvent.getActionText();
    }


    /**
     * With atTop the child is put in front of the existing ones, which is what keeps list order
     * during the backward walks above.
     */
    private void addChild(HermesTripEvent child,boolean atTop) {
        if (atTop)
            getChilds().add(0,child);
        else
            getChilds().add(child);
    }

    public HermesTripEvent(TripEvent tripEvent)  {
        this.tripEvent = tripEvent;
        setChilds(new ArrayList<HermesTripEvent>(0));
    }

    /**
     * Returns the first space-separated word of the first input when every input begins with that
     * same word. Otherwise, or with fewer than two inputs, it returns an empty string. For "Graz
     * Hbf" and "Graz Jakominiplatz" it returns "Graz", and adding "Linz Hbf" makes it return "".
     * Only one word is ever compared, so a shared two-word start still yields a single word.
     */
    protected static String commonPrefix(List<String> inputs) {
        if (inputs == null) {
            return "";
        }

        if (inputs.size() < 2) {
            return "";
        }

        String[] inputParts =inputs.get(0).trim().split(" ");

        if (inputParts.length < 1)  {
            return "";
        }

        String prefix = inputParts[0];

        for (String input:inputs)   {
            String[] parts = input.split(" ");
            if (parts.length < 1) {
                return "";
            }

            if (!parts[0].trim().equals(prefix.trim())) {
                return "";
            }
        }

        return prefix;
    }

    public void setDistanceFromCurrentPosition(double distanceFromCurrentPosition) {
        this.distanceFromCurrentPosition = distanceFromCurrentPosition;
    }

    public double getDistanceFromCurrentPosition() {
        return distanceFromCurrentPosition;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public HermesTripEvent getParent() {
        return parent;
    }

    public void setParent(HermesTripEvent parent) {
        this.parent = parent;
    }

    public List<HermesTripEvent> getChilds() {
        return childs;
    }

    public void setChilds(List<HermesTripEvent> childs) {
        this.childs = childs;
    }

    public boolean isAudible() {
        return audible;
    }

    public void setAudible(boolean audible) {
        this.audible = audible;
    }



    /**
     * Like the later informed flags and current, this field is package-private, so code in this
     * package can also set it without the accessors.
     */
    boolean approached;
    public boolean isApproached() {
        return approached;
    }

    public void setApproached(boolean approached) {
        this.approached = approached;
    }

    boolean current;

    public boolean isCurrent() {
        return current;
    }

    public void setCurrent(boolean current) {
        this.current = current;
    }

    boolean informedAboutDelay;

    public boolean isInformedAboutDelay() {
        return informedAboutDelay;
    }

    public void setInformedAboutDelay(boolean informedAboutDelay) {
        this.informedAboutDelay = informedAboutDelay;
    }


    boolean informedAboutMissedVehicle;

    public boolean isInformedAboutMissedVehicle() {
        return informedAboutMissedVehicle;
    }

    public void setInformedAboutMissedVehicle(boolean informedAboutMissedVehicle) {
        this.informedAboutMissedVehicle = informedAboutMissedVehicle;
    }


    boolean informedAboutTooEarly;

    public boolean isInformedAboutTooEarly() {
        return informedAboutTooEarly;
    }

    public void setInformedAboutTooEarly(boolean informedAboutTooEarly) {
        this.informedAboutTooEarly = informedAboutTooEarly;
    }


    boolean informedAboutNotReachable;

    public boolean isInformedAboutNotReachable() {
        return informedAboutNotReachable;
    }

    public void setInformedAboutNotReachable(boolean informedAboutNotReachable) {
        this.informedAboutNotReachable = informedAboutNotReachable;
    }


    boolean informedAboutSpeedUp;

    public boolean isInformedAboutSpeedUp() {
        return informedAboutSpeedUp;
    }

    public void setInformedAboutSpeedUp(boolean informedAboutSpeedUp) {
        this.informedAboutSpeedUp = informedAboutSpeedUp;
    }


    private boolean routeChecked;

    public boolean isRouteChecked() {
        return routeChecked;
    }

    public void setRouteChecked(boolean routeChecked) {
        this.routeChecked = routeChecked;
    }

    boolean informedAboutNotFeasibleTrip;

    public boolean isInformedAboutNotFeasibleTrip() {
        return informedAboutNotFeasibleTrip;
    }

    public void setInformedAboutNotFeasibleTrip(boolean informedAboutNotFeasibleTrip) {
        this.informedAboutNotFeasibleTrip = informedAboutNotFeasibleTrip;
    }



    @Override
    public String toString() {

        // Gives the identifier, then the TripEvent's short form, for example "3 " followed by that
        // text.
        return identifier+" "+tripEvent.toShortString();


    }
}
