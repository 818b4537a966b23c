/*
 * Installs a list of downloaded patch bundles onto a host and returns the patches that were not
 * installed. install checks its arguments and the configured allowed patch types, then extracts
 * each bundle from the source directory: with authentication on it validates and unpacks a .jar,
 * otherwise it unpacks tar or zip archives. Patch by patch, it checks that no required patch has
 * already failed, reads the patch's type flags by reflection, and calls installPatch only when
 * every flag is an allowed type. Failed patches collect in revokeList with an error text,
 * user-facing exceptions collect in exceptionRepository, and listeners get progress, failure and
 * done events. revokeList, exceptionRepository and the progress counters are instance fields, so
 * they persist across every install call on the same object.
 */
package com.sun.patchpro.util;

import com.sun.patchpro.host.ReadOnlyHost;
import com.sun.patchpro.interpreter.HostSpecificInterpreter;
import com.sun.patchpro.interpreter.ParseError;
import com.sun.patchpro.log.ApplicationLog;
import com.sun.patchpro.log.PatchProLog;
import com.sun.patchpro.model.DuplicatePatchException;
import com.sun.patchpro.model.InstallPatchEvent;
import com.sun.patchpro.model.InstallPatchListener;
import com.sun.patchpro.model.InsufficientFileSystemSpaceException;
import com.sun.patchpro.model.InvalidPatchSourceDirectoryException;
import com.sun.patchpro.model.InvalidPatchTypeException;
import com.sun.patchpro.model.NonRootUserException;
import com.sun.patchpro.model.PatchBundlesExtractionException;
import com.sun.patchpro.model.PatchDependenciesException;
import com.sun.patchpro.model.PatchInstallException;
import com.sun.patchpro.model.PatchPro;
import com.sun.patchpro.model.PatchProAccessor;
import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.model.SequesterDirectoryAccessException;
import com.sun.patchpro.model.SunOSPkgaddAccessException;
import com.sun.patchpro.patch.IPatch;
import com.sun.patchpro.patch.NoSuchPatchException;
import com.sun.patchpro.patch.Patch;
import com.sun.patchpro.patch.PatchInfo;
import com.sun.patchpro.patch.PatchList;
import com.sun.patchpro.patch.PatchListImpl;
import com.sun.patchpro.patch.PatchProperties;
import com.sun.patchpro.security.ManifestFileNotFoundException;
import com.sun.patchpro.security.NotSignedByKnownCertificateException;
import com.sun.patchpro.security.SignatureCheckFailedException;
import com.sun.patchpro.security.SignatureValidationException;
import com.sun.patchpro.security.SignatureValidationUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Holds per-instance installation state, so one instance serves one sequence of install calls. The
 * constructor must succeed first, because it sets up properties, the log, the listener vector,
 * revokeList and, when authentication is on, the signature validator.
 */
public final class PatchBundleInstaller {
    
    // Define Error Strings
    //
    // o PatchBundleInstaller failures
    //
    static final String SEQUESTER_DIR_NOT_WRITABLE      =
        "Sequester directory is not writable.";
    static final String EMPTY_PATCH_BUNDLE              = 
        "Empty patch bundle was detected.";
    static final String EMPTY_PATCH_LIST                = 
        "Empty Patch List.";                             
    static final String FAILED_TO_CREATE_VALIDATION_UTIL= 
        "Failed to create the signature validation utility.";
    /**
     * The public constants in this group are stored as the error text on revokeList entries or
     * sent in failure events, so callers can compare against them.
     */
    public static final String FAIL_TO_INSTALL = 
        "Fail to install a patch.";
    static final String FAILED_TO_VALIDATE_SIGNATURE    =
        "Failed to validate the digital signature(s).";
    static final String INTERNAL_SYSTEM_DATA_NOT_VALID  =
        "Internal system data is not valid.";
    static final String INVALID_ARGUMENT_LIST           =
        "Invalid argument list.";
    static final String INVALID_HOST                    = 
        "Invalid host.";
    static final String INVALID_PATCH_BUNDLE_FILE_NAME  =
        "Specified filename for the patch bundle is invalid.";
    static final String KEYSTORE_LOCATION_NOT_DEFINED   =
        "patchpro.security.kslocation is not defined.";
    static final String NOT_ALLOWABLE_PATCH_TYPE        =
        "Not a valid patch type.";
    public static final String NON_INSTALLABLE_PATCH_TYPE   =
        "Not an installable patch type.";
    public static final String PATCH_REQT_NOT_MET       =
        "Patch requirement for this patch is not met. ";
    static final String PATCH_NOT_SELECTED              =
        "The patch is not selected.";
    static final String PATCH_TYPE_NOT_SET              = 
        "Not allowed to install any patch since patch type is not set.";
    static final String PATCH_SOURCE_DIR_NOT_VALID      =
        "Invalid patch source directory.";
    static final String REQUIRED_PATCH_REVOKED          = 
        "Required patch has been revoked. ";
    static final String PROBLEM_EXTRACTING_PATCHES      =
        "Problem extracting patches from patch bundles.";
    
    // o Patch installation failures by the Sun install tool
    public static final String PATCHADD_PATCH_ALREADY_APPLIED   = 
        "Patch was already present.";
    /**
     * Each of these texts is set as the error on a revokeList entry by
     * recordInstallFailedException, chosen by the reason code of a PatchInstallFailedException: 2,
     * 3, 9 and 18 map to the specific texts, and any other code maps to FAIL_TO_INSTALL.
     */
    public static final String PATCHADD_NON_ROOT_UID            = 
        "Not allowed to apply patches as non-root user.";
    public static final String PATCHADD_PKGADD_NOT_FOUND        = 
        "Not able to access /usr/sbin/pkgadd.";
    public static final String PATCHADD_NOT_ENOUGH_SPACE        = 
        "Not enough file system space for patch installation.";
    public static final String PROBLEM_INSTALLING_PATCH         =
        "Problem installing patch.";

    // Declare member variables
    private PatchPro	model;
    
    /**
     * Patch type names are matched in two places. They are compared against the ':'-separated
     * tokens of the patchtype property, and patchTypeList in install pairs them by index with the
     * is* methods called by reflection, so a flag that returns true adds the matching name.
     */
    static final String STANDARD_TYPE           		= "standard";
    static final String SINGLE_USER_TYPE        		= "singleuser";
    static final String REBOOT_AFTER_TYPE       		= "rebootafter";
    static final String RECONFIG_AFTER_TYPE     		= "reconfigafter";
    static final String INTERACTIVE_TYPE        		= "interactive";
    static final String NON_STANDARD_TYPE 	    		= "nonstandard";
    static final String REBOOT_IMMEDIATE_TYPE     = "rebootimmediate";
    static final String RECONFIG_IMMEDIATE_TYPE   = "reconfigmmediate";
    static final String CLIENT_ROOT_TYPE 	  			= "clientroot";
    static final String CLIENT_USR_TYPE 	  	  	= "clientusr";
    static final String NON_CONTRACT_TYPE 	  	  = "noncontract";

    /**
     * When the patchpro.debug property is "true", extra diagnostics are printed to standard
     * output.
     */
    boolean		 				      debug = false;
    /**
     * Refreshed from the smpatch.request property for every patch in install. It decides which
     * console messages appear and which message keys recordInstallFailedException uses for
     * PatchInstallException.
     */
    boolean                   smpatch = false;
    boolean               		installAuthenticate	= true;
    /**
     * installProgress divides the processed count by the count to install. Neither counter is
     * reset, so both keep their values across install calls on the same instance.
     */
    int									numberOfPatchesToInstall = 0;
    int									numberOfPatchesProcessed = 0;
    
