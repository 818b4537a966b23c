/*
 * Updates disk drive firmware on a storage array over telnet, as shared behaviour for concrete
 * installers. getDiskDriveFirmwareImages must run first: it installs the firmware package and
 * stores the image name, model, version and realization ID from its pkginfo in private fields that
 * the other methods read. getDiskDrivePackage maps a realization ID to a firmware package name,
 * and getListOfFirmwareVersions collects the revisions that matching drives on the host report,
 * highest first, so a subclass can choose a patch. applyDiskDriveFirmwareImage then logs in,
 * checks that the image is on the array and downloads it to each drive locator from
 * getListOfDiskDrives, turning any failure into an InteractiveSessionException.
 */
package com.sun.patchpro.manipulators;

import com.sun.patchpro.host.HardwareComponent;
import com.sun.patchpro.host.SoftwarePackage;
import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.util.InteractiveSessionException;
import com.sun.patchpro.util.TelnetSession;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * Common disk drive firmware handling for T4 storage array installers.
 */
public abstract class SunOSRmtT4DiskDriveInstallerPrtl extends SunOSRmtT4InstallerPrtl
{
   private static final String PASSWORD_FILE_SUFFIX = "pw";

   /**
    * Passes both arguments to the superclass and also keeps the properties in this class's own
    * field, which the userid, timeout and package lookups below read.
    */
   public SunOSRmtT4DiskDriveInstallerPrtl(Manipulator manipulator,
       PatchProProperties properties) throws InstallFailedException
   {
      super(manipulator, properties);
      this.properties = properties;
   }

   /**
    * Records the firmware package's pkginfo values. Call this before applyDiskDriveFirmwareImage,
    * which returns without doing anything while the image name is still null.
    */
   protected void getDiskDriveFirmwareImages() throws
        InteractiveSessionException
   {
      SoftwarePackage softwarePackage = null;
      Properties p = null;

      softwarePackage = installFirmwarePackage();
      p = softwarePackage.getPkginfo();

      manipulator.getHost().addSoftwarePackage(softwarePackage);

      // Absent keys give null. A null image name turns applyDiskDriveFirmwareImage into a no-op,
      // and a null realization ID makes the realization lookups throw NullPointerException on
      // their first indexOf.
      setDiskDriveImage(p.getProperty("SUNW_DISKDRIVE_NAME", null));
      setDiskFruModel(p.getProperty("SUNW_DISK_MODEL", null));
      setDiskFruVersion(p.getProperty("SUNW_DISK_VERSION", null));
      setRIDProvided(p.getProperty("SUNW_RID_PROVIDED"));
   }

   /**
    * Returns the locator of each component from getHardwareComponentsToUpdate, in enumeration
    * order and without removing duplicates; these locators become the drive names in the array's
    * disk commands.
    */
   protected Vector getListOfDiskDrives()
   {
      Enumeration h = null;
      HardwareComponent hardwareComponent = null;
      Vector driveList = new Vector();

      h = getHardwareComponentsToUpdate();
      while(h.hasMoreElements())
      {
         hardwareComponent = (HardwareComponent)h.nextElement();
         driveList.addElement(hardwareComponent.getLocator());
      }
      return(driveList);
   }

