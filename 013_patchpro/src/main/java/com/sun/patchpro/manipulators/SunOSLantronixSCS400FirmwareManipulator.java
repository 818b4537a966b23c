/*
 * Plugs the SCS400 firmware installer and remover into the manipulator framework, and turns patch
 * flags plus site policy into integer strategy codes. getStrategy and getRemoveStrategy both read
 * the active patch's PatchProperties and the inherited properties object. The install path also
 * consults the private helpers rebootIsPossible, permittedToRebootNow and mustFail. The removal
 * path builds a remover through getRemover and records problem and remedy text in inherited
 * fields. Each call to getInstaller or getRemover creates a new object bound to this manipulator,
 * and verification is refused outright.
 */
package com.sun.patchpro.manipulators;

import com.sun.patchpro.host.Host;
import com.sun.patchpro.patch.Patch;
import com.sun.patchpro.patch.PatchID;
import com.sun.patchpro.patch.PatchProperties;
import com.sun.patchpro.security.NoKeystorePresentException;
import com.sun.patchpro.security.NoSigningCertException;
import com.sun.patchpro.security.SignatureValidationUtil;

public class SunOSLantronixSCS400FirmwareManipulator extends Manipulator
{
    /**
     * Builds the manipulator with only the superclass defaults; no patch or host is passed in, so
     * nothing here sets activePatch or targetHost, which getStrategy and getRemoveStrategy read.
     */
    public SunOSLantronixSCS400FirmwareManipulator() throws NoSuchImageException, NoKeystorePresentException, NoSigningCertException
    {
    }
    
    public SunOSLantronixSCS400FirmwareManipulator( Patch p, Host h, SignatureValidationUtil s )
        throws NoSuchImageException, NoKeystorePresentException, NoSigningCertException
    {
        // Passes null as the third superclass argument, while the patch, host and signature
        // utility go through unchanged.
        super( p, h, null, s );
    }
    
    /**
     * A fresh installer is built on every call, bound to this manipulator and the shared
     * properties; a failure in its constructor surfaces as InstallFailedException.
     */
    public Installable getInstaller() throws InstallFailedException
    {
        return new SunOSLantronixSCS400FirmwareInstaller(this, properties);
    }
    
    public Verifiable getVerifier() throws VerifyFailedException
    {
        // Verification is never supported: every call throws, so callers can only install or
        // remove with this manipulator.
        throw new VerifyFailedException("This Manipulator can't verify.");
    }
    
    public Removable getRemover() throws RemoveFailedException
    {
        // Like getInstaller, this returns a new remover each time; getRemoveStrategy calls it just
        // to learn whether one can be built.
        return new SunOSLantronixSCS400FirmwareRemover(this,properties);
    }

