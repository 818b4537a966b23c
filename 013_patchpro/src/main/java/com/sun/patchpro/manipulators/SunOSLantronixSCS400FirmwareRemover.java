/*
 * Removes a firmware patch by marking it as the patch to undo, then running the inherited install
 * step through the owning manipulator, and reports progress in three steps. In debug mode it only
 * prints the patch ID and tries the marking, ignoring any failure.
 */
package com.sun.patchpro.manipulators;

import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.util.LocalizedMessages;

/**
 * For enabling user to remove the Lantronix SCS400 Network
 * Terminal Concentrator (NTC) firmware patch on the Lantronix SCS400 NTC.
 */
public class SunOSLantronixSCS400FirmwareRemover extends SunOSRemover
{
    public SunOSLantronixSCS400FirmwareRemover(Manipulator m, PatchProProperties ppprop) throws RemoveFailedException
    {
        super(m,ppprop);
        manipulator = m;
        msgcat = new LocalizedMessages(ppprop.getLocale());
    }
    
    public void remove()
    {
        initializeProgress(0,3);

	try
	{
	if(debug)
	{
           System.out.println("Removing patch "+this.manipulator.getPatch().getPatchID().getPatchID());
	   try
	   {
           	setPatchToUndo( );
	   }
	   catch (Exception e)
	   {
	   }
           incrementProgress(2);
	}
	else
	{
	   try
	   {
           	setPatchToUndo( );
	   } catch (Exception e)
	   {
           	incrementProgress(1);
		// Any failure becomes InstallFailedException, so the outer catch reports it as
		// RemoveFailedException; progress still reaches 3 through the final increment.
		throw new InstallFailedException(e.getMessage());
           }
           incrementProgress(1);
           installPatch( manipulator );
           incrementProgress(1);
	}
        } catch (InstallFailedException e) {
            log.printStackTrace(this, 2, e);
	    issueFail(new RemoveFailedException(e.getMessage())); 
	    System.out.println("Diagnostic Messages:\n" + e.getMessage());
        }
        incrementProgress(1);
    }
    
    protected Manipulator manipulator = null;
    protected PatchProProperties properties = null;
    protected LocalizedMessages msgcat = null;
}
