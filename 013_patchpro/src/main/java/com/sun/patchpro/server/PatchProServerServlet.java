/*
 * Serves PatchPro client requests over HTTP. doGet and doPost both dispatch on a single "action"
 * parameter, which can download patch bundles, answer a certificate-revocation query, stream the
 * patch database or realization detectors, or validate a documentation request. init must run
 * first: it points PatchProLog at the servlet context, loads PatchServerServletProperties from the
 * servlet config, and builds the PatchServerProxy that does the real work for each action. Each
 * request records its protocol version in an instance field, rejects unknown parameters, and
 * reports its outcome both as an HTTP status and as an integer PatchProServletCompletionCode
 * header taken from the constants at the end of the class.
 */
package com.sun.patchpro.server;

import com.sun.patchpro.log.PatchProLog;
import com.sun.patchpro.patch.IPatch;
import com.sun.patchpro.patch.MalformedPatchException;
import com.sun.patchpro.patch.PatchBundleInfo;
import com.sun.patchpro.patch.PatchID;
import com.sun.patchpro.patch.PatchImpl;
import com.sun.patchpro.patch.PatchInfoImpl;
import com.sun.patchpro.patch.PatchListImpl;
import com.sun.patchpro.patch.PatchProperties;
import com.sun.patchpro.patch.SecurePatchListImpl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.SingleThreadModel;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet to <code>PatchServerProxy</code>
 */

// Warning: Making this class SingleThreadModel (Serial Access to doPost())
public class PatchProServerServlet extends HttpServlet implements SingleThreadModel {

    /**
     * Protocol versions a client may send in the "version" parameter. Any other value is rejected
     * with 400, and a missing parameter means 2.0. Only 2.0 reads user and passwd, and only 2.1
     * receives the rejects header.
     */
    protected static final String VERSION_2_0 = "2.0";
    protected static final String VERSION_2_1 = "2.1";
    