    /**
     * The install call sets these three fields. The extraction helpers read sourceDir, so they can
     * run only after install has stored it.
     */
    File		sourceDir;
    File		backoutDir;
	File		sequesterDir;
	LocalizedMessages msgcat;
	

    /**
     * Patches that were not installed, each wrapped as an IPatch carrying an error text.
     * checkPatchDependencies also reads this list to tell whether a required patch has already
     * failed.
     */
    PatchListImpl     revokeList;
	
    PatchProLog 	log;
    PatchProProperties	properties;

    // o A validation utility used to validate the patch bundles
    //   and their patches
    //
    SignatureValidationUtil		validationUtil = null;
    
    // Listeners notified about the installation progress
    Vector                      listeners;
    
    // Hold exceptions that will propagate to
    // the GUI for error reporting purpose
    //
    Vector                      exceptionRepository;

    // Initialize a PatchBundleInstaller instance for use in the
    // PatchPro install patch bundle module
    // 		
    public PatchBundleInstaller() throws Exception {

				// The constructor reads the properties singleton and the message catalog first,
				// because every later step reads a setting through properties.
				properties = PatchProProperties.getInstance();
				msgcat = new LocalizedMessages(properties.getLocale());
		exceptionRepository = new Vector();
		
				// Only the exact value "true" turns debug on; any other value or an absent
				// property leaves it off.
				debug = properties.getProperty("patchpro.debug", "false").equals("true");
		
        log = PatchProLog.getInstance();

        // Set local debug log logger to be the same as the GUI debug logger
        //
    		try{
    			// The default location is "system". A failure to build the logger is only printed,
    			// and construction goes on with the logger PatchProLog already had.
    			String logLocation = properties.getProperty("patchpro.log.file","system");
    			ApplicationLog localLogger = new ApplicationLog(logLocation);
    			log.setLogger(localLogger);
    		}catch(Exception e){
    			e.printStackTrace();    		
    		}
    		
    		// Authentication is on unless the property is set to something other than "true". It
    		// decides whether install validates signed jars or unpacks tar and zip archives
    		// without any check.
    		installAuthenticate = properties.getProperty("patchpro.patch.install.authenticate","true").equals("true");
        
        // Initialize utility data
        // 
        listeners = new Vector();
        // Created once per instance. Every install call on the same instance appends to this list
        // and returns it.
        revokeList = new PatchListImpl();

		    // Check for proper security related properties
        if (installAuthenticate){
        		// The keystore location is required only when authenticating. Without it the
        		// constructor throws, so no instance exists that would authenticate without a
        		// validator.
        		String ksLocation = properties.getProperty("patchpro.security.kslocation");
        		
        		if (ksLocation == null) {
        			String errString = KEYSTORE_LOCATION_NOT_DEFINED;
        		    log.println(this, 2, errString);
        		    throw new Exception(KEYSTORE_LOCATION_NOT_DEFINED);      
                } 
                
                // The certificate alias defaults to "patchsigning" when the property is not set.
                String cert = properties.getProperty("patchpro.security.patch.signingcert.alias", "patchsigning");
                try {
                    validationUtil = new SignatureValidationUtil(ksLocation, cert);
                } catch (SignatureValidationException e) {
                    String errString = FAILED_TO_CREATE_VALIDATION_UTIL + " " + e.getMessage();
                    log.printStackTrace(this, 2, e);
        
                		// Notify the listeners about the installation failure
                		dispatchFailedEvent(PatchProLog.createMessage(
                	        		  		2, FAILED_TO_CREATE_VALIDATION_UTIL));
                    // The constructor is aborted, so a failure to create the validator never
                    // yields an instance with validationUtil left null while authentication is on.
                    throw new Exception(FAILED_TO_CREATE_VALIDATION_UTIL);
                }
        } 	  
    }

	
    /**
     * Both mutations and every dispatch lock the listeners vector, so adding or removing a
     * listener waits until any event loop in progress has finished.
     */
    public void addListener(InstallPatchListener listener) {
		synchronized(listeners) {
		    listeners.addElement(listener);
		}
    }


    public void removeListener(InstallPatchListener listener) {
		synchronized(listeners) {
				listeners.removeElement(listener);
		}
    }



    /**
     * Install the patches in patchBundle onto the host. The patch bundles
     * are read from bundleLocation and the backout data for the patches is
     * stored in backoutDir. No sequester directory is used.
     *  
     * @param	host	A reference to an object that permits effective access to
     *                  the host on which the patch installations are to take place.
     *                  If this argument is null, the installation fails.
     * 
     * @param	patchBundle 	A list of patches which represents the downloaded 
     *                          patch bundles
     * 
     * @param	bundleLocation  A File object which represents the location where the patch 
     *                          bundles are stored  
     * 
     * @param	backoutDir		A File object which holds the backout data from patch 
     *                          installation, or null  
     *
     * @return	the list of patches that were not installed, or patchBundle if
     *          the installation could not be started
     */
    public PatchList install(ReadOnlyHost host, PatchList patchBundle, File bundleLocation, File backoutDir) {
    	// Passing null as the sequester directory skips the whole sequestering stage at the end of
    	// install.
    	return install(host, patchBundle, bundleLocation, backoutDir, null);
    }
    
