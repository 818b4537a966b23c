/*
 * Serves HTTP requests from patch clients and dispatches on the single "action" parameter to one
 * of five jobs: patch bundle download, certificate revocation lookup, patch database download,
 * realization detector download, or a documentation request that only checks its parameters. doGet
 * forwards to doPost. doPost first fixes the protocol version for the request, then rejects any
 * parameter the chosen action does not know and validates the values. It hands the real work to a
 * PatchServerProxy built once in init from the servlet properties. Results go back as an HTTP
 * status plus an integer completion code header, and downloads stream their bytes straight into
 * the response output stream.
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

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.SingleThreadModel;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * PatchProServlet is used to service patch Download and
 * Certificate revocation requests.
 */
public class PatchProServerServlet extends HttpServlet implements SingleThreadModel {
    /**
     * Only these two exact strings are accepted as the "version" parameter; matching uses
     * compareTo == 0, so "2.00" or "2.1 " with a trailing space is rejected with INVALID_REQUEST.
     */
    static final String VERSION_2_0 = "2.0";
    static final String VERSION_2_1 = "2.1";
    
    /**
     * Database name used when a downloadPatchDB request carries no "name" parameter at all; it
     * still passes through isSimpleName like a client-supplied name.
     */
    public static final String DEFAULT_REQUESTED_DB_NAME = "patchdb";
    /**
     * Plays the same role for downloadRealizationDetectors when "name" is absent.
     */
    public static final String DEFAULT_REQUESTED_DETECTORS_NAME = "detectors";
    
/**
 * Process the request.
 *
 * @param request The servlet request
 * @param response The servlet response
 * @exception ServletException Servlet exception
 */
    public void doGet (
        HttpServletRequest request,
        HttpServletResponse response)
    throws ServletException {
        // GET and POST take the same path, so parameters are read the same way whether they come
        // in the query string or a form body; any ServletException from doPost propagates
        // unchanged.
        doPost(request, response);
    }
    
/**
 * Process the request.
 *
 * @param request The servlet request
 * @param response The servlet response
 * @exception ServletException Servlet exception
 */
    public void doPost (
        HttpServletRequest request,
        HttpServletResponse response)
    throws ServletException {
        try {
            // Reset the completion code header of the servlet
            response.setIntHeader("PatchProServletCompletionCode", SUCCESS);
            // The status starts at 200 and the completion code at SUCCESS, so a branch that
            // returns without an error, such as getDocumentation, leaves these values; every error
            // branch overwrites the header and sends its own status.
            response.setStatus(HttpServletResponse.SC_OK);
            // First, make sure that we support the requested protocol version.
            String[] vers = (String [])request.getParameterValues("version");
            // Version resolution: "2.0" or "2.1" is stored in protocolVersion, a missing parameter
            // falls back to 2.0, and anything else such as "3.0" ends with 400 and
            // INVALID_REQUEST. Only the first value is examined when the parameter repeats.
            if ((vers != null) && (vers.length != 0)) {
                if (vers[0].compareTo(VERSION_2_0) == 0) {
                    protocolVersion = VERSION_2_0;
                }
                else if (vers[0].compareTo(VERSION_2_1) == 0) {
                    protocolVersion = VERSION_2_1;
                }
                else {
                    log.println(this, 3, "Invalid request: Invalid version specified.");
                    response.setIntHeader("PatchProServletCompletionCode", INVALID_REQUEST);
                    response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                    return;
                }
            }    
            else { // NO VERSION SPECIFIED
                // Clients that send no version are treated as 2.0, so they get the user/passwd
                // handling and never receive a rejects header.
                protocolVersion = VERSION_2_0;
            }   
            log.println(this, 6, "Protocol version: " + protocolVersion); 
            // Determine what is being requested.
            String[] cmdVals = (String [])request.getParameterValues("action");
            // Exactly one action value is required; a missing action, or e.g. action=a&action=b,
            // is rejected with INVALID_REQUEST before any dispatch.
            if ((cmdVals == null) || cmdVals.length > 1) {
                // Complain and return.
                log.println(this, 3, "Invalid request: Either the \"action\" parameter was not specified or multiple \"action\" parameters were detected.");
                response.setIntHeader("PatchProServletCompletionCode", INVALID_REQUEST);
                response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                return;
            } else if (cmdVals[0].compareTo("patchDownload") == 0) {
                // Processing "patchDownload" request.
                //
                
                Enumeration allParams = request.getParameterNames();
                String param;
                // Check for unknown parameters.
                while (allParams.hasMoreElements()) {
                    param = (String)allParams.nextElement();
                    // Names are matched case-sensitively with equals, so "patchid" or "PatchId"
                    // counts as unknown and ends the request with INVALID_PARAMETER before any
                    // value is read. user, passwd and maxSize pass this check in either protocol
                    // version, even though each is read only in one of them.
                    if (param.equals("action") || param.equals("patchId") ||
                            param.equals("user") || param.equals("passwd") ||
                            param.equals("text") || param.equals("maxSize") || param.equals("version")) {
                        
                        continue;
                    } 
                    else { // INVALID PARAMETER FOUND
                        log.println(this, 3, "Invalid \"" + "patchDownload" + "\" request: Unknown parameter \"" + param + "\" was detected.");
                        response.setIntHeader("PatchProServletCompletionCode", INVALID_PARAMETER);
                        response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                        return;
                    }
                }
                // Create a new patch list object based on the request.
                //
                // Check for secure patch download request.
                String user = null, passwd = null, text = "";
                
                // In 2.0, user and passwd are each optional but, when given, must appear once with
                // a non-empty value; duplicates give DUPLICATE_PARAMETER and empty values give
                // MISSING_VALUE. In 2.1 this block is skipped, user stays null and the request
                // always builds a plain PatchListImpl.
                if (protocolVersion.compareTo(VERSION_2_0) == 0) {
                    String[] u = (String [])request.getParameterValues("user");
                    String[] p = (String [])request.getParameterValues("passwd");
                    if (u != null) {
                        if (u.length > 1) {
                            log.println(this, 3, "Invalid  \"" + "patchDownload" + "\" request: Multiple \"user\" parameters were  detected.");
                            response.setIntHeader("PatchProServletCompletionCode", DUPLICATE_PARAMETER);
                            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                            return;
                        }
                        if (u[0].equals("")) {
                            log.println(this, 3, "Invalid  \"" + "patchDownload" + "\" request: Value was not specified for the specified \"user\" parameter.");
                            response.setIntHeader("PatchProServletCompletionCode", MISSING_VALUE);
                            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                            return;
                        }
                        user = u[0];
                    }
                    if (p != null) {
                        if (p.length > 1) {
                            log.println(this, 3, "Invalid  \"" + "patchDownload" + "\" request: Multiple \"passwd\" parameters were  detected.");
                            response.setIntHeader("PatchProServletCompletionCode", DUPLICATE_PARAMETER);
                            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                            return;
                        }
                        if (p[0].equals("")) {
                            log.println(this, 3, "Invalid  \"" + "patchDownload" + "\" request: Value was not specified for the specified \"passwd\" " + " parameter.");
                            response.setIntHeader("PatchProServletCompletionCode", MISSING_VALUE);
                            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                            return;
                        }
                        passwd = p[0];
                    }
                } // end version check for 2.0 specific parameters
                
                // For 2.1 requests maxSize is only logged at level 7; its value is not passed to
                // the patch list or the proxy.
                if (protocolVersion.compareTo(VERSION_2_0) != 0) {
                // do not process protocol 2.1 parameters if this is a 2.0 request
                
                    // check for maxsize parameter
                    String[] s = (String [])request.getParameterValues("maxSize");
                    if ( (s != null) && (s.length > 0)) {
                        log.println(this, 7, "maxSize specified: " + s[0]);
                    }
                }
                // text is optional and defaults to an empty string; when present it must occur
                // once and be non-empty, and it is passed to whichever patch list constructor is
                // chosen below.
                String[] t = (String [])request.getParameterValues("text");
                if (t != null) {
                    if (t.length > 1) {
                        log.println(this, 3, "Invalid  \"" + "patchDownload" + "\" request: Multiple \"text\" parameters were detected.");
                        response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                        return;
                    }
                    if (t[0].equals("")) {
                        log.println(this, 3, "Invalid  \"" + "patchDownload" + "\" request: Value was not specified for the specified \"text\" parameter.");
                        response.setIntHeader("PatchProServletCompletionCode", MISSING_VALUE);
                        response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                        return;
                    }
                    text = t[0];
                }
                // Get patch id's.
                String[] pids =
                        (String [])request.getParameterValues("patchId");
                // patchId must appear at least once, and user and passwd must be both present or
                // both absent. For example, user without passwd fails here with MISSING_PARAMETER
                // even though user passed its own checks above.
                if ((pids == null) ||
                        ((user != null) && (passwd == null)) ||
                        ((user == null) && (passwd != null))) {
                    log.println(this, 3, "Invalid \"patchDownload\" request: A required \"patchID\", \"user\" and/or \"passwd\" parameter was not specified");
                    response.setIntHeader("PatchProServletCompletionCode", MISSING_PARAMETER);
                    response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                    return;
                }
                // SecurePatchListImpl carries the credentials along with the text; it is held in a
                // PatchListImpl variable, so the rest of the branch treats both kinds of list
                // alike.
                PatchListImpl patchList = null;
                if (user != null)
                    patchList =  new SecurePatchListImpl(user, passwd, text);
                else
                    patchList =  new PatchListImpl(text);
                PatchInfoImpl pinfo = null;
                // One PatchInfoImpl with empty obsolescence, requirement, OS and property values
                // is built, and the same instance is handed to every PatchImpl created in the
                // loop; only the PatchID differs between entries.
                pinfo = new PatchInfoImpl();
                pinfo.setObsolesces("");
                pinfo.setRequires("");
                pinfo.setOS("");
                pinfo.setProperties(new PatchProperties(""));
                // Each patchId becomes an IPatch that is added and then marked selected at
                // position i, taken from the loop counter. A malformed id, e.g. the third of
                // three, aborts the whole request with 500 and MALFORMED_PATCH_EXCEPTION, and
                // nothing is downloaded even for ids already added.
                for (int i = 0; i < pids.length; i++) {
                    try {
                        IPatch ipatch = new IPatch(new PatchImpl(pinfo, new PatchID(pids[i])));
                        patchList.addIPatch(ipatch);
                        patchList.setSelectionStatus(i, true);
                    } catch (MalformedPatchException e) {
                        log.println(this, 3, "Problem detected while servicing \"" + "patchDownload" + "\" request. Exception: " + e);
                        response.setIntHeader("PatchProServletCompletionCode", MALFORMED_PATCH_EXCEPTION);
                        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                        return;
                    }
                }
                // Download patch bundles.
                OutputStream pos = response.getOutputStream();
                // The stream is obtained before bundle information is fetched, but no body bytes
                // are written until downloadPatches, so the content type, headers and status set
                // below still apply.
                response.setContentType("application/octet-stream");
                // pbinfo describes the bundles for this list; a null result ends the request with
                // 500 and PATCHBUNDLE_INFO_UNAVAILABLE before any body is written.
                PatchBundleInfo pbinfo [] = patchServerProxy.getDownloadedPatchBundlesInfo(patchList);
                // These debug lines treat a null pbinfo as length zero, so they can run before the
                // null check below without throwing.
                log.println(this, 7, "patchList.size: " + patchList.size()); // DEBUG
                log.println(this, 7, "pbinfo: " + (pbinfo == null ? 0 : pbinfo.length)); // DEBUG
                if (pbinfo == null) {
                    log.println(this, 3, "Problem detected while servicing \"" + "patchDownload" + "\" request. Cannot access patch bundle information.");
                    response.setIntHeader("PatchProServletCompletionCode", PATCHBUNDLE_INFO_UNAVAILABLE);
                    response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                    return;
                }
                // Starts at 200 and becomes 206 as soon as one bundle is rejected; it is applied
                // to the response only after the loop.
                int httpstatus = HttpServletResponse.SC_OK;
                // Build the http headers describing the bundles in the attachment.
                // Each entry is the bundle name and its size joined by the & character;
                // entries are separated by the | character.
                // Bundles with a size less than 0 are reported as rejects with the value 2.
                boolean first = true, first2 = true;
                String patchfiles = "";
                String rejects = "";
                // Worked example: bundles A with size 100, B with size -1 and C with size 50 give
                // patchFiles "A&100|C&50", rejects "B&2" and status 206. The first and first2
                // flags keep a separator from being written before the first entry of each list,
                // and a size of 0 counts as a normal file.
                for (int ct = 0; ct < pbinfo.length; ct++) {
                    if ( pbinfo[ct].getPatchBundleSize() < 0) {
                        if (!first2) {
                            rejects += "|";
                        }
                        rejects +=  pbinfo[ct].getPatchBundleName() + "&" + "2";
                        first2 = false;
                        httpstatus = HttpServletResponse.SC_PARTIAL_CONTENT;
                        }
                    else {
                        if (!first) {
                            patchfiles += "|";
                        }
                        patchfiles += pbinfo[ct].getPatchBundleName() + "&" + Long.toString(pbinfo[ct].getPatchBundleSize());
                        first = false;
                    }
                }
                log.println(this, 7, "patchFiles: " + patchfiles); // DEBUG
                log.println(this, 7, "rejects: " + rejects); // DEBUG
                // The patchFiles header is always sent, with an empty value when every bundle is
                // rejected.
                response.setHeader("patchFiles", patchfiles);
                if ( (protocolVersion.compareTo(VERSION_2_1) == 0) && (rejects.compareTo("") != 0)) {
                    // add the rejects only if its version 2.1 and it's not empty
                    response.setHeader("rejects", rejects);
                }    
                // For a 2.0 client the status can still be 206 while no rejects header is sent, so
                // that client sees partial content without the names of the rejected bundles.
                response.setStatus(httpstatus);
                try {
                    // The proxy writes the bundles straight into pos; the headers above must
                    // already be in place, because they cannot change once body bytes commit the
                    // response.
                    patchServerProxy.downloadPatches(patchList, pos);
                } catch (DownloadPatchException e) {
                    log.println(this, 3, "Problem detected while servicing \"" + "patchDownload" + "\" request. Cannot download patch bundle.");
                    log.printStackTrace(this, 3, e);
                    // On a failed download the error is sent before the stream is closed; if bytes
                    // were already written the response may already be committed and the error
                    // status may not reach the client.
                    response.setIntHeader("PatchProServletCompletionCode", DOWNLOADPATCH_EXCEPTION);
                    response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                    pos.close();
                    return;
                } catch (NotSupportedException e) {
                    // NotSupportedException gets its own completion code, and any other exception
                    // from the download falls to the generic EXCEPTION handler. Each handler
                    // closes pos and returns itself, so the close after the try runs only after a
                    // completed download.
                    log.println(this, 3, "Problem detected while servicing \"" +  "patchDownload" + "\" request. \"" + "patchDownload" + "\" request is not supported.");
                    log.printStackTrace(this, 3, e);
                    response.setIntHeader("PatchProServletCompletionCode", NOT_SUPPORTED_EXCEPTION);
                    response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                    pos.close();
                    return;
                } catch (Exception e) {
                    log.println(this, 3, "Problem detected while servicing \"" +  "patchDownload" + "\" request. ");
                    log.printStackTrace(this, 3, e);
                    response.setIntHeader("PatchProServletCompletionCode", EXCEPTION);
                    response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                    pos.close();
                    return;
                }
                pos.close();
                log.println(this, 7, "PatchProServerServlet." +  "patchDownload" + " done. Status: " + httpstatus);
                return;
            } // if
            else if (cmdVals[0].compareTo("isCertificateRevoked") == 0){
                log.println(this, 7, "Received a isCertificateRevoked request.");
                Enumeration allParams = request.getParameterNames();
                String param;
                while (allParams.hasMoreElements()) { // CHECK FOR INVALID PARAMETERS...
                    param = (String)allParams.nextElement();
                    // isCertificateRevoked accepts only action, serialNumber and version; anything
                    // else, including patchId, ends with INVALID_PARAMETER.
                    if (param.equals("action") || param.equals("serialNumber") || param.equals("version")) {
                        continue;
                    } 
                    else { // INVALID PARAMETER FOUND, COMPLAIN AND RETURN
                        log.println(this, 3, "Invalid \"" +  "isCertificateRevoked" + "\" request: Unknown parameter \"" + param + "\" detected.");
                        response.setIntHeader("PatchProServletCompletionCode", INVALID_PARAMETER);
                        response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                        return;
                    }
                } // end while
                String serialNumber = "";
                String[] s = (String [])request.getParameterValues("serialNumber");
                // Checks run in the order missing, empty, duplicate, and the empty check reads
                // only the first value, so serialNumber=&serialNumber=x reports MISSING_VALUE
                // rather than DUPLICATE_PARAMETER.
                if (s == null) { // PARAMETER MISSING, complain and return.
                    log.println(this, 3, "Invalid \"" + "isCertificateRevoked" + "\" request: The required \"serialNumber\" parameter was not specified.");
                    response.setIntHeader("PatchProServletCompletionCode", MISSING_PARAMETER);
                    response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                    return;
                }    
                else if (s[0].equals("")) {
                    log.println(this, 3, "Invalid  \"" + "isCertificateRevoked" + "\" request: Value was not specified for thespecified \"serialNumber\" parameter.");
                    response.setIntHeader("PatchProServletCompletionCode", MISSING_VALUE);
                    response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                    return;
                } 
                else if (s.length > 1) { // MULTIPLE SERIAL NUMBERS? not allowed..
                    log.println(this, 3, "Invalid \"" +  "isCertificateRevoked" + "\" request: Multiple \"serialNumber\" parameters are not allowed.");
                    response.setIntHeader("PatchProServletCompletionCode", DUPLICATE_PARAMETER);
                    response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                    return;
                }
                else { // REQUEST OK ... PROCEED.
                    serialNumber = s[0];
                    // The answer is carried only in a header: no body is written and the status
                    // stays 200. The header used is patchproServiceCompletionCode, so the response
                    // also keeps PatchProServletCompletionCode set to SUCCESS from the start.
                    // setIntHeader writes decimal, so GOOD_CERTIFICATE arrives as 201 and
                    // EXPIRED_CERTIFICATE as 200.
                    if (patchServerProxy.isCertificateRevoked(serialNumber)) {
                        log.println(this, 6, "Certificate has been revoked for " +  serialNumber);
                        response.setIntHeader("patchproServiceCompletionCode", EXPIRED_CERTIFICATE);
                    } 
                    else {
                        log.println(this, 6, "This certificate is good: " + serialNumber);
                        response.setIntHeader("patchproServiceCompletionCode", GOOD_CERTIFICATE);
                    }
                    return;
                } // end ELSE REQUEST OK ... PROCEED.
            } else if (cmdVals[0].compareTo("downloadPatchDB") == 0) {
                // Processing a database download request.
                log.println(this, 7, "Received a downloadPatchDB request.");
                
                // Check the request for any invalid parameters.
                Enumeration allParams = request.getParameterNames();
                String param;
                while (allParams.hasMoreElements()) {
                    param = (String)allParams.nextElement();
                    // Only action, version and name may appear; the same rule is used for
                    // realization detectors.
                    if (param.equals("action") || param.equals("version") || param.equals("name")) 
                    {
                        continue;
                    } 
                    else {  // INVALID PARAMETER DETECTED...
                        log.println(this, 3, "Invalid \"downloadPatchDB\" request: Unknown parameter \"" + param + "\" detected.");
                        response.setIntHeader("PatchProServletCompletionCode", INVALID_PARAMETER);
                        response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                        return;
                    }
                }

                // Determine the database to download.
                String dbName = null;
                // getParameter returns the first value when name repeats, so name=a&name=b selects
                // a; only a wholly missing parameter selects the default.
                dbName = request.getParameter("name");
                if(dbName == null) {
                    // Default database requested.
                    dbName = DEFAULT_REQUESTED_DB_NAME;
                }
                log.println(this, 7, "Requested Database Name: " + dbName);
                // isSimpleName keeps the requested name to a single path element: "patchdb"
                // passes, while "../patchdb" or "sub/patchdb" is refused with INVALID_PARAMETER
                // before the proxy sees it.
                if (!isSimpleName(dbName)) {
                    log.println(this, 3, "Invalid \"downloadPatchDB\" request: Invalid value for the \"name\" parameter.");
                    response.setIntHeader("PatchProServletCompletionCode", INVALID_PARAMETER);
                    response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                    return;
                }
                
                // Download the database.
                        
                response.setContentType("application/octet-stream");
                ServletOutputStream pos = response.getOutputStream();

                try {
                    // The proxy streams the database straight into the response; on success
                    // nothing else is set, so the 200 status and SUCCESS code from the start
                    // remain.
                    patchServerProxy.downloadPatchDB(dbName, pos);
                } 
                catch (DownloadPatchDBException ex) {
                    log.println(this, 3, "Problem detected while servicing \"downloadPatchDB\" request. Cannot download the patch database.");
                    log.printStackTrace(this, 3, ex);
                    response.setIntHeader("PatchProServletCompletionCode", DOWNLOADPATCHDB_EXCEPTION);
                    // A FileNotFoundException wrapped inside DownloadPatchDBException maps to 404
                    // and every other cause maps to 500, so a client can tell a missing file from
                    // other failures; both keep DOWNLOADPATCHDB_EXCEPTION as the completion code.
                    if (ex.getTargetException() instanceof FileNotFoundException) {
                        response.setStatus(HttpServletResponse.SC_NOT_FOUND);
                        response.sendError(HttpServletResponse.SC_NOT_FOUND);
                    } else {
                        response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                    }
                    pos.flush();
                    pos.close();
                    return;
                }
                return;
            } // end downloadPatchDB request processing
            else if(cmdVals[0].compareTo("downloadRealizationDetectors") == 0) 
            {
                // Processing a realization detector download request.
                log.println(this, 7, "Received a downloadRealizationDetectors request.");
                
                //Generate a test file
                java.io.File testF = java.io.File.createTempFile("testpp", ".txt");
                // A temporary file is created, written and deleted before the request is checked.
                // An IOException here, e.g. from an unwritable temporary directory, reaches the
                // outer handler, which sets IO_EXCEPTION and 500 and throws ServletException, so
                // the detector download then fails whatever the parameters are.
                testF.createNewFile();
                FileOutputStream fos = new FileOutputStream(testF);
                PrintWriter w = new PrintWriter(fos);
                w.print("Testing PatchPro");
                w.flush();
                w.close();     
                testF.delete();
                
                // Check the request for any invalid parameters.
                Enumeration allParams = request.getParameterNames();
                String param;
                while (allParams.hasMoreElements()) {
                    param = (String)allParams.nextElement();
                    if (param.equals("action") || param.equals("version") || param.equals("name")) 
                    {
                        continue;
                    } 
                    else // INVALID PARAMETER DETECTED...
                    {
                        log.println(this, 3, "Invalid \"downloadRealizationDetectors\" request: Unknown parameter \"" + param + "\" detected");
                        response.setIntHeader("PatchProServletCompletionCode", INVALID_PARAMETER);
                        response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                        return;
                    }
                }

                // Determine the detectors to download.
                String detectorsName = null;
                // As with the database name, the first value wins when name repeats, and only a
                // missing parameter selects the default detectors.
                detectorsName = request.getParameter("name");
                if(detectorsName == null) 
                {
                    // Default detectors requested.
                    detectorsName = DEFAULT_REQUESTED_DETECTORS_NAME;
                }
                log.println(this, 7, "Requested Detector Name: " + detectorsName);
                // Same single-path-element rule as for database names, checked before the response
                // stream is opened.
                if (!isSimpleName(detectorsName)) {
                    log.println(this, 3, "Invalid \"downloadRealizationDetectors\" request: Invalid value for the \"name\" parameter.");
                    response.setIntHeader("PatchProServletCompletionCode", INVALID_PARAMETER);
                    response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                    return;
                }
                
                // Download the detectors.
                response.setContentType("application/octet-stream");
                ServletOutputStream pos = response.getOutputStream();
                try 
                {
                    // A DownloadRealizationException always maps to 500 with
                    // DOWNLOAD_REALIZATION_EXCEPTION; any other exception from the proxy here,
                    // including IOException, goes to the outer catch blocks.
                    patchServerProxy.downloadRealizationDetectors(detectorsName, pos);
                } 
                catch(DownloadRealizationException e) 
                {
                    log.println(this, 3, "Problem detected while servicing \"downloadRealizationDetectors\"" + " request. Cannot download realization detectors.");
                    response.setIntHeader("PatchProServletCompletionCode", DOWNLOAD_REALIZATION_EXCEPTION);
                    response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                    return;
                }
                return;
            } // end downloadRealizationDetectors request processing
            else if(cmdVals[0].compareTo("getDocumentation") == 0) 
            {
                // Processing a documentation request; only the parameters are validated.
                log.println(this, 7, "Received a getDocumentation request.");
                
                // Check the request for any invalid parameters.
                Enumeration allParams = request.getParameterNames();
                String param;
                while (allParams.hasMoreElements()) {
                    param = (String)allParams.nextElement();
                    // Only parameter names are validated. After the loop, control leaves the try
                    // with no body written, so a valid request gets status 200 and completion code
                    // SUCCESS; patchId is accepted but never read.
                    if (param.equals("action") || param.equals("version") || param.equals("patchId")) 
                    {
                        continue;
                    } 
                    else // INVALID PARAMETER DETECTED...
                    {
                        log.println(this, 3, "Invalid \"getDocumentation\" request: Unknown parameter \"" + param + "\" detected");
                        response.setIntHeader("PatchProServletCompletionCode", INVALID_PARAMETER);
                        response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                        return;
                    }
                }
            }    // end getDocumentation request
            else /* Bogus request type. */
            {
                // Unknown request type, complain and return.
                log.println(this, 3, "Unknown \"action\" request was specified.");
                // Any action value not matched exactly and case-sensitively above ends here, e.g.
                // "PatchDownload" or "getdocumentation".
                response.setIntHeader("PatchProServletCompletionCode", INVALID_REQUEST);
                response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                return;
            }
        } catch (IOException e) {
            // IOExceptions from any branch, e.g. from sendError, getOutputStream or the temporary
            // file, land here. The request fails with a ServletException built only from the
            // exception text, so the full stack trace appears only in the log.
            log.printStackTrace(this, 3, e);
            response.setIntHeader("PatchProServletCompletionCode", IO_EXCEPTION);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            throw new ServletException(e.toString());
        } catch (Exception e) {
            // Any other exception a branch does not catch gets the generic EXCEPTION code, for
            // example one thrown by the proxy during isCertificateRevoked, which has no handler of
            // its own.
            log.printStackTrace(this, 3, e);
            response.setIntHeader("PatchProServletCompletionCode", EXCEPTION);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            throw new ServletException(e.toString());
        }
    }

/**
 * Initialize this servlet
 *
 * @exception ServletException Servlet exception
 */
    public synchronized void init(ServletConfig config)
    throws ServletException {
        // super.init must run first so that the servlet config and context are available to the
        // rest of this method and to later requests.
        super.init(config);

        properties = new PatchServerServletProperties(config);

        // Intialize the PatchProLog object.
        this.log = PatchProLog.getInstance();
        // Log output goes to the container's servlet log through ServletLog, and the ignore level
        // comes from patchpro.log.level with "3" as the default.
        ServletLog servletLog = new ServletLog(config.getServletContext());
        try {
            // A non-numeric value such as "debug" makes new Integer throw NumberFormatException,
            // and the catch falls back to level 3.
            servletLog.setIgnoreLevel(new Integer(properties.getProperty("patchpro.log.level", "3")));
        } catch (Exception e) {
            servletLog.setIgnoreLevel(3);
        }
        this.log.setLogger(servletLog);
        
        properties = new PatchServerServletProperties(config);
        try {
            // If the proxy cannot be created initialization fails, so the servlet is not put in
            // service without a proxy.
            patchServerProxy = new PatchServerProxy(properties);
        } catch (PatchServerProxyException e) {
            log.printStackTrace(this, 3, e);
            throw new ServletException(e.toString());
        }

        // The download URLs are logged only when the debug status property is exactly the
        // lowercase string "true".
        if (properties.getDEBUG_STATUS().equals("true")) {
            log.println(this, 7, "PatchProServerServlet: Patch Download URL is " + properties.getPATCH_DOWNLOAD_URL());
            log.println(this, 7, "PatchProServerServlet: Detector Download URL is " + properties.getDETECTOR_DOWNLOAD_URL());
        }
    }

/**
 * Terminate the servlet
 */
    public void destroy() {
        // The message is logged before the log reference is cleared on the next line; after
        // destroy the cleared fields are no longer usable by this instance.
        log.println(this, 7, "PatchProServerServlet: destroy...");
        log = null;
        properties = null;
    }
    
