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

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The PatchProServerServlet class represents the server side
 * of a patch downloading application that is capable of downloading
 * patches to a client.
 */
public class PatchProServerServlet extends HttpServlet
{
	static final String VERSION_2_0 = "2.0";
	static final String VERSION_2_1 = "2.1";

	/**
	 * A string representation of the protocol version.
	 */
	String protocolVersion = "";

    /** Servlet configurable properties */
    PatchServerServletProperties properties;
    /** Our proxy */
    PatchServerProxy patchServerProxy;
    /** PatchPro logger */
    private PatchProLog log;

        /**
         * This value indicates that no error is detected at the server.
         */
        public static final int SUCCESS 		= 0;

        /**
         * This value indicates that a duplicate parameter is detected
         * in the patchproServlet request that was serviced.
         */
	public static final int DUPLICATE_PARAMETER	= 4;

        /**
         * This value indicates that an invalid parameter is detected
         * in the patchproServlet request that was serviced.
         */
	public static final int INVALID_PARAMETER	= 8;

        /**
         * This value indicates that an invalid patchproServlet request was made.
         */
	public static final int INVALID_REQUEST		= 16;

        /**
         * This value indicates that a parameter is missing in the patchproServlet
         * request that was serviced.
         */
	public static final int MISSING_PARAMETER	= 32;

        /**
         * This value indicates that a value is missing for a parameter in the patchproServlet
         * request that was serviced.
         */
	public static final int MISSING_VALUE		= 36;

        /**
         * This value indicates that a IOException was caught while servicing the
         * patchproServlet request.
         */
	public static final int IO_EXCEPTION		= 48;

        /**
         * This value indicates that an exception was caught while servicing the
         * patchproServlet request.
         */
	public static final int EXCEPTION		= 64;

        /**
         * This value indicates that a MalformedPatchException was caught while servicing the
         * patchproServlet request.
         */
	public static final int MALFORMED_PATCH_EXCEPTION = 100;

        /**
         * This value indicates that a DownloadPatchException was caught while servicing the
         * patchproServlet request.
         */
	public static final int DOWNLOADPATCH_EXCEPTION = 110;

        /**
         * This value indicates that a NotSupportedException was caught while servicing the
         * patchproServlet request.
         */
	public static final int NOT_SUPPORTED_EXCEPTION = 120;

        /**
         * This value indicates that patch bundle information is not available.
         */
	public static final int PATCHBUNDLE_INFO_UNAVAILABLE = 130;

	public static final int EXPIRED_CERTIFICATE	= 200;
	public static final int GOOD_CERTIFICATE	= 201;

        /**
         * This value indicates that a DownloadPatchDBException was caught while servicing the
         * patchproServlet request.
         */
	public static final int DOWNLOADPATCHDB_EXCEPTION    = 300;

        /**
         * This value indicates that a DownloadRealizationException
         * was caught while servicing the patchproServlet request.
         */
	public static final int DOWNLOAD_REALIZATION_EXCEPTION    = 400;

    /**
     * Process the <code>GET</code> request by handling it exactly as
     * a <code>POST</code> request is handled.
     *
     * @param request                   HTTP request
     * @param response                  HTTP response
     */
    public void doGet( HttpServletRequest request, HttpServletResponse response )
        throws ServletException
    {
        doPost (request, response);
    }