    /**
     * The steps run in a fixed order: look up the model, check the arguments, check the allowed
     * types, extract, install each patch, then sequester. Each early check adds a report and
     * returns patchBundle unchanged. After extraction the method returns revokeList instead, so
     * callers get either the input list or the list of failures.
     */
    public PatchList install(ReadOnlyHost host, PatchList patchBundle, 
                             File bundleLocation, File backoutDir, 
                             File sequesterDir) {

        try {
        		// A failure here is only reported and logged. Execution goes on with model
        		// unchanged, and later steps call model.isInteractive().
        		PatchProAccessor myAccessor = new PatchProAccessor();
            model = myAccessor.getPatchPro();
        } catch (Exception e) {
      		// Notify the listeners about the installation failure
      		dispatchFailedEvent(PatchProLog.createMessage(
      	        		  		3, e.getMessage()));
            log.printStackTrace(this, 3, e);
        }
        
        // Check the validity of the argument list. Report a failure and return
        // the given list if the patch list is missing or empty or if the source
        // directory does not exist
        if ( (patchBundle == null) || (patchBundle.size() <= 0) ) { 
            // Both a null list and a list of size 0 end here, and the method returns the same
            // reference it was given, which may be null.
            String errString = EMPTY_PATCH_LIST;
            dispatchFailedEvent(PatchProLog.createMessage(3, errString));
            log.println(this, 3, errString);
            return patchBundle;
        }

        // A missing or nonexistent source directory is reported twice: once through a failure
        // event and once as an exception in exceptionRepository for the GUI.
        if ( (bundleLocation == null) || !bundleLocation.exists()) {
            String errString = PATCH_SOURCE_DIR_NOT_VALID;
            dispatchFailedEvent(PatchProLog.createMessage(3, errString));
            log.println(this, 3, errString);
          	
            InvalidPatchSourceDirectoryException ex = new InvalidPatchSourceDirectoryException(
				"InvalidPatchSourceDirectoryException",
				"InvalidPatchSourceDirectoryException.MESSAGE",
				"InvalidPatchSourceDirectoryException.REMEDY",
				2);

            // An exception is added only when contains finds no equal entry, so repeated failures
            // of the same kind within the instance's lifetime are held back according to that
            // type's equals.
            if (!exceptionRepository.contains(ex)){
	    		exceptionRepository.add(ex);
            }
            return patchBundle;
        }        
        
        // These values are stored before the host check, so the fields keep the latest arguments
        // even when the call returns early below.
        this.sourceDir = bundleLocation;
        this.backoutDir = backoutDir;
		this.sequesterDir = sequesterDir;
  
        if (host == null) {
            String errString = INVALID_HOST;
            dispatchFailedEvent(PatchProLog.createMessage(3, errString));
            log.println(this, 3, errString);
            
            if (sequesterDir != null) {
      		if (!sequesterDir.exists()){
      			sequesterDir.mkdirs();
      		}

      		if (!sequesterDir.canWrite()){
                String extraInfo = SEQUESTER_DIR_NOT_WRITABLE;
                dispatchFailedEvent(PatchProLog.createMessage(2, extraInfo));
                log.println(this, 2, extraInfo);
                SequesterDirectoryAccessException ex = new SequesterDirectoryAccessException(
					"SequesterDirectoryAccessException",
					"SequesterDirectoryAccessException.MESSAGE",
					"SequesterDirectoryAccessException.REMEDY",
					2);

                if (!exceptionRepository.contains(ex)){
		    		exceptionRepository.add(ex);
                }
      		}
            }
      		
            return patchBundle;
        }
        
        // The interpreter is built once per call and handed to checkPatchDependencies, which uses
        // it to evaluate requirement strings that contain parentheses.
        HostSpecificInterpreter hsi = new HostSpecificInterpreter(host);
        String allowablePatchTypes;
        
        // Interactive and non-interactive runs read different properties. Either one defaults to
        // "", and an empty value makes the next check refuse to install anything.
        if (model.isInteractive())
        	allowablePatchTypes = properties.getProperty("patchpro.patch.interactive.patchtype", "");
        else
        	allowablePatchTypes = properties.getProperty("patchpro.patch.install.patchtype", "");
        
        log.println(this,7,"allowablePatchTypes: " + allowablePatchTypes);

        // Only an exactly empty string is treated as unset. A value of just ":" passes this check
        // but yields no tokens, and the loop that follows then leaves allowedTypeVector empty.
        if (allowablePatchTypes.equals("")) {
        	// if the patch type is not set, don't apply any patches to the system!
        	
            String errString = PATCH_TYPE_NOT_SET;
            log.println(this, 4, errString);
            // and also tell the GUI
            dispatchFailedEvent(PatchProLog.createMessage(4, errString));
            log.println(this, 4, errString);

        	InvalidPatchTypeException ex;
        	if (model.isInteractive())
        		 ex = new InvalidPatchTypeException(
	    				"InvalidPatchTypeException",
	    				"InvalidPatchTypeException.MESSAGE",
	    				"InvalidPatchTypeException.INTERACTIVE_REMEDY",
	    				4);          
        	else
        		 ex = new InvalidPatchTypeException(
        					"InvalidPatchTypeException",
        					"InvalidPatchTypeException.MESSAGE",
        					"InvalidPatchTypeException.REMEDY",
        					4);
        					
            if (!exceptionRepository.contains(ex)){
	    		exceptionRepository.add(ex);
            }
            return patchBundle;
        }
        	
        Vector allowedTypeVector = new Vector();
        // The value is split on ':' and duplicates are dropped while order is kept. For example,
        // "standard:singleuser:standard" gives the two entries standard and singleuser.
        StringTokenizer allowedTokens = new StringTokenizer(allowablePatchTypes, ":");
        while (allowedTokens.hasMoreTokens()){
        		String patchType = allowedTokens.nextToken();
        		// don't add a patch type if it's already in the list
    			if(!allowedTypeVector.contains(patchType))
    			{
    				allowedTypeVector.addElement(patchType);
	    		}
        }
        
        // Echoes each parsed token in quotes so stray whitespace in the property is visible,
        // because the tokenizer splits only on ':'.
        if (debug) {
            for (int i = 0; i<allowedTypeVector.size();i++) {
        		if (model.isInteractive())
        	    System.out.println("Parse(patchpro.patch.interactive.patchtype) -> "+"\""+allowedTypeVector.elementAt(i)+"\"");
        		else
        		System.out.println("Parse(patchpro.patch.install.patchtype) -> "+"\""+allowedTypeVector.elementAt(i)+"\"");
            }
	    }
	    
	    // Make sure all allowed patch types are recognized/valid by PatchPro
	    //
        for (int i = 0; i<allowedTypeVector.size();i++) {
    		// A token is valid only if it is one of seven names: standard, singleuser,
    		// reconfigafter, rebootafter, clientroot, clientusr or noncontract. The name
    		// interactive is also valid, but only in interactive mode. The first invalid token
    		// aborts the whole call, and the remaining tokens are not checked.
    		if ( (allowedTypeVector.elementAt(i).equals(PatchBundleInstaller.STANDARD_TYPE) == false) && 
    			(allowedTypeVector.elementAt(i).equals(PatchBundleInstaller.SINGLE_USER_TYPE) == false) && 
    			(allowedTypeVector.elementAt(i).equals(PatchBundleInstaller.RECONFIG_AFTER_TYPE) == false) &&
    			(allowedTypeVector.elementAt(i).equals(PatchBundleInstaller.REBOOT_AFTER_TYPE) == false) &&
    			(allowedTypeVector.elementAt(i).equals(PatchBundleInstaller.CLIENT_ROOT_TYPE) == false) &&
    			(allowedTypeVector.elementAt(i).equals(PatchBundleInstaller.CLIENT_USR_TYPE) == false) &&
    			(allowedTypeVector.elementAt(i).equals(PatchBundleInstaller.NON_CONTRACT_TYPE) == false) &&
    			((allowedTypeVector.elementAt(i).equals(PatchBundleInstaller.INTERACTIVE_TYPE) == false) ||
    			(model.isInteractive() == false)) )   			     					    			
	    	{
	    		log.println(this,4,NOT_ALLOWABLE_PATCH_TYPE+": "+allowedTypeVector.elementAt(i));
           		dispatchFailedEvent(PatchProLog.createMessage(4, NOT_ALLOWABLE_PATCH_TYPE+": "+allowedTypeVector.elementAt(i)));
           		log.println(this,4,NOT_ALLOWABLE_PATCH_TYPE);
	      	
	          	InvalidPatchTypeException ex;
	          	if (model.isInteractive())
	          		 ex = new InvalidPatchTypeException(
		    				"InvalidPatchTypeException",
		    				"InvalidPatchTypeException.MESSAGE",
		    				"InvalidPatchTypeException.INTERACTIVE_REMEDY",
		    				4);
	          	else
	          		 ex = new InvalidPatchTypeException(
	          					"InvalidPatchTypeException",
	          					"InvalidPatchTypeException.MESSAGE",
	          					"InvalidPatchTypeException.REMEDY",
	          					4);
	          					
		        if (!exceptionRepository.contains(ex)){
		    		exceptionRepository.add(ex);
	            }
	            	          					

	          	if (debug) {
	                System.out.println("DEBUG: Specified patch type invalid : " + 
	                                   allowedTypeVector.elementAt(i)); 
		        }
    			// The call ends before any extraction or installation, so one bad token in the
    			// property stops every patch.
    			return patchBundle;
    		}  				
    	}

    	PatchList patches = null;
	    // Extract Patch(es) from PatchBundle(s) and place them into the
		// same location where the PatchBundle is stored.
		//  
	    if (installAuthenticate){
        		// The same revokeList is passed for extraction failures, so patches that could not
        		// be extracted or validated are already recorded as failed before the install loop
        		// starts.
        		patches = extractPatchBundle(patchBundle, installAuthenticate, revokeList);
		}
		else {
				patches = extractPatchBundle2(patchBundle, revokeList);
		}
          		
	   	// From here on, the loop and the progress percentage are based on the extracted patches,
	   	// not on the size of the original bundle list.
	   	numberOfPatchesToInstall = patches.size();
	    
	    // If nothing was extracted, one extraction exception is recorded and the original list is
	    // returned. Any extraction failures already added to revokeList stay there.
	    if ( (numberOfPatchesToInstall <= 0) ) { 
	    		String errString = "numberOfPatchesToInstall (" +
	    					  numberOfPatchesToInstall +
	                                 ") <= 0";
	    		log.println(this,2, errString);
	    	
	    	    PatchBundlesExtractionException ex = new PatchBundlesExtractionException(
					"PatchBundlesExtractionException",
					"PatchBundlesExtractionException.MESSAGE",
					"PatchBundlesExtractionException.REMEDY",
					2);
	    	    
		    if (!exceptionRepository.contains(ex)){
		    		exceptionRepository.add(ex);
	    	    }
	    	    return patchBundle;
	    }
	    
	    int i;
	    
	    // hasOthers and getOthers are looked up by name on the patch's properties object. A true
	    // hasOthers result rejects the patch with the text that getOthers returns.
	    String methodNameHasOthers = "hasOthers";
	    String methodNameGetOthers = "getOthers";
	    // methodNameList and patchTypeList are parallel arrays, and index j of one matches index j
	    // of the other. For example, isRebootafter at index 2 maps to REBOOT_AFTER_TYPE, so both
	    // arrays must be reordered together.
	    String[] methodNameList = {
	    		"isSingleuser",
	    		"isStandard",
	    		"isRebootafter",
	    		"isReconfigafter",
	    		"isInteractive",
	    		"isNonstandard",
	    		"isRebootimmediate",
	    		"isReconfigimmediate",
	    		"isClientroot",
	    		"isClientusr",
	    		"isNoncontract" };
	    String[] patchTypeList = {
	    		SINGLE_USER_TYPE, STANDARD_TYPE, REBOOT_AFTER_TYPE, RECONFIG_AFTER_TYPE,
	    		INTERACTIVE_TYPE, NON_STANDARD_TYPE, REBOOT_IMMEDIATE_TYPE, RECONFIG_IMMEDIATE_TYPE,
	    		CLIENT_ROOT_TYPE, CLIENT_USR_TYPE, NON_CONTRACT_TYPE
	    };
	    Vector invocationTypes = new Vector();
	    String errMsg = "";
	    Method method = null;
	    // Empty argument arrays select and call the no-argument forms of the reflected methods.
	    Class[] argClasses = new Class[0];
		Object[] argObjects = new Object[0];
	    Object result = null;
	    int j;
	          		
	    // Cycle through each patch instance and call
		// its installPatch method
		//  
	    log.println(this, 7, "Number of patches to install: " +
							  numberOfPatchesToInstall);
	    
	    Patch currentPatchInstance = null;
	    PatchInfo currentPatchInfo = null;
	    PatchProperties currentPatchProperties = null;
		// Each extracted patch is handled in list order. Requirement checks see only failures
		// recorded so far, so a patch whose requirement fails later in the loop has already been
		// processed.
		for (i = 0; i < numberOfPatchesToInstall; i++) {
				boolean found = false;
	        
				// Fetch the next patch instance
				//
				try {
					// A missing index is logged and skipped. That patch is not counted in
					// numberOfPatchesProcessed, and no progress event is sent for it.
					currentPatchInstance = patches.getPatchAt(i);
				}catch(com.sun.patchpro.patch.NoSuchPatchException npe){
					log.printStackTrace(this,2,npe);
					continue;
				}
				
				String currInstanceID = currentPatchInstance.getPatchID().getPatchID();
	
				log.println(this, 7, "Dealing with patch: " +
						currInstanceID);

		    	// Check that no patch listed in the "Requires:" field of
		    	// this patch has been revoked
		    	//
				if (!checkPatchDependencies(hsi, currentPatchInstance)) {
					
					// If one or more required patches has been revoked,
					// do not install the current patch.
					//
					String errStr = PATCH_REQT_NOT_MET+" "+ currInstanceID;
					// The patch goes into revokeList before the next patch is checked. A later
					// patch that lists this one among its requirements is therefore rejected too,
					// which spreads failures down the requirement chain.
					addToPatchList(revokeList, currentPatchInstance, PATCH_REQT_NOT_MET);
					dispatchFailedEvent(PatchProLog.createMessage(4, errStr));
					log.println(this, 7,
						PATCH_REQT_NOT_MET +" "+
					    currInstanceID);
	
					PatchDependenciesException ex = new PatchDependenciesException(
						"PatchDependenciesException",
						"PatchDependenciesException.MESSAGE",
						"PatchDependenciesException.REMEDY",
						4);
					if (!exceptionRepository.contains(ex)){
		    			exceptionRepository.add(ex);
		    		}
	
					// A rejected patch still counts as processed, so the progress percentage can
					// reach 100 even when nothing was installed.
					numberOfPatchesProcessed++;
					dispatchProgressEvent();
					continue;
				}
	
				// The type flags come from the properties object inside the patch info, which the
				// reflective calls below read.
				currentPatchInfo = currentPatchInstance.getPatchInfo();
				currentPatchProperties = currentPatchInfo.getProperties();
		
				try{
					Class currentPropertiesClass = currentPatchProperties.getClass();
		
					// make a new set
					//
					invocationTypes = new Vector();
					
					// first see if the patch has any other characteristics
					//
		            method = currentPropertiesClass.getMethod(methodNameHasOthers,argClasses);
					// hasOthers is invoked first, so a patch with extra characteristics is
					// rejected before any type flags are gathered.
					result = method.invoke(currentPatchProperties,argObjects);
		
                    // Only a non-null Boolean true counts. Any other result lets the method go on
                    // to the type flags.
                    if ((result != null) && (result instanceof Boolean && ((Boolean)result).booleanValue())) {
                    		method = currentPropertiesClass.getMethod(methodNameGetOthers,argClasses);
						result = method.invoke(currentPatchProperties,argObjects);
						// The text from getOthers is raised as an IllegalAccessException so that
						// the catch below records it as the patch's error in revokeList and sends
						// a failure event.
						errMsg = (String)result;
						// the patch has other characteristics; reject it
		                throw new IllegalAccessException(errMsg);
                    }
					
		            // Every flag is queried, and each one that returns true adds its type name, so
		            // one patch may collect several types. For example, isStandard and
		            // isRebootafter both returning true give the list [standard, rebootafter].
		            for (j = 0; j < methodNameList.length; j++) {
	                		method = currentPropertiesClass.getMethod(methodNameList[j],argClasses);
						result = method.invoke(currentPatchProperties,argObjects);
                    		if (result != null && result instanceof Boolean && ((Boolean)result).booleanValue()) {
                    			invocationTypes.addElement(patchTypeList[j]);
                    			found = true;
                    		}
		            }		            
	            }catch (java.lang.NoSuchMethodException ne){
	            	// Each of these four catches records the exception text as the error in
	            	// revokeList and sends a severity 1 event. found keeps its value from before
	            	// the exception, which decides the branch taken below.
	            	addToPatchList(revokeList, currentPatchInstance, ne.toString());
	            	dispatchFailedEvent(PatchProLog.createMessage(1, ne.toString()));
	            }catch (java.lang.IllegalAccessException ae){
	            	addToPatchList(revokeList, currentPatchInstance, ae.toString());
	            	dispatchFailedEvent(PatchProLog.createMessage(1, ae.toString()));
	            }catch (java.lang.IllegalArgumentException ie){
	            	addToPatchList(revokeList, currentPatchInstance, ie.toString());
	            	dispatchFailedEvent(PatchProLog.createMessage(1, ie.toString()));
	            }catch (java.lang.reflect.InvocationTargetException ve){
	            	addToPatchList(revokeList, currentPatchInstance, ve.toString());
	            	dispatchFailedEvent(PatchProLog.createMessage(1, ve.toString()));
	            }
	            // The property is read again on every pass, so the output style can differ between
	            // patches within one call.
	            smpatch = properties.getProperty("smpatch.request", "false").equals("true");
	            
	            // Installation needs at least one true flag, and every collected type must be in
	            // the allowed list. For example, with allowed [standard], a patch flagged standard
	            // and rebootafter goes to the else branch.
	            if ((found == true) && 
	            		allPatchTypesAreAllowed(invocationTypes,allowedTypeVector)) {
                	try {
                		if (smpatch)
                			System.out.println(msgcat.getMessage("install_patch", "Installing patch")+" "+currInstanceID+" ...");
    	    	    		// The patch is installed from the shared source directory. A null
    	    	    		// backout directory is passed as an empty string rather than null.
    	    	    		currentPatchInstance.getPatchContents().installPatch(sourceDir.getPath(), 
                														 (backoutDir == null) ? "" : backoutDir.getPath());
                		if (!smpatch)
                			System.out.println(currInstanceID+" "+msgcat.getMessage("PatchBundleInstaller.applied", "has been applied."));
						log.println(this, 7,
								    "Just invoked installPatch for: " +
		  							    currInstanceID);
                	}catch(InstallFailedException e){
                		// Only a PatchInstallFailedException adds the patch to revokeList, with an
                		// error chosen by reason code. Any other InstallFailedException is logged
                		// and reported here but is not added to the returned list.
                		recordInstallFailedException(e, currentPatchInstance);
                		if (e instanceof PatchInstallFailedException)
                            log.println(this, 1, FAIL_TO_INSTALL + " " + currInstanceID +
                            "\n\npatchadd utility failed. Reason code :" + ((PatchInstallFailedException)e).getReasonCode() + "\n" +
                            ((PatchInstallFailedException)e).getMessage());
                		else
						log.println(this, 1, FAIL_TO_INSTALL + " " +
									currInstanceID);
                		// Listeners receive the same generic text whatever the reason code. The
                		// reason code and tool message appear only in the log above.
                		dispatchFailedEvent(PatchProLog.createMessage(1, 
											FAIL_TO_INSTALL + " " + currInstanceID));
						log.printStackTrace(this, 7, e);
	             	}
	            } else {
	            		// This branch also runs when a reflective call failed and no flag was
	            		// found first, so that patch is recorded again with
	            		// NON_INSTALLABLE_PATCH_TYPE as its error.
	            		addToPatchList(revokeList, currentPatchInstance, NON_INSTALLABLE_PATCH_TYPE);
	            		dispatchFailedEvent(PatchProLog.createMessage(4, 
            					               NON_INSTALLABLE_PATCH_TYPE + " " + currInstanceID));
		        		log.println(this,4,
	                                "Not install this patch: " +
	                                currInstanceID+
	                                ": "+
	                                NON_INSTALLABLE_PATCH_TYPE);
	            }
	            
	            // Installed, failed and skipped patches all count here, and each one sends a
	            // progress event.
	            numberOfPatchesProcessed++;
				dispatchProgressEvent();
		}
		String patchId;
		File copyMe = null;
		File pFile = null;
		// The copy buffer holds 16384 bytes and is shared by both copy loops below.
		byte ioBuffer[] = new byte[4096 * 4];
		FileInputStream  src = null;
		FileOutputStream dest = null;
		int cc;
		    
		log.println(this,7,"PatchBundleInstaller: "+"Done with installing all patches.");
		// One extra progress event is sent after the loop, so listeners read the final percentage
		// even when the last patch was skipped by the catch above.
		dispatchProgressEvent();
		
	    // Sequestering runs only for a non-null directory with a non-empty path, which is never
	    // the case through the four-argument install.
	    if ((sequesterDir != null) && 
	        (!sequesterDir.getPath().equals(""))) {
	    	
			// The paths are compared as plain strings, so two different spellings of the same
			// directory count as different and the files are copied onto themselves.
			if (!sequesterDir.getPath().equals(sourceDir.getPath())) {
				// only if sequester dir is different than the source dir,
				// otherwise patches and summary files are left in place
	    		
				if (!sequesterDir.exists()){
					sequesterDir.mkdirs();
				}
				
				// Copy all failed patches to sequester dir		
				//
				for (i = 0; i < revokeList.size(); i++) {
					try {
						// A patch ID that cannot be read is skipped without stopping the other
						// copies.
						patchId = (revokeList.getPatchAt(i).getPatchID()).getPatchID();
					}catch(com.sun.patchpro.patch.NoSuchPatchException npe){
						log.printStackTrace(this,2,npe);
						continue;
					}
					// The bundle jar is expected at sourceDir/<patchId>.jar. Failed patches that
					// came from tar or zip archives have no such file, and the exists check below
					// skips them.
					copyMe = new File(sourceDir.getPath() + File.separator + patchId + ".jar");
					
					if (copyMe.exists()){
						try{
						    File sequesteredFile = new File(sequesterDir.getPath() + File.separator + 
						                                    patchId + ".jar");
							
							// createNewFile is only a precondition here. FileOutputStream
							// truncates an existing file anyway, so an older sequestered jar is
							// overwritten.
							if (!sequesteredFile.exists())
								sequesteredFile.createNewFile();
							
							src = new FileInputStream(copyMe.getPath());
							dest = new FileOutputStream(sequesteredFile.getPath());
							cc = 0;
							
							// read returns -1 at end of stream. Each block writes only the cc
							// bytes actually read, so a final short block does not copy stale
							// buffer contents.
							while ((cc = src.read(ioBuffer,0,ioBuffer.length)) != -1){
								dest.write(ioBuffer,0,cc);
							}
							
							src.close();
							dest.close();
						}catch (java.io.IOException ie){
							log.printStackTrace(this,2,ie);
							continue;
						}catch (Exception e){
							log.printStackTrace(this,2,e);
							continue;
						}
						
						// The source jar is removed only after the copy succeeded, because either
						// catch above continues first. A failed purge leaves the jar in place, and
						// the message then says "copied" instead of "moved".
						boolean purged = purgeFile(copyMe);
						if (purged)
					    		System.out.println(copyMe.getPath() + " " + msgcat.getMessage("PatchBundleInstaller.moved", "has been moved to") + " " + sequesterDir.getPath());
					    	else
					        	System.out.println(copyMe.getPath() + " " + msgcat.getMessage("PatchBundleInstaller.copied", "has been copied to") + " " + sequesterDir.getPath());		
					}
			    	
				}
					
		    	// Purge the extracted structures of all failed patches
		    	// from the source dir
		    	//
				for (i = 0; i < revokeList.size(); i++) {
					try {	
						// The extracted tree at sourceDir/<patchId> is removed for every failed
						// patch, whether or not it had a jar to sequester.
						patchId = (revokeList.getPatchAt(i).getPatchID()).getPatchID();
					}catch(com.sun.patchpro.patch.NoSuchPatchException npe){
						log.printStackTrace(this,2,npe);
						continue;
					}
		    		File temp = new File(sourceDir.getPath() + File.separator + patchId);
		    		if (!smpatch)
		    			System.out.println(msgcat.getMessage("PatchBundleInstaller.purging", "Purging") + " " + temp.getPath());
					purgeFile(temp);
				}  
				
				// Purge the extracted patch structure in the source dir
				//
				for (i = 0; i < patches.size(); i++) {
					try {
						// Extracted trees are also removed for every patch that was extracted,
						// including the installed ones. After this step sourceDir keeps no
						// unpacked patch directories.
						patchId = (patches.getPatchAt(i).getPatchID()).getPatchID();
					}catch(com.sun.patchpro.patch.NoSuchPatchException npe){
						log.printStackTrace(this,2,npe);
						continue;
					}
		    		pFile = new File(sourceDir.getPath() + File.separator + patchId);
		    		System.out.println(msgcat.getMessage("PatchBundleInstaller.purging", "Purging ") + " " + pFile.getPath());
					purgeFile(pFile);
				}          		
		    
				// Copy the "download summary file" to sequester dir 
				//
				pFile = null;
		        File tmpFile = null;
		        // listFiles returns null when the path is not a readable directory. That case is
		        // logged and the summary copy is skipped.
		        File[] files = sourceDir.listFiles();
		        String filename = null;
				String fileAbsPathname = null;
				if (files == null) {
					log.println(this, 4, "No download summary file to be sequestered.");
				} else {
					for (i = 0; i<files.length; i++) {
						filename = files[i].getName();
						fileAbsPathname = files[i].getPath();
						// A file is matched if its name contains "patchpro_dnld_" anywhere, not
						// only as a prefix. Each matching file is copied and then purged, in the
						// same way as the jars above.
						if (filename.indexOf("patchpro_dnld_") != -1) {
							pFile = new File(fileAbsPathname);
					    		if (pFile.exists()){
							    	try{
								    tmpFile = new File(sequesterDir.getPath() + File.separator + filename);
									
									if (!tmpFile.exists())
										tmpFile.createNewFile();
									
									src = new FileInputStream(pFile.getPath());
									dest = new FileOutputStream(tmpFile.getPath());
									cc = 0;
									
									while ((cc = src.read(ioBuffer, 0, ioBuffer.length)) != -1){
										dest.write(ioBuffer, 0, cc);
									}
									
									src.close();
									dest.close();
								}catch (java.io.IOException ie){
									log.printStackTrace(this,2,ie);
									continue;
								}catch (Exception e){
									log.printStackTrace(this,2,e);
									continue;
								}
						
								boolean purged = purgeFile(pFile);
								if (purged)
							    		System.out.println(pFile.getPath() + " " + msgcat.getMessage("PatchBundleInstaller.moved", "has been moved to") + " " + tmpFile.getPath());
							    	else
							        	System.out.println(pFile.getPath() + " " + msgcat.getMessage("PatchBundleInstaller.copied", "has been copied to") + " " + tmpFile.getPath());
					    		}
						}
				    }
	        }
		}
		}
		
		// The done event is sent only on the path that reaches here. Every early return above ends
		// with a failure event instead.
		dispatchDoneEvent();
		// The list returned is the instance's revokeList, which holds failures from every call
		// made on this instance.
		return revokeList;
	}
	

