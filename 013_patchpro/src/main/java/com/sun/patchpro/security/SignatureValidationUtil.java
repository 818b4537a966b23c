/*
 * Checks that JAR files are signed by certificates held in a JKS keystore. The constructor loads
 * the keystore and keeps the X.509 certificates found under the given aliases. validateJarFile
 * reads every entry so that JarFile verifies its signature, then passes each entry's signers to
 * matchCerts, which compares them with those certificates by issuer name and serial number.
 * getValidationUtility reuses a caller's instance or builds one from the keystore location and
 * alias properties. The knownCert field is written by matchCerts and read by validateJarFile for
 * its error message, so that state persists across calls.
 */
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
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public final class SignatureValidationUtil {
    /**
     * Holds only the aliases whose certificate was found, in the same order as knownCertificates.
     */
    private String[] certificateAliases;
    /**
     * Built by the constructor from the X.509 certificates found, and compared against each
     * entry's signers.
     */
    private X509Certificate[] knownCertificates;
    private PatchProProperties properties;
    private PatchProLog log;
    /**
     * Last valid certificate found by the constructor.
     */
    private X509Certificate knownCertificate;

    /**
     * Entry content is read in chunks of this size and thrown away; only reaching the end of the
     * stream matters.
     */
    private static final int BUFFER_SIZE = 8192;

    // message string
    private static final String NO_X509_CERT_FOUND = "The specified certificate cannot be found.";
    private static final String NOT_X509_CERT = "The specified certificate is not in X.509 format.";
    private static final String JARFILE_NOT_READABLE = "The specific Jar file is not readable.";

    private String keystoreLocation = null;
    private String certificateAlias = null;
    /**
     * Set by matchCerts to each known certificate in turn, so after a failed match it holds the
     * last one compared.
     */
    private X509Certificate knownCert;

    /**
     *
     * @param keystoreLocation the full path of the keystore
     * @param certificateAlias the alias of the key in this keystore
     *
     * @throws SignatureValidationException
     */
    public SignatureValidationUtil(String keystoreLocation, String certificateAlias) throws SignatureValidationException {
      // The single alias is wrapped in a one-element array so both constructors share one path.
      this(keystoreLocation, new String[]{certificateAlias});
    }
   
    /**
     * Instantiate a SignatureValidationUtil instance for the given keystore and aliases
     *
     * @param keystoreLocation the full path of the keystore
     * @param certificateAliases the alias of keys in this keystore
     *
     * @throws SignatureValidationException
     */
    public SignatureValidationUtil(String keystoreLocation, String[] certificateAliases) throws SignatureValidationException {

        this.properties = PatchProProperties.getInstance();
        this.log = PatchProLog.getInstance();
        this.keystoreLocation = keystoreLocation;

        // A null alias array throws NullPointerException here, before the try block that would
        // wrap it.
        int numCerts = (certificateAliases).length;

        // This array of the requested size is replaced as soon as a certificate is found.
        this.certificateAliases = new String[numCerts];

        KeyStore keyStore;
        FileInputStream input;

        try {
            input = new FileInputStream(keystoreLocation);
            // The keystore is loaded with a null password, so its entries are read without an
            // integrity check.
            keyStore = KeyStore.getInstance("JKS", "SUN");
            keyStore.load(input, null);
            Certificate knownCert = null;

            int numInvalidCerts = 0;

            Vector validKnownCerts = new Vector();
            Vector validKnownCertAliases = new Vector();

            // Validate the certificates
            for (int i=0; i<certificateAliases.length; ++i) {
                knownCert = (keyStore.getCertificate(certificateAliases[i]));
                // A missing alias only throws when it is the last one and every earlier alias was
                // also missing. For {a,b,c} with only b present, i=2 sees numInvalidCerts=1, not
                // 2, so construction succeeds and keeps [b]. With none present, numInvalidCerts=2
                // equals i=2 and it throws.
                if (knownCert == null && (i < certificateAliases.length-1)) {
                    ++numInvalidCerts;
                } else if (knownCert == null && (i == certificateAliases.length-1)) {
                    if (numInvalidCerts == i) {
                        throw new SignatureValidationException(NO_X509_CERT_FOUND);
                    }
                } else if (knownCert instanceof X509Certificate) {
                    // Save valid certificates
                    this.knownCertificate = (X509Certificate) knownCert;
                    validKnownCerts.add(this.knownCertificate);
                    validKnownCertAliases.add(certificateAliases[i]);

                    // Update knownCertificates and certificateAliases
                    Object[] certs = validKnownCerts.toArray();
                    this.knownCertificates = new X509Certificate[certs.length];
                    for (int j=0; j<certs.length; ++j) {
                        this.knownCertificates[j] = (X509Certificate)certs[j];
                    }

                    Object[] aliases = validKnownCertAliases.toArray();
                    this.certificateAliases = new String[aliases.length];
                    for (int k=0; k<aliases.length; ++k) {
                        this.certificateAliases[k] = (String) aliases[k];
                    }
                } else {
                    // A certificate of any other type under any alias ends construction.
                    throw new SignatureValidationException(NOT_X509_CERT);
                }
            }



        } catch (Exception e) {
            // Every failure, including the exceptions thrown above, is rewrapped with its
            // toString() as the message.
            throw new SignatureValidationException(e.toString());
        }
    }

    /**
     * Get the full path of the keystore
     * @return keystoreLocation
     */
    public String getKeystoreLocation() {
        return keystoreLocation;
    }

    /**
     * Get the alias of keys in this keystore
     * @return certificateAliases
     */
    public String[] getCertificateAliases() {
        // Returns the internal array itself.
        return certificateAliases;
    }

    /**
     * Validate a jar file. This method reads all of the non-empty JAR entries
     * to verify their signatures, then it validates signers
     * of all the JAR entries against the known certificates.
     *
     * @param jarFileName full path of the jar file
     *
     * @throws ManifestFileNotFoundException
     * @throws NotSignedByKnownCertificateException
     * @throws SignatureCheckFailedException
     * @throws SignatureValidationException
     */
    public void validateJarFile(String jarFileName) throws ManifestFileNotFoundException,
            SignatureCheckFailedException, NotSignedByKnownCertificateException, SignatureValidationException {
        boolean invalidSigner = true;
        File file = new File(jarFileName);

        // A missing or unreadable file is reported before any attempt to open it.
        if (file.exists() && file.canRead()) {
            try {
                // Passing true makes JarFile verify entry signatures while they are read.
                JarFile jarFile = new JarFile(jarFileName, true);

                // Verify the entire JAR file
                //      o check for Manifest
                if (jarFile.getManifest() == null) {
                    jarFile.close();
                    // A JAR without a manifest cannot carry signatures, so it is rejected before
                    // any entry is read.
                    throw new ManifestFileNotFoundException();
                }

                //      o verify if each entry is corrupted
                byte[] buffer = new byte[BUFFER_SIZE];
                int len;
                boolean valid;
                Enumeration entries = jarFile.entries();
                InputStream in = null;
                JarEntry entry = null;

                while (entries.hasMoreElements()) {
                    valid=true;
                    invalidSigner = true;

                    entry = (JarEntry) entries.nextElement();
                    // Directory entries have no content and no signers, so they are skipped.
                    if (entry.isDirectory()) {
                        // skipping directory entry
                        log.println(this, 7, "Skipping " + entry.getName() + " because it is a directory.");
                        continue;
                    }

                    try {
                        // reading the entry fully makes the JarFile verify its signature
                        in = jarFile.getInputStream(entry);
                        len = 0;
                        // JarEntry.getCertificates only returns the signers once the entry has
                        // been read to the end, and a tampered entry raises SecurityException
                        // during this read.
                        while ((len = in.read(buffer, 0, buffer.length)) != -1)
                            ;
                    } catch (SecurityException e) {
                        if (in != null) {
                            in.close();
                        }
                        if (jarFile != null) {
                            jarFile.close();
                        }
                        // Both streams are closed first, so a failed signature check does not
                        // leave the file open.
                        throw new SignatureCheckFailedException();
                    }
                    in.close();

                    // The manifest and signature files are not covered by the signature, so they
                    // carry no signers and would otherwise fail the match.
                    if (valid && !isSignatureRelatedEntry(entry.getName())) {
                        // validate if the entry is signed by the same signer(s)
                        // as the certificate in the keystore
                        if (!(matchCerts(knownCertificates, entry.getCertificates()))) {
                            jarFile.close();
                            // knownCert here is whatever matchCerts last compared, so the message
                            // names that certificate's subject.
                            throw new NotSignedByKnownCertificateException(entry.getName() + " " + knownCert.getSubjectDN().getName());
                        }
                    }

                }
                jarFile.close();

            } catch (IOException e) {
                log.printStackTrace(this, 4, e);
                // I/O errors are logged with their stack trace and reported under the general
                // validation exception.
                throw new SignatureValidationException(e.getMessage());
            }
        } else {
            throw new SignatureValidationException(JARFILE_NOT_READABLE);
        }
    }

    /**
     * Tell whether the entry is the manifest or a signature file of the jar,
     * which are not themselves covered by the signature.
     */
    private static boolean isSignatureRelatedEntry(String name) {
        // English locale keeps the upper-casing independent of the default locale, so
        // "meta-inf/manifest.mf" becomes "META-INF/MANIFEST.MF" and matches.
        String upper = name.toUpperCase(Locale.ENGLISH);
        if (!upper.startsWith("META-INF/")) {
            return false;
        }
        String rest = upper.substring("META-INF/".length());
        // Only files directly inside META-INF count: "META-INF/sub/A.SF" leaves "SUB/A.SF", which
        // contains a slash, so it returns false.
        if (rest.indexOf('/') != -1) {
            return false;
        }
        // "META-INF/FOO.SF" gives "FOO.SF" and returns true; "META-INF/NOTES.TXT" returns false.
        return rest.equals("MANIFEST.MF") || rest.endsWith(".SF") || rest.endsWith(".DSA")
                || rest.endsWith(".RSA") || rest.endsWith(".EC") || rest.startsWith("SIG-");
    }

    /**
     * Validate signing certificates against known certificates
     *
     * @param knownCerts the known certificates
     * @param x509Certs the signing certificates
     * @return true if a signing certificate matches a known certificate
     **/
    private boolean matchCerts(X509Certificate[] knownCerts, Certificate[] x509Certs) {
        Principal knownPrinciple;
        BigInteger knownSN;

        // The outer loop tries each known certificate and returns true on the first signer that
        // matches any of them.
        for (int i=0; i<knownCerts.length; ++i) {
            this.knownCert = knownCerts[i];
            // The array is typed, so this only fails for a null element, which ends the whole
            // match as false.
            if (!(knownCert instanceof X509Certificate)) {
                log.println(this, 4, "The known certificate: " + knownCert +
                        "  is not a X.509 certificate.");
                return false;
            }

            knownPrinciple = knownCert.getIssuerDN();
            knownSN = knownCert.getSerialNumber();
            X509Certificate x509Cert;

            // An unsigned entry has null signers, so it never matches.
            if ((x509Certs == null) || (x509Certs.length == 0)) {
                log.println(this, 4, "The signing certificates (signingCerts) is null.");
                return false;
            }

            for (int j=0; j<x509Certs.length; ++j) {
                // One signer of another type makes the method return false, even if a later signer
                // would match.
                if (!(x509Certs[j] instanceof X509Certificate)) {
                    return false;
                }

                x509Cert = (X509Certificate) x509Certs[j];

                // Known issuer "CN=X" with serial 5, and signers [issuer CN=Y serial 5, issuer
                // CN=X serial 5]: the first differs by issuer and the second matches, so the
                // result is true.
                if ((knownPrinciple.getName().compareTo(x509Cert.getIssuerDN().getName()) == 0) &&
                    (knownSN.compareTo(x509Cert.getSerialNumber()) == 0)) {
                    return true;
                }
            }
        }
        return false;
    }


    public static SignatureValidationUtil getValidationUtility(PatchProProperties properties, SignatureValidationUtil vu) throws NoKeystorePresentException, NoSigningCertException {

        SignatureValidationUtil validationUtility = null;
        // A caller's instance is returned as is, and properties is not read.
        if (vu != null) {
            validationUtility = vu;
        } else {
            if (!properties.keystoreIsPresent()) {
                // The argument is a message key, not message text.
                throw new NoKeystorePresentException("PatchBundleInstaller.KEYSTORE_LOCATION_NOT_DEFINED");
            }

            // Determine the keystore location
            String keystoreLoc = properties.getProperty("patchpro.security.kslocation");
            // Aliases are separated by colons and default to "patchsigning" when the property is
            // unset.
            String aliases = properties.getProperty("patchpro.security.patch.signingcert.alias", "patchsigning");

            StringTokenizer tokens = new StringTokenizer(aliases,":");
            int numberOfTokens = tokens.countTokens();

            String token = null;
            Vector uniqueTokens = new Vector();
            // Duplicates are dropped and first-seen order is kept, so "a:b:a" gives [a, b].
            while (tokens.hasMoreTokens()) {
                token = tokens.nextToken();
                if (!uniqueTokens.contains(token)) {
                    uniqueTokens.add(token);
                }
            }
            Object[] objArray = uniqueTokens.toArray();
            String[] certificateAliases = new String[objArray.length];
            for (int i=0; i<objArray.length; ++i) {
                certificateAliases[i]=(String)objArray[i];
            }

            try {
                // Create the SignatureValidationUtil
                validationUtility = new SignatureValidationUtil(keystoreLoc, certificateAliases);
            } catch (SignatureValidationException sve) {
                // The constructor's reason is dropped, and the exception carries the raw alias
                // string as configured.
                throw new NoSigningCertException("PatchBundleInstaller.FAILED_TO_CREATE_VALIDATION_UTIL", aliases);
            }
        }
        return validationUtility;
    }

}
