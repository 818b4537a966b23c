/* Stand-in for the outside client-signature library's com.sun.cc.platform.clientsignature.CNSClientSignature (not available), written from its callers: signs with this client's own RSA key, made on first use, in place of the key the vendor's registration would give it. */
package com.sun.cc.platform.clientsignature;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

/**
 * Signs data with this client's private key. The key pair is kept in the directory named by the
 * system property "cns.clientsignature.dir" (default /var/sadm/cns): client.key holds the private
 * key (PKCS#8) and client.pub the public key (X.509), with which a server can check a signature.
 * The pair is made when the directory holds none.
 */
public class CNSClientSignature {

    static final String DEFAULT_DIR = "/var/sadm/cns";
    static final String ALGORITHM = "SHA256withRSA";

    private CNSClientSignature() {
    }

    /**
     * Signs content and returns the signature in Base64.
     *
     * @param content the data to sign
     * @return the Base64 text of the signature
     * @exception CNSSignException the key cannot be read or made, or signing fails
     */
    public static String genSigString(byte[] content) throws CNSSignException {
        try {
            Signature signature = Signature.getInstance(ALGORITHM);
            signature.initSign(getPrivateKey());
            signature.update(content);
            return Base64.getEncoder().encodeToString(signature.sign());
        } catch (GeneralSecurityException e) {
            throw new CNSSignException("Cannot sign: " + e.getMessage(), e);
        }
    }

    private static synchronized PrivateKey getPrivateKey() throws CNSSignException {
        File dir = new File(System.getProperty("cns.clientsignature.dir", DEFAULT_DIR));
        File keyFile = new File(dir, "client.key");
        File publicKeyFile = new File(dir, "client.pub");
        try {
            if (!keyFile.exists()) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                KeyPair pair = generator.generateKeyPair();
                dir.mkdirs();
                Files.write(keyFile.toPath(), pair.getPrivate().getEncoded());
                keyFile.setReadable(false, false);
                keyFile.setReadable(true, true);
                Files.write(publicKeyFile.toPath(), pair.getPublic().getEncoded());
            }
            byte[] encoded = Files.readAllBytes(keyFile.toPath());
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(encoded));
        } catch (IOException e) {
            throw new CNSSignException("Cannot read or make the client key in " + dir + ": " + e.getMessage(), e);
        } catch (GeneralSecurityException e) {
            throw new CNSSignException("Bad client key in " + keyFile + ": " + e.getMessage(), e);
        }
    }
}
