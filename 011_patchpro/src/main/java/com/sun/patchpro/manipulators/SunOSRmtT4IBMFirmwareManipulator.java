/*
 * Chooses the IBM disk drive firmware installer and remover for a rmt_T4_SunOS host; it differs
 * from the Fujitsu manipulator only in the two class names it hands to inherited lookup methods.
 */
package com.sun.patchpro.manipulators;

import com.sun.patchpro.host.Host;
import com.sun.patchpro.patch.Patch;
import com.sun.patchpro.security.NoKeystorePresentException;
import com.sun.patchpro.security.NoSigningCertException;
import com.sun.patchpro.security.SignatureValidationUtil;

/**
   Used to perform IBM disk drive firmware upgrades on a rmt_T4_SunOS host.
*/

public class SunOSRmtT4IBMFirmwareManipulator extends SunOSRmtFirmwareManipulator
{
   //
   // Constructors
   //
   public SunOSRmtT4IBMFirmwareManipulator() throws NoSuchImageException, 
                                                            NoKeystorePresentException,
                                                            NoSigningCertException
   {
   }

   /**
    * Hands all three arguments unchanged to the superclass constructor and does no further setup
    * here.
    */
   public SunOSRmtT4IBMFirmwareManipulator(Patch patch, 
                                               Host host,
                                               SignatureValidationUtil su) 
            throws NoSuchImageException, 
                   NoKeystorePresentException,
                   NoSigningCertException
   {
      super(patch, host, su);
   }

   //
   // Get an installable class.
   //
   public Installable getInstaller() throws InstallFailedException
   {
      // Returns whatever the inherited getInstaller(String) yields for the IBM installer name; any
      // InstallFailedException from it reaches the caller unchanged.
      return getInstaller(INSTALLER);
   }

    //
    // Get a removable class
    //
    public Removable getRemover() throws RemoveFailedException
    {
        return getRemover(REMOVER);
    }

    //
    // instance variables
    //
    private final String INSTALLER = 
        "com.sun.patchpro.manipulators.SunOSRmtT4IBMFirmwareInstaller";
    /**
     * These names are plain strings, so the compiler does not check them; renaming or moving
     * either class is not caught at compile time.
     */
    private final String REMOVER   = 
        "com.sun.patchpro.manipulators.SunOSRmtT4IBMFirmwareRemover";
}
