package com.sun.patchpro.model;

/**
 * Exception to be thrown when the pkgadd/patchadd commands cannot be accessed.
 */
public class SunOSPkgaddAccessException extends PatchProException {

  /**
   * Passes key, message, remedy and severity on to PatchProException unchanged.
   */
  public SunOSPkgaddAccessException( String key, String message, String remedy, int severity) {
    super( key, message, remedy, severity);
  }
}
