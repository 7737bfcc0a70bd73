package com.ixvatro.efa.ticketing;

/**
 * Base class for the authentication of a user at a ticketing system back end.
 */
public abstract class Authenticator {
	
	/** flag indicating, whether the user is authenticated at the back end */
	public boolean userIsAuthenticated() {
		// By default no user is authenticated. login() and activateUser() do nothing here, so
		// their callbacks never fire unless a subclass overrides them.
		return false;
	}
	
	/** Log in the user */
	public void login(AuthenticatorCallback authenticatorCallback) {		
	}	
	
	/**
	 * Returns, whether user is already active at the back end for this ticketing system.
	 * The methods itself returns void, calling the callback's method indicates, whether the user is active or not.
	 * If the user is activated, the onUserActivated() method, otherwise the onUserDeactivated() method is called.
	 * 
	 * If the implementing ticketing system doesn't require activation, this method can be skipped.
	 * */
	public void activateUser(AuthenticatorCallback authenticatorCallback) {		
	}
}
