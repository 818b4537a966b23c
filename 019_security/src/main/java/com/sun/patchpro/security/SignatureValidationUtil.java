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
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Verifies signed Jar files against the patch signing
 * certificates held in a keystore.
 */

public final class SignatureValidationUtil {

    /**
     * The buffer only drains entry data to drive verification; the bytes are discarded.
     */
    private static final int BUFFER_SIZE = 8192;  // 8KB

    private static final String NO_X509_CERT_FOUND = "The following patch signing certificate(s) cannot be found in the keystore - ";
    private static final String NOT_X509_CERT = "The specified certificate is not in X.509 format.";
    private static final String JARFILE_NOT_READABLE = "The specific Jar file is not readable.";
    private static final String MANIFEST_FILE_NOT_FOUND = "The specific Jar file does not contain a manifest file.";
    private static final String SIGNATURE_CHECK_FAILED = "The manifest file (.MF) or the signature file (.SF) of the specific Jar file is corrupted.";
    private static final String NOT_SIGNED_BY_KNOWN_CERTIFICATE = "The specific Jar file is not signed by a known digital certificate.";

    private PatchProProperties properties;
    private PatchProLog log;

    /**
     * Constructor which takes only one certificate alias.
     *
     * @param keystorePath full path of keystore location
     * @param signingCertAlias certificate alias in the keystore such as
     *                         patchsigning
     * @throws SignatureValidationException not able to find the specific X.509 certificate
     */
    public SignatureValidationUtil(String keystorePath, String signingCertAlias)
            throws SignatureValidationException {
        // A single alias goes through the same lookup as a list of one.
        this (keystorePath, new String[] {signingCertAlias});
    }

    /**
     * Constructor which takes multiple certificate aliases.
     * Aliases not found in the keystore are dropped; an exception
     * is thrown only if none of them is found.
     *
     * @param keystorePath full path of keystore location
     * @param signingCertAliases certificate aliases in the keystore
     * @throws SignatureValidationException not able to find the specific X.509 certificate
     */
    public SignatureValidationUtil(String keystorePath, String[] signingCertAliases)
            throws SignatureValidationException {

        properties = PatchProProperties.getInstance();
        log = PatchProLog.getInstance();

        keystoreLocation = keystorePath;
        int length = signingCertAliases.length;
        // If the alias array is empty the loop never runs, nothing is thrown, this stays an empty
        // array and knownCertificates stays null.
        certificateAliases = new String[length];

        try
        {
            FileInputStream fis = new FileInputStream (keystorePath);
            // The keystore must be in JKS format and readable by the SUN provider, otherwise an
            // exception is thrown here.
            KeyStore keystore = KeyStore.getInstance ("JKS", "SUN");
            // A null password makes KeyStore.load skip the keystore integrity check; the
            // certificates are still loaded.
            keystore.load (fis, null);

            java.security.cert.Certificate cert;

            String invalidAliases = "";
            int errorCount = 0;
            Vector validCerts = new Vector();
            Vector validAliases = new Vector();
            for (int i = 0; i < length; i++) {
                String alias = signingCertAliases[i];
                cert = keystore.getCertificate (alias);
                if (cert == null ) {
                    // A missing alias that is not the last is only recorded; the decision whether
                    // all are missing is taken at the last index.
                    if (i < length -1 ) {
                        // this alias is invalid, keep moving (there are more aliases to check)
                        if (i == 0)
                        {
                            invalidAliases = alias;
                        }
                        else
                        {
                            invalidAliases += "," + alias;
                        }
                        errorCount++;
                        continue;
                    } else {
                        // this is the last alias to check
                        if (i == 0)
                        {
                            invalidAliases = alias;
                        }
                        else
                        {
                            invalidAliases += "," + alias;
                        }
                        
                        // none of the aliases is valid
                        if (errorCount == i)
                        {
                            log.println(this, 3,
                                        "SignatureValidationUtil(): " +
                                        NO_X509_CERT_FOUND + invalidAliases);
                            throw new SignatureValidationException(NO_X509_CERT_FOUND + invalidAliases);

                        }
                    }
                }
                else
                {
                    // A non-X.509 entry under any alias aborts construction, even when other
                    // aliases are valid.
                    if (cert instanceof X509Certificate) {
                        // do nothing this is a X509Certificate
                    } else {
                        log.println(this, 3,
                            "SignatureValidationUtil(): " +
                            NOT_X509_CERT);
                        throw new SignatureValidationException(NOT_X509_CERT);
                    }

                    knownCertificate = (X509Certificate) cert;

                    // what we return to user will not contain the invalid alias(s)
                    // or certificates
                        
                    validCerts.add(knownCertificate);
                    validAliases.add(alias);
                    // Both arrays are rebuilt after each found alias, so they always hold the
                    // found aliases in input order, with missing ones left out.
                    Object array[] = validCerts.toArray();
                    knownCertificates = new X509Certificate[array.length];
                    for (int j = 0; j < array.length; j++) {
                        knownCertificates[j] = (X509Certificate) array[j];
                    }

                    array = validAliases.toArray();
                    certificateAliases = new String[array.length];
                    for (int j = 0; j < array.length; j++) {
                        certificateAliases[j] = (String) array[j];
                    }
                }
            }
        }
        catch(Exception e) {
            log.printStackTrace(this, 3, e);
            throw new SignatureValidationException (e.toString ());
        }
    }

