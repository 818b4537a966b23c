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
	Instances of this class are used to install disk drive firmware patches to
	a rmt_T4_SunOS host. This class contains a protocol for the installation
	of firmware software packages.
*/

public abstract class SunOSRmtT4DiskDriveInstallerPrtl extends SunOSRmtT4InstallerPrtl
{
   
   //
   // Instance methods
   //

   /**
      Create a new <CODE>SunOSRmtT4DiskDriveInstallerPrtl</CODE> instance that will install
	  a firmware patch to a host.

      @param manipulator manipulator used to install components to a host
   */
   public SunOSRmtT4DiskDriveInstallerPrtl(Manipulator manipulator,
                                           PatchProProperties properties) 
		                                   throws InstallFailedException
   {
      // The superclass gets the same properties; this copy is what applyDiskDriveFirmwareImage
      // reads its user id and time limit from.
      super(manipulator,properties);
	  this.properties = properties;
   }


   ///////////////////////////////////////////////////////////////////////////////
   //                                                                           // 
   //                 M E T H O D S   T O   S E T   U P                         //
   //                 T H E   R E M O T E   H O S T   F I S H                   //
   //         F O R   M U L T I P L E   D I S K   D R I V E S                   //
   //                                                                           // 
   ///////////////////////////////////////////////////////////////////////////////
   /**
	  Obtain disk drive firmware images to be uploaded to all of
	  the affected drives.
   */
   protected void getDiskDriveFirmwareImages() throws InteractiveSessionException
   {
	  HardwareComponent component = null;
	  SoftwarePackage aPackage = null;
	  // The package has to be installed before its pkginfo can be read, and it is recorded on the
	  // host so later steps see it.
	  aPackage = installFirmwarePackage(); // load the firmware patch.
	  Properties pkginfo = aPackage.getPkginfo();
	  manipulator.getHost().addSoftwarePackage(aPackage);
	  // A missing SUNW_DISKDRIVE_NAME leaves the image null, which makes
	  // applyDiskDriveFirmwareImage return without touching any drive.
	  setDiskDriveImage(pkginfo.getProperty("SUNW_DISKDRIVE_NAME",null));
	  setDiskFruModel(pkginfo.getProperty("SUNW_DISK_MODEL",null));
	  setDiskFruVersion(pkginfo.getProperty("SUNW_DISK_VERSION",null));
	  // No default is given here, so a missing entry leaves the RID null and later RID lookups
	  // fail on it.
	  setRIDProvided(pkginfo.getProperty("SUNW_RID_PROVIDED"));
   }

   /**
	  Find out disk drives that satisfy the model and version information for
	  firmware upgrade.
   */
   protected Vector getListOfDiskDrives()
   {
	  Vector listOfDrives = null;
	  HardwareComponent component = null;
	  Enumeration aList = null;
	  // The result holds each component's locator rather than the component itself; it is empty
	  // when there is nothing to update.
	  listOfDrives = new Vector();
	  aList = getHardwareComponentsToUpdate();
	  while (aList.hasMoreElements())
	  {
	 	 component = (HardwareComponent)aList.nextElement();
		 listOfDrives.addElement(component.getLocator());
	  }
	  return listOfDrives;
   }

