package com.sun.patchpro.manipulators;

import com.sun.patchpro.host.Host;
import com.sun.patchpro.patch.Patch;
import com.sun.patchpro.patch.PatchProperties;
import com.sun.patchpro.security.NoKeystorePresentException;
import com.sun.patchpro.security.NoSigningCertException;
import com.sun.patchpro.security.SignatureValidationUtil;

/**
 * A Manipulator subclass that implements the basic Manipulator
 * responsibilities for the poorly named Hitachi firmware
 * objects
 */
public class SunOSRmtT4PPHitachiFirmwareManipulator extends Manipulator
{    
    
    /**
     * public SunOSRmtT4PPHitachiFirmwareManipulator() throws NoSuchImageException, NoKeystorePresentException, NoSigningCertException
     * 
     * Null constructor */
    public SunOSRmtT4PPHitachiFirmwareManipulator()
    throws NoSuchImageException, NoKeystorePresentException,  NoSigningCertException
    {
    }

    /**
     * public SunOSRmtT4PPHitachiFirmwareManipulator(Patch patch, Host host, SignatureValidationUtil uti) throws NoSuchImageException, NoKeystorePresentException, NoSigningCertException
     * @param patch Patch to manipulate
     * @param host Optional host to manipulate against */
    public SunOSRmtT4PPHitachiFirmwareManipulator (Patch patch, 
                                                   Host host,
                                                   SignatureValidationUtil uti) throws NoSuchImageException, NoKeystorePresentException,  NoSigningCertException
    {
        super (patch, host, null, uti);
    }

    /**
     * public Installable getInstaller() throws InstallFailedException   
     * @return an installer object this manipulator can use
     * @throws InstallFailedException never
     */
    public Installable getInstaller() throws InstallFailedException
    {
        return new SunOSRmtT4PPHitachiFirmwareInstaller ( this, properties );
    }

    /**
     * Always throws, like getRemover, so callers can neither verify nor remove a patch through
     * this manipulator.
     */
    public Verifiable getVerifier() throws  VerifyFailedException
    {
        throw new VerifyFailedException ("This Manipulator can't verify.");
    }

    public Removable getRemover() throws RemoveFailedException
    {
        throw new RemoveFailedException ("This Manipulator can't remove.");
    }

    /**
     * public int getStrategy(boolean direction)
     * @param direction TRUE to consider installation, FALSE to consider uninstallation
     * @return the implementation strategy for the requested operation.
     */
    public int getStrategy(boolean direction)
    {
	PatchProperties p = activePatch.getPatchInfo().getProperties();
        // This starting value stays in effect when installIsAllowed is false: 4 for install, 3 for
        // uninstall. Only a patch that passes every check below keeps 1.
        int strat = (direction ? 4 : 3);

        if (properties.installIsAllowed(direction)) {
            strat = 1;
            // mustFail can be true only on uninstall. It then gives 4 rather than the 3 that the
            // other uninstall refusals use.
            if (mustFail(direction, p)) {
                strat = 4;
            } else if (direction) { // we are going to install
                // When interactive mode is permitted this falls through, but the isInteractive
                // test further down still sets 4. An interactive patch therefore never installs
                // with 1.
                if (p.isInteractive () && properties.mayInteractive(direction) == false) {
                    strat = 4;
                } else if (p.isRebootimmediate ()) {
                    strat = 4;  // we will always fail if the patch is marked rebootimmediate
                }
                    else if (p.isRebootafter () && !properties.mayRebootafter(direction)) {
                        strat = 4;
                    } 
                    else if (p.isSingleuser ()) {
                        strat = 4;
                    } 
                    else if (p.isReconfigimmediate ()) {
                        strat = 4;
                    }
                        else if (p.isReconfigafter ()) {
                            strat = 4;
                        }
                            else if (p.isInteractive ()) {
                                strat = 4;
                            }
                                else if (p.isNonstandard ()) {
                                    strat = 4;
                                }
            } else { // we are going to UNinstall
                // if any of these attributes are true then we can't revert the patch
                if (!rebootIsPossible ()) {
                    if (p.isInteractive ()) {
                        strat = 3;
                    } else if (p.isRebootafter ()) {
                        strat = 3;
                    } else if (p.isRebootimmediate ()) {
                        strat = 3;
                    } else if (p.isReconfigimmediate ()) {
                        strat = 3;
                    } else if (p.isReconfigafter ()) {
                        strat = 3;
                    } else if (p.isSingleuser()) {
                        strat = 3;
                    } else if (p.isNonstandard ()) {
                        strat = 3;
                    }
                } else { // reboot is possible
                    if (p.isInteractive ()) {
                        if (properties.mayRebootimmediate(direction)) {
                            // An interactive uninstall that may reboot immediately gets 2 only
                            // when permittedToRebootNow is false. Otherwise it keeps 1.
                            if (!permittedToRebootNow ()) {
                                strat = 2;
                            }
                        } else {
                            strat = 3;
                        }
                    } else if (p.isRebootimmediate ()) {
                        strat = 3;
                    } else if (p.isRebootafter ()) {
                        strat = 3;
                    } else if (p.isReconfigimmediate ()) {
                        strat = 3;
                    } else if (p.isReconfigafter ()) {
                        strat = 3;
                    } else if (p.isInteractive ()) {
                        strat = 3;
                    } else if (p.isSingleuser ()) {
                        strat = 3;
                    } else if (p.isNonstandard ()) {
                        strat = 3;
                    }
                } // reboot is possible
            } // we are going to UNinstall
        }
        // Printed on every call to standard output, not to the log.
        System.out.println("getStrategy() returns " + strat);
        return strat;
    }
    
    /**
     * private boolean rebootIsPossible ()  */
    private boolean rebootIsPossible ()
    {
        // True only for the exact, case-sensitive value "true".
        return "true".equals(properties.getProperty ("patchpro.control.reboot.allowed"));
    }

    /**
     * private boolean permittedToRebootNow ()  */
    private boolean permittedToRebootNow ()
    {
        boolean result = false;
        boolean rebootAllowed = rebootIsPossible();
        int rebootAtSeconds = 0;

        String rebootatttime = properties.getProperty("patchpro.control.reboot.at.time");
        //
        // value rebootatttime = 0:00-0:00 to indicate that control.rebootatttime is not available
        //
        if (rebootatttime != null && rebootatttime.compareTo("0:00-0:00") != 0) { 
            // Any value other than null or the "0:00-0:00" sentinel counts. The time itself is
            // never parsed; 2 only marks it as present.
            rebootAtSeconds = 2;
        }
        // True only when reboot is allowed and a reboot time was given.
        if (!(rebootAllowed == false || rebootAtSeconds <= 0)) {
            result = true;
        }

        return result;
    }

    private boolean mustFail (boolean direction, PatchProperties p)
    {
	boolean result = false;

	// Discontinued, point and obsolete patches block only uninstallation. Installation is never
	// refused here.
	if (direction == false) {
	    if (p.isDiscontinued () || p.isPointpatch () || p.isObsolete ()) {
		result = true;
	    }
	}
	return result;
    }


}