    public String getKeystoreLocation(){
        return keystoreLocation;
    }

    public String[] getCertificateAliases(){
        // Returns the internal array itself, so callers' changes to it are seen here.
        return certificateAliases;
    }

    /**
     * @param jarFileName the name of the Jar file
     * @throws ManifestFileNotFoundException The jar file does not have manifest file
     * @throws SignatureCheckFailedException The signature has been compromised or
     *                                        the file is not signed by the private key
     * @throws NotSignedByKnownCertificateException The file is not signed by a trusted private key
     */
    public void validateJarFile (String jarFileName) throws ManifestFileNotFoundException,
                                                            SignatureCheckFailedException,
                                                            NotSignedByKnownCertificateException,
                                                            SignatureValidationException {
        File file = new File (jarFileName);
        // The file must exist and be readable before JarFile is opened, so a bad path is reported
        // as a validation failure rather than an IOException.
        if (file.exists() && file.canRead()) {
        } else {
            log.println(this, 3, JARFILE_NOT_READABLE + ": " + jarFileName);
            throw new SignatureValidationException (JARFILE_NOT_READABLE + ": " + jarFileName);
        }

        try {
            // Opening with verify set to true makes JarFile check each entry against the manifest
            // and .SF digests while the entry is read, so a tampered entry surfaces as a
            // SecurityException in the read loop below.
            JarFile jarFile = new JarFile (jarFileName, true) ;
            Manifest manifest = jarFile.getManifest ();

            if (manifest == null) {
                jarFile.close();
                log.println(this, 3, "SignatureValidationUtil.validateJarFile(): " +
                       MANIFEST_FILE_NOT_FOUND + ": " + jarFileName);
                throw new ManifestFileNotFoundException (MANIFEST_FILE_NOT_FOUND + ": " + jarFileName);
            }

            byte[] buffer = new byte[BUFFER_SIZE];
            int size;
            Enumeration enumeration = jarFile.entries ();

            InputStream istream = null;
            Certificate[] certificates = null;

            while (enumeration.hasMoreElements()) {

                boolean certificateMatches = true;  // trusting the Jar file until proven otherwise
                JarEntry jarEntry = (JarEntry) enumeration.nextElement ();

                // Entries that report a size of 0, such as directories, are neither read nor
                // matched against the known certificates.
                if (jarEntry.getSize() == 0)
                {
                    // the length is 0 byte and we would not be able to make a verification on it
                    log.println (this, 7, "Skipping " + jarEntry.getName() +
                                 " because its length is: 0 byte.");
                    continue;
                }

                try {
                    // while retrieving the input stream from the JarEntry
                    // the signature is being verified. If the signatures
                    // do not match a SecurityException will be thrown
                    istream = jarFile.getInputStream(jarEntry);

                    // reading of the file is meaningless
                    // this is just a dummy read to
                    // invoke the signature checking process
                    // any SecurityException encountered
                    // during the reading will indicate
                    // something wrong with the signatures.
                    while ((size = istream.read (buffer, 0, buffer.length)) != -1) {
                    }
                }
                catch(SecurityException se) {
                    // the signature files have been compromised
                    if (istream != null) {
                        istream.close ();
                    }
                    if (jarFile != null) {
                        jarFile.close();
                    }
                    log.println(this, 3, SIGNATURE_CHECK_FAILED + ": " + jarFileName + se);
                    throw new SignatureCheckFailedException (SIGNATURE_CHECK_FAILED + ": " + jarFileName);
                }

                // The entry has been read to its end at this point, and JarEntry.getCertificates
                // only reports signers after that, so this close and the read above must stay
                // before the certificate lookup.
                istream.close ();

                // the META-INF entries are not checked against the known certificates
                if (certificateMatches &&
                    !jarEntry.getName().startsWith("META-INF/") ) {
                    certificates = jarEntry.getCertificates ();

                    // One match is enough: an entry passes if any of its signer certificates
                    // equals any known certificate by issuer DN and serial number.
                    if (!matchCerts(knownCertificates, certificates)) {
                        certificateMatches = false;
                        jarFile.close();
                        log.println (this, 3, "SignatureValidationUtil.validateJarFile(): " +
                                     NOT_SIGNED_BY_KNOWN_CERTIFICATE + " " +
                                     jarEntry.getName() + " " + knownCert.getSubjectDN().getName());
                        throw new NotSignedByKnownCertificateException(NOT_SIGNED_BY_KNOWN_CERTIFICATE +
                                                                       " " + jarEntry.getName() + " " +
                                                                       knownCert.getSubjectDN().getName());
                    }
                }
            }
            jarFile.close ();
        }
        catch (IOException e) {
            log.printStackTrace(this, 3, e);
            throw new SignatureValidationException (e.getMessage ());
        }
    }
    
