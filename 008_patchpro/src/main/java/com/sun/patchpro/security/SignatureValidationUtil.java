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
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * This class is used for digital signature and certificate validation.
 */

public final class SignatureValidationUtil {

    private static final int BUFFER_SIZE = 8192;
    private static final String NO_X509_CERT_FOUND 
		    = "The specified certificate cannot be found.";
    private static final String NOT_X509_CERT 
		    = "The specified certificate is not in X.509 format.";
    private static final String JARFILE_NOT_READABLE 
		    = "The specific Jar file is not readable.";

    private PatchProLog		log;
    private PatchProProperties  properties;
    private X509Certificate	knownCertificate;

 	/**
 	 * <p>Constructor for SignatureValidationUtil.<br>
 	 * The SignatureValidationUtil class instance will automatically call the
     * implmentation specific security.Provider to load the certificate.
 	 *
 	 * @param certfile  the name of the jar certificate file to be loaded
 	 * @param alias	the alias of the jar certificate file to be loaded
 	 * @throw SignatureValidationException - if error occur during 
     *				     loading of the jar certificate file
 	 */
    public SignatureValidationUtil(String certfile, String alias)
	throws SignatureValidationException {
   
        properties = PatchProProperties.getInstance();
	log = PatchProLog.getInstance();

	try {
            //get the jar certificate file
	    FileInputStream fin = new FileInputStream(certfile);

	    KeyStore keyStore = KeyStore.getInstance("JKS", "SUN");
	    // A null password loads the keystore without an integrity check; reading a public
	    // certificate needs no password.
	    keyStore.load(fin, null);
    
	    Certificate cert = keyStore.getCertificate(alias);
	    if (cert == null) {
	        throw new SignatureValidationException(NO_X509_CERT_FOUND);
	    } else if ((cert instanceof X509Certificate) == false) {
	        throw new SignatureValidationException(NOT_X509_CERT);
	    } 
	    knownCertificate = (X509Certificate)cert;

        } catch (Exception e) {
            // Every failure, including the two thrown just above, is rewrapped here, so callers
            // only see the message text of the original.
            throw new SignatureValidationException(e.toString());
        }

    }

