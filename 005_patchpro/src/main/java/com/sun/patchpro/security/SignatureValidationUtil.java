package com.sun.patchpro.security;

import com.sun.patchpro.log.PatchProLog;
import com.sun.patchpro.model.PatchProProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * The class provides utilities to check the signature of a Jar file.
 */
public final class SignatureValidationUtil {
  private static final int BUFFER_SIZE = 8192;
  private String keystoreLocation = null;
  private String certificateAlias = null;
  private X509Certificate knownCertificate = null; 

  private PatchProProperties  properties = PatchProProperties.getInstance();
  private PatchProLog log = PatchProLog.getInstance();

  /**
   * It loads the specified certificate from the keystore indicated by 
   * the keystoreLocation.
   * 
   * @param kslocation The keystore location
   * @param certificateAlias The certificate alias
   * @throws SignatureValidationException if it cannot load certificate
   *                                     from keystore
   */
  public SignatureValidationUtil(String kslocation, String certificateAlias) 
      throws SignatureValidationException {
    this.keystoreLocation = kslocation;
    this.certificateAlias = certificateAlias;
    try {
      FileInputStream    ksStream = new FileInputStream(kslocation);
      // Only the "JKS" type from the "SUN" provider is accepted; another keystore format or
      // provider fails here and ends up as a SignatureValidationException.
      KeyStore  keystore = KeyStore.getInstance("JKS", "SUN");
      // A null password loads the keystore without an integrity check, which is enough for reading
      // public certificates.
      keystore.load(ksStream, null);
      Certificate  cert = keystore.getCertificate(certificateAlias);
      if (cert == null) {
        throw new SignatureValidationException(NO_X509_CERT_FOUND);
      } 
      if (cert instanceof X509Certificate) {
        this.knownCertificate = (X509Certificate) cert;
      } else {
        throw new SignatureValidationException(NOT_X509_CERT);
      }
    } catch (Exception e) {
      throw new SignatureValidationException(e.toString());
    }
  }
  /**
   * Gets the keystore location
   *
   * @return the keystore location
   */
  public String getKeystoreLocation() {
    return  this.keystoreLocation;
  }

  /**
   * Gets the certificate alias of the signing certificate
   *
   * @return the certitificate alias
   */
  public String getCertificateAlias() {
    return  this.certificateAlias;
  }

  /**
   * Validates the specified Jar file.
   * 
   * Scenarios:
   *   [1] Let X be the certificate in knownCertificate variable.  To 
   *       validate a Jar file is to check whether each entry (excluding files
   *       under META-INF directory) in the Jar file is signed by X.
   *       Jar entry J1 is signed by Z; X and Z are not matched. => 
   *       NotSignedByKnownCertificateException
   *   [2] X and J1's issuerDN do not match. => NotSignedByKnownCertificateException
   *   [3] X and J1's serial number do not match. => NotSignedByKnownCertificateException
   *   [4] Jar entry J1 has no signing at all. => NotSignedByKnownCertificateException
   *   [5] Jar entry J1 is unsigned => NotSignedByKnownCertificateException
   *   [6] The Jar entry J1, which is in signed JarFile J and signed by some 
   *       certificate X, has been changed by either deletion or addition to 
   *       the directory location where it resides in Jar file J =>
   *       SignatureCheckFailedException
   *   [7] Jar entry J1 (signed) does not correspond the digest based on its content
   *       = SignatureCheckFailedException
   * 
   * @param jarFileName The Jar file to be validated
   * @throws SignatureValidationException if jarFileName is a directory or
   *                                      not readable
   * @throws ManifestFileNotFoundException if this Jar file does not have
   *                                       the manifest file
   * @throws NotSignedByKnownCertificateException if the signing certificate
   *                                              of jar file J is not the
   *                                              same as the known certificate.
   * @throws SignatureCheckFailedException if one of the entries is signed by
   *                                      a known (X in knownCertificate)
   *                                      certificate but its signature is not 
   *                                      valid.
   */
  public void  validateJarFile(String jarFileName) throws ManifestFileNotFoundException, 
      SignatureCheckFailedException, NotSignedByKnownCertificateException, SignatureValidationException {
    JarFile       jarFile;
    // Only ever cleared just before throwing, so inside the loop it is always true when tested.
    boolean       checkSignature = true;
    InputStream   jarIn = null;
    byte          buffer[] = new byte[BUFFER_SIZE];
    boolean       hasManifestFile = true;

    // Check Jar file
    File f = new File(jarFileName);
    // A directory passes this test and fails later in the JarFile constructor as an IOException.
    if (!(f.exists() && f.canRead())) {
      throw new SignatureValidationException(JARFILE_NOT_READABLE);
    }

    try {
      // Open the Jar file with verification and make sure it has a manifest
      jarFile = new JarFile(jarFileName, true);
      Manifest manifest = jarFile.getManifest();
      if (manifest == null) {
        // Set but never read afterwards.
        hasManifestFile = false;
        jarFile.close();
        throw new ManifestFileNotFoundException();
      }

      Enumeration enum1 = jarFile.entries();
      boolean foundSigningCert = false;

      while (enum1.hasMoreElements()) {
        JarEntry jarEntry = (JarEntry)enum1.nextElement();
        // Zero-length entries, such as directories, are skipped entirely, so they are never
        // checked against the known certificate. An entry whose size is unknown reports -1 and is
        // still read.
        if (jarEntry.getSize() == 0) {
          log.println(this, 7, "Skipping " + jarEntry.getName() +
              " because its length is: 0 byte.");
        } else {
          try  {
            // Reading the whole entry makes the JarFile verify its signature
            jarIn = jarFile.getInputStream(jarEntry);
            // Certificates for an entry are only available after its stream has been read to the
            // end, so the loop must drain it before getCertificates is called.
            for (int  numBytes = 0; (numBytes = jarIn.read(buffer,0,buffer.length)) != -1; ) {}
          } catch (java.lang.SecurityException e) {
            checkSignature = false;
            if (jarIn != null) {
              jarIn.close();
            }
            if (jarFile != null) {
              jarFile.close();
            }
            throw new SignatureCheckFailedException();
          }
          // Reached only when reading succeeded, so jarIn is non-null here.
          jarIn.close();

          if (checkSignature) {
            // Assume jar file is signed
            if (!jarEntry.getName().startsWith("META-INF/")) { 
              // An unsigned entry gives a null certificate array, which matchCerts treats as a
              // mismatch.
              if (! matchCerts(this.knownCertificate, jarEntry.getCertificates())) {
                jarFile.close();
                throw new NotSignedByKnownCertificateException(jarEntry.getName()
                    + " " + knownCertificate.getSubjectDN().getName()); 
              }
            }
          }
        }
      }
      jarFile.close();
    } catch (IOException ex) {
      // An IOException from any step, including a failed close, becomes a
      // SignatureValidationException carrying only the message.
      log.printStackTrace(this, 4, ex);
      throw new SignatureValidationException(ex.getMessage());
    }
  }