    /**
     * Accepts a name only when it has no forward slash or backslash, is not "." or "..", and File
     * reads it as a bare name with no parent part. Callers replace a missing name with a default
     * first, so name is non-null here.
     */
    private static boolean isSimpleName(String name) {
        return name.indexOf('/') < 0 && name.indexOf('\\') < 0
                && !name.equals(".") && !name.equals("..")
                && new java.io.File(name).getName().equals(name);
    }

    /**
     * Written at the start of each doPost and read later in the same call. It is shared instance
     * state, and SingleThreadModel keeps a concurrent request on the same instance from
     * overwriting it mid-call.
     */
    protected String protocolVersion = ""; // used to record PatchPro protocol version. updated in start of doPost() methods.

    /**
     * Filled in init from PatchProLog.getInstance with a ServletLog attached, and cleared in
     * destroy.
     */
    protected PatchProLog log;

    protected PatchServerServletProperties properties;
    /**
     * Created once in init from the properties; if construction fails, init throws and the servlet
     * is not put into service.
     */
    protected PatchServerProxy patchServerProxy;
    
    /**
     * Completion codes are written with setIntHeader, which sends them in decimal, e.g.
     * MISSING_VALUE 0x24 arrives as 36 and DOWNLOADPATCHDB_EXCEPTION 0x012C as 300.
     * EXPIRED_CERTIFICATE and GOOD_CERTIFICATE go in patchproServiceCompletionCode, and the other
     * codes go in PatchProServletCompletionCode.
     */
    public static final int SUCCESS = 0x00;
    public static final int DUPLICATE_PARAMETER = 0x04;
    public static final int INVALID_PARAMETER = 0x08;
    public static final int INVALID_REQUEST = 0x10;
    public static final int MISSING_PARAMETER = 0x20;
    public static final int MISSING_VALUE = 0x24;
    public static final int IO_EXCEPTION = 0x30;
    public static final int EXCEPTION = 0x40;
    public static final int MALFORMED_PATCH_EXCEPTION = 0x64;
    public static final int DOWNLOADPATCH_EXCEPTION = 0x6E;
    public static final int NOT_SUPPORTED_EXCEPTION = 0x78;
    public static final int PATCHBUNDLE_INFO_UNAVAILABLE = 0x82;
    public static final int EXPIRED_CERTIFICATE = 0xC8;
    public static final int GOOD_CERTIFICATE = 0xC9;
    public static final int DOWNLOADPATCHDB_EXCEPTION = 0x012C;
    public static final int DOWNLOAD_REALIZATION_EXCEPTION = 0x0190;
}
