/*
 * Sends bad requests to a live patch server and checks how each one is refused, by HTTP status and
 * by the PatchProServletCompletionCode header. Jetty starts once for the whole class in a child
 * process and stops after the last test. Every check goes through refused(), which compares the
 * status and the numeric completion code against constants of PatchProServerServlet.
 */
package com.sun.patchpro.server;

import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The patch server's request rules: protocol version, the action parameter, the parameters each
 * action accepts and the patch ids, each refused with its HTTP status and completion code.
 */
public class PatchProServerServletRequestTest {

    /**
     * Shared by every test; it must be started before any test runs and stopped once after the
     * last one.
     */
    static JettyPatchServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = new JettyPatchServer();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    /**
     * The query is the assertion message, so a failure names the request. The header is text, so
     * the expected code is compared as its decimal string.
     */
    private static void refused(String query, int status, int completionCode) throws Exception {
        JettyPatchServer.Reply r = server.get(query);
        assertEquals(query, status, r.status);
        assertEquals(query, String.valueOf(completionCode), r.completionCode);
    }

    @Test
    public void onlyVersions20And21AreServed() throws Exception {
        // Only protocols 2.0 and 2.1 are served, so 3.0 and 1.0 are both refused as invalid
        // requests.
        refused("action=patchDownload&version=3.0&patchId=900101-01", 400, PatchProServerServlet.INVALID_REQUEST);
        refused("action=downloadPatchDB&version=1.0&name=current", 400, PatchProServerServlet.INVALID_REQUEST);
        // Without a version the request is served as protocol 2.0.
        assertEquals(200, server.get("action=downloadPatchDB&name=current").status);
    }

    @Test
    public void exactlyOneActionIsRequired() throws Exception {
        // A request with no action at all is refused.
        refused("version=2.1", 400, PatchProServerServlet.INVALID_REQUEST);
        // The same action given twice is refused too, even though both values are the same.
        refused("action=downloadPatchDB&action=downloadPatchDB&name=current", 400, PatchProServerServlet.INVALID_REQUEST);
        // An action the server does not serve counts as invalid even when the other parameters are
        // present.
        refused("action=getEntitlement&name=&version=2.1", 400, PatchProServerServlet.INVALID_REQUEST);
    }

    @Test
    public void unknownParametersAreRefused() throws Exception {
        // patchDownload takes maxSize (see PatchProServerServletTest) but not size.
        refused("action=patchDownload&version=2.1&patchId=900101-01&size=1", 400, PatchProServerServlet.INVALID_PARAMETER);
        // downloadPatchDB names its database with name, so file is foreign.
        refused("action=downloadPatchDB&file=current", 400, PatchProServerServlet.INVALID_PARAMETER);
        // user is accepted by patchDownload in protocol 2.0, but not by this action.
        refused("action=downloadRealizationDetectors&name=detectors&user=x", 400, PatchProServerServlet.INVALID_PARAMETER);
        refused("action=isCertificateRevoked&serialNumber=1&name=x", 400, PatchProServerServlet.INVALID_PARAMETER);
        refused("action=getDocumentation&patchId=900101-01&text=x", 400, PatchProServerServlet.INVALID_PARAMETER);
    }

    @Test
    public void patchDownloadNeedsPatchIds() throws Exception {
        // With no patchId at all the error is a missing parameter.
        refused("action=patchDownload&version=2.1", 400, PatchProServerServlet.MISSING_PARAMETER);
        // With only an empty-valued parameter and no patchId, the code expected is MISSING_VALUE,
        // not MISSING_PARAMETER.
        refused("action=patchDownload&version=2.1&text=", 400, PatchProServerServlet.MISSING_VALUE);
    }

    @Test
    public void aBadPatchIdIsAMalformedPatch() throws Exception {
        // An id with no revision part is a server error (500), not a client error (400).
        refused("action=patchDownload&version=2.1&patchId=900101", 500, PatchProServerServlet.MALFORMED_PATCH_EXCEPTION);
        // One bad id fails the whole request, even when a good id comes before it. An id whose
        // revision is not a number is handled differently: it is only rejected (see
        // PatchProServerServletTest).
        refused("action=patchDownload&version=2.0&patchId=900101-01&patchId=not-a-patch", 500,
                PatchProServerServlet.MALFORMED_PATCH_EXCEPTION);
    }

    @Test
    public void version20TakesUserAndPasswordTogether() throws Exception {
        // user and passwd must come as a pair; either one alone is a missing parameter.
        refused("action=patchDownload&version=2.0&patchId=900101-01&user=alice", 400, PatchProServerServlet.MISSING_PARAMETER);
        refused("action=patchDownload&version=2.0&patchId=900101-01&passwd=pw", 400, PatchProServerServlet.MISSING_PARAMETER);
        // Both names are present here, but user is empty, so the error is a missing value.
        refused("action=patchDownload&version=2.0&patchId=900101-01&user=&passwd=pw", 400, PatchProServerServlet.MISSING_VALUE);
        // A repeated user is caught as a duplicate even though passwd is present.
        refused("action=patchDownload&version=2.0&patchId=900101-01&user=a&user=b&passwd=pw", 400,
                PatchProServerServlet.DUPLICATE_PARAMETER);
    }

    @Test
    public void isCertificateRevokedNeedsOneSerialNumber() throws Exception {
        // isCertificateRevoked needs exactly one non-empty serialNumber. With none it is missing,
        // with an empty one the value is missing, and with two it is a duplicate.
        refused("action=isCertificateRevoked", 400, PatchProServerServlet.MISSING_PARAMETER);
        refused("action=isCertificateRevoked&serialNumber=", 400, PatchProServerServlet.MISSING_VALUE);
        refused("action=isCertificateRevoked&serialNumber=1&serialNumber=2", 400, PatchProServerServlet.DUPLICATE_PARAMETER);
    }
}
