/*
 * Exception for a failed patch installation whose localized message and remedy name the log file.
 * Both getters read the patchpro.log.file property and hand its value to the message catalog as
 * the single parameter.
 */
package com.sun.patchpro.model;

/**
 * Exception to be thrown when a patch fails to be installed.
 *
 **/
public class PatchInstallException extends PatchProException {
  //
  // Inner definitions of messages
  //
  public static final String MESSAGE   = "PatchInstallException.MESSAGE";
  public static final String REMEDY    = "PatchInstallException.REMEDY";

  public static final String SMPATCH_MESSAGE  = "PatchInstallException.SMPATCH_MESSAGE";
  public static final String SMPATCH_REMEDY   = "PatchInstallException.SMPATCH_REMEDY";

  public PatchInstallException( String key, String message, String remedy, int severity) {
    super( key, message, remedy, severity);
  }

  public String getLocalizedMessage() {

    String logname = properties.getProperty( "patchpro.log.file");

    // With no log property set, the lookup takes no parameters, the same call the base class
    // makes.
    if (logname == null) return msgcat.getMessage( getMessage(), getMessage());
    else {
     Object params[] = new Object[1];
    // The value "system" stands for the platform log, so its fixed path is substituted; any other
    // value is used as the file path itself.
    if ( logname.compareTo("system") == 0)
	params[0] = "/var/adm/messages";
    else
	params[0] = logname;
    return msgcat.getMessage( getMessage(), params, getMessage());
    }
  }

  public String getLocalizedRemedy() {

    // Resolves the log name the same way as getLocalizedMessage, but looks up the remedy key.
    String logname = properties.getProperty( "patchpro.log.file");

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