    /**
     * <p>Validate a Jar file. <br>
     * 
     * @param jarFile name of the Jar file to be validated.
     * @throw ManifestFileNotFoundException - if no manifest file is located 
     *				              inside the Jar file
     * @throw SignatureCheckFailedException - if the signature of the Jar file 
     *				              cannot be locality checked
     * @throw NotSignedByKnownCertficateException - if the jar file is signed 
     *				                    by a unknown entity
     * @throw SignatureValidationException - if <code>jarFile</code> is not
     *				             readable or io error occur
     */
    public void validateJarFile(String jarFile) 
	    throws ManifestFileNotFoundException, 
		   SignatureCheckFailedException, 
		   NotSignedByKnownCertificateException,
		   SignatureValidationException {

	File jarfile = new File(jarFile);
	// Checked up front so a missing file gives a clear message instead of an IOException from
	// JarFile.
	if (!jarfile.exists() || !jarfile.canRead()) {
	    throw new SignatureValidationException(JARFILE_NOT_READABLE);
	}

        try {
	
            // opening the Jar with the global "true" argument instructs
            // the JDK to heavily verify the signatures in this Jar.
            JarFile jar = new JarFile(jarFile, true); 
            Manifest man = jar.getManifest();
            

            // With no manifest there is no signature data, so the jar cannot be verified at all.
            if(man == null) {
        	jar.close();
                throw new ManifestFileNotFoundException();
            }

            Enumeration e = jar.entries();
            byte[] buffer = new byte[BUFFER_SIZE];
            JarEntry entry = null;
	    InputStream is = null;

            while(e.hasMoreElements()) {
                boolean debug = true;
		boolean certifiedOK = true;

                entry = (JarEntry)e.nextElement();
                // Zero-length entries, such as directories, have nothing to verify and no signer,
                // so checking them would always fail the match.
                if(entry.getSize() == 0) {
		    log.println(this, 7, 
			"Skipping " + entry.getName() + 
			" because its length is: 0 byte.");
		    continue;
		}

		
		int count = 0;
		try {
        	    is = jar.getInputStream(entry);
        	    // Reading every entry to the end is what makes JarFile check its digest against
        	    // the signature; a mismatch raises SecurityException, and certificates are only
        	    // available afterwards.
        	    while ((count = is.read(buffer, 0, buffer.length)) != -1) {}
		} catch (SecurityException se) {
		    if (is != null) {
		        is.close();
		    }
		    if (jar != null) {
			jar.close();
		    }
                    throw new SignatureCheckFailedException();
		}

		// Closed after each entry because is is reused for the next one.
		is.close();
		
		
		if (debug) {
		    // Entries under META-INF hold the manifest and signature files themselves and carry no
		    // signer, so they are exempt from the certificate match.
		    if (!entry.getName().regionMatches(true, 0, "META-INF/", 0, 9)) {
                        // getCertificates is only filled in once the entry has been fully read,
                        // which is why the read loop above must come first.
                        Certificate[] certificates = entry.getCertificates();
                        if (!matchCerts(knownCertificate, certificates)) {
                            certifiedOK = false;
                        }
                        if (certifiedOK == false) {
		    	    jar.close();
                            throw new NotSignedByKnownCertificateException(
		        		entry.getName() 
					+ " " 
					+ knownCertificate
					.getSubjectDN().getName());
                        }
		    }
		}
            }

	    jar.close();

     	    // Returning normally means every signed entry matched the known certificate.
     	    return;

        } catch (java.io.IOException io) {
            log.printStackTrace(this, 4, io);
            throw new SignatureValidationException(io.getMessage());
        } 
    }
	
    /**
     * <p>This method is used to determine if the known certificate and the Jar
     *    certificate match or not. <br>
     *
     * @return true if they match, otherwise return false.
     */
    private boolean matchCerts(Certificate knownCert, Certificate[] signingCerts) {
	// The constructor only stores X.509 certificates, so this only fails if another caller passes
	// something else.
	if (!(knownCert instanceof X509Certificate)) {
	    log.println(this, 4, 
			"The known certificate: " 
			+ knownCert
			+"  is not a X.509 certificate.");	
            return false;
	}

	Principal knownPrincipal = 
	    ((X509Certificate)knownCert).getIssuerDN();        
	BigInteger knownSn = ((X509Certificate)knownCert).getSerialNumber();
		
	// An unsigned entry returns null here, so it counts as not signed by the known certificate.
	if ((signingCerts == null) || (signingCerts.length == 0)) {
	    log.println(this, 4, 
			"The signing certificates (signingCerts) is null.");	
            return false;
	}

	for (int i = 0; i < signingCerts.length; i++) {
	    // One non-X.509 signer rejects the whole entry, even if a later certificate would have
	    // matched.
	    if ((signingCerts[i] instanceof X509Certificate) == false) {
		return false;
	    }
				
	    X509Certificate jarCert = (X509Certificate)signingCerts[i];
				
	    Principal jarPrincipal = jarCert.getIssuerDN();
	    BigInteger jarSn = jarCert.getSerialNumber();
	    // A match needs the same issuer name, serial number and public key; issuer plus serial
	    // identifies a certificate, and the key comparison stops a forged certificate that only
	    // copies those fields.
	    if ((knownPrincipal.getName().compareTo(jarPrincipal.getName()) 
		 == 0)
		&& (knownSn.compareTo(jarSn) == 0)
		&& ((X509Certificate)knownCert).getPublicKey()
		    .equals(jarCert.getPublicKey())) {
		return true;
	    }
	}
		
	//the known certificate didn't match any of the jar signing 
		 //certificates
	return false;

    }

}