   ///////////////////////////////////////////////////////////////////////////////
   //                                                                           // 
   //                M E T H O D S   F O R   D O W N L O A D I N G              //
   //                 M U L T I P L E   D I S K   D R I V E S                   //
   //                                                                           // 
   ///////////////////////////////////////////////////////////////////////////////
   /**
	  Download the firmware image to all affected disk drives.

	  @param host a <code>String</code> containing the host.
   */
   protected void applyDiskDriveFirmwareImage(String host) 
		                    throws InteractiveSessionException
   {
	  HardwareComponent component = null;
	  HardwareComponent component1 = null;
	  TelnetSession stream = null;
	  String command = null;
	  String expectedMessage = null;
	  Vector listOfDrives = null;
	  String passWord = null;
	  int i = 0;
	  int timeOut = 0;
	  // With no image named in the package there is nothing to download, so no session is opened.
	  if (getDiskDriveImage() == null)
	  {
		 // if no disk drive firmware image to upload do nothing
		 return;
	  }
	  try
	  {
	     String userId = properties.getProperty("patchpro.userid","root");
		 // The limit is read in minutes; the default of 600 minutes becomes 36,000,000
		 // milliseconds per drive.
		 String timeStr = properties.getProperty("patchpro.downloadfw.diskdrive.limit","600");
		 timeOut = super.convertStringToInteger(timeStr);
		 timeOut = super.convertToMilliseconds(timeOut); // convert minutes to milliseconds
		 // The password is looked up per host address.
		 stream = getInstanceOfTelnetSession(host,userId,getPassword(host));
		 if (stream == null)
		 {
			throw new InteractiveSessionException("Unable to establish a telnet session with host "+
		                                           host);
	     }
      /**
		 get list of drives
		 for each drive
		    download the image for the drive
      */
	     listOfDrives = getListOfDiskDrives();
		 // An empty drive list is treated as an error, not as a successful no-op, because an image
		 // was supplied for drives that should exist.
		 if (listOfDrives.size() == 0)
		 {
			System.out.println("Unable to download firmware to drives ...");
			if (stream != null)
			{
		        stream.disconnect();
		        stream = null;
			}
			throw new Exception("There should have been at least one drive to update");
		 }
      /**
	     the following steps change to the root directory and check that
		 the firmware image is present there.
      */
		 command = "cd /\r";
		 // The image is expected in the root directory, so the listing below only finds it after
		 // this change of directory.
		 stream.send(command,1000);
		 command = "ls\r";
		 // Only the image name is matched in the listing output, so any listed name containing it
		 // also satisfies the check.
		 if (!stream.expectedResponse(command,getDiskDriveImage(),5000))
		 {
		    log.println(this,2,"The disk drive image \""+
		                getDiskDriveImage()+
		                "\" that was uploaded is "+
	                    "not present on the storage array.");
	        throw new Exception(getDiskDriveImage()+" image was not found."+
			                    "\n\nSession output:\n"+stream.getAllSessionMessages());
		 }
		 
	/**
       Begin downloading and capturing output until all drives are updated.
    */
         for (i = 0; i < listOfDrives.size(); i ++)
		 {
			// Drives are updated one at a time in list order, and the first drive that fails stops
			// the rest.
			command = "disk download "+(String)listOfDrives.elementAt(i)+" "+getDiskDriveImage()+"\r";
			expectedMessage = "pass";
		    if (!stream.expectedResponse(command,expectedMessage,timeOut))
		    {
			     // This looks at the whole session so far, so a "fail" printed by an earlier drive
			     // also leads into the version check below.
			     if (stream.getAllSessionMessages().indexOf("fail") == -1)
				 {
					log.println(this,2,
			                    "Unable to download "+getDiskDriveImage()+" image to "+
			                    (String)listOfDrives.elementAt(i)+
	                            "\n\nSession output:\n"+stream.getAllSessionMessages());
		            throw new Exception("Unable to download "+getDiskDriveImage()+" image to "+
			                             listOfDrives.elementAt(i)+
					                    "\n\nSession output:\n"+stream.getAllSessionMessages());
				 }
				 else
				 {
					  // When "pass" did not appear, the drive still counts as updated if it now
					  // reports both the expected model and version. This command ends with a
					  // carriage return, like the others.
					  command = "disk version "+((String)listOfDrives.elementAt(i))+"\r";
					  stream.send(command,10000);
					  // Only output since the last read is checked here, so the match applies to
					  // this drive's reply alone.
					  if ((stream.getSessionMessages().indexOf(getDiskFruModel()) == -1)
						  || (stream.getSessionMessages().indexOf(getDiskFruVersion()) == -1))
					  {
						   log.println(this,2,
			                    "Unable to download "+getDiskDriveImage()+" image to "+
			                    (String)listOfDrives.elementAt(i)+
	                            "\n\nSession output:\n"+stream.getAllSessionMessages());
		            	   throw new Exception("Unable to download "+getDiskDriveImage()+" image to "+
			                             listOfDrives.elementAt(i)+
					                    "\n\nSession output:\n"+stream.getAllSessionMessages());
					  }
				 }
			}
		 }
		 // The reference is cleared so the finally block does not disconnect a second time.
		 stream.disconnect();
		 stream = null;
      }
	  catch (Exception anException)
	  {
	     // Every failure, including the plain Exceptions thrown above, leaves as
	     // InteractiveSessionException with only the message kept.
	     log.printStackTrace(this,2,anException);
	     throw new InteractiveSessionException(anException.getMessage());
	  }
	  finally
	  {
	      if (stream != null)
	      {
		      stream.disconnect();
	      }
	  }
   }

