package com.sun.patchpro.util;

/**
 * Raised when an interactive child-process session fails to send input or is interrupted.
 */
public class InteractiveSessionException extends Exception {

  public InteractiveSessionException(String msg) {
    super (msg);
  }

  /**
   * Construct a new InteractiveSessionException given a nested throwable
   *
   * @param msg a message describing the exception.
   * @param t the throwable that was thrown.
   */
  public InteractiveSessionException(String msg, Throwable t) {
    super (msg, t);
  }

  /**
   * Construct a new InteractiveSessionException given a nested throwable
   *
   * @param t the Throwable that was thrown.
   */
  public InteractiveSessionException(Throwable t) {
    super (t);
  }

}
