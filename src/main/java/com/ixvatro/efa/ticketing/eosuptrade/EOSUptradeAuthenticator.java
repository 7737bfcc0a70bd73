/*
 * Authenticator subtype that adds no members to its base class.
 */
package com.ixvatro.efa.ticketing.eosuptrade;

import com.ixvatro.efa.ticketing.Authenticator;

public class EOSUptradeAuthenticator extends Authenticator {

}