    /**
     * Returns 1, 2, 3 or 4. The starting value, 4 when interactive and 3 otherwise, survives only
     * if policy disallows installation. Once installation is allowed the value becomes 1 and is
     * then downgraded: interactive runs go back to 4 on any blocking patch flag, and batch runs go
     * to 3 or 2 depending on reboot policy.
     */
    public int getStrategy( boolean interactive )
    {
    	PatchProperties pProps = activePatch.getPatchInfo().getProperties();

	int strategy;
        if (interactive)
	{
            strategy = 4;
        }
	else
	{
            strategy = 3;
        }
    
        // From here 1 is kept unless a check below downgrades it; for example, a non-interactive
        // run on a patch with no flags set returns 1.
        if ( properties.installIsAllowed(interactive) )
	{
            strategy = 1;
            // mustFail can only be true for non-interactive runs, so this branch yields 4 in batch
            // mode, unlike the other batch refusals, which yield 3.
            if ( mustFail(interactive, pProps) )
	    {
	        strategy = 4;
	    }
	    else
	    {
                if ( interactive )
		{
                    // Reboot flags block only when policy forbids them, but the flags tested after
                    // this (single-user, reconfig, interactive, nonstandard) block an interactive
                    // install regardless of policy.
                    if (pProps.isRebootimmediate() && !properties.mayRebootimmediate(interactive) )
		    {
                        strategy = 4;
                    }
		    else
		    {
                        if (pProps.isRebootafter() && !properties.mayRebootafter(interactive))
			{
                            strategy = 4;
                        }
			else {
                            if (pProps.isSingleuser()) {
				strategy = 4;
                            }
			    else {
                                if (pProps.isReconfigimmediate()) {
				    strategy = 4;
                                }
				else {
                                    if (pProps.isReconfigafter()) {
				        strategy = 4;
                                    }
				    else {
                                        if (pProps.isInteractive()) {
				            strategy = 4;
                                        }
				        else {
                                            if (pProps.isNonstandard()) {
				                strategy = 4;
                                            }
			                }
                                    }
			        }
                            }
		        }
		    }
                } else {
                    // When reboots are disallowed altogether, any one of the seven flags gives 3;
                    // with no flag set the value stays 1.
                    if ( !rebootIsPossible() ) {
                        if (pProps.isRebootafter()) {
		            strategy = 3;
                        }
			else {
                            if (pProps.isRebootimmediate()) {
			        strategy = 3;
                            }
			    else {
                                if (pProps.isReconfigimmediate()) {
				    strategy = 3;
                                }
				else {
                                    if (pProps.isReconfigafter()) {
				        strategy = 3;
                                    }
				    else	{
                                        if (pProps.isInteractive()) {
				            strategy = 3;
                                        }
				        else {
                                            if (pProps.isSingleuser()) {
				                strategy = 3;
                                            }
				            else {
                                                if (pProps.isNonstandard()) {
				                    strategy = 3;
                                                }
				            }
                                        }
				    }
                                }
			    }
                        }
                    }
		    else
		    {
		        // Reboots are possible here, so reboot flags are judged by policy: if the flag is
		        // allowed, the result is 2 unless permittedToRebootNow is true, in which case it
		        // stays 1; if it is forbidden, the result is 3. Example: rebootimmediate allowed
		        // with a reboot-at-time of 0:00-0:00 gives 2.
		        if ( pProps.isRebootimmediate() )
		        {
            		    if ( properties.mayRebootimmediate(interactive) )
			    {
            		        if(!permittedToRebootNow())
				    strategy = 2;
			    }
			    else
				    strategy = 3;
			 }
			 else
		       	 {
			    // A rebootimmediate patch never reaches this check or the reconfig and other flags
			    // below, so those are weighed only when rebootimmediate is unset.
			    if ( pProps.isRebootafter() )
		            {
            		    	if ( properties.mayRebootafter(interactive) )
			   	{
            		        	if(!permittedToRebootNow())
				    	strategy = 2;
			    	}
			    	else
				    	strategy = 3;
			    }
			    else
			    {
                                // Without reboot flags, any remaining flag still yields 3 in batch
                                // mode.
                                if (pProps.isReconfigimmediate()) {
				    strategy = 3;
                                }
				else {
                                    if (pProps.isReconfigafter()) {
				        strategy = 3;
                                    }
				    else {
                                        if (pProps.isInteractive()) {
				            strategy = 3;
                                        }
				        else {
                                            if (pProps.isSingleuser()) {
				                strategy = 3;
                                            }
				            else {
                                                if (pProps.isNonstandard()) {
				                    strategy = 3;
                                                }
				            }
			                }
                                    }
			        }
			    }	
		        }	
		    }
                }
            }		    
        }


        if (debug) {
            System.out.println("getStrategy() returns "+strategy);
        }
        return strategy;
    }

