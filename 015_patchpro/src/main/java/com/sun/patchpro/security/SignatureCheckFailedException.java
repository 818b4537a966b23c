package com.sun.patchpro.security;

/**
 * Thrown when an entry of a jar file fails its signature check.
 */
public class  SignatureCheckFailedException
    extends Exception
{
  /**
   * Leaves the message null; the other constructor gives a reason.
   */
  public SignatureCheckFailedException()
  {
    super();
  }

  public SignatureCheckFailedException( String why )
  {
    super( why );
  }
}
