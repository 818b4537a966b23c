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

/**
 * This utility class validates the signature of a Jar file then check if
 * the Jar is signed by known certificates. To validate the signature of a
 * Jar file, it simply reads the contents of the Jar file and the signature 
 * will be checked during the reading. 
 */
public final class SignatureValidationUtil
{

	private static final int BUFFER_SIZE = 8192;
	private static final String NO_X509_CERT_FOUND = "The specified certificate cannot be found.";
	private static final String NOT_X509_CERT = "The specified certificate is not in X.509 format.";
	private static final String JARFILE_NOT_READABLE = "The specific Jar file is not readable.";

	private PatchProProperties properties = null;
	private PatchProLog log = null;

	/**
	 * public SignatureValidationUtil (String keystoreLocation, String certificateAlias) throws SignatureValidationException
	 * @param keystoreLocation The file in which your certificates are stored.
	 * @param certificateAlias The nickname you used when you added certificates to your keystore.
	 * @throws SignatureValidationException If the keystore or the certificate can not be loaded */
	public SignatureValidationUtil (String keystoreLocation, String certificateAlias) throws SignatureValidationException 
	{
		this (keystoreLocation, new String[] { certificateAlias });
	}

	/**
	 * public SignatureValidationUtil (String keystoreLocation, String [] certificateAliases) throws SignatureValidationException
	 * @param keystoreLocation The file in which your certificates are stored.
	 * @param certificateAliases The nicknames you used when you added certificates to your keystore.
	 * @throws SignatureValidationException If the keystore or the certificates can not be loaded */
	public SignatureValidationUtil (String keystoreLocation, String [] certificateAliases) throws SignatureValidationException
	{
		properties = PatchProProperties.getInstance();
		log = PatchProLog.getInstance();

		this.keystoreLocation = keystoreLocation;
		int aliases = certificateAliases.length;
		this.certificateAliases = new String [aliases];

		try {
			FileInputStream fis = new FileInputStream(keystoreLocation);

			KeyStore ks = KeyStore.getInstance("JKS", "SUN");
			// With a null password the keystore loads without an integrity check.
			ks.load (fis, null);

			int nulls = 0;
                        java.util.Vector kC = new java.util.Vector ();
                        java.util.Vector kCA = new java.util.Vector ();

			for (int i = 0; i < aliases; i++) {
				Certificate cert = ks.getCertificate(certificateAliases[i]);
				// Missing certificates are skipped; only when none of the
				// aliases can be found does this fail.
				// Multiple known certificates format: "Known_Cert1 : Known_Cert2 : ... Known_CertN"
				//
				if ((cert == null) && (i < (aliases - 1))) {
					nulls++;
					continue;
				}
				else {
					if ((cert == null) && (i == (aliases - 1))) {
						// Example: with aliases {a, b, c} all missing, nulls is 2 == i at c, so
						// this throws. If a was found, nulls is 1 and the missing c is skipped.
						if (nulls == i) {
							throw new SignatureValidationException(NO_X509_CERT_FOUND);
						}
						else {
							continue;
						}
					}
				}

				// A certificate that exists but is not X.509 aborts construction, even when other
				// aliases resolve.
				if (cert instanceof X509Certificate) {
					knownCertificate = (X509Certificate)cert;

					/* if validating against multiple certs,
					 * we need to prepare for the situation where
					 * one of the certs doesn't exist locally (ie. not in JKS)
					 */
                                        kC.add (knownCertificate);
                                        kCA.add (certificateAliases [i]);

                                        // Both arrays are rebuilt after every hit, so they hold
                                        // only the certificates found. certificateAliases ends up
                                        // with just the aliases that resolved, in their given
                                        // order.
                                        Object os [] = kC.toArray ();
                                        knownCertificates = new X509Certificate [os.length];
                                        for (int c = 0; c < os.length; c++) {
                                            knownCertificates [c] = (X509Certificate) os [c];
                                        }

                                        os = kCA.toArray ();
                                        this.certificateAliases = new String [os.length];
                                        for (int c = 0; c < os.length; c++) {
                                            this.certificateAliases [c] = (String) os [c];
                                        }
				}
				else {
					throw new SignatureValidationException(NOT_X509_CERT);
				}
			}
		}
		catch (Exception e) {
			// Every failure, including the checks above, leaves as SignatureValidationException,
			// with the original exception's toString as its message.
			throw new SignatureValidationException(e.toString());
		}
	}