    /**
     * Names streamed by downloadPatchDB and downloadRealizationDetectors when the request carries
     * no "name" parameter.
     */
    public static final String DEFAULT_REQUESTED_DB_NAME = "patchprodb";
    public static final String DEFAULT_REQUESTED_DETECTORS_NAME = "pprodetectors";
    
    
    /**
     * GET is handled exactly like POST, so a client may pass every action's parameters in the
     * query string.
     */
    public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException  {
        doPost(req, res);
    }
    /**
     * Process the HTTP Post request
     */
    public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException {

        // Each branch either returns right after sendError or runs to the end of its block.
        // Exceptions that a branch does not catch reach the two outer catches, which set the
        // completion code and a 500 status and then rethrow a ServletException carrying only the
        // exception's text.
        try {
            String s[];
            int i;
                
            // Success is assumed up front and every failure path overwrites these values. A branch
            // that finishes without error, such as getDocumentation, therefore answers 200 with
            // completion code 0.
            res.setIntHeader("PatchProServletCompletionCode", SUCCESS);
            res.setStatus(HttpServletResponse.SC_OK);

            // Checking version of the protocol
                
            if (((s = req.getParameterValues("version")) != null) && (s.length != 0)) {
                // The version must match exactly, so a value like "2.00" or " 2.1" falls to the
                // invalid-version branch.
                if (s[0].compareTo(VERSION_2_0) == 0) {
                    protocolVersion =VERSION_2_0;
                } else if(s[0].compareTo(VERSION_2_1) == 0) {
                    protocolVersion =VERSION_2_1;
                } else {
                    log.println(this, 3, "Invalid request: Invalid version specified.");
                    res.setIntHeader("PatchProServletCompletionCode", INVALID_REQUEST);
                    res.sendError(400);
                    return;
                }
            } else {
                // With no version parameter, or an empty value array, the request is treated as a
                // 2.0 client.
                protocolVersion = "2.0";
            }

            log.println(this, 6, "Protocol version: " + protocolVersion);
                
            // Exactly one "action" value is required; "action=a&action=b" fails here with
            // INVALID_REQUEST (16) before any action-specific check runs.
            if ((s = req.getParameterValues("action")) == null || s.length > 1) {
                log.println(this, 3, "Invalid request: Either the \"action\" parameter was not specified or multiple \"action\" parameters were detected.");
                res.setIntHeader("PatchProServletCompletionCode", INVALID_REQUEST);
                res.sendError(400);
                return;
            } else if (s[0].compareTo("patchDownload") == 0) {           

                // Checking available parameters
                for (Enumeration keys = req.getParameterNames(); keys.hasMoreElements(); ) {
                    // Any parameter name outside this list fails the whole request with
                    // INVALID_PARAMETER (8), even if its value is empty. user and passwd are
                    // accepted under every version, but they are only read when the protocol is
                    // 2.0.
                    String key = (String)keys.nextElement();
                    if (!key.equals("action") &&
                        !key.equals("patchId") &&
                        !key.equals("user") && // used for v2.0 supports
                        !key.equals("passwd") && // used for v2.0 supports
                        !key.equals("text") &&
                        !key.equals("maxSize") && // used for v2.1 supports
                        !key.equals("version")){
                        log.println(this, 3, "Invalid \"patchDownload\" request: Unknown parameter \"" + key + "\" was detected.");
                        res.setIntHeader("PatchProServletCompletionCode", INVALID_PARAMETER);
                        res.sendError(400);
                        return;
                    }                  
                }
                
                String user = null;
                String passwd = null;
                String text = "";

                // Under 2.1, user and passwd stay null even when sent. The pairing check below
                // then passes, and an unsecured PatchListImpl is built.
                if (protocolVersion.compareTo(VERSION_2_0) == 0) {

                    // Checking user
                    String[] userCount = req.getParameterValues("user");
                    String[] passwdCount  = req.getParameterValues("passwd");
                    if ((userCount != null)) {
                        // Duplicates are checked before the empty-value check. "user=a&user=b"
                        // gives DUPLICATE_PARAMETER (4), while a single "user=" gives
                        // MISSING_VALUE (36).
                        if (userCount.length > 1) {
                            log.println(this, 3, "Invalid  \"patchDownload\" request: Multiple \"user\" parameters were " +
                                        " detected.");
                            res.setIntHeader("PatchProServletCompletionCode", DUPLICATE_PARAMETER);
                            res.sendError(400);
                            return;
                        } else if (userCount[0].equals("")) {
                            log.println(this, 3, "Invalid  \"patchDownload\" request: Value was not specified for " +
                                        "the specified \"user\" parameter.");
                            res.setIntHeader("PatchProServletCompletionCode", MISSING_VALUE);
                            res.sendError(400);
                            return;
                        } 
                        user = userCount[0];
                    }

                    // Checking password
                    if ((passwdCount != null)) {
                        if (passwdCount.length > 1) {
                            log.println(this, 3, "Invalid  \"patchDownload\" request: Multiple \"passwd\" parameters were " +
                                        " detected.");
                            res.setIntHeader("PatchProServletCompletionCode", DUPLICATE_PARAMETER);
                            res.sendError(400);
                            return;
                        } else if (passwdCount[0].equals("")) {
                            log.println(this, 3, "Invalid  \"patchDownload\" request: Value was not specified for " +
                                        "the specified \"passwd\"  parameter.");
                        res.setIntHeader("PatchProServletCompletionCode", MISSING_VALUE);
                            res.sendError(400);
                            return;
                        }
                        passwd = passwdCount[0];
                    }
                }

                // Checking maxSize - v2.1 protocol
                if (protocolVersion.compareTo(VERSION_2_0) != 0) {
                    // maxSize is only logged for non-2.0 clients; it does not affect which bundles
                    // are listed or sent.
                    String[] maxSizeCount = req.getParameterValues("maxSize");
                    if ((maxSizeCount != null) && (maxSizeCount.length > 0)) {
                        log.println(this, 7,"maxSize specified: " + maxSizeCount[0]);
                    }
                }

                // Checking text parameter
                String[] textCount  = req.getParameterValues("text");                
                // text stays "" when the parameter is absent. When it is given once with a
                // non-empty value, that value is handed to the patch list constructor.
                if ((textCount != null)) {
                    if (textCount.length > 1) {
                        log.println(this, 3, "Invalid  \"patchDownload\" request: Multiple \"text\" parameters were detected.");
                        res.sendError(400);
                        return;
                    } else if (textCount[0].equals("")) {
                        log.println(this, 3, "Invalid  \"patchDownload\" request: Value was not specified for " +
                                    "the specified \"text\" parameter.");
                        res.setIntHeader("PatchProServletCompletionCode", MISSING_VALUE);
                        res.sendError(400);
                        return;
                    }
                    text = textCount[0];
                }
                
                // Checking patchId
                String[] patchId = req.getParameterValues("patchId");
                // patchId is required, and user and passwd must come together. For example,
                // "version=2.0&user=a&patchId=X" ends here with MISSING_PARAMETER (32) because
                // passwd is missing.
                if (patchId == null ||
                    (user != null && passwd == null) || (user == null && passwd != null)) {
                    log.println(this, 3, "Invalid \"patchDownload\" request: A required \"patchID\", " +
                                "\"user\" and/or \"passwd\" parameter was not specified");
                    res.setIntHeader("PatchProServletCompletionCode", MISSING_PARAMETER);
                    res.sendError(400);
                    return;
                } else {
                    PatchListImpl patches = null;

                    // If user is specified create secured patchList
                    if (user != null) {
                        // With credentials a SecurePatchListImpl is built; either list type
                        // receives the same text value.
                        patches = new SecurePatchListImpl(user, passwd, text);
                    } else {
                        patches = new PatchListImpl(text);
                    }
                    // A single PatchInfoImpl instance is shared by every PatchImpl built in the
                    // loop below, so requested patches differ only by their PatchID.
                    PatchInfoImpl patchInfo = new PatchInfoImpl();

                    // set the default values - we don't intend to use 
                    // them, but we need to preset this information or
                    // else we have problems!
                    patchInfo.setObsolesces("");
                    patchInfo.setRequires("");
                    patchInfo.setOS("");
                    patchInfo.setProperties(new PatchProperties(""));

                    // Each patchId value becomes one IPatch. setSelectionStatus uses the loop
                    // index i as that patch's position, so the list is expected to start empty and
                    // grow by one entry per add. The first malformed ID aborts the whole request
                    // with 500 and code 100, even if earlier IDs were valid.
                    for(i=0; i<patchId.length; i++) {
                        try {
                            patches.addIPatch(new IPatch(new PatchImpl(patchInfo,new PatchID(patchId[i]))));
                            patches.setSelectionStatus(i,true);
                        } catch(MalformedPatchException ex) {
                            log.println(this, 3, "Problem detected while servicing \"patchDownload\" request. " +
                                        "Exception: " + ex);
                            res.setIntHeader("PatchProServletCompletionCode", MALFORMED_PATCH_EXCEPTION);
                            res.sendError(500);
                            return;
                        }
                    }

                    // The stream is obtained here, but nothing is written to it until
                    // downloadPatches. The headers and final status below are set before that call
                    // because header changes no longer reach the client once body bytes are
                    // committed.
                    OutputStream os = res.getOutputStream();

                    res.setContentType("application/octet-stream");

                    // Getting patch bundle information 
                    PatchBundleInfo[] pbInfo = patchServerProxy.getDownloadedPatchBundlesInfo(patches);
                    // The proxy returns one entry per patch bundle for the selected list; a null
                    // result is the only case treated as "information unavailable" (500, code
                    // 130).
                    log.println(this,7,"patchList.size: " + patches.size());
                    log.println(this,7,"pbinfo: " + (pbInfo != null ? String.valueOf(pbInfo.length) : "null"));
                    
                    if (pbInfo == null) {
                        log.println(this, 3, "Problem detected while servicing \"patchDownload\" request. " +
                                    "Cannot access patch bundle information.");
                        res.setIntHeader("PatchProServletCompletionCode", PATCHBUNDLE_INFO_UNAVAILABLE);
                        res.sendError(500);
                        return;
                    }

                    // status starts at 200 and is switched to 206 as soon as any bundle is
                    // rejected.
                    int status = HttpServletResponse.SC_OK;
                    boolean firstFile = true;
                    boolean firstReject = true;
                    String patchFiles = "";
                    String rejects = "";
                    // Setting patchFiles header
                    for (i=0; i< pbInfo.length; i++) {
                        // Rejected patch bundles are identified by a negative size
                        if (pbInfo[i].getPatchBundleSize() <0) {

                            // Entries are joined with "|" and each entry is name&value, and the
                            // first-entry flags prevent a leading separator. For example, bundles
                            // A (size 100), B (size -1) and C (size 250) give patchFiles
                            // "A&100|C&250", rejects "B&2" and status 206.
                            if (!firstReject) {
                                rejects = rejects + "|";
                            }

                            // Rejected bundles are reported as name & reason code 2
                            rejects = rejects + pbInfo[i].getPatchBundleName() + "&" + 2;
                            firstReject = false;
                            status = HttpServletResponse.SC_PARTIAL_CONTENT;
                        } else {
                            // If patch is accepted identify with correct name - size pair
                            if (!firstFile) {
                                patchFiles= patchFiles + "|";
                            }
                            patchFiles = patchFiles + pbInfo[i].getPatchBundleName() + 
                                "&" + Long.toString(pbInfo[i].getPatchBundleSize());
                            firstFile = false;
                        }
                    }

                    log.println(this, 7, "patchFiles: " + patchFiles); 
                    log.println(this, 7, "rejects: " + rejects); 
                    // patchFiles is always sent, and it is empty when every bundle was rejected.
                    // rejects is sent only to 2.1 clients and only when non-empty, so a 2.0 client
                    // learns of rejections only from the 206 status.
                    res.setHeader("patchFiles", patchFiles);
                    if ((protocolVersion.compareTo(VERSION_2_1) == 0) &&
                        (rejects.compareTo("") != 0)) {
                        res.setHeader("rejects", rejects);
                    }

                    // Send PARTIAL CONTENT header
                    // only if some patches were rejected, otherwise send OK
                    res.setStatus(status);
    
                    // downloadPatches writes the bundle data into os. The two specific catches
                    // come before the catch-all so that each gets its own completion code (110,
                    // 120) instead of the general 64. Every failure path sends 500 and closes the
                    // stream before returning.
                    try { 
                        patchServerProxy.downloadPatches(patches,os);
                    } catch (DownloadPatchException ex) {
                        log.println(this, 3, "Problem detected while servicing \"patchDownload\" request. " +
                                    "Cannot download patch bundle.");
                        log.printStackTrace(this, 3, ex);
                        res.setIntHeader("PatchProServletCompletionCode", DOWNLOADPATCH_EXCEPTION);
                        res.sendError(500);
                        os.close();
                        return;
                    } catch (NotSupportedException ex) {
                        log.println(this, 3, "Problem detected while servicing \"patchDownload\" request. " +
                                    "\"patchDownload\" request is not supported.");
                        log.printStackTrace(this, 3, ex);
                        res.setIntHeader("PatchProServletCompletionCode", NOT_SUPPORTED_EXCEPTION);
                        res.sendError(500);
                        os.close();
                        return;
                    } catch (Exception ex) {
                        log.println(this, 3, "Problem detected while servicing \"patchDownload\" request. ");
                        log.printStackTrace(this, 3, ex);
                        res.setIntHeader("PatchProServletCompletionCode", EXCEPTION);
                        res.sendError(500);
                        os.close();
                        return;
                    }
                    os.close();
                    log.println(this, 7, "PatchProServerServlet.patchDownload done. Status: " + status);
                }

            } else if (s[0].compareTo("isCertificateRevoked") == 0) {
                // This action answers whether a certificate serial number is revoked, and only
                // action, serialNumber and version are accepted as parameter names.
                log.println(this, 7, "Received a isCertificateRevoked request.");
                // Checking available parameters
                for (Enumeration keys = req.getParameterNames(); keys.hasMoreElements(); ) {
                    String key = (String)keys.nextElement();
                    if (!key.equals("action") &&
                        !key.equals("serialNumber") &&
                        !key.equals("version")){
                        log.println(this, 3,
                                    "Invalid \"isCertificateRevoked\" request: Unknown parameter \""
                                    + key + "\" detected.");
                        res.setIntHeader(
                                         "PatchProServletCompletionCode",
                                         INVALID_PARAMETER);
                        res.sendError(400);
                        return;
                    }
                }

                String serialNumber = null;

                String[] serialNumberCount  = req.getParameterValues("serialNumber");
                // Checks run in the order missing, empty first value, then duplicates. For
                // example, "serialNumber=&serialNumber=5" reports MISSING_VALUE (36) rather than
                // DUPLICATE_PARAMETER.
                if (serialNumberCount == null) {
                    log.println(this, 3, "Invalid \"isCertificateRevoked\" request: The required \"serialNumber\" parameter was not specified.");
                    res.setIntHeader(
                                     "PatchProServletCompletionCode",
                                     MISSING_PARAMETER);
                    res.sendError(400);
                    return;
                }else if (serialNumberCount[0].equals("")) {
                    log.println(this, 3, "Invalid  \"isCertificateRevoked\" request: Value was not specified for the" +
                                "specified \"serialNumber\" parameter.");
                    res.setIntHeader(
                                     "PatchProServletCompletionCode",
                                     MISSING_VALUE);
                    res.sendError(400);
                    return;
                } else if (serialNumberCount.length > 1) {
                    log.println(this, 3, "Invalid \"isCertificateRevoked\" request: Multiple \"serialNumber\" " +
                                "parameters are not allowed.");
                    res.setIntHeader(
                                     "PatchProServletCompletionCode",
                                     DUPLICATE_PARAMETER);
                    res.sendError(400);
                    return;
                } else {                
                    serialNumber = serialNumberCount[0];
                    // The proxy's answer goes back only in a header, with 200 meaning revoked and
                    // 201 meaning good, an HTTP status of 200 and no body. This header is separate
                    // from PatchProServletCompletionCode, which keeps its initial 0.
                    if (patchServerProxy.isCertificateRevoked(serialNumber)) {
                        log.println(this, 6, "Certificate has been revoked for " + serialNumber);
                        res.setIntHeader("patchproServiceCompletionCode", EXPIRED_CERTIFICATE);
                    } else {
                        log.println(this, 6, "This certificate is good: " + serialNumber);
                        res.setIntHeader("patchproServiceCompletionCode", GOOD_CERTIFICATE);
                    }
                }

            } else if (s[0].compareTo("downloadPatchDB") == 0){

                // Checking available parameters
                for (Enumeration keys = req.getParameterNames(); keys.hasMoreElements(); ) {
                    String key = (String)keys.nextElement();
                    if (!key.equals("action") &&
                        !key.equals("version") &&
                        !key.equals("name")) {
                        
                        log.println(this, 3, "Invalid \"downloadPatchDB\" request: Unknown parameter \"" + key + "\" detected.");
                        res.setIntHeader("PatchProServletCompletionCode", INVALID_PARAMETER);
                        res.sendError(400);
                        return;
                    }
                }
                
                // getParameter returns the first value when "name" is repeated, so duplicate names
                // are not rejected for this action.
                String reqName = req.getParameter("name");
                if (reqName == null) {
                    reqName = DEFAULT_REQUESTED_DB_NAME;
                }
                log.println(this, 7,"Requested Database Name: " + reqName);
                // The content type is set before the proxy writes any bytes, while headers can
                // still change.
                res.setContentType("application/octet-stream");            
                OutputStream os = res.getOutputStream();
                
                try {
                    // Only DownloadPatchDBException is handled here; any other exception from the
                    // proxy reaches the outer catches and yields code 64. A FileNotFoundException
                    // as the target maps to 404, for example for an unknown name, and every other
                    // target gives 500. Both cases set completion code 300.
                    patchServerProxy.downloadPatchDB(reqName,os);
                } catch (DownloadPatchDBException ex) {
                    log.println(this, 3, "Problem detected while servicing \"downloadPatchDB\" request. " +
                                "Cannot download the patch database.");
                    log.printStackTrace(this, 3, ex);
                    res.setIntHeader("PatchProServletCompletionCode", DOWNLOADPATCHDB_EXCEPTION);
                    if(ex.getTargetException() instanceof FileNotFoundException) {
                        res.setStatus(HttpServletResponse.SC_NOT_FOUND);
                        res.sendError(404);
                    } else {
                        res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                        res.sendError(500);
                    }
                    os.flush();
                    os.close();
                    return;
                }

            } else if (s[0].compareTo("downloadRealizationDetectors") == 0) {
                // When patchpro.debug is "true", a temporary file is written and deleted to check
                // that temporary files can be created. A failure is only logged, and the request
                // continues.
                if (properties.getProperty("patchpro.debug", "false").equals("true")) {
                try {
                java.io.File testF = java.io.File.createTempFile("testpp", ".txt");
                FileOutputStream myFOS = new FileOutputStream(testF);
                PrintWriter out = new PrintWriter(myFOS);
                out.print("Testing PatchPro");
                out.flush();
                out.close();
                testF.delete();
                } catch (IOException e) {
                    log.println(this, 6, "Cannot write test file: " + e);
                }
                }
                
                // Checking available parameters
                for (Enumeration keys = req.getParameterNames(); keys.hasMoreElements(); ) {
                    String key = (String)keys.nextElement();
                    if (!key.equals("action") &&
                        !key.equals("version") &&
                        !key.equals("name")) {
                        log.println(this, 3, "Invalid \"downloadRealizationDetectors\" request: Unknown parameter \"" 
                                    + key + "\" detected");
                        res.setIntHeader("PatchProServletCompletionCode", INVALID_PARAMETER);
                        res.sendError(400);
                        return;
                    }
                }

                // As with the database download, a missing "name" falls back to the default, and a
                // repeated one uses its first value.
                String reqName = req.getParameter("name");
                if (reqName == null) {
                    reqName = PatchProServerServlet.DEFAULT_REQUESTED_DETECTORS_NAME;
                }
                log.println(this, 7,"Requested Detector Name: " + reqName);
                res.setContentType("application/octet-stream");            
                OutputStream os = res.getOutputStream();
                
                try {
                    // The proxy streams the named detectors into os. A
                    // DownloadRealizationException whose target is FileNotFoundException maps to
                    // 404, any other gives 500, and both set code 400. The catch-all below sets
                    // code 64 instead.
                    patchServerProxy.downloadRealizationDetectors(reqName,os);

                } catch (DownloadRealizationException ex) {
                    log.println(this, 3, "Problem detected while servicing \"downloadRealizationDetectors\" request. " +
                                "Cannot download realization detectors.");
                    log.printStackTrace(this, 3, ex);
                    res.setIntHeader("PatchProServletCompletionCode", DOWNLOAD_REALIZATION_EXCEPTION);
                    if(ex.getTargetException() instanceof FileNotFoundException) {
                        res.setStatus(HttpServletResponse.SC_NOT_FOUND);
                        res.sendError(404);
                    } else {
                        res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                        res.sendError(500);
                    }
                    os.flush();
                    os.close();
                    return;
                } catch(Exception e) {
                    log.println(this, 3, "Problem detected while servicing \"downloadRealizationDetectors\" request. " +
                                "Cannot download realization detectors.");
                    log.printStackTrace(this, 3, e);
                    res.setIntHeader("PatchProServletCompletionCode", EXCEPTION);
                    res.sendError(500);
                    os.flush();
                    os.close();
                }
                os.flush();
                os.close();
                log.println(this, 7, "PatchProServerServlet.downloadRealizationDetectors done.");
            } else if (s[0].compareTo("getDocumentation") == 0) {
                // getDocumentation only validates parameter names. No proxy call is made and no
                // body is written, so a valid request gets 200 with the completion code 0 set at
                // the start of doPost.
                log.println(this, 7, "Received a getDocumentation request.");
                for (Enumeration keys = req.getParameterNames(); keys.hasMoreElements(); ) {
                    String key = (String)keys.nextElement();
                    if (!key.equals("action") &&
                        !key.equals("version") &&
                        !key.equals("patchId")){
                        log.println(this, 3, "Invalid \"getDocumentation\" request: Unknown parameter \"" + key + "\" detected");
                        res.setIntHeader("PatchProServletCompletionCode", INVALID_PARAMETER);
                        res.sendError(400);
                        return;
                    }
                }
            } else {
                // Any action value not matched above is rejected with INVALID_REQUEST (16).
                log.println(this, 3, "Unknown \"action\" request was specified.");
                res.setIntHeader("PatchProServletCompletionCode", INVALID_REQUEST);
                res.sendError(400);
                return;
            }
        } catch (IOException ex) {
            // IOExceptions from sendError, getOutputStream or stream writes land here. The header
            // and status set below only reach the client if the response has not yet been
            // committed.
            log.printStackTrace(this, 3, ex);
            res.setIntHeader("PatchProServletCompletionCode", IO_EXCEPTION);
            res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            throw new ServletException(ex.toString());
        } catch (Exception ex) {
            log.printStackTrace(this, 3, ex);
            res.setIntHeader("PatchProServletCompletionCode", EXCEPTION);
            res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            throw new ServletException(ex.toString());
        }
    }

