package com.sun.patchpro.manipulators;

import com.sun.patchpro.host.Host;
import com.sun.patchpro.patch.Patch;
import com.sun.patchpro.patch.PatchID;
import com.sun.patchpro.patch.PatchProperties;
import com.sun.patchpro.security.NoKeystorePresentException;
import com.sun.patchpro.security.NoSigningCertException;
import com.sun.patchpro.security.SignatureValidationUtil;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;

/**
 * This Manipulator feathures the patchadd utilities provided by Sun 
 * for use on SunOS systems. It will identify patchadd's output through 
 * stdout and stderr and act accordingly through use of the 
 * SunOSSunPatchInstaller object. Removal of patchadd/patchrm  installed
 * patches is done using the SunOSSunPatchRemover object.
 */
public class SunOSSunPatchManipulator extends Manipulator {
	
	/**
     * Creates a null instance.
     * 
     * @throws NoSuchImageException to indicate that the patch image file could
     *                              not be accessed.
     *                              
     * @throws NoKeystorePresentException To indicate keystore could not be 
     *                                    loaded.
     */
	public SunOSSunPatchManipulator() 
	throws NoSuchImageException, NoKeystorePresentException, NoSigningCertException
    {
		// Creates an instance with no patch attached.
		super();
    }
	
    /**
     * Creates an instance that will do work for the patch image managed by
     * the Patch referred to.
     * 
     * @throws NoSuchImageException to indicate that the patch image file could
     *                              not be accessed.
     *                              
     * @throws NoKeystorePresentException To indicate keystore could not be 
     *                                    loaded.
     */
	public SunOSSunPatchManipulator(Patch patch, Host host, SignatureValidationUtil signatureUtil)
	throws NoSuchImageException, NoKeystorePresentException, NoSigningCertException 
    {
        // Passes a null Enumeration to the superclass.
        super(patch, host, (Enumeration) null, signatureUtil);
	}
	
    /**
     * Gets the object that will do the installing.
     * 
     * @throws InstallFailedException when the manipulator fails to provide 
     *                                an installer.                                 
     */
	public Installable getInstaller() throws InstallFailedException {
		return new SunOSSunPatchInstaller(this,properties);	
	}
	
    /**
     * Gets the object that will verify the installation.
     * 
     * @throws VerifyFailedException when the manipulator fails to provide a
     *                               verifier.
     */
	public Verifiable getVerifier() throws VerifyFailedException {
        // Verification is not supported, so callers always get this exception.
        throw new VerifyFailedException("This Manipulator can't verify.");
	}
	
	/**
     * Moves the patch image into the sequester directory.
     * 
     * @throws CannotDeferException when the defer could not be done.
     */
	public void defer() throws CannotDeferException {
       // sequesterDirString starts as null, so the property lookup below always runs, with the
       // default path used when the property is unset.
       String		sequesterDirString = null;

        Object  	sq = null;

        if (sequesterDirString == null) {
            // If none, use the default
            sequesterDirString =
		properties.getProperty("patchpro.patch.sequester.directory",
				       "/var/spool/pkg/patchproSequester");
        }

        File	sequesterDirFile = new File(sequesterDirString);
	
		// The message is printed only when smpatch is false.
		if (!smpatch)
			System.out.println(msgcat.getMessage("PatchBundleInstaller.defering", "Defering") + " " +
		                   currentImage.getPath());
	
		try {
            // The image keeps its file name inside the sequester directory. IOException is
            // rewrapped with only its message, so the cause is lost.
            move(new File(sequesterDirFile, currentImage.getName()));
        } catch (IOException ex) {
            throw new CannotDeferException(ex.getMessage());
        }
    }