	/**
	 * Returns the live vector rather than a copy, so it reflects exceptions added by later install
	 * calls.
	 */
	public Collection getPatchProExceptions(){
		return exceptionRepository;
	}
	
    /**
     * The result is the processed count over the count to install, times 100, truncated toward
     * zero. For example, 1 of 3 gives 33.33, which becomes 33. Before any install, or when no
     * patches were extracted, the count to install is 0 and the result is 100.
     */
    public Percentage installProgress() {
		float percentFloat = (float)100.0;
		
    		if (numberOfPatchesToInstall != 0) {
    		
			percentFloat = 
			    		(((float) numberOfPatchesProcessed / (float) numberOfPatchesToInstall) *
			     		 (float)100.0);
		}
	    
		Percentage percent;
		try {
		    percent = new Percentage((int)percentFloat);
		} catch (Exception e) {
		    // This should never happen as percentFloat will always be in the 
		    // range 0 to 100.
		    log.println(this,
				4,
				"PatchBundleInstaller.getPatchInstallProgress(): Unable to create a Percentage from " + 
				percentFloat +
				".");
		    // If the Percentage constructor rejects the value, the method falls back to 100, so
		    // callers always receive a Percentage object.
		    percent = new Percentage((int)100.0);
		}
		
	return percent;
    }