    /**
     * super.init must run first so that the config is stored before the servlet context is used. A
     * failure to build the proxy rethrows as ServletException, which fails initialization, so
     * requests are never served without a proxy.
     */
    public synchronized void init(ServletConfig config) throws ServletException { 
        // Save the ServletContext for later use
        super.init(config);
        log = PatchProLog.getInstance();
        // The log object is given a ServletLog built on this servlet's context as its logger
        // before anything else logs.
        log.setLogger(new ServletLog(config.getServletContext()));
        properties = new PatchServerServletProperties(config);

        try {
            patchServerProxy = new PatchServerProxy(properties);
        } catch(PatchServerProxyException ex) {
            // the servlet cannot work without the proxy
            log.printStackTrace(this, 3, ex);
            throw new ServletException(ex.toString());
        }

        // dump properties if requested
        if(properties.getProperty("patchpro.debug", "false").equals("true")) {
            // With debug enabled, the first configured source URL is logged once at startup.
            log.println(this, 7,
                        "PatchProServerServlet: patchsvr.source.0.url is " +
                        properties.getProperty("patchsvr.source.0.url"));
        }
    }
    /**
     * Drops the references to the log and the properties; the proxy field is left as it is.
     */
    public void destroy() {
        log.println(this, 7, "PatchProServerServlet: destroy...");
        log = null;
        properties = null;
    }