   protected void applyDiskDriveFirmwareImage(String hostname) throws
         InteractiveSessionException
   {
      TelnetSession telnetSession = null;
      String prompt = null;
      String userID = null;
      String password = null;
      String limit = null;
      int timeout = 0;
      Vector diskDriveList = null;

      /*
       * Without a disk drive image in the package there is nothing to apply.
       */
      if(getDiskDriveImage() == null)
      {
         return;
      }

      try
      {
         /* Get the user ID of the account we will use to telnet. */
         userID = properties.getProperty("patchpro.userid",
               "root");

         /* Retrieve the download timeout value from the properties.
          * The property is in seconds, the timeout is in milliseconds.
          */
         limit = properties.getProperty(
               "patchpro.downloadfw.diskdrive.limit","600");
         // Example: with no property set, "600" becomes the integer 600 and then its millisecond
         // form, which is the wait used for each drive's "pass" reply.
         timeout = convertStringToInteger(limit);
         timeout = convertToMilliseconds(timeout);

         /* Find the password that matches the hostname. */
         password = getPassword(hostname);

         /* login to the storage array. */
         telnetSession = getInstanceOfTelnetSession(hostname,userID,password);
         // A null session means no login was made; the exception raised here is caught below and
         // rethrown with its message.
         if(telnetSession == null)
         {
            throw new InteractiveSessionException("Unable to establish a " +
                  "telnet session with host " + hostname);
         }

         /* Build a list of disk drives to which we should possibly apply
          * a firmware image.
          */

         diskDriveList = getListOfDiskDrives();
         // An empty drive list counts as an error. The session is closed and nulled first so the
         // finally block does not disconnect it a second time, and the plain Exception is
         // converted by the catch below.
         if(diskDriveList.size() == 0)
         {
            System.out.println("Unable to download firmware to drives ...");
            if(telnetSession != null)
            {
               telnetSession.disconnect();
               telnetSession = null;
            }
            throw new Exception("There should have been at least one drive to " +
                  "update");
         }

         /* Change to the root directory of the storage array. */
         prompt = "cd /\r";
         // The reply to cd is not checked, but the following ls must run in that directory so that
         // its listing can contain the uploaded image name.
         telnetSession.send(prompt, 1000);

         prompt = "ls" + "\r";

         // expectedResponse sends ls and succeeds only if the image name appears in the reply
         // within the 5000 wait. The whole session transcript is attached to the error so the
         // listing can be inspected.
         if(telnetSession.expectedResponse(prompt,getDiskDriveImage(),5000)
              == false)
         {
            log.println(this,2, "The disk drive image \"" + 
                  getDiskDriveImage() + "\" that was uploaded is " +
                  "not present on the storage array.");

            throw new Exception(getDiskDriveImage() + " image was not found." +
                  "\n\nSession output:\n" +
                  telnetSession.getAllSessionMessages());
         }

         /* For each disk drive, send a constructed command string and check
          * the return value.  If the firmware download to a disk drive
          * reported a failure, check whether the drive already reports the
          * expected model and version; only otherwise is this patch failed.
          */
         for(int i = 0; i < diskDriveList.size(); i++)
         {
            // Example: for locator "d1" and image name "fw.bin" the command sent is "disk download
            // d1 fw.bin" followed by a carriage return.
            prompt = "disk download " + diskDriveList.elementAt(i) + " " +
                  getDiskDriveImage() + "\r";

            boolean downloadIsRight = 
                telnetSession.expectedResponse(prompt,"pass",timeout);

            if(!downloadIsRight)
            {
               // A missing "pass" can mean a timeout or a reported failure; the drive's version is
               // queried only when "fail" appears somewhere in the session output so far.
               boolean failReported =
                  telnetSession.getAllSessionMessages().indexOf("fail") != -1;

               /* Check the model and version the drive reports. */

               prompt = "disk version " + diskDriveList.elementAt(i) + "\r";
               if(failReported)
                  telnetSession.send(prompt, 10000);
         
               // A drive whose download did not pass is accepted only if "fail" was reported and
               // the version reply contains both the package's model and version strings; a
               // missing "pass" with no "fail" throws at once. A null model or version makes
               // indexOf throw, and the catch also turns that into a session failure.
               if(!failReported ||
                  telnetSession.getSessionMessages().indexOf(
                       getDiskFruModel()) == -1 ||
                  telnetSession.getSessionMessages().indexOf(
                       getDiskFruVersion()) == -1)
               {
                  log.println(this,2,"Unable to download " +
                     getDiskDriveImage() + " image to " +
                     diskDriveList.elementAt(i));

                  throw new Exception(getDiskDriveImage() + " image could not be " +
                     "downloaded");
               }
            }
         }

         // Disconnecting and nulling here leaves nothing for the finally block to close after a
         // successful run.
         telnetSession.disconnect();
         telnetSession = null;
      }
      catch(Exception e)
      {
         // Every failure, including the plain Exceptions thrown above, leaves as an
         // InteractiveSessionException that carries only the message; the stack trace goes to the
         // log.
         log.printStackTrace(this,2,e);
         throw new InteractiveSessionException(e.getMessage());
      }
      finally
      {
         /* Make sure the session is closed. */
         if(telnetSession != null)
         {
            telnetSession.disconnect();
         }
      }
   }