    // Begin private functions

    private void dispatchProgressEvent() {
		InstallPatchEvent event = null;

		// Each listener receives its own new event that refers to this installer. Listeners can
		// call installProgress on it to read the current percentage.
		synchronized(listeners) {
		    for (int i = 0; i < listeners.size(); i++) {
				((InstallPatchListener) listeners.elementAt(i)).installPatchProgress(new InstallPatchEvent(this));
		    }
		}
    }


    private void dispatchDoneEvent() {
		InstallPatchEvent event = null;

		// Sent once, at the end of a call that got past extraction.
		synchronized(listeners) {
		    for (int i = 0; i < listeners.size(); i++) {
				((InstallPatchListener) listeners.elementAt(i)).installPatchDone(new InstallPatchEvent(this));
		    }
		}
    }


    private void dispatchFailedEvent(String extraInfo) {
		InstallPatchEvent event = null;

		// extraInfo is the preformatted message from PatchProLog.createMessage, carried to
		// listeners inside each event.
		synchronized(listeners) {
		    for (int i = 0; i < listeners.size(); i++) {
				((InstallPatchListener) listeners.elementAt(i)).installPatchFailed(new InstallPatchEvent(this, extraInfo));
		    }
		}
    }

    
    
    /**
     * The Patch is wrapped in a new IPatch carrying the error text, so the same patch can appear
     * more than once in a list, each time with a different error.
     */
    private void addToPatchList(PatchListImpl patchList, Patch patch, String errString){
    		IPatch newPatch = new IPatch(patch);
    		newPatch.setError(errString);
    		patchList.addIPatch(newPatch);
    		log.println(this,7,"Added patch "+patch.getPatchID().getPatchID()+" to the list. ErrString: "+errString);
    }
    
