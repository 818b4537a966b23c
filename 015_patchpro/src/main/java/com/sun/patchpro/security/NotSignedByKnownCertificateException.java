package com.sun.patchpro.security;

/**
 * Thrown when an entry of a jar file is unsigned or not signed by the known
 * signing certificate.
 */
public class  NotSignedByKnownCertificateException
    extends Exception
{
  /**
   * There is no message-free form; why is what getMessage returns.
   */
  public NotSignedByKnownCertificateException( String why )
  {
    super( why );
  }
}
