package com.sun.patchpro.model;

/**
 * Unchecked exception wrapping an unexpected failure in the patch management packages.
 */
public class PatchProRuntimeException extends RuntimeException {

  //
  // The exception that caused this one, if any
  //
  Throwable           targetException;

  public PatchProRuntimeException( Throwable target) {
    // The message becomes target.toString(), or null when target is null.
    super( target);
    // Kept as well, so getTargetException returns the same throwable as getCause, including null.
    this.targetException = target;
  }

  public PatchProRuntimeException( String message, Throwable target) {
    super( message, target);
    this.targetException = target;
  }

  public Throwable getTargetException() {
    return targetException;
  }
}
