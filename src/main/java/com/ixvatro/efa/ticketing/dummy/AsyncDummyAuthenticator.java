package com.ixvatro.efa.ticketing.dummy;

import com.ixvatro.efa.ticketing.Authenticator;
import com.ixvatro.efa.ticketing.AuthenticatorCallback;
import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;

import java.util.Random;

/**
 * Simulated login: like every operation of the dummy backend it takes DELAY milliseconds on its
 * own thread and fails about one time in four. The callbacks arrive off the UI thread.
 */
public class AsyncDummyAuthenticator extends Authenticator {
    boolean loggedIn = false;
    Random random = new Random();

    @Override
    public boolean userIsAuthenticated() {
        return loggedIn;
    }

    @Override
    public void login(final AuthenticatorCallback authenticatorCallback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(AsyncDummyMobileTicketing.DELAY);
                } catch (InterruptedException e) {
                    authenticatorCallback.onExceptionThrown(new MobileTicketingException(e));
                    return;
                }
                if (random.nextInt(AsyncDummyMobileTicketing.RANDOM_MAX + 2) > AsyncDummyMobileTicketing.RANDOM_MAX) {
                    authenticatorCallback.onExceptionThrown(new MobileTicketingException("Couldn't log in."));
                    return;
                }
                loggedIn = true;
                authenticatorCallback.onUserLoggedIn();
            }
        }).start();
    }
}