    /**
     * The requirements are taken from the patch's "Requires:" text. The method returns false if
     * the patch info is missing, if the text cannot be interpreted, or if any required ID is
     * already in revokeList.
     */
    private boolean checkPatchDependencies(HostSpecificInterpreter hsi, Patch patchInstance) {
    	
	    // Check whether any patch that is specified in the "Requires:"
	    // field of the patch has been revoked. If so, the patch must
	    // not be installed
	    //
		log.println(this, 7, "Checking patch dependencies for: " + patchInstance.getPatchID().getPatchID());
	
		// A patch without info is treated as having unmet requirements, so install rejects it
		// rather than guessing.
		PatchInfo patchInfo = patchInstance.getPatchInfo();
		// there should be a PatchInfo object
		//
		if (patchInfo == null) {
			log.println(this, 3,
			    		     patchInstance.getPatchID().getPatchID() +
			    		     ": " +
						 INTERNAL_SYSTEM_DATA_NOT_VALID +
			    		     ": " +
						 "patchInfo is null");
			return false;
	    }
    	
		// Check for requirement
		//
	    String patchTag;
	    String tokenList[];
	    String requires = patchInfo.getRequires();
		
		// Text without "(" is treated as a plain list of patch IDs separated by whitespace. For
		// example, "111111-01 222222-03" gives two tokens, and an empty string gives none, which
		// passes the check.
		if (requires.indexOf("(") == -1) 
			{
			// the string contains no cookies, just parse out the patch IDs
			//
			StringTokenizer st = new StringTokenizer(requires);
			tokenList = new String[st.countTokens()];
			for (int tokenListIndex = 0; tokenListIndex < tokenList.length; tokenListIndex++)
				{
				tokenList[tokenListIndex] = st.nextToken();
				}
			}
		else
			{
			try
				{
				// Text with parentheses goes to the host interpreter, which resolves it into a
				// list of patch IDs against the host. A parse error rejects the patch.
				tokenList = hsi.getPatchList(requires);
				}
			catch (ParseError pe)
				{
				// interpreter error here -- return false
				//
				log.printStackTrace(this, 3, pe);
				return false;
				}
			}
		

		// The ID strings are matched exactly against revokeList. A required revision that is not
		// in the list, including one that was never part of this bundle, does not block the patch.
		for (int index = 0; index < tokenList.length; index++){
			patchTag = tokenList[index];
				// Determine if a patch with the patch tag has been revoked
				if (revokeList.getIPatchByIDString(patchTag) != null) {
					log.println(this, 4,
						    	patchInstance.getPatchID().getPatchID() +
						    	": " +
						    	REQUIRED_PATCH_REVOKED +
						    	" " +
						    	patchTag);
					return false;
				}
		}
				
		return true;
    }

    
    /**
     * This path unpacks without authentication. It first unpacks patchesBundle.tar in sourceDir,
     * then unpacks each patch from <patchId>.tar.Z, or from <patchId>.zip if that fails.
     */
    private PatchList extractPatchBundle2(PatchList patchBundle, PatchListImpl failedPatches){
    	
    	Patch currentPatchInstance = null;
    	SunOSTarFileHandler tarfilehandler = new SunOSTarFileHandler();
    	SunOSZipFileHandler zipfilehandler = new SunOSZipFileHandler();
    	int i;
    	
    	PatchListImpl extractedPatches = new PatchListImpl();
		
   		try {
   			// If the outer archive fails, every patch in the bundle is recorded as failed and an
   			// empty list is returned. install then reports an extraction exception and returns
   			// early.
   			tarfilehandler.extract(sourceDir.getPath(), sourceDir.getPath(),"patchesBundle.tar",false);
   			for (i = 0; i < patchBundle.size(); i++) {
   				try {
   					currentPatchInstance = patchBundle.getPatchAt(i);
   				}catch(com.sun.patchpro.patch.NoSuchPatchException npe){
   					log.printStackTrace(this,2,npe);
   					continue;
   				}
				
   				String patchId = currentPatchInstance.getPatchID().getPatchID();
   				try{
	   				// Failures of single patches are caught here, so they never reach the outer
	   				// catch and never abort the other patches.
	   				tarfilehandler.extract(sourceDir.getPath(), sourceDir.getPath(), patchId+".tar.Z",true);
	   				addToPatchList(extractedPatches, currentPatchInstance, "");
	   			}catch (TarFileHandlerFailedException e){
	   				// unable to extract the patch; try the zip form instead
	   				//
	   				log.printStackTrace(this, 0, e);
					try {
						// The zip form is tried only after the compressed tar form failed for this
						// patch.
						zipfilehandler.extract(sourceDir.getPath(), sourceDir.getPath(), patchId+".zip");
						addToPatchList(extractedPatches, currentPatchInstance, "");
					}catch (ZipFileHandlerFailedException ee){
						log.printStackTrace(this, 0, ee);
						// A patch that fails both forms is recorded with an empty error text.
						addToPatchList(failedPatches, currentPatchInstance, "");
					}
	   			}
   			}
   		}catch(TarFileHandlerFailedException te){
   			log.printStackTrace(this, 0, te);
   			// This loop runs only when the outer archive could not be unpacked, so no patch was
   			// extracted.
   			for (i=0; i < patchBundle.size(); i++){
   				try {
   					currentPatchInstance = patchBundle.getPatchAt(i);
   				}catch(com.sun.patchpro.patch.NoSuchPatchException npe){
   					log.printStackTrace(this,2,npe);
   					continue;
   				}
				
   				addToPatchList(failedPatches, currentPatchInstance, "");
   			}
   			return extractedPatches;
   		}
   		
   		return extractedPatches;
    }
    
