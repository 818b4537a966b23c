package com.sun.patchpro.manipulators;

import com.sun.patchpro.host.Host;
import com.sun.patchpro.patch.Patch;
import com.sun.patchpro.patch.PatchProperties;
import com.sun.patchpro.security.NoKeystorePresentException;
import com.sun.patchpro.security.NoSigningCertException;
import com.sun.patchpro.security.SignatureValidationUtil;

/**
 * Manipulator for a T3 OS image patch: it can only install, so verify and remove always throw.
 */
public class SunOSRmtT3OSImageManipulator extends Manipulator {
    /**
     * Default constructor.
     */
    public SunOSRmtT3OSImageManipulator() throws NoSuchImageException, NoKeystorePresentException, NoSigningCertException {
    }

    /**
     * Limited constructor.
     */
    public SunOSRmtT3OSImageManipulator( Patch ipatch, Host ihost, SignatureValidationUtil util) throws NoSuchImageException, NoKeystorePresentException, NoSigningCertException {
        // The third argument is passed as null; only the patch, host and signature validator come
        // from the caller.
        super (ipatch, ihost, null, util);
    }

    // interface: Installable
    public Installable getInstaller() throws InstallFailedException {
	Installable	answer = null;

	answer = new SunOSRmtT3OSImageInstaller( this, properties);

	return answer;
    }

    // interface: Verifiable
    public Verifiable getVerifier() throws VerifyFailedException {
	throw new VerifyFailedException("This Manipulator can't verify.");
    }

    // interface: Removable
    public Removable getRemover() throws RemoveFailedException {
	throw new RemoveFailedException("This Manipulator can't remove.");
    }

    // interface
    public int getStrategy( boolean firstTime) {
	PatchProperties	pp = activePatch.getPatchInfo().getProperties();
	// Starting value applies when install is not allowed: 4 on the first pass, 3 on a retry.
	int		answer = (firstTime ? 4 : 3);

	if (properties.installIsAllowed(firstTime)) {
	    // Set to 1 here and overridden by each blocking condition below.
	    answer = 1;		// until proven otherwise

	    // A patch that must fail on a retry gets 4, not 3.
	    if (!mustFail(firstTime, pp)) {
		// On the first pass any special requirement gives 4, even an allowed reboot; only a plain
		// patch keeps 1.
		if (firstTime) {
		    // A reboot that may not be done, or any other
		    // special requirement, stops the install.
		    if (pp.isRebootimmediate() && !properties.mayRebootimmediate(firstTime)) {
			answer = 4;
		    } else if (pp.isRebootafter() && !properties.mayRebootafter(firstTime)) {
			answer = 4;
		    } else if (pp.isSingleuser()) {
			answer = 4;
		    } else if (pp.isReconfigimmediate()) {
			answer = 4;
		    } else if (pp.isReconfigafter()) {
			answer = 4;
		    } else if (pp.isInteractive()) {
			answer = 4;
		    } else if (pp.isNonstandard()) {
			answer = 4;
		    }
		} else if (!rebootIsPossible()) {
		    // Reboot, reconfig or interaction can't be done over
		    if (pp.isRebootafter()) {
			answer = 3;
		    } else if (pp.isRebootimmediate()) {
			answer = 3;
		    } else if (pp.isReconfigimmediate()) {
			answer = 3;
		    } else if (pp.isReconfigafter()) {
			answer = 3;
		    } else if (pp.isInteractive()) {
			answer = 3;
		    } else if (pp.isSingleuser()) {
			answer = 3;
		    } else if (pp.isNonstandard()) {
			answer = 3;
		    }
		} else if (pp.isRebootimmediate()) {

		    if (properties.mayRebootimmediate(firstTime)) {

			// The reboot is allowed for this patch but the window is closed, so 2 asks to wait.
			if (!permittedToRebootNow()) {
			    answer = 2;
			}
		    } else {

			answer = 3;
		    }
		} else if (pp.isRebootafter()) {

		    if (properties.mayRebootafter(firstTime)) {

			if (!permittedToRebootNow()) {
			    answer = 2;
			}
		    } else {

			answer = 3;
		    }
		} else if (pp.isReconfigimmediate()) {
		    // no immediate or delayed Reboot,
		    // so decide based on anything else
		    answer = 3;
		} else if (pp.isReconfigafter()) {
		    answer = 3;
		} else if (pp.isInteractive()) {
		    answer = 3;
		} else if (pp.isSingleuser()) {
		    answer = 3;
		} else if (pp.isNonstandard()) {
		    answer = 3;
		}
	    } else {
		answer = 4;
	    }
	}

	if (debug) {
	    System.out.println( "getStrategy() returns " + answer);
	}

	return answer;
    }

    private boolean rebootIsPossible( ) {
	// An unset property means no reboot; only the exact string "true" counts.
	return "true".equals(properties.getProperty("patchpro.control.reboot.allowed"));
    }

    // A reboot is permitted now if reboots are allowed and a
    //    non-empty reboot time window is configured.
    private boolean permittedToRebootNow( ) {
	boolean	possible = rebootIsPossible();
	String	rebootWindow = properties.getProperty("patchpro.control.reboot.at.time");
	// A window of "0:00-0:00" counts as closed, the same as an unset property.
	boolean	windowOpen = (rebootWindow != null && rebootWindow.compareTo("0:00-0:00") != 0);

	return ((possible && windowOpen) ? true : false);
    }

    /**
     *
     * On a retry, the patch fails to install if it is ANY of the following:
     *	Discontinued
     *	Pointpatch
     *	Obsolete
     */
    private boolean mustFail(boolean firstTime, PatchProperties pp) {
	boolean	answer = false;

	// Only a retry can fail this way; the first pass never does.
	if (!firstTime && (pp.isDiscontinued() || pp.isPointpatch() || pp.isObsolete())) {
	    answer = true;
	}

	return answer;
    }
}
