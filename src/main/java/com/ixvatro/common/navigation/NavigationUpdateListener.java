package com.ixvatro.common.navigation;

/**
 * Told by NavigationManager when the walker has left the route or has reached a turn and now
 * heads for the next one.
 */
public interface NavigationUpdateListener {
	void onRecalculationRequired(NavigationManager manager);

	void onNewIntermediateTarget(NavigationManager manager);
}