    /**
     * Returns 5, 6, 8, 9 or 10. Non-interactive calls always get 10. Interactive calls start at 5
     * and move to 6 when the host lacks this exact patch, to 8 when no remover can be built, to 9
     * at the first policy check that forbids a patch flag (setting problemMessage and
     * remedyMessage), or to 10 when the patch is blocked.
     */
    public int getRemoveStrategy( boolean interactive )
    {
        PatchProperties pProps = activePatch.getPatchInfo().getProperties();
        PatchID pProdID = activePatch.getPatchID();
        Removable remover = null;
        try
	{
            // A failure here is only logged; the resulting null remover is what selects strategy 8
            // below.
            remover = getRemover();
        }
	catch (RemoveFailedException e)
	{
            log.println(this, 1, "There is no appropriate Remover Object.");
            log.printStackTrace(this, 7, e);
        }
        int strategy = 10;
        if (interactive)
	{
            strategy = 5;
            if ( !targetHost.hasExactPatchID(pProdID) )
	    {
                strategy = 6;
            }
	    else {
                if (remover == null)
	        {
                    strategy = 8;
                    problemMessage = msgcat.getMessage("Removerfault.MESSAGE",
                            "there is no procedure for removing this patch.");
	        }
	        else {
                    // Checks run in a fixed order and the first match wins, so only one
                    // problem/remedy pair is written; a patch that is both rebootimmediate and
                    // nonstandard reports only the reboot message when that reboot is forbidden.
                    if (pProps.isRebootimmediate() && !properties.mayRebootimmediate(interactive) )
	            {
                        strategy = 9;
                        problemMessage = msgcat.getMessage("Forbidden.rebootimmediate.MESSAGE",
                                     "Policy forbids rebootimmediate patches to be removed in interactive mode.");
                        remedyMessage = msgcat.getMessage("Forbidden.rebootimmediate.REMEDY",
                                        "Update the patch policy to permit the removal of rebootimmediate patches in interactive mode");
	            }
	            else if (pProps.isRebootafter() && !properties.mayRebootafter(interactive))	
		    {
	                strategy = 9;
                        problemMessage = msgcat.getMessage("Forbidden.rebootafter.MESSAGE",
                                "Policy forbids rebootafter patches to be removed in interactive mode.");
                        remedyMessage = msgcat.getMessage("Forbidden.rebootafter.REMEDY",
                            "Update the patch policy to permit the removal of rebootafter patches in interactive mode.");
            	    }
            	    else if (pProps.isSingleuser() && !properties.maySingleuser(interactive))	
		    {
                        strategy = 9;
                        problemMessage = msgcat.getMessage("Forbidden.singleuser.MESSAGE",
                               "Policy forbids singleuser patches to be removed in interactive mode.");
                        remedyMessage = msgcat.getMessage("Forbidden.singleuser.REMEDY",
                                "Update the patch policy to permit the removal of singleuser patches in interactive mode.");
            	    }
                    else if (pProps.isReconfigimmediate() && !properties.mayReconfigimmediate(interactive))	
		    {
                        strategy = 9;
                        problemMessage = msgcat.getMessage("Forbidden.reconfigimmediate.MESSAGE",
                                "Policy forbids reconfigimmediate patches to be removed in interactive mode.");
                        remedyMessage = msgcat.getMessage("Forbidden.reconfigimmediate.REMEDY",
                                "Update the patch policy to permit the removal of reconfigimmediate patches in interactive mode.");
                    }
                    else if (pProps.isReconfigafter() && !properties.mayReconfigafter(interactive))	
		    {
                        strategy = 9;
                        problemMessage = msgcat.getMessage("Forbidden.reconfigafter.MESSAGE",
                                "Policy forbids reconfigafter patches to be removed in interactive mode.");
                        remedyMessage = msgcat.getMessage("Forbidden.reconfigafter.REMEDY",
                                "Update the patch installation policy to permit the removal of reconfigafter patches in interactive mode.");
	            }
            	    else if (pProps.isInteractive() && !properties.mayInteractive(interactive))	
		    {
                        strategy = 9;
                        problemMessage = msgcat.getMessage("Forbidden.interactive.MESSAGE",
                                "Policy forbids interactive patches to be removed in interactive mode.");
                        remedyMessage = msgcat.getMessage("Forbidden.interactive.REMEDY",
                                "Update the patch installation policy to permit the removal of interactive patches in interactive mode.");
                    }
                    else if (pProps.isNonstandard())
	    	    {
                        strategy = 9;
                        problemMessage = msgcat.getMessage("Forbidden.nonstandard.MESSAGE",
                                "Policy forbids nonstandard patches to be removed in interactive mode.");
                        remedyMessage = msgcat.getMessage("Forbidden.nonstandard.REMEDY",
                                "Update the patch installation policy to permit the removal of nonstandard patches in interactive mode.");
		    }
                    else if ( patchIsBlocked() )
		    {
                        strategy = 10;
                    }
		}
	    }
	}
        if (debug) {
            System.out.println("getRemoveStrategy() returns "+strategy);
        }
        return strategy;
    }
    
    /**
     * True only when the reboot-allowed property is exactly the string true, compared
     * case-sensitively.
     */
    private boolean rebootIsPossible() {
        // this returns true if a reboot is possible at all for this system
        String mayreboot = properties.getProperty("patchpro.control.reboot.allowed");
        return (mayreboot.compareTo("true") == 0) ? true : false;
    }
    

    /**
     * Needs a reboot to be possible and a reboot-at-time value other than 0:00-0:00; the value is
     * not compared with the current clock, so any other non-null setting counts as permission.
     */
    private boolean permittedToRebootNow() {
        boolean ret = false;
        boolean maybereboot = rebootIsPossible();
        int iCanReboot = 0;
        String rebootAt = properties.getProperty("patchpro.control.reboot.at.time");
        if(rebootAt != null && rebootAt.compareTo("0:00-0:00") != 0) {
            // Only whether iCanReboot is positive matters below; the value 2 carries no further
            // meaning here.
            iCanReboot = 2;
        }
        else {
            iCanReboot = 0;
        }

        if(maybereboot && iCanReboot > 0) {
            ret = true;
        }

        return ret;
    }
    
    /**
     * True only for non-interactive runs on discontinued, point or obsolete patches; interactive
     * runs never fail here.
     */
    private boolean mustFail(boolean interactive, PatchProperties pprops) {
        boolean mustfail = false;
        if(!interactive
	  && (pprops.isDiscontinued()
	  || pprops.isPointpatch()
	  || pprops.isObsolete())) {
            mustfail = true;
        }

        return mustfail;
    }
    
} // end SunOSLantronixSCS400FirmwareManipulator
