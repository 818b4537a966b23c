/*
 * Chooses the Fujitsu disk drive firmware installer and remover for a rmt_T4_SunOS host by handing
 * fixed class names to inherited lookup methods, so the real install and remove work lives in
 * those named classes.
 */
package com.sun.patchpro.manipulators;

import com.sun.patchpro.host.Host;
import com.sun.patchpro.patch.Patch;
import com.sun.patchpro.security.NoKeystorePresentException;
import com.sun.patchpro.security.NoSigningCertException;
import com.sun.patchpro.security.SignatureValidationUtil;

/**
   Used to perform Fujitsu disk drive firmware upgrades on a rmt_T4_SunOS host.
*/

public class SunOSRmtT4FujitsuFirmwareManipulator extends SunOSRmtFirmwareManipulator
{
   //
   // Constructors
   //
   public SunOSRmtT4FujitsuFirmwareManipulator() throws NoSuchImageException, 
                                                            NoKeystorePresentException,
                                                            NoSigningCertException
   {
   }

   /**
    * Passes the patch, host and signature utility unchanged to the superclass and does no further
    * setup; the only state this class adds is the two name constants.
    */
   public SunOSRmtT4FujitsuFirmwareManipulator(Patch patch, 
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
      // The named installer extracts the patch, reads the drive model and version from the
      // package, uploads the images, then sends one download command per matching drive.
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
        "com.sun.patchpro.manipulators.SunOSRmtT4FujitsuFirmwareInstaller";
    /**
     * Both names are plain strings, so the compiler does not check them; renaming or moving either
     * class is not caught at compile time.
     */
    private final String REMOVER   = 
        "com.sun.patchpro.manipulators.SunOSRmtT4FujitsuFirmwareRemover";
}
