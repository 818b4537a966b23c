package com.sun.patchpro.security;

/**
 * Thrown when the keystore is not present during creation of a 
 * SignatureValidationUtil object.
 */
public class  NoKeystorePresentException
    extends Exception
{
  /**
   * Thrown by getValidationUtility when the properties report no keystore present.
   */
  public NoKeystorePresentException( String why )
  {
    super( why );
  }
}