    /**
     * Set at the start of every doPost and read later in the same call. Because it is per-instance
     * state, the class depends on the serial access that SingleThreadModel requests.
     */
    protected String protocolVersion = "";
    protected PatchProLog log;
    protected PatchServerServletProperties properties;
    protected PatchServerProxy patchServerProxy;

    /**
     * Completion codes sent in the PatchProServletCompletionCode header. Values 0 to 64 are shared
     * by all actions, 100 to 130 belong to patchDownload, 300 to downloadPatchDB and 400 to
     * downloadRealizationDetectors.
     */
    public static final int SUCCESS = 0;
    public static final int DUPLICATE_PARAMETER = 4;
    public static final int INVALID_PARAMETER = 8;
    public static final int INVALID_REQUEST = 16;
    public static final int MISSING_PARAMETER = 32;
    public static final int MISSING_VALUE = 36;
    public static final int IO_EXCEPTION = 48;
    public static final int EXCEPTION = 64;

    public static final int MALFORMED_PATCH_EXCEPTION = 100;
    public static final int DOWNLOADPATCH_EXCEPTION = 110;
    public static final int NOT_SUPPORTED_EXCEPTION = 120;
    public static final int PATCHBUNDLE_INFO_UNAVAILABLE = 130;

    /**
     * Returned by isCertificateRevoked in the patchproServiceCompletionCode header rather than the
     * completion-code header the other codes use.
     */
    public static final int EXPIRED_CERTIFICATE = 200;
    public static final int GOOD_CERTIFICATE = 201;
    public static final int DOWNLOADPATCHDB_EXCEPTION = 300;
    public static final int DOWNLOAD_REALIZATION_EXCEPTION = 400;
    
    
}
