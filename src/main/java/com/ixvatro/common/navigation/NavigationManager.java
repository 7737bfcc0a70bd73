package com.ixvatro.common.navigation;

import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MainLoop;
import com.ixvatro.common.util.MathHelper;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TurnInstruction;

import java.util.ArrayList;

/**
 * Implements the navigation functions.
 * It gets notified periodically through the heartbeat interface,
 * updates the status of the trip (distance to next turning instruction, rotation to the next target),
 * decides whether a new route needs to be calculated (because we have deviated too much from the planned route),
 * detects when we have reached a turning point and notifies all registered listeners.
 */
public class NavigationManager implements MainLoop.HeartbeatListener
{
	/**
	 * Rotations within plus or minus 10 degrees count as straight ahead. A larger positive
	 * rotation is a right turn and a larger negative one a left turn.
	 */
	public static final float ROTATION_TOLERANCE_FOR_STRAIGHT = 10.0f;
	private static final String ACTION_STRAIGHT = "GO_STRAIGHT"; //$NON-NLS-1$
	private static final String ACTION_LEFT = "TURN_LEFT"; //$NON-NLS-1$
	private static final String ACTION_RIGHT = "TURN_RIGHT"; //$NON-NLS-1$

	/** the current action to be displayed */
	private String currentAction = ""; //$NON-NLS-1$

	/** our current position */
	private Odv currentOdv = null;

	/** the current turn instruction we are headed to */
	private TurnInstruction currentTurnInstruction;

	/** the other listeners receiving navigation stat events */
	private final ArrayList<NavigationUpdateListener> listeners = new ArrayList<NavigationUpdateListener>();

	/** the maximum allowed distance between our current position and the route that we have to follow */
	private final int maxDeviationFromRoute = 100;
	/**
	 * A single instance updated in place, so anyone holding the result of getNextTarget sees every
	 * change.
	 */
	private final Odv nextTarget = new Odv();
	private int partialTripIndex = -1;
	private boolean recalculationRequired = false;
	private float rotation;
	private int turnInstructionIndex = -1;

	/** the trip that we are following */
	private Trip trip;

	/**
	 * Adds an navigation update listener
	 * @param l the listener to add
	 */
	public void addListener(NavigationUpdateListener l)
	{
		// Duplicate registration is ignored, so a listener is notified at most once per event.
		if (!listeners.contains(l))
		{
			listeners.add(l);
		}
	}

	/**
	 * Returns the current action to be displayed
	 * @return the content of the action banner
	 */
	public String getCurrentAction()
	{
		return currentAction;
	}
	
	/**
	 * Returns the 'next target' (will change with each major turn action)
	 * @return the next target
	 */
	public Odv getNextTarget()
	{
		return nextTarget;
	}

	/**
	 * Returns the distance from our current position to the current turn instruction
	 * @return the remaining distance, 0 if position or turn instruction are unknown
	 */
	public int getRemainingDistance()
	{
		int distance = 0;

		if (currentOdv != null && currentTurnInstruction != null)
		{
			distance = currentOdv.distanceTo(currentTurnInstruction.getX(), currentTurnInstruction.getY());
		}

		return distance;
	}

	/**
	 * Returns the remaining duration to the current turn instruction, derived from the remaining distance
	 * and a fixed walking speed
	 * @return the remaining duration
	 */
	public int getRemainingDuration()
	{
		int dist = getRemainingDistance();

		// Integer division truncates: 100 / 48 gives 2, and any distance under 48 gives 0.
		int speed = 48;
		return dist / speed;
	}

	/**
	 * Returns the rotation from our current heading to the next target
	 * @return our target rotation
	 * @see NavigationManager#nextTarget
	 */
	public float getRotationToTarget()
	{
		return rotation;
	}

	/*
	 * Determines whether the current position is within the corridor of the route, i.e. at most
	 * maxDeviationFromRoute away from it; a leg without a route line counts as inside
	 * @param position the position to check
	 * @param route the route to check
	 * @return whether the given position is within the corridor
	 */
	private boolean isInsideRouteCorridor(Odv position, Route route)
	{
		if (route == null || route.getNumRoutePoints() < 2)
			return true;
		return route.getDistanceTo(position.getCoordX(), position.getCoordY()) <= maxDeviationFromRoute;
	}