   /**
    * Given the realization ID (RID) obtain the name of the disk drive
    * firmware package, or null if the disk drive model is not known.
    */
   protected String getDiskDrivePackage(String rid) throws
         InteractiveSessionException
   {
      // Substrings are tested in this order and the first match wins, so an ID that contains
      // several model strings gets the earlier one's package. Models that have a property key can
      // be pointed at another package through patchpro.T4.<model>.package; the rest are fixed. A
      // null rid throws NullPointerException here.
      if(rid.indexOf("ST336753F") != -1)
      {
         return(properties.getProperty("patchpro.T4.st336753f.package", "SUNWnw748"));
      }
      else
      if(rid.indexOf("ST336752F") != -1)
      {
         return(properties.getProperty("patchpro.T4.st336752f.package", "SUNWsx201"));
      }
      else
      if(rid.indexOf("ST373307F") != -1)
      {
         return(properties.getProperty("patchpro.T4.st373307f.package", "SUNWsc702"));
      }
      else
      if(rid.indexOf("ST314680F") != -1)
      {
         return(properties.getProperty("patchpro.T4.st314680f.package", "SUNWsc701"));
      }
      else
      if(rid.indexOf("ST373207F") != -1)
      {
         return(properties.getProperty("patchpro.T4.st373207f.package", "SUNWmn001"));
      }
      else
      if(rid.indexOf("ST314670F") != -1)
      {
         return(properties.getProperty("patchpro.T4.st314670f.package", "SUNWmn001"));
      }
      else
      if(rid.indexOf("ST330000F") != -1)
      {
         return(properties.getProperty("patchpro.T4.st330000f.package", "SUNWmn001"));
      }
      else
      if(rid.indexOf("ST373453F") != -1)
      {
         return(properties.getProperty("patchpro.T4.st373453f.package", "SUNWsc702"));
      }
      else
      if(rid.indexOf("MAS3367F") != -1)
      {
         return("SUNWfj004");
      }
      else
      if(rid.indexOf("MAP3735F") != -1)
      {
         return("SUNWfj002");
      }
      else
      if(rid.indexOf("MAP3147F") != -1)
      {
         return("SUNWfj003");
      }
      else
      if(rid.indexOf("MAS3735F") != -1)
      {
         return("SUNWfj005");
      }
      else
      if(rid.indexOf("MAT3073F") != -1)
      {
         return("SUNWfj994");
      }
      else
      if(rid.indexOf("MAT3147F") != -1)
      {
         return("SUNWfj999");
      }
      else
      if(rid.indexOf("MAT3300F") != -1)
      {
         return("SUNWfj998");
      }
      else
      if(rid.indexOf("MAU3036F") != -1)
      {
         return("SUNWfj997");
      }
      else
      if(rid.indexOf("MAU3073F") != -1)
      {
         return("SUNWfj996");
      }
      else
      if(rid.indexOf("MAU3147F") != -1)
      {
         return("SUNWfj995");
      }
      else
      if(rid.indexOf("DK32EJ72F") != -1)
      {
         return("SUNWht002");
      }
      else
      if(rid.indexOf("DK32EJ14F") != -1)
      {
         return("SUNWht001");
      }
      else
         return(null);
   }

