package com.sun.patchpro.model;

/**
 * Exception to be thrown when the dependencies of a patch are not met.
 */
public class PatchDependenciesException extends PatchProException {

  /**
   * Passes key, message, remedy and severity on to PatchProException unchanged.
   */
  public PatchDependenciesException( String key, String message, String remedy, int severity) {
    super( key, message, remedy, severity);
  }
}
