package com.sun.patchpro.server;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 *  Used by the Server service provider.
 *  Supplies username and password for proxy authentication
 */

public class ServerProxyAuthenticator extends java.net.Authenticator {

  private String username = "";
  private String password = "";
	/**
	 * Counts how many times credentials have been requested since the last reset.
	 */
	private int count = 0;

  public ServerProxyAuthenticator(String username, String password) {
    this.username = username;
    this.password = password;
  }

  // Called when password authorization is needed
  protected java.net.PasswordAuthentication getPasswordAuthentication() {
	// The max retry attempts is 10
		count++;
		// On the 11th request this returns null, which makes the connection give up. The counter
		// is also reset, so a later connection gets another 10 tries.
		if (count > 10) {
			resetRetryAttempts();
			return null;
		} else {

    	// Return the information (a data holder that is used by Authenticator)
    	return new PasswordAuthentication(username, password.toCharArray());
		}

  }

	/**
	 * Resets the counter of retry attempts made with this password.
	 */
	public void resetRetryAttempts() {
		count = 0;
	}

}