   /**
    * Given the realization ID (RID), collect the distinct firmware revisions
    * of the host's disk drives of the matching model, highest first.
    */
   protected String [] getListOfFirmwareVersions(String rid) throws
         InteractiveSessionException
   {
      HardwareComponent hardwareComponent = null;
      Vector versions = new Vector();
      Enumeration h = null;

      // Scans all hardware components of the host, not only those selected for update. A component
      // counts when rid contains the model string and its product equals that model's exact
      // product string, including spaces, and its revision is added once. Example: revisions
      // "0403", "0307", "0403" give the distinct set "0403", "0307".
      h = manipulator.getHost().getHardwareComponents();
      if(h != null)
      {
         while(h.hasMoreElements() == true)
         {
            hardwareComponent = (HardwareComponent)h.nextElement();
            if(hardwareComponent != null)
            {
               if(rid.indexOf("ST336753F") != -1)
               {
                  if(hardwareComponent.getProduct().equals("ST336753FSUN36G"))
                  {
                     if(!versions.contains(hardwareComponent.getRevision()))
                     {
                        versions.addElement(hardwareComponent.getRevision());
                     }
                  }
               }

               if(rid.indexOf("ST373453F") != -1 &&
                  hardwareComponent.getProduct().equals("ST373453FSUN72G"))
               {
                  if(!versions.contains(hardwareComponent.getRevision()))
                  {
                     versions.addElement(hardwareComponent.getRevision());
                  }
               }
               else
               if(rid.indexOf("ST336752F") != -1 &&
                  hardwareComponent.getProduct().equals("ST336752FSUN36G"))
               {
                  if(!versions.contains(hardwareComponent.getRevision()))
                  {
                     versions.addElement(hardwareComponent.getRevision());
                  }
               }
               else
               if(rid.indexOf("ST373307F") != -1 &&
                  hardwareComponent.getProduct().equals("ST373307FSUN72G"))
               {
                  if(!versions.contains(hardwareComponent.getRevision()))
                  {
                     versions.addElement(hardwareComponent.getRevision());
                  }
               }
               else
               if(rid.indexOf("ST314680F") != -1 &&
                  hardwareComponent.getProduct().equals("ST314680FSUN146G"))
               {
                  if(!versions.contains(hardwareComponent.getRevision()))
                  {
                     versions.addElement(hardwareComponent.getRevision());
                  }
               }
               else
               if(rid.indexOf("ST373207F") != -1 &&
                  hardwareComponent.getProduct().equals("ST373207FSUN72G"))
               {
                  if(!versions.contains(hardwareComponent.getRevision()))
                  {
                     versions.addElement(hardwareComponent.getRevision());
                  }
               }
               else
               if(rid.indexOf("ST314670F") != -1 &&
                  hardwareComponent.getProduct().equals("ST314670FSUN146G"))
               {
                  if(!versions.contains(hardwareComponent.getRevision()))
                  {
                     versions.addElement(hardwareComponent.getRevision());
                  }
               }
               else
               if(rid.indexOf("ST330000F") != -1 &&
                  hardwareComponent.getProduct().equals("ST330000FSUN300G"))
               {
                  if(!versions.contains(hardwareComponent.getRevision()))
                  {
                     versions.addElement(hardwareComponent.getRevision());
                  }
               }
               else
               if(rid.indexOf("MAS3367F") != -1 &&
                  hardwareComponent.getProduct().equals("MAS3367F SUN36G"))
               {
                  if(!versions.contains(hardwareComponent.getRevision()))
                  {
                     versions.addElement(hardwareComponent.getRevision());
                  }
               }
               else
               if(rid.indexOf("MAS3735F") != -1 &&
                  hardwareComponent.getProduct().equals("MAS3735F SUN72G"))
               {
                  if(!versions.contains(hardwareComponent.getRevision()))
                  {
                     versions.addElement(hardwareComponent.getRevision());
                  }
               }
               else
               if(rid.indexOf("MAP3735F") != -1 &&
                  hardwareComponent.getProduct().equals("MAP3735F SUN72G"))
               {
                  if(!versions.contains(hardwareComponent.getRevision()))
                  {
                     versions.addElement(hardwareComponent.getRevision());
                  }
               }
               else
               if(rid.indexOf("MAP3147F") != -1 &&
                  hardwareComponent.getProduct().equals("MAP3147F SUN146G"))
               {
                  if(!versions.contains(hardwareComponent.getRevision()))
                  {
                     versions.addElement(hardwareComponent.getRevision());
                  }
               }
               else
               if(rid.indexOf("MAT3073F") != -1 &&
                  hardwareComponent.getProduct().equals("MAT3073F SUN72G"))
               {
                  if(!versions.contains(hardwareComponent.getRevision()))
                  {
                     versions.addElement(hardwareComponent.getRevision());
                  }
               }
               else
               if(rid.indexOf("MAT3147F") != -1 &&
                  hardwareComponent.getProduct().equals("MAT3147F SUN146G"))
               {
                  if(!versions.contains(hardwareComponent.getRevision()))
                  {
                     versions.addElement(hardwareComponent.getRevision());
                  }
               }
               else
               if(rid.indexOf("MAT3300F") != -1 &&
                  hardwareComponent.getProduct().equals("MAT3300F SUN300G"))
               {
                  if(!versions.contains(hardwareComponent.getRevision()))
                  {
                     versions.addElement(hardwareComponent.getRevision());
                  }
               }
               else
               if(rid.indexOf("MAU3036F") != -1 &&
                  hardwareComponent.getProduct().equals("MAU3036FCSUN36G"))
               {
                  if(!versions.contains(hardwareComponent.getRevision()))
                  {
                     versions.addElement(hardwareComponent.getRevision());
                  }
               }
               else
               if(rid.indexOf("MAU3073F") != -1 &&
                  hardwareComponent.getProduct().equals("MAU3073FCSUN72G"))
               {
                  if(!versions.contains(hardwareComponent.getRevision()))
                  {
                     versions.addElement(hardwareComponent.getRevision());
                  }
               }
               else
               if(rid.indexOf("MAU3147F") != -1 &&
                  hardwareComponent.getProduct().equals("MAU3147FCSUN146G"))
               {
                  if(!versions.contains(hardwareComponent.getRevision()))
                  {
                     versions.addElement(hardwareComponent.getRevision());
                  }
               }
               else
               if(rid.indexOf("DK32EJ72F") != -1 &&
                  hardwareComponent.getProduct().equals("DK32EJ72FSUN72G"))
               {
                  if(!versions.contains(hardwareComponent.getRevision()))
                  {
                     versions.addElement(hardwareComponent.getRevision());
                  }
               }
               else
               if(rid.indexOf("DK32EJ14F") != -1 &&
                  hardwareComponent.getProduct().equals("DK32EJ14FSUN146G"))
               {
                  if(!versions.contains(hardwareComponent.getRevision()))
                  {
                     versions.addElement(hardwareComponent.getRevision());
                  }
               }

            }
         }
      }

      // Without a matching drive there is no revision to look a patch up by, so the method fails
      // rather than returning an empty array.
      if(versions.size() == 0)
      {
         throw new InteractiveSessionException("Unable to determine the " +
            "disk drive version for a disk drive model associated with " +
            "realization \"" + rid + "\".");
      }

      String [] temp = new String[versions.size()];

      descendingVersions = new String[versions.size()];

      versions.copyInto(temp);

      shellsort(temp);

      /*
       * Create an array of descending firmware versions with the highest
       * version at element zero, so that it is tried first.
       */

      descendingVersions = new String[temp.length];
      // i walks down from the last index while j walks up. For example, sorted
      // ["0307","0403","0512"] becomes ["0512","0403","0307"]. The result is also kept in the
      // descendingVersions field.
      for(int i = temp.length - 1, j = 0; j < temp.length; j++)
      {
         descendingVersions[j] = temp[i--];
      }
      return(descendingVersions);
   }