    /**
     * This path checks and unpacks each <patchId>.jar found in sourceDir. Patches that fail
     * validation or unpacking go to failedPatches with an empty error text, and the rest are
     * returned in bundle order.
     */
    private PatchList extractPatchBundle(PatchList patchBundle, boolean validate, PatchListImpl failedPatches){
    	
    	Patch currentPatchInstance = null;
    	String parent = "";
		
		PatchListImpl extractedPatches = new PatchListImpl();

    	String patchId = "";
    	SunOSJarFileHandler jarfilehandler = new SunOSJarFileHandler();
    	int i;
    
    	for (i = 0; i < patchBundle.size(); i++) {
    		try{
    			currentPatchInstance = patchBundle.getPatchAt(i);
    		}catch(com.sun.patchpro.patch.NoSuchPatchException npe){
    			log.printStackTrace(this,2,npe);
    			continue;
    		}
    		    		
    		patchId = currentPatchInstance.getPatchID().getPatchID();
    		// parent is the extensionless path sourceDir/<patchId>. The .jar suffix is added for
    		// validation, and the same name is used for extraction.
    		parent = sourceDir.getPath() + File.separator + patchId;
	    
			if (validate){
    			// Validation comes before extraction, so a jar whose signature check fails is
    			// never unpacked into sourceDir.
    			if (!validatePatchBundle(parent + ".jar")){
    				log.println(this,1,patchId+" validation failed.");
    				addToPatchList(failedPatches, currentPatchInstance, "");
    				continue;
    			}
			}
    		
    		try{    		
	    		// The jar is unpacked into sourceDir itself, which is where install later looks
	    		// for installPatch's sources and where sequestering purges sourceDir/<patchId>.
	    		jarfilehandler.extract(sourceDir.getPath(), sourceDir.getPath(), patchId+".jar");
	    		addToPatchList(extractedPatches, currentPatchInstance, "");
	    		log.println(this,7,patchId+" has been extracted.");
    		}catch (JarFileHandlerFailedException e){
    			log.println(this,0,"extractPatchBundle caught JarFileHandlerFailedException: "+e.toString());
    			addToPatchList(failedPatches, currentPatchInstance, "");
    		}
    	}
    	
    	return extractedPatches;
    }
    
