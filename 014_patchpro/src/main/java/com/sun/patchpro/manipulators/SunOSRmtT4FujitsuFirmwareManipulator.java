/*
 * Plugs into the generic Manipulator flow with install support only. getInstaller hands this
 * object and its properties to a SunOSRmtT4FujitsuFirmwareInstaller, while getVerifier and
 * getRemover always throw. getStrategy combines the active patch's PatchProperties with the
 * PatchPro properties to pick a strategy code from 1 to 4, using mustFail, rebootIsPossible and
 * permittedToRebootNow as helpers. Because it reads the inherited activePatch, a patch must be set
 * before getStrategy runs.
 */
package com.sun.patchpro.manipulators;

import com.sun.patchpro.host.Host;
import com.sun.patchpro.patch.Patch;
import com.sun.patchpro.patch.PatchProperties;
import com.sun.patchpro.security.NoKeystorePresentException;
import com.sun.patchpro.security.NoSigningCertException;
import com.sun.patchpro.security.SignatureValidationUtil;

public class SunOSRmtT4FujitsuFirmwareManipulator extends Manipulator {

	// Construct an unparameterized Manipulator
	public SunOSRmtT4FujitsuFirmwareManipulator() throws
		NoSuchImageException ,
		NoKeystorePresentException ,
		NoSigningCertException
	{ }

	// Construct a Manipulator with the given patch, host and signature validation util
	public SunOSRmtT4FujitsuFirmwareManipulator(
			Patch image,
			Host host,
			SignatureValidationUtil util) throws 
		NoSuchImageException,
		NoKeystorePresentException ,
		NoSigningCertException
	{
		super(image, host, null, util);
	}

	public Installable getInstaller() throws InstallFailedException {
		// Each call builds a new installer, passing the properties field inherited from
		// Manipulator.
		return ( new SunOSRmtT4FujitsuFirmwareInstaller(this, properties) );
	}
	public Verifiable getVerifier() throws VerifyFailedException {
		throw new VerifyFailedException("This Manipulator can't verify.");
	}
	public Removable getRemover() throws RemoveFailedException {
		throw new RemoveFailedException("This Manipulator can't remove.");
	}

  public int getStrategy(boolean toInstall) {
    int strategy;

    // The patch's properties are read before any policy check, so a null activePatch fails here
    // with a NullPointerException.
    PatchProperties patchproperties = this.activePatch.getPatchInfo().getProperties();

    // This is the fallback when installIsAllowed is false: 4 for install and 3 for removal.
    if (toInstall) strategy = 4;
    else strategy = 3;

    if (this.properties.installIsAllowed(toInstall)) {
      // The value starts at 1 and the first matching patch flag below overrides it, so a patch
      // with no flags stays at 1.
      strategy = 1;

      // mustFail is always false for installs, so this only forces 4 when removing a discontinued,
      // point or obsolete patch.
      if (mustFail(toInstall, patchproperties)) {
        strategy = 4;
      }
      else if (toInstall) {
        // On install, any reboot, reconfig, single-user, interactive or nonstandard flag yields 4,
        // and an interactive patch gets 4 whether or not mayInteractive allows it.
        if (patchproperties.isInteractive() && !this.properties.mayInteractive(toInstall)) {
          strategy = 4;
        }
        else if (patchproperties.isRebootimmediate()){
          strategy = 4;
        }
        else if (patchproperties.isRebootafter()) {
          strategy = 4;
        }
        else if (patchproperties.isSingleuser()) {
          strategy = 4;
        }
        else if (patchproperties.isReconfigimmediate()) {
          strategy = 4;
        }
        else if (patchproperties.isReconfigafter()) {
          strategy = 4;
        }
        else if (patchproperties.isInteractive()) {
          strategy = 4;
        }
        else if (patchproperties.isNonstandard()) {
          strategy = 4;
        }
      }
      else if (!rebootIsPossible()) {
        // For a removal where automatic reboot is off, any listed flag yields 3, and otherwise 1
        // stands.
        if (patchproperties.isInteractive()) {
          strategy = 3;
        }
        else if (patchproperties.isRebootafter()) {
          strategy = 3;
        }
        else if (patchproperties.isRebootimmediate()) {
          strategy = 3;
        }
        else if (patchproperties.isReconfigimmediate()) {
          strategy = 3;
        }
        else if (patchproperties.isReconfigafter()) {
          strategy = 3;
        }
        else if (patchproperties.isSingleuser()) {
          strategy = 3;
        }
        else if (patchproperties.isNonstandard()) {
          strategy = 3;
        }
      }
      else
      {
        // For a removal where reboot is allowed, an interactive patch keeps 1 when
        // mayRebootimmediate and permittedToRebootNow both hold. It gets 2 when mayRebootimmediate
        // holds but permittedToRebootNow fails, and 3 when mayRebootimmediate does not hold; any
        // other listed flag yields 3.
        if (patchproperties.isInteractive()) {
          if(this.properties.mayRebootimmediate(toInstall)) {
            if(!permittedToRebootNow()) {
              strategy = 2;
            }
          }
          else {
            strategy = 3;
          }
        }
        else if (patchproperties.isRebootimmediate()) {
          strategy = 3;
        }
        else if (patchproperties.isRebootafter()) {
          strategy = 3;
        }
        else if (patchproperties.isReconfigimmediate()) {
          strategy = 3;
        }
        else if (patchproperties.isReconfigafter()) {
          strategy = 3;
        }
        else if (patchproperties.isInteractive()) {
          strategy = 3;
        }
        else if (patchproperties.isSingleuser()) {
          strategy = 3;
        }
        else if (patchproperties.isNonstandard()) {
          strategy = 3;
        }
      }
    }
    
    System.out.println("getStrategy() returns " + strategy);
    return strategy;
  }

  /**
   * Determines whether rebooting the Host is possible at this time.
   * Rebooting would only be possible if the automatic reboot
   * property is set to True.
   *
   * @return true if rebooting would be possible, otherwise false
   */
  private boolean rebootIsPossible() {
    // Automatic host reboots are enabled if the PatchPro reboot control
    // property is set to true.
    return "true".equals(properties.getProperty("patchpro.control.reboot.allowed"));
  }

  private boolean permittedToRebootNow() {
    boolean rebootpermission = false;
    boolean allowed, doitnow = false;

    allowed = rebootIsPossible();

    if(allowed){
      String patchingWindow = properties.getProperty("patchpro.control.reboot.at.time");
      // For example, with reboot allowed, a window of "1:00-3:00" grants permission, while a
      // missing value or exactly "0:00-0:00" denies it; the window text is not parsed further.
      if ((patchingWindow != null)&&(patchingWindow.compareTo("0:00-0:00")!=0)) {
        doitnow = true;
      }
    }

    if(allowed && doitnow) {
      rebootpermission = true;
    }

    return rebootpermission;
  }


  /**
   * Indicate whether the given PatchPro PatchProperties imply termination
   * of the transaction. Termination signals that the transaction
   * cannot be performed.
   */
  private boolean mustFail(boolean useInstall, PatchProperties patchproperties) {

    boolean describesTermination = false;

    // Installs never terminate here, while for a removal one matching flag among discontinued,
    // point patch or obsolete is enough.
    if (!useInstall) {
      if (patchproperties.isDiscontinued()) {
        describesTermination = true;
      }
      else if (patchproperties.isPointpatch()) {
        describesTermination = true;
      }
      else if (patchproperties.isObsolete()) {
        describesTermination = true;
      }
    }
    return describesTermination;
  }


}
