/*
 * Runs one firmware patch for the disk drives of a storage array: it extracts the patch, reads the
 * firmware package and the drives' revisions, picks a patch that matches one of those revisions,
 * uploads the firmware images and applies them to each drive. Progress is set up over four units.
 * A run that succeeds, or fails with an InteractiveSessionException after extraction, adds up to
 * exactly four. Failures are reported through issueFail instead of being thrown from install.
 */
package com.sun.patchpro.manipulators;

import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.patch.PatchID;
import com.sun.patchpro.util.InteractiveSessionException;

public class SunOSRmtT4PPHitachiFirmwareInstaller extends SunOSRmtT4DiskDriveInstallerPrtl
{
   public SunOSRmtT4PPHitachiFirmwareInstaller(Manipulator manipulator,
      PatchProProperties properties) throws InstallFailedException
   {
      super(manipulator, properties);
   }

   public void install()
   {
      initializeProgress(0.0,4.0);
      try
      {
         patchDirectoryFile = extractPatch();
      }
      catch(Exception e)
      {
         log.printStackTrace(this,2,e);
         // A failed extraction ends the install at once with the numbered failure, before any
         // progress is added.
         issueFail(new PatchInstallFailedException(57));
         return;
      }
      incrementProgress(1.0);

      try
      {
         if(debug)
         {
            /*
             * Debug mode: only report what would be done.
             */
            System.out.println("Apply disk drive command procedure for 6120 " +
                  "partner pair at " + manipulator.getHost().getAddress());

            // In debug mode this adds 2, plus 1 after extraction and 1 at the end, reaching the 4
            // units set above.
            incrementProgress(2.0);
         }
         else
         {
            PatchID validatedPatchID = null;
	    String [] arrayOfFirmwareVersions = null;

            System.out.println("Preparing Hitachi disk firmware update.");

            System.gc();
            try
            {
               /* Get the firmware image package and determine valid versions. */
               getDiskDriveFirmwareImages();
               arrayOfFirmwareVersions = getListOfFirmwareVersions(getRIDProvided());

               /* For each installed firmware version, highest first, find a
                  patch containing the same revision. */
               for(int i = 0; i < arrayOfFirmwareVersions.length; i++)
               {
                  // Versions come highest first, so the first revision that has a patch wins; if
                  // none matches, validatedPatchID stays null and the update still goes ahead.
                  validatedPatchID = getPatchIDByFWVersion(
                        getDiskDrivePackage(getRIDProvided()),
                        arrayOfFirmwareVersions[i]);

                  if(validatedPatchID != null)
                  {
                     break;
                  }
               }
            }
            catch(InteractiveSessionException e)
            {
               // Adds the 2 units that the skipped upload and apply steps would have added, so
               // with the final 1 the total still reaches 4 before the outer catch reports the
               // failure.
               incrementProgress(2.0);
               throw new InteractiveSessionException(e.getMessage());
            }

            incrementProgress(1.0);
            System.out.println("Start Hitachi disk firmware update.");
            try
            {
               System.out.println("Uploading firmware to 6120.");
               System.gc();
               uploadFirmwareImages(manipulator.getHost().getAddress());
            }
            catch(InteractiveSessionException e)
            {
               // Adds the unit that the skipped post-upload step would have added.
               incrementProgress(1.0);
               throw new InteractiveSessionException(e.getMessage());
            }

            incrementProgress(1.0);
            System.out.println("Updating disks.");
            System.gc();
            // Must follow the upload, since it fails when the image name is not found on the
            // array; it does nothing if the firmware package gave no image name.
            applyDiskDriveFirmwareImage(manipulator.getHost().getAddress());

            /*
             * Set audit data.
             */
            setAuditRecordData(validatedPatchID,getHardwareComponentsToUpdate());
         }
      }
      catch(InteractiveSessionException e)
      {
         log.printStackTrace(this,2,e);
         issueFail(new PatchInstallFailedException(
            e.getMessage()));
      }
      incrementProgress(1.0);
   }
}
