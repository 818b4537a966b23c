/*
 * Checks that SignatureValidationUtil accepts a signed patch jar of the sample repository and
 * refuses two kinds of bad jar, each with its own exception. One jar has no signature at all and
 * is built here. The other copies the signed jar with one entry's text changed. Every case builds
 * a fresh validator from the repository's trust keystore and the alias of its patch-signing
 * certificate, then calls validateJarFile with a path.
 */
package com.sun.patchpro.security;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

/**
 * Patch jars of the sample repository (stubs/make-repository.sh) against its trust keystore and
 * patch-signing certificate.
 */
public class SignatureValidationUtilTest {

    /**
     * A patch jar signed with the repository's signing certificate; the changed-jar test also
     * copies its entries.
     */
    private static final String SIGNED = "/var/patchrepo/900101-01.jar";

    private static SignatureValidationUtil validator() throws Exception {
        return new SignatureValidationUtil("/var/patchrepo/security/cacerts", "patchsigning");
    }

    @Test
    public void signedJarIsAccepted() throws Exception {
        validator().validateJarFile(SIGNED);
    }

    @Test(expected = NotSignedByKnownCertificateException.class)
    public void unsignedJarIsRefused() throws Exception {
        File jar = File.createTempFile("unsigned", ".jar");
        // The temporary jar is removed when the test JVM exits, not when the test ends.
        jar.deleteOnExit();
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
        // Closing the stream at the end of this block writes the zip's central directory, so the
        // validator reads a complete jar.
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest)) {
            out.putNextEntry(new JarEntry("900101-01/README.900101-01"));
            out.write("Patch-ID# 900101-01\n".getBytes(StandardCharsets.UTF_8));
        }
        // The jar has a manifest but no signature files, so the expected error is "not signed by a
        // known certificate" rather than a failed check.
        validator().validateJarFile(jar.getPath());
    }

    @Test(expected = SignatureCheckFailedException.class)
    public void jarChangedAfterSigningIsRefused() throws Exception {
        File jar = File.createTempFile("changed", ".jar");
        jar.deleteOnExit();
        // The same entries in the same order, signature files included; the README text changes.
        try (JarFile signed = new JarFile(SIGNED);
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(jar))) {
            for (JarEntry entry : java.util.Collections.list(signed.entries())) {
                // The original jar stays untouched; only the copy gets the changed text.
                byte[] data = signed.getInputStream(entry).readAllBytes();
                if (entry.getName().endsWith("README.900101-01")) {
                    // Only this entry's bytes change, so any refusal must come from comparing
                    // contents against the signature files that were carried over.
                    data = new String(data, StandardCharsets.UTF_8).replace("sample", "changed")
                        .getBytes(StandardCharsets.UTF_8);
                }
                // A fresh ZipEntry carries no sizes or compressed size from the source entry, so
                // ZipOutputStream can store the changed data without a size mismatch.
                out.putNextEntry(new ZipEntry(entry.getName()));
                out.write(data);
            }
        }
        // The signature files are still present, so the expected error is a failed signature
        // check, not a missing signature.
        validator().validateJarFile(jar.getPath());
    }
}
