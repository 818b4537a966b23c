package com.sun.patchpro.manipulators;

import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.util.LocalizedMessages;

/**
 * Removes a remote DSP OS image patch by installing the patch it replaced.
 *
 */
public class SunOSRmtDSPOSImageRemover
extends SunOSRemover
{
  /*************************************************************************************************
    Fields
   *************************************************************************************************/
  protected Manipulator manipulator = null;

  protected PatchProProperties properties = null;

  protected LocalizedMessages msgcat = null;

  /*************************************************************************************************
    Constructor
   *************************************************************************************************/
  /**
   * This constructor connects this Remover to a producer (Manipulator) and
   * PatchProProperties
   */
  public SunOSRmtDSPOSImageRemover(Manipulator man, PatchProProperties pppc)
    throws RemoveFailedException
  {
    super(man, pppc);

    // This sets this class's own manipulator field; the superclass keeps its own reference.
    manipulator = man;
    msgcat = new LocalizedMessages(pppc.getLocale());
  }

  /*************************************************************************************************
    Methods
   *************************************************************************************************/
  /**
   * This method uninstalls installed patch.
   */
  public void remove()
  {
    // The progress total is 3. One step follows undo setup and one follows the install. The final
    // step after the try always runs, even after a failure.
    initializeProgress(0, 3);
    try {
      if (debug) {
	// In debug mode the undo patch is only set up, nothing is installed.
	System.out.println("Removing patch "+manipulator.getPatch().getPatchID().getPatchID());
	try {
	  setPatchToUndo();
	} catch (Exception e1) {
	}

	// In debug mode, 2 here plus the final step reaches 3 even if setup failed.
	incrementProgress(2);
      } else {
	try {
	  setPatchToUndo();
	} catch(Exception e0) {
	  // On setup failure, 1 here plus the final step gives 2 of 3.
	  incrementProgress(1);
	  throw new InstallFailedException(e0.getMessage());
	}
	incrementProgress(1);
	installPatch(manipulator);
	incrementProgress(1);
      }
    } catch(InstallFailedException e) {
      log.printStackTrace(this, 2, e);
      // The failure is reported to listeners through issueFail, not thrown to the caller.
      issueFail(new RemoveFailedException(e.getMessage()));
      System.out.println("Diagnostic Messages:\n"+e.getMessage());
    }
    incrementProgress(1);
  }

}
