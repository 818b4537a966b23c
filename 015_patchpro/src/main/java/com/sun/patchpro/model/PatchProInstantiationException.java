/*
 * Exception for a failed instantiation that can also carry the exception that caused it. Like
 * PatchInstallException, it fills the log file name into its localized message and remedy: it
 * reads patchpro.log.file and turns "system" into the system messages path.
 */
package com.sun.patchpro.model;

/**
 * Exception to be thrown when an instantiation fails. Extends PatchProException.
 *
 **/
public class PatchProInstantiationException extends PatchProException {

  //
  // Inner definitions of messages
  //
  public static final String MESSAGE   = "PatchProInstantiationException.MESSAGE";
  public static final String REMEDY    = "PatchProInstantiationException.REMEDY";

  public PatchProInstantiationException( String key, String message, String remedy, int severity) {
    super( key, message, remedy, severity);
  }

  /**
   * The target exception is nested inside the exception.
   */
  public PatchProInstantiationException( String key, String message, String remedy, int severity, Throwable target) {
    // The base constructor stores target so that getTargetException can return it.
    super( key, message, remedy, severity, target);
  }

  public String getLocalizedMessage() {

    String logname = properties.getProperty( "patchpro.log.file");

    // Without the property, the lookup passes no parameters and matches the call the base class
    // makes.
    if (logname == null) return msgcat.getMessage( getMessage(), getMessage());
    else {
      Object params[] = new Object[1];
      if ( logname.compareTo("system") == 0)
	params[0] = "/var/adm/messages";
      else
	params[0] = logname;
      return msgcat.getMessage( getMessage(), params, getMessage());
    }
  }

  public String getLocalizedRemedy() {

    String logname = properties.getProperty( "patchpro.log.file");

    // Uses the same log-name resolution as the message, with getRemedy() as the catalog key.
    if (logname == null) return msgcat.getMessage( getRemedy(), getRemedy());
    else {
      Object params[] = new Object[1];
      if ( logname.compareTo("system") == 0)
	params[0] = "/var/adm/messages";
      else
	params[0] = logname;
      return msgcat.getMessage( getRemedy(), params, getRemedy());
    }
  }
}
