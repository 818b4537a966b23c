package com.sun.patchpro.model;

/**
 * Exception to be thrown when there is not enough file system space to install a patch.
 */
public class InsufficientFileSystemSpaceException extends PatchProException {

  /**
   * Passes key, message, remedy and severity on to PatchProException unchanged.
   */
  public InsufficientFileSystemSpaceException( String key, String message, String remedy, int severity) {
    super( key, message, remedy, severity);
  }
}
