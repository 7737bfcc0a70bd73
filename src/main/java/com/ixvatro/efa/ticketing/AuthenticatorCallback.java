package com.ixvatro.efa.ticketing;

import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;

/**
 * Every hook is empty, so subclasses override only the events they handle. All except
 * onAuthenticationProcessStarted must be called on the main thread.
 */
public abstract class AuthenticatorCallback {
	
	/** indicates that all action for authenticating a user should take place now */
	public void onAuthenticationProcessStarted() {}	
	
	/**  user successfully logged in; this callback must be called on the MAIN THREAD */
	public void onUserLoggedIn() {}
	
	/**  user is activated; this callback must be called on the MAIN THREAD */
	public void onUserActivated() {}
	
	/**  user is not activated; this callback must be called on the MAIN THREAD */
	public void onUserDeactivated() {}
	
	/**  process of authenticating an user caused an exception; this callback must be called on the MAIN THREAD */
	public void onExceptionThrown(MobileTicketingException e) {}

}
