package com.sun.patchpro.model;

/**
 * Exception to be thrown when no connection can be made to the patch server.
 */
public class ServerConnectionException extends PatchProException {

  /**
   * Passes key, message, remedy and severity on to PatchProException unchanged.
   */
  public ServerConnectionException( String key, String message, String remedy, int severity) {
    super( key, message, remedy, severity);
  }
}
