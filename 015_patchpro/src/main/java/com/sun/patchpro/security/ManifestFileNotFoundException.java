package com.sun.patchpro.security;

/**
 * Thrown when a jar file being validated has no manifest file.
 */
public class  ManifestFileNotFoundException
    extends Exception
{
  /**
   * Leaves the message null; the other constructor gives a reason.
   */
  public ManifestFileNotFoundException()
  {
    super();
  }

  public ManifestFileNotFoundException( String why )
  {
    super( why );
  }
}