	/**
	 * Is being called by the system heart beat
	 * @param sinceLastHeartbeat the elapsed time since the last call in msec
	 */
	@Override
	public void onHeartbeat(long sinceLastHeartbeat)
	{
		if (currentOdv == null)
			currentOdv = new Odv();

		// GlobalDataManager must already have a current Odv here. Its values are copied into our
		// own instance.
		currentOdv.setCoordX(GlobalDataManager.getInstance().getCurrentOdv().getCoordX());
		currentOdv.setCoordY(GlobalDataManager.getInstance().getCurrentOdv().getCoordY());
		currentOdv.setMapName(GlobalDataManager.getInstance().getCurrentOdv().getMapName());

		updateTripStatus();
	}

	/**
	 * Removes an navigation update listener
	 * @param l the listener to remove
	 */
	public void removeListener(NavigationUpdateListener l)
	{
		if (listeners.contains(l))
		{
			listeners.remove(l);
		}
	}

	/**
	 * Starts navigating with the given trip
	 * @param trip the trip
	 */
	public void startTrip(Trip trip)
	{
		stopTrip();
		this.trip = trip;
		partialTripIndex = 0;
		recalculationRequired = false;
		currentAction = ""; //$NON-NLS-1$

		// Navigation always begins on partial trip 0.
		PartialTrip pt = this.trip.getPartialTrip(partialTripIndex);

		if (pt.getTurnInstructions().size() == 0)
			throw new IllegalArgumentException("The trip does not have a partial trip with turn instructions!"); //$NON-NLS-1$

		// Index 1 is the first target and index 0 (the start) is skipped, unless it is the only
		// instruction.
		turnInstructionIndex = Math.min(1, pt.getTurnInstructions().size() - 1);
		currentTurnInstruction = pt.getTurnInstructions().get(turnInstructionIndex);
		nextTarget.setCoords(currentTurnInstruction.getX(), currentTurnInstruction.getY());
		nextTarget.setName(currentTurnInstruction.getLocationName());
		MainLoop.getInstance().addListener(this);
	}

	/**
	 * Stops trip navigation and clears the underlying trip
	 */
	public void stopTrip()
	{
		MainLoop.getInstance().removeListener(this);
		trip = null;
	}

	/**
	 * Updates trip status
	 */
	private void updateTripStatus()
	{
		// While recalculationRequired is set, no status updates happen. startTrip clears it.
		if (trip != null && !recalculationRequired)
		{
			PartialTrip pt = trip.getPartialTrip(partialTripIndex);

			if (!isInsideRouteCorridor(currentOdv, pt.getRoute()))
			{
				// the odv is outside the route corridor, so we probably deviated too much
				// and need to calculate a new route
				recalculationRequired = true;
				for (NavigationUpdateListener l : listeners)
					l.onRecalculationRequired(this);
			}
			else
			{
				// we are inside the route corridor, check if we have to perform some turning action
				recalculationRequired = false;

				// Within 20 units of the turn point the next instruction becomes the target; the
				// last instruction stays the target once reached.
				if (currentOdv.distanceTo(currentTurnInstruction.getX(), currentTurnInstruction.getY()) < 20
						&& turnInstructionIndex + 1 < pt.getTurnInstructions().size())
				{
					// we have reached a turning point, so head for the next turn instruction
					turnInstructionIndex++;
					currentTurnInstruction = pt.getTurnInstructions().get(turnInstructionIndex);
					nextTarget.setCoords(currentTurnInstruction.getX(), currentTurnInstruction.getY());
					nextTarget.setName(currentTurnInstruction.getLocationName());
				}

				// The bearing-relative rotation is shifted by -90, and results below -180 are
				// wrapped by +360, e.g. -200 becomes 160.
				rotation = MathHelper.getRotation(GlobalDataManager.getInstance().getBearing(), currentOdv, getNextTarget()) - 90;
				if (rotation < -180)
					rotation += 360;

				String newAction = ACTION_STRAIGHT;
				// Worked numbers: 15 gives TURN_RIGHT, -15 gives TURN_LEFT, and exactly 10 stays
				// GO_STRAIGHT.
				if (rotation > ROTATION_TOLERANCE_FOR_STRAIGHT)
					newAction = ACTION_RIGHT;
				if (rotation < -ROTATION_TOLERANCE_FOR_STRAIGHT)
					newAction = ACTION_LEFT;

				// Listeners hear only of a changed action, or of the first action after startTrip
				// reset it to empty.
				if (currentAction.equals(""))
				{ //$NON-NLS-1$
					currentAction = newAction;
					for (NavigationUpdateListener l : listeners)
						l.onNewIntermediateTarget(this);
				}
				else if (!currentAction.equals(newAction))
				{
					currentAction = newAction;
					for (NavigationUpdateListener l : listeners)
						l.onNewIntermediateTarget(this);
				}
			}
		}
	}
}
