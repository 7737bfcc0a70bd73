package com.ixvatro.efa.ticketing.HandyTicketDE;

import com.ixvatro.common.http.HttpListenerHelper;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.efa.ticketing.Authenticator;
import com.ixvatro.efa.ticketing.AuthenticatorCallback;
import com.ixvatro.efa.ticketing.HandyTicketDE.requests.ActivateUserRequest;
import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;

/**
 * A user is authenticated once the server has handed out a uid for the phone number and PIN in
 * the settings (FreischaltenProzess). The callbacks arrive on the request's thread.
 */
public class HandyTicketDEAuthenticator extends Authenticator {
	HandyTicketDESettings settings;

	public HandyTicketDEAuthenticator(HandyTicketDESettings settings) {
		this.settings = settings;
	}

	@Override
	public boolean userIsAuthenticated() {
		return settings.getUid() != null && settings.getUid().length() > 0;
	}

	@Override
	public void activateUser(final AuthenticatorCallback authenticatorCallback) {
		authenticatorCallback.onAuthenticationProcessStarted();
		new ActivateUserRequest(settings, new HttpListenerHelper() {
			@Override
			public void onResponseReceived(HttpRequest request) {
				String uid = ((ActivateUserRequest) request).getUid();
				if (uid == null || uid.length() == 0) {
					authenticatorCallback.onExceptionThrown(new MobileTicketingException("No uid received."));
					return;
				}
				settings.setUid(uid);
				settings.save();
				authenticatorCallback.onUserActivated();
			}

			@Override
			public void onAborted(HttpRequest request) {
				authenticatorCallback.onExceptionThrown(new MobileTicketingException(((ActivateUserRequest) request).getError()));
			}
		}).start();
	}

	/** Forgets the uid; the server has no process for it. */
	public void deactivateUser(AuthenticatorCallback authenticatorCallback) {
		settings.setUid(null);
		settings.save();
		authenticatorCallback.onUserDeactivated();
	}
}