	/**
	 * This method returns the location of the keystore.
	 * @return   Keystore location
	 */
	public String getKeystoreLocation() 
	{
		return (this.keystoreLocation);
	}

	/**
	 * This method returns the certificate alias is used.
	 * @return      Certificate alias used
	 */
	public String[] getCertificateAliases() 
	{
		// Returns the internal array itself, so changes made by the caller affect this object.
		return (this.certificateAliases);
	}

	/**
	 * This method validates the authenticity of a Jar file. 
	 * It first validates the signature of the Jar file.  
	 * Upon the successful validation of Jar signature, it 
	 * checks whether the Jar is signed by known certificates.
	 *
	 * Having the contents of the Jar file loaded, the signature
	 * will be checked automatically.
	 *
	 * @param jarFilePath Path to the Jar file
	 * @exception ManifestFileNotFoundException No manifest file is not found.
	 * @exception SignatureCheckFailedException Signature check failed for the Jar file
	 * @exception NotSignedByKnownCertificateException The Jar is not signed by
	 * any known certificate.
	 * @exception SignatureValidationException Base signature exception class
	 */
	public void validateJarFile(String jarFilePath) throws ManifestFileNotFoundException,
	                                                SignatureCheckFailedException,
	                                                NotSignedByKnownCertificateException,
	                                                SignatureValidationException
	{
		boolean loaded = true;

		// check if jarFilePath is accessible
		File jarFile = new File(jarFilePath);
		if (!jarFile.exists() || !jarFile.canRead()) {
			throw new SignatureValidationException(JARFILE_NOT_READABLE);
		}

		try {
			// The check at the top of this method fails early with JARFILE_NOT_READABLE rather
			// than an IOException from here.
			JarFile jar = new JarFile (jarFilePath, true); // enables Jar verification
			
			if (jar.getManifest() == null) {
				// This is a security reason, because
				// Jar file without manifest is not
				// signed by certificate. It cannot 
				// be trusted.
				jar.close ();
				throw new ManifestFileNotFoundException();
			}

			final byte[] buffer = new byte [BUFFER_SIZE];
			int bytesRead = -1;
			boolean ci = true;

			Enumeration entriesEnum = jar.entries();
			InputStream is = null;
			JarEntry entry = null;

			// loop entries and check the signatures one by one
			while (entriesEnum.hasMoreElements()) {
				ci = true;

				entry = (JarEntry) entriesEnum.nextElement ();
				
				// Zero-length entries, such as directories, are skipped and so never need a known
				// signer.
				if (entry.getSize () == 0) {
					log.println (this, 7, "Skipping " +
							entry.getName() + " because its length is: 0 byte.");
					continue;
				}

				try {
					is = jar.getInputStream(entry);

					bytesRead = 0;

					// Reading each entry to the end is what makes JarFile check its digest.
					// getCertificates returns the signers only after the whole entry has been
					// read, and a mismatch raises SecurityException here.
					while ((bytesRead = is.read(buffer, 0, buffer.length)) != -1) {
						// do nothing but the file is read out
					}
				}
				catch (SecurityException se) {
					// A failed digest or signature check surfaces as SecurityException during the
					// read and is reported as SignatureCheckFailedException.
					loaded = false;
					ci = false;
					if (is != null) {
						is.close ();
					}
					if (jar != null) {
						jar.close ();
					}
					throw new SignatureCheckFailedException();
				}

				is.close ();

				if (loaded == true) {
					if (ci == true) {
						// Only the manifest and signature files directly under META-INF/ are
						// exempt from the signer match, since they carry no signer.
						if (isSignatureRelated (entry.getName()) == false) 
						{
							if (matchCerts (knownCertificates, entry.getCertificates()) == false) 
							{
								loaded = false;
								jar.close ();
								throw new NotSignedByKnownCertificateException(entry.getName() + " " + knownCert.getSubjectDN().getName ());
							}
						}
					}
				}
			}

			jar.close ();
		}
		catch (IOException e) {
			loaded = false;
			log.printStackTrace (this, 4, e);
			throw new SignatureValidationException (e.getMessage());
		}
	}

	private boolean isSignatureRelated (String name)
	{
		String n = name.toUpperCase (Locale.ENGLISH);
		if (!n.startsWith ("META-INF/")) {
			return (false);
		}
		n = n.substring ("META-INF/".length ());
		if (n.indexOf ('/') != -1) {
			return (false);
		}
		return (n.equals ("MANIFEST.MF") || n.endsWith (".SF") || n.endsWith (".DSA")
				|| n.endsWith (".RSA") || n.endsWith (".EC") || n.startsWith ("SIG-"));
	}