    /**
     * Returns true only when validationUtil exists and validateJarFile throws none of the four
     * caught exceptions. Each caught case logs the detail and sends a severity 3 failure event
     * without the detail.
     */
    private boolean validatePatchBundle(String bundleAbsPathname) {
		boolean isValidatedOK = true;

		// With authentication on, a successfully built instance always has a validator. A null
		// validator fails every jar, so nothing passes unchecked.
		if (validationUtil != null) {
  			try {
  			    validationUtil.validateJarFile(bundleAbsPathname);
  			} catch (ManifestFileNotFoundException e) {
  			    isValidatedOK = false;
  	    		String errString = FAILED_TO_VALIDATE_SIGNATURE +
											   " for: " +
                                                bundleAbsPathname +
											   ": " +
                                                e.getMessage();
  	    		log.println(this, 3, errString);
				dispatchFailedEvent(PatchProLog.createMessage(
      	        		  		3, FAILED_TO_VALIDATE_SIGNATURE + " for: " + bundleAbsPathname));
  			} catch (SignatureCheckFailedException e) {
  			    isValidatedOK = false;
  	    		String errString = FAILED_TO_VALIDATE_SIGNATURE +
											   " for: " +
                                                bundleAbsPathname +
											   ": " +
                                                e.getMessage();
  	    		log.println(this, 3, errString);
				dispatchFailedEvent(PatchProLog.createMessage(
							3, FAILED_TO_VALIDATE_SIGNATURE + " for: " + bundleAbsPathname));
  			} catch (NotSignedByKnownCertificateException e) {
  			    isValidatedOK = false;
  	    		String errString = FAILED_TO_VALIDATE_SIGNATURE +
											   " for: " +
                                                bundleAbsPathname +
											   ": " +
                                                e.getMessage();
  	    		log.println(this, 3, errString);
				dispatchFailedEvent(PatchProLog.createMessage(
							3, FAILED_TO_VALIDATE_SIGNATURE + " for: " + bundleAbsPathname));
  			} catch (SignatureValidationException e) {
  			    isValidatedOK = false;
  	    		String errString = FAILED_TO_VALIDATE_SIGNATURE +
											   " for: " +
                                                bundleAbsPathname +
											   ": " +
                                                e.getMessage();
  	    		log.println(this, 3, errString);
				dispatchFailedEvent(PatchProLog.createMessage(
							3, FAILED_TO_VALIDATE_SIGNATURE + " for: " + bundleAbsPathname));
  			}

		} else {
  	    	// This branch returns before the debug output below, so nothing is printed for it even
  	    	// in debug mode.
  	    	String errString = FAILED_TO_CREATE_VALIDATION_UTIL;
  	    	log.println(this, 3, errString);
			dispatchFailedEvent(PatchProLog.createMessage(
						3, FAILED_TO_CREATE_VALIDATION_UTIL));
			return false;
		}

		// In debug mode the result of each validation is echoed to standard output using localized
		// messages.
		if (debug) {
        		System.out.println("");
			if (isValidatedOK) {
			    System.out.println(bundleAbsPathname + " " + msgcat.getMessage("PatchBundleInstaller.validated", "has been validated."));
			} else {
			    System.out.println(bundleAbsPathname + " " + msgcat.getMessage("PatchBundleInstaller.notValidated", "cannot be validated."));
				System.out.print("\n\n");
	    	}
		}
	    	
		return (isValidatedOK);
    }
	
    
    /**
     * Returns false as soon as one entry of what is missing from in. An empty what passes, but
     * install also requires found, so a patch with no true flag is still rejected.
     */
    private boolean allPatchTypesAreAllowed(Vector what, Vector in) {
    	for (int i = 0; i < what.size(); i++) {
    		if (!in.contains(what.elementAt(i))){
    			return false;
    		}
    	}
			
		return true;
    }
	
	
    /**
     * Deletes a file or a directory tree and returns false if any part could not be removed. When
     * os.name is exactly "SunOS" it runs rm -rf and uses only the exit status. Otherwise it
     * recurses with File.delete.
     */
    private boolean purgeFile(File patchSite){
    		boolean purged = true;
        
    		// The rm command is passed as an argument array rather than as one string, so a path
    		// with spaces stays a single argument.
    		if (System.getProperty("os.name").compareTo("SunOS") == 0) {
                Runtime r = Runtime.getRuntime();
	        	
                String[] cmd = new String[3];
                cmd[0] = "/usr/bin/rm";
                cmd[1] = "-rf";
                cmd[2] = patchSite.getPath();
                Process p = null;
                try {
                    p = r.exec(cmd);
                } catch (IOException ie) {
                	log.printStackTrace(this, 4, ie);
                	return false;
                }
            
                try {
                    int cc;
                    // waitFor blocks until rm exits. Any nonzero exit status is treated as a
                    // failed purge.
                    if((cc = p.waitFor()) != 0) {
                        if (debug) {
                            System.out.println("DEBUG: Remove failed - cc: " + cc); 
                        }
                	    return false;
                    }
                } catch (InterruptedException se) {
                	log.printStackTrace(this, 4, se);
                	return false;
                }
    		 
                return true;
            }
    	
    		// Directory contents are deleted depth first, because File.delete removes only empty
    		// directories.
    		if (patchSite.isDirectory()){
                    File[]  list = patchSite.listFiles();
                    for (int i=0; i<list.length; i++){
	                    if (!purgeFile(list[i]))
	                    		purged = false;
                    }
		}

		// A failure deep in the tree leaves purged false, but deletion goes on for the remaining
		// entries.
		if (!patchSite.delete())
			purged = false;

		return purged;
    }


    /**
     * Maps the reason code of a PatchInstallFailedException to an error text on revokeList and to
     * one user-facing exception in exceptionRepository. For example, code 18 records
     * PATCHADD_NOT_ENOUGH_SPACE and an InsufficientFileSystemSpaceException.
     */
    private void recordInstallFailedException(InstallFailedException ie, Patch pInstance){
    		int rCode;
    		String errString;
    		    		
    		if (ie instanceof PatchInstallFailedException){
    			rCode = ((PatchInstallFailedException)ie).getReasonCode();    			
    		}else{
				// Any other InstallFailedException returns here without recording anything, so the
				// caller's log and event are the only trace of it.
				return;
    		}
    		
    		// Codes 2, 3, 18 and 9 each have their own exception type. Every other code, including
    		// 0, falls to the default branch.
    		switch(rCode){
    			case 2:
    				errString = PATCHADD_PATCH_ALREADY_APPLIED;
    				addToPatchList(revokeList, pInstance, errString);
    				DuplicatePatchException dpEx = new DuplicatePatchException(
						"DuplicatePatchException",
						"DuplicatePatchException.MESSAGE",
						"DuplicatePatchException.REMEDY",
						3);
					if (!exceptionRepository.contains(dpEx)){
	    				exceptionRepository.add(dpEx);
					}
					break;
    			case 3:
    				errString = PATCHADD_NON_ROOT_UID;
					addToPatchList(revokeList, pInstance, errString);
					NonRootUserException ntEx = new NonRootUserException(
						"NonRootUserException",
						"NonRootUserException.MESSAGE",
						"NonRootUserException.REMEDY",
						3);
					if (!exceptionRepository.contains(ntEx)){
	    				exceptionRepository.add(ntEx);
					}
					break;
    			case 18:
    				errString = PATCHADD_NOT_ENOUGH_SPACE;
					addToPatchList(revokeList, pInstance, errString);
					InsufficientFileSystemSpaceException uspEx = new InsufficientFileSystemSpaceException(
						"InsufficientFileSystemSpaceException",
						"InsufficientFileSystemSpaceException.MESSAGE",
						"InsufficientFileSystemSpaceException.REMEDY",
						3);
					if (!exceptionRepository.contains(uspEx)){
	    				exceptionRepository.add(uspEx);
					}
					break;
    			case 9:
    				errString = PATCHADD_PKGADD_NOT_FOUND;
					addToPatchList(revokeList, pInstance, errString);
					SunOSPkgaddAccessException pkgEx = new SunOSPkgaddAccessException(
						"SunOSPkgaddAccessException",
						"SunOSPkgaddAccessException.MESSAGE",
						"SunOSPkgaddAccessException.REMEDY",
						3);
					if (!exceptionRepository.contains(pkgEx)){
	    				exceptionRepository.add(pkgEx);
					}
					break;
    			default:
    				errString = FAIL_TO_INSTALL;
					addToPatchList(revokeList, pInstance, errString);
					PatchInstallException piEx;
					// smpatch holds the value read for the patch that just failed, because install
					// refreshes the field before it calls installPatch.
					if (smpatch)
						piEx = new PatchInstallException(
							"PatchInstallException",
							"PatchInstallException.SMPATCH_MESSAGE",
							"PatchInstallException.SMPATCH_REMEDY",
							3);
		            else
						piEx = new PatchInstallException(
							"PatchInstallException",
							"PatchInstallException.MESSAGE",
							"PatchInstallException.REMEDY",
							3);
					
					if (!exceptionRepository.contains(piEx)){
	    				exceptionRepository.add(piEx);
					}
					break;									
    		}
    		    		
    }
    
    // End private functions
}