   /**
	  Get the disk drive's package name given the RID.

	  @param RID up grade disk drive RID string.
	  @return package name of the realization.
   */
   protected String getDiskDrivePackage(String RID) throws InteractiveSessionException
   {
	 // The order of tests matters only if one RID contains more than one of these model strings;
	 // the first match wins. Unknown RIDs give null.
	 if (RID.indexOf("ST336753F") != -1)
	 {
		return "SUNWsx301";
	 }
	 else if (RID.indexOf("ST373307F") != -1)
	 {
		return "SUNWsc702";
	 }
	 else if (RID.indexOf("ST3146807F") != -1)
	 {
		return "SUNWsc701";
	 }
	 else if (RID.indexOf("ST336752F") != -1)
	 {
	   return "SUNWsx201";
	 }
	 return null;
   }

   /**
     Gets a list of disk drive firmware levels from the attached
	 storage arrays, in descending order.

	 @param RID a realization id to test by.
   */
   protected String[] getListOfFirmwareVersions(String RID) 
		               throws InteractiveSessionException
   {
	  // Each distinct revision is kept once, in the order the host reports them.
	  Vector listOfhardware = new Vector();
	  Enumeration aList = null;
	  HardwareComponent component = null;
	  
	  aList = manipulator.getHost().getHardwareComponents();
	  if (aList != null )
	  {
		 while (aList.hasMoreElements())
		 {
		    component = (HardwareComponent)aList.nextElement();
			if (component != null)
			{
			   // Each branch needs both the RID to contain the model and the component's product
			   // to match exactly, so drives of other models are ignored.
			   if ((RID.indexOf("ST336753F") != -1) &&
				                component.getProduct().equals("ST336753FSUN36G"))
			   {
				     if (!listOfhardware.contains(component.getRevision()))
				     {
				        listOfhardware.addElement(component.getRevision());
				     }
			   }
			   else if ((RID.indexOf("ST373307F") != -1) &&
				                component.getProduct().equals("ST373307FSUN72G"))
			   {
				     if (!listOfhardware.contains(component.getRevision()))
				     {
					    listOfhardware.addElement(component.getRevision());
				     }
			   }
			   else if ((RID.indexOf("ST3146807F") != -1) &&
			                    component.getProduct().equals("ST314680FSUN146G"))
			   {
				     if (!listOfhardware.contains(component.getRevision()))
				     {
					    listOfhardware.addElement(component.getRevision());
				     }
			   }
			   else if ((RID.indexOf("ST336752F") != -1) &&
			                    component.getProduct().equals("ST336752FSUN36G"))
			   {
				     if (!listOfhardware.contains(component.getRevision()))
				     {
					    listOfhardware.addElement(component.getRevision());
				     }
			   }
			}
		 }
	  }
	  // An empty result means no attached drive matches the RID, which is an error instead of an
	  // empty array.
	  if (listOfhardware.size() == 0)
	  {
	     throw new InteractiveSessionException("Unable to determine the disk drive version for a disk drive model associated with realization \""+
				                                RID+"\".");
	  }
	  else
	  {
		 String versions[] = new String[listOfhardware.size()];
		 descendingVersions = new String[listOfhardware.size()];
		 listOfhardware.copyInto(versions);
		 // The sort compares strings, so revisions are ordered by character value; "A10" sorts
		 // before "A9".
		 SunOSRmtT4DiskDriveInstallerPrtl.shellsort(versions);
		 descendingVersions = new String[versions.length];
		 int numberOfVersions = versions.length-1;
		 for (int k = 0; k < versions.length; k++)
		 {
			// Reversing the ascending copy gives the newest-looking revision at index 0, for
			// example {"A1","A3","A2"} becomes {"A3","A2","A1"}.
			descendingVersions[k] = versions[numberOfVersions--];
	     }
		 return descendingVersions;
	  }
   }