	/**
     * Gets the object that will do the removing.
     * 
     * @throws RemoveFailedException when the manipulator fails to provide 
     *                               a remover.                                 
     */
	public Removable getRemover() throws RemoveFailedException {
        return new SunOSSunPatchRemover(this,properties);
	}
	
    
    /**
     * Gets the recommended install strategy for the patch referred to in an 
     * object of this class, given the parameters that do not change from one
     * install attempt to the next.
     * 
     * @param  interactive <code>true</code> if the install is to be
     *                     interactive; <code>false</code> otherwise.
     * @return An <code>int</code> representing the install strategy.
     */
	public int getStrategy(boolean interactive) {
		
        PatchProperties patchProps = activePatch.getPatchInfo().getProperties();	

		int temp;
		
		// Set Install Type
	  	if(interactive){
	  		temp = 4;
	  	}else{
	  		temp = 3;
	  	}	
        
        // When policy does not allow install at all, the initial 4 or 3 is returned.
        if(properties.installIsAllowed(interactive)) {
        	temp = 1;
        	if (mustFail(interactive, patchProps)) {
        		// The dependencies have already been checked so this is some other reason
        		temp = 4;
        	} else if(interactive){
				//PatchPolicy firstpass for interactive/automatic
  				
				if(patchProps.isDiscontinued() && !properties.mayDiscontinued(interactive)){
					temp = 4;                                                            
				}else if(patchProps.isPointpatch() && !properties.mayPointpatch(interactive)){
					temp = 4;
				}else if(patchProps.isObsolete() && !properties.mayObsolete(interactive)){
					temp = 4;
				}else if(patchProps.isInteractive() && !properties.mayInteractive(interactive)){
					temp = 4;
				}else if(patchProps.isSingleuser() && !properties.maySingleuser(interactive)){
					temp = 4;
				}else if(patchProps.isRebootimmediate() && 
						!properties.mayRebootimmediate(interactive)){
					temp = 4;
				}else if(patchProps.isReconfigimmediate() && 
						!properties.mayReconfigimmediate(interactive)){
					temp = 4;
				}else if(patchProps.isRebootafter() && !properties.mayRebootafter(interactive)){
					temp = 4;
				}else if(patchProps.isReconfigafter() && !properties.mayReconfigafter(interactive)){
					temp = 4;
				}else if (patchProps.isNonstandard()) {
                    temp = 4;
				}
			} else if (!rebootIsPossible()) {
				// reboot not possible
				if(patchProps.isSingleuser() && !properties.maySingleuser(interactive)) {
					temp = 3;
				} else if(patchProps.isRebootafter() && !properties.mayRebootafter(interactive)) {
					temp = 3;
				} else if(patchProps.isReconfigafter() && !properties.mayReconfigafter(interactive)) {
					temp = 3;
				} else if(patchProps.isRebootimmediate() ||
					  	  patchProps.isReconfigimmediate() ||
					  	  patchProps.isNonstandard() ||
					  	  patchProps.isInteractive()) {
					temp = 3;
				}
			} else {
				//reboot is possible
				if (patchProps.isInteractive()) {
					if (properties.mayInteractive(interactive))
						temp = 2;
					else
						temp = 3;
				} else if(patchProps.isSingleuser()) {
					if (properties.maySingleuser(interactive))
						temp = 2;
					else
						temp = 3;
				} else if(patchProps.isRebootafter()) {
					if (properties.mayRebootafter(interactive))
						temp = 2;
					else
						temp = 3;
				} else if(patchProps.isReconfigafter()) {
					if(properties.mayReconfigafter(interactive))
						temp = 2;
					else
						temp = 3;
				} else if(patchProps.isRebootimmediate()) {
					if(properties.mayRebootimmediate(interactive))
						temp = 2;
					else
						temp = 3;
				} else if(patchProps.isReconfigimmediate()) {
					if(properties.mayReconfigimmediate(interactive))
						temp = 2;
					else
						temp = 3;
				} else if(patchProps.isNonstandard()) {
					temp = 3;
				}
			}
        }
		if (debug) {
			System.out.println("getStrategy() returns " + temp);
		}
		log.println(this, 7, "getStrategy() returns " + temp);
        return temp;
	}
		
