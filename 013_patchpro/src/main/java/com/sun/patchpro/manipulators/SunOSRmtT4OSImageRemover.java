/*
 * Removes the patch by reinstalling the previous patch. setPatchToUndo selects that patch and
 * installPatch installs it, with progress reported over 3 units. Any InstallFailedException is
 * logged and reported through issueFail as a RemoveFailedException. Debug mode only prints the
 * patch ID and calls setPatchToUndo, ignoring its errors, so nothing is reinstalled.
 */
package com.sun.patchpro.manipulators;

import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.util.LocalizedMessages;

public class SunOSRmtT4OSImageRemover  extends SunOSRemover {

  public SunOSRmtT4OSImageRemover(Manipulator manipulator,
				 PatchProProperties properties)
    throws RemoveFailedException
  {
    super(manipulator, properties);
    this.manipulator = manipulator;
    msgcat = new LocalizedMessages(properties.getLocale());
  }

  protected Manipulator manipulator = null;
  protected PatchProProperties properties = null;
  protected LocalizedMessages msgcat = null;

  public void remove() 
    {
      initializeProgress(0.0,3.0);

      try {

	if (debug) {

	  System.out.println("Removing patch " + manipulator.getPatch().getPatchID().getPatchID());
      
	  try {
          setPatchToUndo();
	  }
	  catch (Exception e) {
	    // ignored in debug mode
	  }
	  
  	  incrementProgress(2.0);
	}
	else {
	  try {
	    setPatchToUndo();

	  }
	  catch (Exception e) {
	    // Adds the unit that installPatch would have added, so the total is still 1 + 1 + 1 = 3.
	    this.incrementProgress(1.0);
	    throw new InstallFailedException(e.getMessage());
	  }
	  incrementProgress(1.0);

	  // Reinstall the previous patch to undo this one
	  installPatch(manipulator);

	  incrementProgress(1.0);
	}

      } catch (InstallFailedException ex) {
	log.printStackTrace(this, 2, ex);
	this.issueFail(new RemoveFailedException(ex.getMessage()));
	System.out.println("Diagnostic Messages:\n" + ex.getMessage());
      }
      incrementProgress(1.0);
  }

}