	private boolean matchCerts (X509Certificate [] knownCerts, Certificate [] signingCerts) 
	{
		for (int x = 0; x < knownCerts.length; x++) {
			// Kept in the field so the exception in validateJarFile names the last known
			// certificate tried.
			knownCert = knownCerts [x];
			// The array is typed X509Certificate, so this fails only for a null element.
			if (knownCert instanceof X509Certificate) 
			{
				// do nothing
			}
			else 
			{
				log.println (this, 4, "The known certificate: " + knownCert + "  is not a X.509 certificate.");
				return (false);
			}

			Principal issuerDN = knownCert.getIssuerDN ();
			BigInteger serialNumber = knownCert.getSerialNumber();

			X509Certificate certificate = null;

			if (signingCerts != null) {
				if (signingCerts.length != 0) {
					for (int i = 0; i < signingCerts.length; i++) {
						if (signingCerts [i] instanceof X509Certificate) {
							certificate = (X509Certificate) signingCerts [i];
						}
						else {
							// A single non-X.509 signer rejects the entry, even if another signer
							// would match.
							return (false);
						}

						// Issuer name plus serial number identifies a certificate. One matching
						// pair between any known certificate and any signing certificate is
						// enough.
						if (issuerDN.getName().compareTo (certificate.getIssuerDN ().getName ()) == 0) {
							if (serialNumber.compareTo (certificate.getSerialNumber ()) == 0) {
								return (true);
							}
						}
					}
				}
				else {
					log.println (this, 4,
							"The signing certificates (signingCerts) is null.");
					return (false);
				}
			}
			else {
				log.println (this, 4, "The signing certificates (signingCerts) is null.");
				return (false);
			}
		}

		return (false);
	}

        /**
         * public static SignatureValidationUtil getValidationUtility (PatchProProperties p, SignatureValidationUtil s) throws NoKeystorePresentException, NoSigningCertException
         * @param p Config variables
         * @param s Object to use if you already have one
         * @throws NoKeystorePresentException if no keystore is defined
         * @throws NoSigningCertException if no signing certificates are defined
         * @return SignatureValidationUtil Come up with a SignatureValidationUtil to use
         */
	public static SignatureValidationUtil getValidationUtility (PatchProProperties p, SignatureValidationUtil s) throws NoKeystorePresentException, NoSigningCertException
	{
		SignatureValidationUtil goodUtil = null;

		// An existing utility is returned as is, without reading the properties.
		if (s == null) {
			// s has not been set of properly initialized
			//
			if (p.keystoreIsPresent () == false) 
			{
				throw (new NoKeystorePresentException ("PatchBundleInstaller.KEYSTORE_LOCATION_NOT_DEFINED"));
			}

			String keystoreLocation = p.getProperty ("patchpro.security.kslocation");

			String certificateAliases = p.getProperty ("patchpro.security.patch.signingcert.alias", "patchsigning");

			// certificate aliases must be separated with ":"
			//
			StringTokenizer st = new StringTokenizer (certificateAliases, ":");
			int tokens = st.countTokens ();

                        java.util.Vector alii = new java.util.Vector ();

			// Example: "a:b:a" gives {a, b}. Order of first appearance is kept, and blanks around
			// ":" are not trimmed.
			while (st.hasMoreTokens()) {
				String thisAlias = st.nextToken ();
				if (alii.contains (thisAlias) == false) {
					alii.add (thisAlias);
				}
			}

			Object [] o = alii.toArray ();
			String [] aliases = new String [o.length];

			for (int i = 0; i < o.length; i++) {
				aliases [i] = (String) o [i];
			}

			try 
			{
				goodUtil = new SignatureValidationUtil (keystoreLocation, aliases);
			}
			catch (SignatureValidationException sve) 
			{
				String exception = sve.getMessage();

				// The cause's message is dropped; the exception carries the raw alias string
				// instead.
				throw (new NoSigningCertException ("PatchBundleInstaller.FAILED_TO_CREATE_VALIDATION_UTIL", certificateAliases));
			}
		}
		else 
		{
			// s has been set properly initialized
			goodUtil = s;
		}

		return (goodUtil);
	}

	private String keystoreLocation = null;
	private String certificateAlias = null;
	private String certificateAliases [] = null;
	private X509Certificate knownCertificate = null;
	private X509Certificate knownCertificates [] = null;
	private X509Certificate knownCert = null;
}
