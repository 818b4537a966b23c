package com.sun.patchpro.model;

import com.sun.patchpro.util.LocalizedMessages;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

/**
 * Common root for any exception in the patch management packages.
 *
 * In addition to inheriting from Exception, this Exception contains a 'key' attribute, that
 * is used to make the link between the messages logged in the external log file and the exception
 * 'key'.
 *
 * Also, a 'remedy' text is attached to the exception, that is suggesting the admin how to remedy the issue
 * causing the exception.
 *
 * Finally, a 'severity' level is passed when an exception is instantiated. These levels follow
 * the syslog ones:
 *
 * LOG_EMERG	    0
 * LOG_ALERT    	1
 * LOG_CRIT	        2
 * LOG_ERR	    3
 * LOG_WARNING	4
 * LOG_NOTICE	5
 * LOG_INFO	    6
 * LOG_DEBUG	    7
 *
 **/
public class PatchProException extends Exception implements Serializable {

  //
  // Severity levels
  //
  public static final int EMERGENCY   = 0;
  public static final int ALERT   = 1;
  public static final int CRITICAL   = 2;
  public static final int ERROR   = 3;
  public static final int WARNING   = 4;
  public static final int NOTICE   = 5;
  public static final int INFO   = 6;
  public static final int DEBUG   = 7;

  //
  // Internal fields
  //
  String              key;            // key that was used when creating the exception
  String              remedy;
  int	              severity;      // exception severity (one of the previous consts)
  transient LocalizedMessages    msgcat;         // message catalog must not be passed through serialization
  PatchProProperties  properties = null;      // handle on the runtime properties

  //
  // The exception that caused this one, if any
  //
  Throwable           targetException;

  public PatchProException( String message) {
    // Exceptions built from plain text have an empty key and DEBUG severity, so equals treats all
    // of them as equal to each other.
    this( "", message, "", DEBUG);
  }

  public PatchProException( Throwable parent) {
    this( "", "", "", DEBUG, parent);
  }

  public PatchProException( String key, String message, String remedy, int severity, Throwable parent) {
    this( key, message, remedy, severity);
    this.targetException = parent;
    // Also set by the four-argument constructor called above, so this line is redundant but
    // harmless.
    this.properties = PatchProProperties.getInstance();
  }

  public PatchProException( String key, String message, String remedy, int severity) {
    super( message);
    this.key = key;
    this.remedy = remedy;
    this.severity = severity;
    // Save a handle to the runtime properties
    this.properties = PatchProProperties.getInstance();
    // The catalog is built in the properties' locale at construction time; it is transient, so
    // readObject has to rebuild it.
    this.msgcat = new LocalizedMessages( this.properties.getLocale());
  }

  public void setKey( String key) {
    this.key = key;
  }

  public String getKey() {
    return this.key;
  }
  public String getLocalizedMessage() {
    // The message text itself is used as the catalog key and as the fallback when no entry exists.
    return msgcat.getMessage( getMessage(), getMessage());
  }

  public String getRemedy() {
    return remedy;
  }

  public String getLocalizedRemedy() {
    // A null remedy is passed straight to the catalog as the key.
    return msgcat.getMessage(remedy, remedy);
  }

  public int getSeverity() {
    return severity;
  }

  public Throwable getTargetException() {
    return targetException;
  }

  /**
   * Two exceptions are declared equal iff their 'key'(s) are equal.
   **/
  public boolean equals( Object o) {
     // works also for subclasses
    if( !(o instanceof PatchProException))
      return false;
    // Equality depends on the key alone; a null key throws NullPointerException here. hashCode is
    // not overridden to match.
    if( getKey().compareTo( ((PatchProException) o).getKey()) == 0)
      return true;
    else
      return false;
  }

  /**
   * Reads the object from the serialized stream and restores the
   * transient message catalog.
   **/
  private void readObject(ObjectInputStream in) throws IOException {
    // read back all non-transient fields
    try {
        // Failures while reading are printed and swallowed, so a deserialized exception may come
        // back with fields unset or no message catalog.
        in.defaultReadObject();
        // Uses the locale of the receiving JVM, not the one the exception was created in.
        msgcat = new LocalizedMessages( PatchProProperties.getInstance().getLocale());
    } catch (ClassNotFoundException e) {
	// best-effort
        e.printStackTrace();
    } catch (Exception e) {
	// best-effort
	e.printStackTrace();
    }
  }

}