    /**
     * Compare the certificates in the keystore to the ones from the signed jar file
     * by issuer DN and serial number.
     * @param knownCerts from the keystore
     * @param sigs certificate in the signed jar file
     * @return true if matched as described above.
     */
    private boolean matchCerts(X509Certificate[] knownCerts,
        Certificate[]sigs) {
        
        for (int i=0; i< knownCerts.length; i++) {
            knownCert = knownCerts[i];
            if (!(knownCert instanceof X509Certificate)) {
                log.println(this, 4,
                "The known certificate: " + knownCert +
                "  is not a X.509 certificate.");
                return false;
            }

            
            Principal knownCertIssuerDN = knownCert.getIssuerDN();
            BigInteger knownCertSN = knownCert.getSerialNumber();
    
            // An entry with no signers, i.e. an unsigned entry, never matches.
            if (sigs == null || sigs.length == 0) {
                log.println(this, 4, "The signing certificates (" +
                                                    "signingCerts" +
                                                    ") is null.");
                return false;
            }
        
            // compare the issuer DN and the serial number of the known
            // certificate with those of each signing certificate
            for (int j = 0; j < sigs.length; j++) {
                // A single non-X.509 signer certificate ends the whole comparison with false, even
                // if a later signer would have matched.
                if (!(sigs[j] instanceof X509Certificate)) {
                    return false;
                }

                X509Certificate sigCert = (X509Certificate) sigs[j];
                String sigCertIssuerDN = sigCert.getIssuerDN().getName();
                BigInteger sigCertSN = sigCert.getSerialNumber();
                // Issuer DN names are compared as exact strings and serial numbers by value; the
                // public keys are not compared.
                if ((knownCertIssuerDN.getName().compareTo(sigCertIssuerDN) == 0) &&
                    (knownCertSN.compareTo(sigCertSN) == 0)) {
    
                    // found one of the signing certificates in keystore, terminate
                    return true;
                }
            }
        }
        return false;
    }


    public static SignatureValidationUtil getValidationUtility(
       PatchProProperties properties,SignatureValidationUtil validateUtil)
       throws NoKeystorePresentException,NoSigningCertException {

        SignatureValidationUtil signatureValidateUtil = null;
        
        // A given instance is returned unchanged and the properties are not consulted.
        if (validateUtil != null) {

            signatureValidateUtil = validateUtil;

        } else {
            
            if (!properties.keystoreIsPresent()) {
                PatchProLog.getInstance().println
                       (null, 3,
                        "SignatureValidationUtil.getValidationUtility(): "+
            "NoKeystorePresentException will be thrown PatchBundleInstaller." +
                                                   "KEYSTORE_LOCATION_NOT_DEFINED");
        
                throw new NoKeystorePresentException
                   ("PatchBundleInstaller.KEYSTORE_LOCATION_NOT_DEFINED");
            }
            
            String keystoreLocation = properties.getProperty("patchpro.security.kslocation");
            // When no alias property is set, the single alias "patchsigning" is used.
            String signingCertLocation = properties.getProperty("patchpro.security.patch.signingcert.alias",
                                                                     "patchsigning");

            // multiple aliases are given as "aliasA:aliasB";
            // duplicates are dropped, aliases missing from the
            // keystore are dropped by the constructor

            StringTokenizer tokenizer =
                new StringTokenizer (signingCertLocation, "" + ":");

            int i = 0;
            int numAliases = tokenizer.countTokens();
            Vector allValidAliases = new Vector();
            while (tokenizer.hasMoreTokens()) {
                String alias = tokenizer.nextToken();
                // Duplicates are dropped while keeping first-occurrence order, e.g. "a:b:a"
                // becomes {a, b}.
                if (!allValidAliases.contains(alias)) {
                    allValidAliases.add(alias);
                }
            }
            
            // convert the collected aliases to a String[]
            Object array[] = allValidAliases.toArray();
            String certificateAlias [] = new String[array.length];
            for (int j = 0; j < array.length; j++) {
                certificateAlias[j] =  (String) array[j];
            }
            
            try {
                signatureValidateUtil =
                    new SignatureValidationUtil(keystoreLocation,
                                                certificateAlias);
            } catch (SignatureValidationException e) {
                PatchProLog.getInstance().printStackTrace(e, 3, e);
                // Any constructor failure, including no alias found in the keystore, is reported
                // as NoSigningCertException with the raw alias string prefixed to the cause
                // message.
                throw new NoSigningCertException("PatchBundleInstaller." +
                "FAILED_TO_CREATE_VALIDATION_UTIL", signingCertLocation + e.getMessage());
            }
        }

        return signatureValidateUtil;
    }

    // Member Variables
    private String keystoreLocation = null;
    private String certificateAlias = null;
    private String certificateAliases [];
    private X509Certificate knownCertificates[];
    /**
     * Holds the last valid certificate found by the constructor.
     */
    private X509Certificate knownCertificate;
    /**
     * Set by matchCerts on each iteration and read afterwards for error messages.
     */
    private X509Certificate knownCert;

}