    /*
	   Shell sort of strings - Sorting ascending 
	   (from smaller to larger) values.
    */
   static protected void shellsort(String[] values)
   {
        String tempValue;
        int i, j, increment;

        // The gap is halved each round; for 5 values the gaps are 2 then 1. The last round with
        // gap 1 is a plain insertion sort, which makes the result fully ordered. A null element
        // throws on compareTo.
        increment = values.length / 2;
        while (increment >= 1)
		{
           for (i = increment; i < values.length; i++)
		   {
              j = i;
              tempValue = values[i];
              while (j >= increment && tempValue.compareTo(values[j - increment]) < 0)
			  {
                 values[j] = values[j - increment];
                 j = j - increment;
              }
              values[j] = tempValue;
           }
           increment = increment / 2;
        }
   }

   
   /**
	  Set the firmware image string associated with the disk drive.

	  @param image a <code>String</code> denoting the firmware image.
   */
   protected void setDiskDriveImage(String image)
   {
	  diskDriveImage = image;
   }

   /**
	  Set a <code>String</code> denoting the disk drive model.

	  @param FRUModel a <code>String</code> denoting the disk drive model.
   */
   protected void setDiskFruModel(String FRUModel)
   {
	  diskFruModel = FRUModel;
   }

   /**
	  Set a <code>String</code> denoting the disk drive version.

	  @param FRUVersion a <code>String</code> denoting the disk drive version.
   */
   protected void setDiskFruVersion(String FRUVersion)
   {
	  diskFruVersion = FRUVersion;
   }

   /**
	  Set a <code>String</code> denoting a realization ID provided string.

	  @param RID denotes the hardware's upgraded version.
   */
   protected void setRIDProvided(String RID)
   {
	  realizationProvided = RID;
   }

   /**
	  Get a <code>String</code> denoting the disk drive's image.

	  @return a <code>String</code> denoting the disk drive's image.
   */
   protected String getDiskDriveImage()
   {
	  return diskDriveImage;
   }

   /**
	  Get a <code>String</code> denoting the disk drive model.

	  @return a <code>String</code> denoting the disk drive model.
   */
   protected String getDiskFruModel()
   {
	  return diskFruModel;
   }

   /**
	  Get a <code>String</code> denoting the disk drive version.

	  @return a <code>String</code> denoting the disk drive version.
   */
   protected String getDiskFruVersion()
   {
	  return diskFruVersion;
   }

   /**
	  Get a <code>String</code> denoting the realization ID provided.

	  @return a <code>String</code> denoting the realization ID provided.
   */
   protected String getRIDProvided()
   {
	  return realizationProvided;
   }

   //
   // Instance variables
   //

   /**
      hold on to our properties.  
   */ 
   protected PatchProProperties properties = null;
   /**
	  Descending and ascending versions of the disk drive.
   */
   String[] ascendingVersions = null;
   String[] descendingVersions = null;
   /**
	  Binary name of our disk drive laid inside the patch.
   */
   private String diskDriveImage = null;
   /**
	  Hold the binary's disk model string.
   */
   private String diskFruModel = null;
   /**
	  Hold the binary's disk version string.
    */
   private String diskFruVersion = null;
   /**
	  Hold the corresponding RID-provided data.
   */
   private String realizationProvided = null;
   /**
      String added to a host machine's address for finding a corresponding
	  password file.
   */
   private static final String PASSWORD_FILE_SUFFIX = "pw";
}