   /**
    * Sorts the list passed in into ascending order using the shellsort
    * algorithm, halving the interval on each pass.
    *
    * @param list  a String array.
    */
   protected static void shellsort(String [] list)
   {
      int i = 0;
      int j = 0;
      int h = 0;
      int n = list.length;
      String v = null;

      // Gaps run n/2, n/4 and so on down to 1; for example, n=5 uses gaps 2 then 1, and the final
      // gap-1 pass is a plain insertion sort that fixes the order. An empty or one-element array
      // skips the loop because n/2 is 0. Strings compare lexicographically with compareTo, so "9"
      // sorts after "10".
      for(h = n/2; h >= 1; h /= 2)
      {
         for(i = h; i < n; i++)
         {
            v = list[i];j = i;
            // Shifts larger elements h places to the right until v's slot is found; the j >= h
            // test keeps j-h in range.
            while(j >= h && v.compareTo(list[j-h]) < 0)
            {
               list[j] = list[j-h];
               j -= h;
            }
            list[j] = v;
         }
      }
   }

   /**
    * Plain field assignments used for the pkginfo values; null is stored as given.
    */
   protected void setDiskDriveImage(String diskDriveImage)
   {
      this.diskDriveImage = diskDriveImage;
   }

   protected void setDiskFruModel(String diskFruModel)
   {
      this.diskFruModel = diskFruModel;
   }

   protected void setDiskFruVersion(String diskFruVersion)
   {
      this.diskFruVersion = diskFruVersion;
   }

   protected void setRIDProvided(String realizationProvided)
   {
      this.realizationProvided = realizationProvided;
   }

   protected String getDiskDriveImage()
   {
      return(diskDriveImage);
   }

   protected String getDiskFruModel()
   {
      return(diskFruModel);
   }

   protected String getDiskFruVersion()
   {
      return(diskFruVersion);
   }

   protected String getRIDProvided()
   {
      return(realizationProvided);
   }

   /**
    * Assigned in the constructor and used for the userid, download limit and package-name lookups.
    */
   protected PatchProProperties properties = null;
   String [] ascendingVersions = null;
   /**
    * Filled by getListOfFirmwareVersions with the revisions highest first.
    */
   String [] descendingVersions = null;

   /**
    * Set through the setters, which getDiskDriveFirmwareImages calls; each stays null until then.
    */
   private String diskDriveImage = null;
   private String diskFruModel = null;
   private String diskFruVersion = null;
   private String realizationProvided = null;
}