    /**
     * Process the <code>POST</code> request. Parse the request and
     * and call the corresponding handler.
     *
     * @param request                   HTTP request
     * @param response                  HTTP response
     */
    public void doPost( HttpServletRequest request, HttpServletResponse response )
        throws ServletException
    {
        try {

			// Starts every request as success with 200; each failure path below overwrites the
			// completion code header and sends an error, so a handler that returns normally leaves
			// SUCCESS in place.
			response.setIntHeader("PatchProServletCompletionCode", SUCCESS);
			response.setStatus(HttpServletResponse.SC_OK);

			String	protocolVersion			= "";
			String	versionParameter[]		= request.getParameterValues("version");

			// A missing version parameter means a 2.0 client, since the parameter is only checked
			// when present; only the first value is read, so extra version values are ignored.
			if ((versionParameter == null) || (versionParameter.length == 0)) {
				protocolVersion = VERSION_2_0;
			} else {
				// Only the exact strings "2.0" and "2.1" are accepted; any other value, including
				// an empty one, ends the request with INVALID_REQUEST and 400.
				if (versionParameter[0].compareTo(VERSION_2_0) == 0) {
					protocolVersion = VERSION_2_0;
				}
				else if (versionParameter[0].compareTo(VERSION_2_1) == 0) {
					protocolVersion = VERSION_2_1;
				} else {
					log.println(this, 3, "Invalid request: Invalid version specified.");
					response.setIntHeader("PatchProServletCompletionCode", INVALID_REQUEST);
					response.sendError(HttpServletResponse.SC_BAD_REQUEST);
					return;
				}
			}

			log.println(this, 6, "Protocol version: " + protocolVersion);

			String	actionParameter[]		= request.getParameterValues("action");

			// Exactly one action is required; an empty value passes this check and falls through
			// to the final else as an unknown action.
			if ((actionParameter == null) || (actionParameter.length > 1)) {
				log.println(this, 3,
				"Invalid request: Either the \"action\" parameter was not specified or multiple \"action\" parameters were detected.");
				response.setIntHeader("PatchProServletCompletionCode", INVALID_REQUEST);
				response.sendError(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}
			else if (actionParameter[0].compareTo("patchDownload") == 0) {
                // Patch Download Service

        	    // Process the request parameters
				String 	patchIDs[];
				String 	userParameter		= null;
				String 	passwdParameter		= null;
				String 	text				= "";
				String 	textParameter[];

				// Reject unknown parameters
				Enumeration parameterNames	= request.getParameterNames();
				// Each action accepts a fixed set of parameter names, and any other name rejects
				// the whole request before its values are looked at.
				while (parameterNames.hasMoreElements()) {
					String	name = (String)parameterNames.nextElement();
					if (	 !name.equals("action")
					     &&	 !name.equals("patchId")
					     &&	 !name.equals("user")
					     &&	 !name.equals("passwd")
					     &&	 !name.equals("text")
					     &&	 !name.equals("maxSize")
					     
					     && !name.equals("version")
					   ) {
						log.println(this, 3, "Invalid \"patchDownload\" request: Unknown parameter \"" + name + "\" was detected.");
                        response.setIntHeader("PatchProServletCompletionCode",INVALID_PARAMETER);
                        response.sendError(HttpServletResponse.SC_BAD_REQUEST);
						return;
					}
				}

				// Validate the "user" parameter value
				if (protocolVersion.compareTo(VERSION_2_0) == 0) {
					String[]	user	= request.getParameterValues("user");
					String[]	passwd	= request.getParameterValues("passwd");
					if (user != null) {
						if (user.length > 1) {
							log.println(this, 3, "Invalid  \"patchDownload\" request: Multiple \"user\" parameters were  detected.");
							response.setIntHeader("PatchProServletCompletionCode", DUPLICATE_PARAMETER);
							response.sendError(HttpServletResponse.SC_BAD_REQUEST);
							return;
						}
						// An empty user value is rejected rather than treated as absent, so
						// "user=" and no user parameter give different outcomes.
						if (user[0].equals("")) {
							log.println(this, 3, "Invalid  \"patchDownload\" request: Value was not specified for the specified \"user\" parameter.");
							response.setIntHeader("PatchProServletCompletionCode", MISSING_VALUE);
							response.sendError(HttpServletResponse.SC_BAD_REQUEST);
							return;
						}
						userParameter = user[0];
					}

					// Validate the "passwd" parameter value
					if (passwd != null) {
						if (passwd.length > 1) {
							log.println(this, 3, "Invalid  \"patchDownload\" request: Multiple \"passwd\" parameters were  detected.");
							response.setIntHeader("PatchProServletCompletionCode", DUPLICATE_PARAMETER);
							response.sendError(HttpServletResponse.SC_BAD_REQUEST);
							return;
						}
						if (passwd[0].equals("")) {
							log.println(this, 3, "Invalid  \"patchDownload\" request: Value was not specified for the specified \"passwd\"  parameter.");
							response.setIntHeader("PatchProServletCompletionCode", MISSING_VALUE);
							response.sendError(HttpServletResponse.SC_BAD_REQUEST);
							return;
						}

						passwdParameter = passwd[0];
					}
				}

				// Log the "maxSize" parameter value
				if (protocolVersion.compareTo(VERSION_2_0) != 0) {
					String[]	maxSize	= request.getParameterValues("maxSize");
					if (maxSize != null && maxSize.length > 0) {
						log.println(this, 7, "maxSize specified: " + maxSize[0]);
					}
				}

				// Validate the "text" parameter value
				textParameter	= request.getParameterValues("text");
				if (textParameter != null) {
					// This duplicate check sends 400 without setting DUPLICATE_PARAMETER, so the
					// completion code header stays SUCCESS here, unlike the user and passwd
					// checks.
					if (textParameter.length > 1) {
						log.println(this, 3, "Invalid  \"patchDownload\" request: Multiple \"text\" parameters were detected.");
						response.sendError(HttpServletResponse.SC_BAD_REQUEST);
						return;
					}
					if (textParameter[0].equals("")) {
						log.println(this, 3, "Invalid  \"patchDownload\" request: Value was not specified for the specified \"text\" parameter.");
						response.setIntHeader("PatchProServletCompletionCode", MISSING_VALUE);
						response.sendError(HttpServletResponse.SC_BAD_REQUEST);
						return;
					}

					text	= textParameter[0];
				}
				
				// patchId must be present, and user and passwd must come together or not at all;
				// under 2.1 both stay null, so only patchId matters there.
				if (   ((patchIDs = request.getParameterValues("patchId")) == null)            // 1st req param not encountered
		    	    || ((userParameter              != null) && (passwdParameter == null)) // 2nd req param not encountered
            		|| ((userParameter              == null) && (passwdParameter != null)) // 2nd req param not encountered
          		   )
				{
					log.println(this, 3,
						"Invalid \"patchDownload\" request: A required \"patchID\", \"user\" and/or \"passwd\" parameter was not specified");
					response.setIntHeader("PatchProServletCompletionCode", MISSING_PARAMETER);
					response.sendError(HttpServletResponse.SC_BAD_REQUEST);
					return;
				}

				// Create and populate Patch List
				PatchListImpl patchList = null;

				// Credentials pick SecurePatchListImpl; otherwise the plain list is built from the
				// text value, which is "" when no text parameter was sent.
				if (userParameter != null) {
		    	patchList = new SecurePatchListImpl(userParameter, passwdParameter,
														text);
				} else {
					patchList = new PatchListImpl(text);
				}
				// One shared PatchInfoImpl with empty fields backs every patch, since the request
				// supplies only IDs.
				PatchInfoImpl patchInfo = new PatchInfoImpl();
				patchInfo.setObsolesces("");
				patchInfo.setRequires("");
				patchInfo.setOS("");
				patchInfo.setProperties(new PatchProperties(""));

                for (int i = 0 ; i < patchIDs.length ; i++) {
					try {
						PatchImpl 	patch 		= new PatchImpl(patchInfo, new PatchID(patchIDs[i]));
						IPatch	iPatch 		= new IPatch(patch);
                   		patchList.addIPatch(iPatch);
                   		// Index i matches the entry just added only while the list starts empty
                   		// and each add appends one entry.
                   		patchList.setSelectionStatus(i, true); // Mark all patches for download
               	    }
               		catch (MalformedPatchException mpe) {
                   		log.println(this, 3, "Problem detected while servicing \"patchDownload\" request. Exception: " + mpe);
                   		response.setIntHeader("PatchProServletCompletionCode", MALFORMED_PATCH_EXCEPTION);
                   		response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                   		return;
                  	}
                }

				// Configure Output Stream and its Associated HTTP Response Header Info.
				OutputStream outputStream = response.getOutputStream();
				response.setContentType("application/octet-stream");

				PatchBundleInfo[] pbinfo;

				pbinfo = patchServerProxy.getDownloadedPatchBundlesInfo(patchList); // May throw RuntimeExceptions.
				log.println(this, 7, "patchList.size: " + patchList.size());

				// A null result aborts with PATCHBUNDLE_INFO_UNAVAILABLE and 500, before any
				// header describing bundles is written.
				if (pbinfo == null)
				{
					log.println(this, 3, "Problem detected while servicing \"patchDownload\" request. Cannot access patch bundle information.");
					response.setIntHeader("PatchProServletCompletionCode", PATCHBUNDLE_INFO_UNAVAILABLE);
   		        	response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
					return;
				}
					
                log.println(this, 7, "pbinfo: " + pbinfo.length);

				int status = HttpServletResponse.SC_OK;
				boolean	firstPatchFile	= true;
				boolean	firstReject		= true;
				String patchFiles = "";
				String rejects = "";

				// Set HTTP response header fields for each PatchImpl in the stream (if available and appropriate)
				for (int i = 0; i < pbinfo.length; i++) // May throw RuntimeExceptions.
				{
					// Bundles with a negative size go to the rejects header with reason "2" and
					// turn the status into 206; the rest go to patchFiles as name&size, both
					// joined with "|". For example, A of size 1024 and B of size -1 give
					// patchFiles "A&1024" and rejects "B&2".
					if (pbinfo[i].getPatchBundleSize() < 0)
					{
						// A negative size marks a rejected bundle, reported with reason "2"
						if (!firstReject)
						{
							rejects = rejects+"|";
						}
						rejects = rejects + pbinfo[i].getPatchBundleName() + "&" + "2";
						firstReject		= false;
						status = HttpServletResponse.SC_PARTIAL_CONTENT;
					}
					else
					{
				    	if (!firstPatchFile)
				    	{
				       		patchFiles = patchFiles+"|";
				    	}
				    	patchFiles = patchFiles + pbinfo[i].getPatchBundleName() + "&" + Long.toString(pbinfo[i].getPatchBundleSize());
				    	firstPatchFile	= false;
            		}
				}
		
				log.println(this, 7, "patchFiles: " + patchFiles);
				log.println(this, 7, "rejects: " + rejects);

				response.setHeader("patchFiles", patchFiles);
				// Only 2.1 clients get the rejects header, and only when something was rejected; a
				// 2.0 client still gets 206 but no list of what was left out.
				if (protocolVersion.compareTo(VERSION_2_1) == 0 && rejects.compareTo("") != 0) {
					response.setHeader("rejects", rejects);
				}
				// Headers and status must be set before downloadPatches writes the body, because
				// the first bytes written commit the response.
				response.setStatus(status);

				// Get and Serialize Patches
				try {
					patchServerProxy.downloadPatches(patchList, outputStream); // May throw RuntimeExceptions.
         		}
       	        catch (DownloadPatchException dpe) {
					log.println(this, 3, "Problem detected while servicing \"patchDownload\" request. Cannot download patch bundle.");
   		       	    response.setIntHeader("PatchProServletCompletionCode", DOWNLOADPATCH_EXCEPTION);
   		       	    response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
					return;
       	        }
				catch (NotSupportedException nse) {
					log.println(this, 3, "Problem detected while servicing \"patchDownload\" request. \"patchDownload\" request is not supported.");
       	        	response.setIntHeader("PatchProServletCompletionCode", NOT_SUPPORTED_EXCEPTION);
					response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
					return;
				}

				// Closing the stream ends the response here, so nothing may be written after this
				// point.
				outputStream.close();
				log.println(this, 7, "PatchProServerServlet.patchDownload done. Status: " + status);
			}
			else if (actionParameter[0].compareTo("isCertificateRevoked") == 0) {
				log.println(this, 7, "Received a isCertificateRevoked request.");

				// Reject unknown parameters
				Enumeration parameterNames	= request.getParameterNames();
				while (parameterNames.hasMoreElements()) {
					String	name = (String)parameterNames.nextElement();
					if (	 !name.equals("action")
					     &&	 !name.equals("serialNumber")

					     && !name.equals("version")
					   ) {
						log.println(this, 3, "Invalid \"isCertificateRevoked\" request: Unknown parameter \"" + name + "\" detected.");
                        response.setIntHeader("PatchProServletCompletionCode",INVALID_PARAMETER);
                        response.sendError(HttpServletResponse.SC_BAD_REQUEST);
						return;
					}
				}

				// Validate the "serialNumber" parameter value
				String[] serialNumberParameter	= request.getParameterValues("serialNumber");
				if (serialNumberParameter == null) {
					log.println(this, 3, "Invalid \"isCertificateRevoked\" request: The required \"serialNumber\" parameter was not specified.");
                   	response.setIntHeader("PatchProServletCompletionCode",MISSING_PARAMETER);
					response.sendError(HttpServletResponse.SC_BAD_REQUEST);
					return;
				}
				// Unlike the other checks, the empty value is tested before the duplicate count,
				// so a request with an empty first value and extra values reports MISSING_VALUE,
				// not DUPLICATE_PARAMETER.
				if (serialNumberParameter[0].equals("")) {
					log.println(this, 3, "Invalid  \"isCertificateRevoked\" request: Value was not specified for the"
																				+ "specified \"serialNumber\" parameter.");
					response.setIntHeader("PatchProServletCompletionCode", MISSING_VALUE);
					response.sendError(HttpServletResponse.SC_BAD_REQUEST);
					return;
				}
				if (serialNumberParameter.length > 1) {
					log.println(this, 3, "Invalid \"isCertificateRevoked\" request: Multiple \"serialNumber\" parameters are not allowed.");
					response.setIntHeader("PatchProServletCompletionCode", DUPLICATE_PARAMETER);
                    response.sendError(HttpServletResponse.SC_BAD_REQUEST);
					return;
				}
				String	serialNumber = serialNumberParameter[0];

				// Report the certificate's revocation status
				if (patchServerProxy.isCertificateRevoked(serialNumber)) {
					log.println(this, 6, "Certificate has been revoked for " + serialNumber);
					response.setIntHeader("patchproServiceCompletionCode", EXPIRED_CERTIFICATE);
				} else {
					log.println(this, 6, "This certificate is good: " + serialNumber);
					response.setIntHeader("patchproServiceCompletionCode", GOOD_CERTIFICATE);
				}
			}
			else if (actionParameter[0].compareTo("downloadPatchDB") == 0) {
				log.println(this, 7, "Received a downloadPatchDB request.");

				// Reject unknown parameters
				Enumeration parameterNames	= request.getParameterNames();
				while (parameterNames.hasMoreElements()) {
					String	name = (String)parameterNames.nextElement();
					if (   !name.equals("action")
					    && !name.equals("version")
					   ) {
						log.println(this, 3, "Invalid \"downloadPatchDB\" request: Unknown parameter \"" + name + "\" detected.");
                        response.setIntHeader("PatchProServletCompletionCode", INVALID_PARAMETER);
                        response.sendError(HttpServletResponse.SC_BAD_REQUEST);
						return;
					}
				}

				// Download the patch database
				try {
					// Nothing is written to the response on success, so the client sees only the
					// 200 status and SUCCESS code.
					patchServerProxy.downloadPatchDB();
				}
				catch(DownloadPatchDBException e) {
					log.println(this, 3, "Problem detected while servicing \"downloadPatchDB\" request. Cannot download the patch database.");
                    response.setIntHeader("PatchProServletCompletionCode", DOWNLOADPATCHDB_EXCEPTION);
                    response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
					return;
				}
			}
			else if (actionParameter[0].compareTo("downloadRealizationDetectors") == 0) {
				log.println(this, 7, "Received a downloadRealizationDetectors request.");

				// Reject unknown parameters
				Enumeration parameterNames	= request.getParameterNames();
				while (parameterNames.hasMoreElements()) {
					String	name = (String)parameterNames.nextElement();
					if (   !name.equals("action")
					    && !name.equals("version")
					   ) {
						log.println(this, 3, "Invalid \"downloadRealizationDetectors\" request: Unknown parameter \""
																			+ name + "\" detected");
                   		response.setIntHeader("PatchProServletCompletionCode", INVALID_PARAMETER);
                   		response.sendError(HttpServletResponse.SC_BAD_REQUEST);
						return;
					}
				}

				// Download the realization detectors
				try {
					patchServerProxy.downloadRealizationDetectors();
				}
				catch(DownloadRealizationException e) {
					log.println(this, 3, "Problem detected while servicing \"downloadRealizationDetectors\" request. Cannot download realization detectors.");
                   	response.setIntHeader("PatchProServletCompletionCode", DOWNLOAD_REALIZATION_EXCEPTION);
                   	response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
					return;
				}
			}
			else if (actionParameter[0].compareTo("getDocumentation") == 0) {
				log.println(this, 7, "Received a getDocumentation request.");

				// Reject unknown parameters
				Enumeration parameterNames	= request.getParameterNames();
				while (parameterNames.hasMoreElements()) {
					String	name = (String)parameterNames.nextElement();
					// patchId is accepted for getDocumentation, but the action does nothing, so a
					// valid request gets an empty 200 response.
					if (   !name.equals("action")
					    && !name.equals("version")
						&& !name.equals("patchId")
					   ) {
						log.println(this, 3, "Invalid \"getDocumentation\" request: Unknown parameter \""
																			+ name + "\" detected");
                   		response.setIntHeader("PatchProServletCompletionCode", INVALID_PARAMETER);
                   		response.sendError(HttpServletResponse.SC_BAD_REQUEST);
						return;
					}
				}

				// Not implemented for now
			}
			else {
				// Also reached when the single action value is empty.
				log.println(this, 3, "Unknown \"action\" request was specified.");
				response.setIntHeader("PatchProServletCompletionCode", INVALID_REQUEST);
				response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			}
		}
        catch ( IOException e ) {
        	// IOException is caught before the generic handler so it maps to IO_EXCEPTION; in both
        	// handlers the header and status only reach the client if the response is not yet
        	// committed.
        	log.printStackTrace( this, 3, e );
        	response.setIntHeader("PatchProServletCompletionCode", IO_EXCEPTION);
			response.setStatus( HttpServletResponse.SC_INTERNAL_SERVER_ERROR );
            // Rethrowing hands the failure to the container, which may produce its own error page.
            throw new ServletException( e.toString() );
        }
        catch ( Exception e ) {
        	log.printStackTrace( this, 3, e );
        	response.setIntHeader("PatchProServletCompletionCode", EXCEPTION);
			response.setStatus( HttpServletResponse.SC_INTERNAL_SERVER_ERROR );
            throw new ServletException( e.toString() );
        }
    }

    /**
     * Servlet initializer
     *
     * @param config    Servlet configuration
     */
    public synchronized void init( ServletConfig config ) throws ServletException
    {
        // Call parent initializer.
        super.init(config);

        // Set logger
        log = PatchProLog.getInstance();
        // Set up logging
        // One logger for all threads.
        log.setLogger ( new ServletLog (config.getServletContext()) );

        properties = new PatchServerServletProperties(config);

		try {
        	// A PatchServerProxyException fails initialization, so the servlet is not put in
        	// service without a proxy.
        	patchServerProxy = new PatchServerProxy(properties);
        } catch(PatchServerProxyException e1) {
        	log.printStackTrace( this, 3, e1 );
        	throw new ServletException( e1.toString() );
        }

        // The debug flag matches only the exact, case-sensitive string "true".
        if (properties.getDEBUG_STATUS().equals("true")) {
            // Initial Debug Logging
            log.println(this, 7,"PatchProServerServlet: Patch Download URL is "+properties.getPATCH_DOWNLOAD_URL());
            log.println(this, 7,"PatchProServerServlet: Detector Download URL is "+properties.getDETECTOR_DOWNLOAD_URL());
        }
    }

    /**
     * After destroy the log and properties fields are null, so any request still running can fail
     * with a NullPointerException.
     */
    public void destroy()
    {
        // Print a message
        log.println(this, 7,"PatchProServerServlet: destroy...");
        // The shared PatchProLog instance itself is not reset; only this servlet's reference to it
        // is dropped.
        log = null;
        properties = null;
    }

}
