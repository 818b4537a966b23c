package com.sun.patchpro.model;

/**
 * Exception to be thrown when the certificate used to sign patches has been revoked.
 */
public class PatchProSigningCertRevokedException extends PatchProException {

  /**
   * Also passes target, the underlying cause, on to PatchProException.
   */
  public PatchProSigningCertRevokedException( String key, String message, String remedy, int severity, Throwable target) {
    super( key, message, remedy, severity, target);
  }
}
