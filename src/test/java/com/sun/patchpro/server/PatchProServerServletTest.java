/*
 * Calls each protocol action of the patch server running in Jetty and compares the replies byte
 * for byte with files of the sample repository under /var/patchrepo. The server starts once per
 * class. repoFile reads the expected bytes, and concat joins them in the order the server sends
 * them. Checks cover the HTTP status, the transport completion code
 * (PatchProServletCompletionCode), the patchFiles and rejects headers and, for certificates, the
 * service completion code.
 */
package com.sun.patchpro.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.zip.ZipFile;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The patch server (PatchProServerServlet in Jetty, the shipped web.xml) answers each action of
 * its protocol from the sample repository (stubs/make-repository.sh, /var/patchrepo), with the
 * completion code header PatchProServletCompletionCode.
 */
public class PatchProServerServletTest {

    /**
     * The server's shipped web.xml points at the same repository, so files read here are the ones
     * it sends.
     */
    static final String REPO = "/var/patchrepo";

    static JettyPatchServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = new JettyPatchServer();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    static byte[] repoFile(String name) throws Exception {
        return Files.readAllBytes(Paths.get(REPO, name));
    }

    /**
     * The patchDownload body is the requested jars back to back, so the expected body is their
     * bytes joined in request order.
     */
    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }

    @Test
    public void patchDownloadVersion20SendsThePatchJars() throws Exception {
        JettyPatchServer.Reply r = server.get("action=patchDownload&version=2.0&patchId=900101-01&patchId=900102-03");
        byte[] a = repoFile("900101-01.jar");
        byte[] b = repoFile("900102-03.jar");
        assertEquals(200, r.status);
        assertEquals("0", r.completionCode);
        assertEquals("application/octet-stream", r.header("Content-Type"));
        // Each sent jar is listed as "name&length", with entries joined by "|". For example
        // "900101-01.jar&1234|900102-03.jar&567" lets a client cut the body at byte 1234.
        assertEquals("900101-01.jar&" + a.length + "|900102-03.jar&" + b.length, r.header("patchFiles"));
        // When every patch is found, no rejects header is sent.
        assertNull(r.header("rejects"));
        assertArrayEquals(concat(a, b), r.body);
    }

    @Test
    public void patchDownloadVersion21SendsThePatchJars() throws Exception {
        // maxSize=100000 still lets all three jars through in this repository.
        JettyPatchServer.Reply r = server.get(
            "action=patchDownload&version=2.1&maxSize=100000&patchId=900101-01&patchId=900102-03&patchId=900201-02");
        byte[] a = repoFile("900101-01.jar");
        byte[] b = repoFile("900102-03.jar");
        byte[] c = repoFile("900201-02.jar");
        assertEquals(200, r.status);
        assertEquals("0", r.completionCode);
        assertEquals("900101-01.jar&" + a.length + "|900102-03.jar&" + b.length + "|900201-02.jar&" + c.length,
                     r.header("patchFiles"));
        assertArrayEquals(concat(a, b, c), r.body);
    }

    @Test
    public void aMissingPatchIsRejectedWithReasonTwoAndPartialContent() throws Exception {
        JettyPatchServer.Reply r = server.get("action=patchDownload&version=2.1&patchId=900101-01&patchId=999999-01");
        byte[] a = repoFile("900101-01.jar");
        // 206 marks a partly served request, while the completion code stays 0.
        assertEquals(206, r.status);
        assertEquals("0", r.completionCode);
        assertEquals("900101-01.jar&" + a.length, r.header("patchFiles"));
        // A rejected patch is listed as "jar name&reason"; reason 2 is what a missing patch gets
        // here.
        assertEquals("999999-01.jar&2", r.header("rejects"));
        assertArrayEquals(a, r.body);

        // Protocol 2.0 has no rejects header: the patch is just not listed.
        r = server.get("action=patchDownload&version=2.0&patchId=999999-01");
        assertEquals(206, r.status);
        // With nothing found, patchFiles is present but empty rather than absent.
        assertEquals("", r.header("patchFiles"));
        assertNull(r.header("rejects"));
        assertEquals(0, r.body.length);
    }

    /**
     * The test fails if the server takes more than 20 seconds to answer.
     */
    @Test(timeout = 20000)
    public void aPatchWhoseRevisionIsNoNumberIsRejected() throws Exception {
        // Unlike an id with no revision at all, which is a malformed patch (500), a revision that
        // is not a number only rejects that patch with reason 2. The others are still sent.
        JettyPatchServer.Reply r = server.get("action=patchDownload&version=2.1&patchId=900101-01&patchId=900101-ab");
        assertEquals(206, r.status);
        assertEquals("900101-01.jar&" + repoFile("900101-01.jar").length, r.header("patchFiles"));
        assertEquals("900101-ab.jar&2", r.header("rejects"));
    }

    @Test
    public void downloadPatchDBSendsTheNamedDatabase() throws Exception {
        JettyPatchServer.Reply r = server.get("action=downloadPatchDB&version=2.1&name=current");
        assertEquals(200, r.status);
        assertEquals("0", r.completionCode);
        assertArrayEquals(repoFile("Misc/current.zip"), r.body);

        // This request has no version parameter. An unknown database name gives 404 with
        // DOWNLOADPATCHDB_EXCEPTION as the completion code.
        r = server.get("action=downloadPatchDB&name=nosuchset");
        assertEquals(404, r.status);
        assertEquals(String.valueOf(PatchProServerServlet.DOWNLOADPATCHDB_EXCEPTION), r.completionCode);
    }

    @Test
    public void downloadRealizationDetectorsSendsTheNamedJar() throws Exception {
        // The name detectors maps to Misc/detectors.jar in the repository.
        JettyPatchServer.Reply r = server.get("action=downloadRealizationDetectors&version=2.1&name=detectors");
        assertEquals(200, r.status);
        assertEquals("0", r.completionCode);
        assertArrayEquals(repoFile("Misc/detectors.jar"), r.body);

        // Without a name the servlet asks for "pprodetectors", which the repository has not.
        r = server.get("action=downloadRealizationDetectors");
        assertEquals(404, r.status);
        assertEquals(String.valueOf(PatchProServerServlet.DOWNLOAD_REALIZATION_EXCEPTION), r.completionCode);
    }

    @Test
    public void isCertificateRevokedAnswersFromTheSignedCRL() throws Exception {
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(REPO + "/security/cacerts")) {
            // Loading with a null password reads the certificates without checking the keystore's
            // integrity.
            ks.load(in, null);
        }
        String good = ((X509Certificate) ks.getCertificate("patchsigning")).getSerialNumber().toString();
        // oldsigning is the certificate the repository's CRL lists as revoked.
        String revoked = ((X509Certificate) ks.getCertificate("oldsigning")).getSerialNumber().toString();
        try (ZipFile crl = new ZipFile(REPO + "/security/crl.jar")) {
            String text = new String(crl.getInputStream(crl.getEntry("crl.txt")).readAllBytes(), StandardCharsets.UTF_8);
            // Checks the fixture first: the revoked serial must appear in crl.txt and the good one
            // must not, so the server's answers below depend on the CRL.
            assertTrue(text, text.contains(revoked) && !text.contains(good));
        }

        JettyPatchServer.Reply r = server.get("action=isCertificateRevoked&serialNumber=" + good);
        assertEquals(200, r.status);
        assertEquals("0", r.completionCode);
        // The revocation answer comes in a second header, patchproServiceCompletionCode. The
        // transport code stays 0 for both serials.
        assertEquals(String.valueOf(PatchProServerServlet.GOOD_CERTIFICATE), r.header("patchproServiceCompletionCode"));

        r = server.get("action=isCertificateRevoked&version=2.1&serialNumber=" + revoked);
        assertEquals(200, r.status);
        // A serial listed in the CRL is answered with EXPIRED_CERTIFICATE.
        assertEquals(String.valueOf(PatchProServerServlet.EXPIRED_CERTIFICATE), r.header("patchproServiceCompletionCode"));
    }

    @Test
    public void getDocumentationIsAccepted() throws Exception {
        // Only the status and the completion code are checked; the body is not.
        JettyPatchServer.Reply r = server.get("action=getDocumentation&version=2.1&patchId=900101-01");
        assertEquals(200, r.status);
        assertEquals("0", r.completionCode);
    }

    @Test
    public void anUnknownActionIsAnInvalidRequest() throws Exception {
        // getFile is not a protocol action, so it is an invalid request even with a name and a
        // valid version.
        JettyPatchServer.Reply r = server.get("action=getFile&name=Database/current.zip&version=2.1");
        assertEquals(400, r.status);
        assertEquals(String.valueOf(PatchProServerServlet.INVALID_REQUEST), r.completionCode);
    }
}