  	/**
  	 * Returns 10 for any non-interactive call. In interactive mode it returns 5 for removable, 6
  	 * for not installed, 8 for no remover, and 9 for forbidden by policy, with problem and remedy
  	 * messages set. It returns 10 when the patch is blocked.
  	 */
  	public int getRemoveStrategy(boolean interactive) {
      PatchProperties patchProps = activePatch.getPatchInfo().getProperties();	
      PatchID patchID = activePatch.getPatchID();

      Removable scriptRemover = null;
      try{
          // A remover that cannot be constructed leaves scriptRemover null, which yields strategy
          // 8 when the patch is installed.
          scriptRemover = getRemover();
      }catch(RemoveFailedException rmvFailex){
          // This may theoretically occur when the constructor for
          // SunOSSunPatchRemover fails.
          log.println(this, 1,
		      "There is no appropriate Remover Object.");
	  log.printStackTrace(this, 7, rmvFailex);
      }

      int install_strategy = 10;

      // Only interactive removal is evaluated further
      if (interactive) {
            install_strategy = 5;

            // Checked first, so a patch that is not installed gives 6 even when policy would
            // forbid its removal.
            if (!targetHost.hasExactPatchID(patchID)) {
                // The patch is not installed.
                install_strategy = 6;
            } else if (scriptRemover == null) {
                // no procedure for removing this patch
                install_strategy = 8;
                problemMessage = msgcat.getMessage("Removerfault.MESSAGE",
			"there is no procedure for removing this patch.");
            } else if (patchProps.isRebootimmediate() && 
                       ! properties.mayRebootimmediate(interactive)) {
                // policy forbids this removal
                install_strategy = 9;
                problemMessage = msgcat.getMessage(
				"Forbidden.rebootimmediate.MESSAGE",
				"Policy forbids rebootimmediate patches to be removed in interactive mode.");
                remedyMessage = msgcat.getMessage(
				"Forbidden.rebootimmediate.REMEDY",
				"Update the patch policy to permit the removal of rebootimmediate patches in interactive mode");
            } else if (patchProps.isRebootafter() && 
                       ! properties.mayRebootafter(interactive)) {
                // policy forbids this removal
                install_strategy = 9;
                problemMessage = msgcat.getMessage(
					"Forbidden.rebootafter.MESSAGE",
					"Policy forbids rebootafter patches to be removed in interactive mode.");
                remedyMessage = msgcat.getMessage(
					"Forbidden.rebootafter.REMEDY",
					"Update the patch policy to permit the removal of rebootafter patches in interactive mode.");
            } else if (patchProps.isSingleuser() && 
                       ! properties.maySingleuser(interactive)) {
                // policy forbids this removal
                install_strategy = 9;
                problemMessage = msgcat.getMessage(
					"Forbidden.singleuser.MESSAGE",
					"Policy forbids singleuser patches to be removed in interactive mode.");
                remedyMessage = msgcat.getMessage(
					"Forbidden.singleuser.REMEDY",
					"Update the patch policy to permit the removal of singleuser patches in interactive mode.");
            } else if (patchProps.isReconfigimmediate() && 
                       ! properties.mayReconfigimmediate(interactive)) {
                // policy forbids this removal
                install_strategy = 9;
                problemMessage = msgcat.getMessage(
					"Forbidden.reconfigimmediate.MESSAGE",
					"Policy forbids reconfigimmediate patches to be removed in interactive mode.");
                remedyMessage = msgcat.getMessage(
					"Forbidden.reconfigimmediate.REMEDY",
					"Update the patch policy to permit the removal of reconfigimmediate patches in interactive mode.");
            } else if (patchProps.isReconfigafter() && 
                       ! properties.mayReconfigafter(interactive)) {
                // policy forbids this removal
                install_strategy = 9;
                problemMessage = msgcat.getMessage(
					"Forbidden.reconfigafter.MESSAGE",
					"Policy forbids reconfigafter patches to be removed in interactive mode.");
                remedyMessage = msgcat.getMessage(
					"Forbidden.reconfigafter.REMEDY",
					"Update the patch installation policy to permit the removal of reconfigafter patches in interactive mode.");
            } else if (patchProps.isInteractive() && 
                       ! properties.mayInteractive(interactive)) {
                // policy forbids this removal
                install_strategy = 9;
                problemMessage = msgcat.getMessage(
					"Forbidden.interactive.MESSAGE",
					"Policy forbids interactive patches to be removed in interactive mode.");
                remedyMessage = msgcat.getMessage(
					"Forbidden.interactive.REMEDY",
					"Update the patch installation policy to permit the removal of interactive patches in interactive mode.");
            } else if (patchProps.isNonstandard()) {
                // nonstandard patches can't be removed in interactive mode
                install_strategy = 9;
                problemMessage = msgcat.getMessage(
					"Forbidden.nonstandard.MESSAGE",
					"Policy forbids nonstandard patches to be removed in interactive mode.");
                remedyMessage = msgcat.getMessage(
					"Forbidden.nonstandard.REMEDY",
					"Update the patch installation policy to permit the removal of nonstandard patches in interactive mode.");
            } else if (patchIsBlocked()) {
                install_strategy = 10;
            }
    }
	
	if (debug) {
		System.out.println("getRemoveStrategy() returns " + install_strategy);
	}
		
	return(install_strategy);
  }

    /**
     * Reboot counts as possible only when reboot.allowed is exactly "true" and reboot.at.time is
     * set to something other than "0:00-0:00".
     */
    private boolean rebootIsPossible()
    {
	boolean reboot_is_possible = false;

	boolean reboot_allowed_bool = false;
	
	// An unset patchpro.control.reboot.allowed means no reboot.
	if("true".equals(properties.getProperty("patchpro.control.reboot.allowed")))
	    reboot_allowed_bool = true;

	boolean reboot_at_time_bool = false;
	String rebootAtTime = properties.getProperty("patchpro.control.reboot.at.time");
	if((rebootAtTime != null) && 
	   (rebootAtTime.compareTo("0:00-0:00") != 0))
	    reboot_at_time_bool = true;

	if(reboot_allowed_bool == true && reboot_at_time_bool == true) {
	    reboot_is_possible = true;
	}

	return reboot_is_possible;
    }
}
