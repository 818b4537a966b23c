package com.sun.patchpro.security;

/**
 * Thrown when the signing cert is not located in the keystore during creation
 * of a SignatureValidationUtil object.
 */
public class  NoSigningCertException
    extends Exception
{
  /**
   * Alias of the certificate that could not be loaded; stays null unless set by the constructor.
   */
  String signingCertAlias = null;

  /** 
   *  Thrown when the signing cert referred to by the alias is not
   *  in the keystore.
   *
   *  @param why String describing the reason.
   *  @param certAlias the alias of the signing certification that was
   *          not found.
   */
  public NoSigningCertException( String why, String certAlias )
  {
    super( why );

    this.signingCertAlias = certAlias;
  }

  /**
   * May return null when the exception was built with a null alias.
   */
  public String getSigningCertAlias()
  {
    return signingCertAlias;
  }
}