  static private final String NO_X509_CERT_FOUND = "The specified certificate cannot be found.";
  static private final String NOT_X509_CERT = "The specified certificate is not in X.509 format.";
  static private final String JARFILE_NOT_READABLE = "The specific Jar file is not readable.";
    

  /**
   * Checks whether the known certificate is the same as the given signing 
   * certificates.
   *
   * @param knownCert The known certificate to be checked
   * @param signingCerts The signingCerts certificates
   * @return true if the known certificate is the same as the signingCerts
   *              certificate; otherwise, false.
   */
  private boolean  matchCerts(Certificate knownCert, Certificate[] signingCerts) {
    // An entry counts as signed by the known certificate when any one of its certificates has the
    // same issuer name, serial number and public key; subject name is not compared.
    if (knownCert instanceof X509Certificate) {
      Principal       knownCertIssuer = ((X509Certificate)knownCert).getIssuerDN();
      BigInteger      knownCertSerialNumber = ((X509Certificate)knownCert).getSerialNumber();
      PublicKey       knownCertPublicKey = knownCert.getPublicKey();
    
      if (signingCerts != null && signingCerts.length != 0) {
        for (int i=0; i < signingCerts.length; i++) {
          // Stops at the first certificate that is not X.509, so a later matching certificate in
          // the same array is never looked at.
          if (signingCerts[i] instanceof X509Certificate) {
            X509Certificate x509Cert = (X509Certificate)signingCerts[i];
            // Issuer names are compared as exact strings, so two equivalent names written
            // differently do not match.
            if (knownCertIssuer.getName().compareTo(x509Cert.getIssuerDN().getName()) == 0) {
              if (knownCertSerialNumber.compareTo(x509Cert.getSerialNumber()) == 0
                  && knownCertPublicKey != null
                  && knownCertPublicKey.equals(x509Cert.getPublicKey())) {
                return  true;
              }
            }
          } else {
            return false;
          }
        }
      } else {
        log.println(this, 4, "The signing certificates (signingCerts) is null.");
      }
    } else {
      log.println(this, 4, "The known certificate: "
          + knownCert + "  is not a X.509 certificate.");
    }
    return  false;
  }


  // If validationUtility isn't specified, set it to a version
  // of SignatureValidationUtil that reads properties from disk.
  // If there is no keystore location defined in the properties file or
  // if it can't find the keystore then throw an error.

  /**
   * Get a common object that can be used for all the patches being copied over.
   * 
   * @param properties the properties associated with patch session
   * @param validationUtility the validation utlity used for validating the Jar
   *                          file signature
   * @return the SignatureValidationUtil if the keystore is present and valid
   * @throws NoKeystorePresentException if the keystore is not present
   * @throws NoSigningCertException if the signing cert for target host's
   *                                patches are not in keystore
   */
  static public SignatureValidationUtil getValidationUtility(PatchProProperties properties,
      SignatureValidationUtil validationUtility)
          throws NoKeystorePresentException, NoSigningCertException {
    SignatureValidationUtil validator = null;

    // A utility passed in by the caller takes precedence, and the properties are not consulted at
    // all.
    if (validationUtility != null) {
      validator = validationUtility;
    } else if (properties.keystoreIsPresent()) {
      String kslocation = properties.getProperty("patchpro.security.kslocation");
      // The alias falls back to "patchsigning" when the property is unset; the keystore location
      // has no default and may be null.
      String patchCertAlias = properties.getProperty("patchpro.security.patch.signingcert.alias",
                                                 "patchsigning");
      try {
        validator = new SignatureValidationUtil(kslocation, patchCertAlias);
      } catch (SignatureValidationException ex) {
        // The result is discarded, so the cause is lost and only the alias travels with the new
        // exception.
        ex.getMessage();

        throw new NoSigningCertException("PatchBundleInstaller.FAILED_TO_CREATE_VALIDATION_UTIL",
                                         patchCertAlias);
      }
    } else {
      throw new NoKeystorePresentException("PatchBundleInstaller.KEYSTORE_LOCATION_NOT_DEFINED");
    }
    return validator;
  }
}
