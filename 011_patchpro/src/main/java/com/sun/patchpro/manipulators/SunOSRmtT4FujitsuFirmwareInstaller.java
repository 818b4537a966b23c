package com.sun.patchpro.manipulators;

import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.patch.PatchID;
import com.sun.patchpro.util.InteractiveSessionException;

/**
	Instances of this class are used to install Fujitsu disk drive firmware patches
	to a rmt_T4_SunOS host. 
*/
public class SunOSRmtT4FujitsuFirmwareInstaller extends SunOSRmtT4DiskDriveInstallerPrtl
{

   //
   // Instance methods
   //

   /**
      Create a new <CODE>SunOSRmtT4FujitsuFirmwareInstaller</CODE> 
	  instance that will install a firmware patch to a rmt_T4_SunOS host.

      @param manipulator manipulator used to install components to a host
   */
   public SunOSRmtT4FujitsuFirmwareInstaller(Manipulator manipulator,
                                             PatchProProperties properties)
		                                     throws InstallFailedException
   {
      super(manipulator,properties);
   }

   /**
      The install method. This installer's install method. It installs 
	  the binary image patch to the appropriate disk drive's fru model.
   */
   public void install()
   {
	  String [] descendingVersions = null;
	  PatchID patchID = null;
	  // Progress runs from 0 to 4 in four steps, and each path below adds up to that total.
	  initializeProgress(0.0,4.0);
	  try
	  {
	     // If extraction fails, the install is abandoned before any host contact, with failure
	     // code 57.
	     patchDirectoryFile = extractPatch();
	  }
	  catch (Exception anException)
	  {
	     log.printStackTrace(this,2,anException);
	     issueFail(new PatchInstallFailedException(57));
	     return;
      }
	  incrementProgress(1);
	  try
	  {
	    // Debug mode only prints the intended action and touches neither the host nor the drives.
	    if (debug)
	    {
           /**
              The debug code
           */
	       System.out.println("Apply disk drive command procedure for 6120 "+
	                          "single brick at "+
	                          manipulator.getHost().getAddress());
		   incrementProgress(2);
	    }
	    else
	    {
           /**
             Begin the real install of new disk drive firmware. 
           */
		   try
		   {
           /**
              install firmware and disk drive images on to the storage server
              and obtain the disk drive system information.
           */
			  getDiskDriveFirmwareImages();
	          // Revisions are tried newest first, so the earliest match is the patch for the most
	          // recent firmware found.
	          descendingVersions = getListOfFirmwareVersions(getRIDProvided());
              for (int i = 0; i < descendingVersions.length; i++)
	          {
				 patchID = getPatchIDByFWVersion(getDiskDrivePackage(getRIDProvided()),
                                                 descendingVersions[i]);
				 if (patchID != null)
				 {
					break;
				 }
			  }
			  if (patchID == null)
			  {
				 // Without the earlier patch no audit record can be tied to it, so the install
				 // stops before any upload.
				 throw new InteractiveSessionException("Unable to locate the old patch that "+
					                                    "was installed earlier to upgrade current "+
						                                " disk drives.");
			  }
		   }
		   catch (InteractiveSessionException anException)
		   {
			  // On failure, progress is still advanced by the amount the skipped steps would have
			  // added, keeping the total at 4.
			  incrementProgress(2);
			  throw new InteractiveSessionException(anException.getMessage());
		   }
		   incrementProgress(1);
		   try
		   {
		      // Images are uploaded to the array before the download step, which expects to find
		      // them in the root directory.
		      uploadFirmwareImages(manipulator.getHost().getAddress());
		   }
		   catch (InteractiveSessionException anException)
		   {
			  incrementProgress(1);
			  throw new InteractiveSessionException(anException.getMessage());
		   }
		   incrementProgress(1);
		   applyDiskDriveFirmwareImage(manipulator.getHost().getAddress());
           /**
              Record audit data for the updated hardware components.
           */
	       setAuditRecordData(patchID,getHardwareComponentsToUpdate());
	    }
	  }
	  catch (InteractiveSessionException anException)
	  {
	     log.printStackTrace(this,2,anException);
	     // Failures are reported through issueFail instead of being thrown, so the caller learns
	     // of them only that way.
	     issueFail(new PatchInstallFailedException(anException.getMessage()));
      }
      // This final step always runs, on success and after a reported failure alike.
      incrementProgress(1);
   }
}
