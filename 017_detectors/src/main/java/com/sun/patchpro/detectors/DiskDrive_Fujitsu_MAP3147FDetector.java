package com.sun.patchpro.detectors;

import com.sun.patchpro.analysis.DetectorFailedException;
import com.sun.patchpro.analysis.RealizationDetectorPrtl;
import com.sun.patchpro.host.ControllerHardwareComponent;
import com.sun.patchpro.host.HardwareComponent;
import com.sun.patchpro.host.NoSuchRealizationException;
import com.sun.patchpro.host.Realization;
import com.sun.patchpro.host.RestrictedHost;
import com.sun.patchpro.patch.MalformedPatchException;
import com.sun.patchpro.patch.NoSuchPatchException;
import com.sun.patchpro.patch.PatchID;

import java.util.Enumeration;

/**
 * Realization Detector for Fujitsu MAP3147F.
 * MAP3147F hardware component is supported by this detector under certain conditions.
 * These conditions include host controller in any of these versions: 3.1.3, 3.1.4, 3.1.5, 3.1.6, 3.2.0.
 * An additional requirement is that patch 119480-01 is already installed on this machine.
 */

public class DiskDrive_Fujitsu_MAP3147FDetector extends RealizationDetectorPrtl
{
	/**
	 * Exact model string; addHardwareComponent matches it with equals, so spacing and case must be
	 * identical.
	 */
	private final String DISKDRIVE_FRUMODEL_BASELINE = "MAP3147F SUN146G";
	private final String DISKDRIVE_FRUREVISION_BASELINE = "1601";
	private final String DISKDRIVE_FRUREVISION_1501 = "1501";
	private final String CONTROLLER_FRUMODEL_BASELINE = "5405559";
	private final String CONTROLLER_VERSION_3_1_3 = "030103";
	private final String CONTROLLER_VERSION_3_1_4 = "030104";
	private final String CONTROLLER_VERSION_3_1_5 = "030105";
	private final String CONTROLLER_VERSION_3_1_6 = "030106";
	private final String CONTROLLER_VERSION_3_2_0 = "030200";

	/**
	 * Indices into applicableRealizations and have; they must follow the order of the array passed
	 * to initialize, so 0 is "1.0", 1 is "2.0" and 2 is "99.0".
	 */
	private final int VERSION_1_0	= 0;
	private final int VERSION_2_0	= 1;
	private final int VERSION_99_0	= 2;
	private final int VERSION_COUNT = 3;

	/**
	 * One flag per realization index; set when a drive of that revision is added, and only flagged
	 * realizations are verified.
	 */
	private boolean[]  have = new boolean[VERSION_COUNT];

	public void analyze(RestrictedHost PrimaryRH) throws DetectorFailedException
	{
			try {
				// The patch is checked on the primary host, not on PrimaryRH, whose components are
				// scanned below.
				if ( ((RestrictedHost) PrimaryRH.getPrimaryHost()).hasPatch(new PatchID("119480-01"))) {
					if (!isOkToProceed( PrimaryRH)) {
						return;
					}
				} else {
					log.println(this, 	4, "DiskDrive_Fujitsu_MAP3147FDetector" +
							"requires patch " + "119480-01" +
							". This patch is not installed.");
					return;
				}
			} catch (NoSuchPatchException | MalformedPatchException nspe) {
				System.out.println(nspe.getMessage());
				log.println(this, 	4, "DiskDrive_Fujitsu_MAP3147FDetector: " + nspe.getMessage());
				return;
			} catch (NoSuchMethodError e) {
				log.println(this, 	4, "DiskDrive_Fujitsu_MAP3147FDetector: " + e.getMessage());
				return;
			}

		// Runs only when the patch is present and a supported controller exists.
		try
		{
			have = new boolean[VERSION_COUNT];
			if (PrimaryRH.hasHardwareComponent(DISKDRIVE_FRUMODEL_BASELINE))
				addHardwareComponent( PrimaryRH, DISKDRIVE_FRUMODEL_BASELINE);

			// Each realization whose flag is set is verified; a host with no matching drive
			// verifies nothing and returns normally.
			for (int i = 0; i < VERSION_COUNT; i++)
				if (have[i])
					PrimaryRH.verifyRealization((Realization) applicableRealizations.elementAt(i));
		}
	   // If no matching realization is found, throw DetectorFailedException.
		catch (NoSuchRealizationException nsre)
		{
			// Any realization that fails verification aborts the whole analysis, even if another
			// one already passed.
			throw new DetectorFailedException(nsre.getMessage());
		}
	}

	/** @return true if a controller of the supported model with a supported version is attached
	 */
	private boolean isOkToProceed(RestrictedHost irh)
	{
	    boolean retVal = false;

		// Scan attached components for a supported controller.
		ControllerHardwareComponent controller;
		// A null enumeration counts as no supported controller, so analyze returns without
		// scanning drives.
		Enumeration cmps = irh.getHardwareComponents();

		if (cmps != null) {
		    try {
				while (cmps.hasMoreElements())
				{
					Object c = (Object) cmps.nextElement();

					// Only controllers are of interest here.
					if (c instanceof ControllerHardwareComponent) {
						controller = (ControllerHardwareComponent) c;

						// Look for a matching FRU type.  
						// The FRU type contains the name of the controller.
						if ( (controller != null) && 
							 (controller.getProduct().equals(CONTROLLER_FRUMODEL_BASELINE)) &&
							 ( 
							   (controller.getLevel3Version().compareTo(CONTROLLER_VERSION_3_1_3) == 0) || 
							   (controller.getLevel3Version().compareTo(CONTROLLER_VERSION_3_1_4) == 0) ||
							   (controller.getLevel3Version().compareTo(CONTROLLER_VERSION_3_1_5) == 0) ||
							   (controller.getLevel3Version().compareTo(CONTROLLER_VERSION_3_1_6) == 0) ||
							   (controller.getLevel3Version().compareTo(CONTROLLER_VERSION_3_2_0) == 0)
							 )
						   ) 
						{
							retVal = true;
							// The first matching controller is enough to proceed.
							break;
						}
					}
				} 
			} catch (Exception e) {
				log.println(this, 	4, "DiskDrive_Fujitsu_MAP3147FDetector.isOkToProceed(): " + e.getMessage());
			}
		} else {
			log.println(this, 	4, "DiskDrive_Fujitsu_MAP3147FDetector: Component list is empty");
		}

		return retVal;
	}


	/** Adds qualifying disk drives to the list of applicable realizations.
	 *  @param  irh handle to the current restricted host
	 * 	@param fruType specifies the kind of FRU desired
	 */
	private void addHardwareComponent(RestrictedHost irh, String fruType)
	{
		// Retrieve attached disk devices and store information in appropriate
		// lists.
		HardwareComponent cmp;
		Enumeration cmps = irh.getHardwareComponents();

		if (cmps != null) {
            try {
                while (cmps.hasMoreElements())
                {
                    // This cast assumes every element is a HardwareComponent; any other element
                    // throws, which the catch below logs, ending the scan with the drives added so
                    // far kept.
                    cmp = (HardwareComponent)cmps.nextElement();
    
                    // Look for a matching FRU type.
					if ((cmp != null) && (cmp.getProduct().equals(fruType)))
					{
						// Revision 1501 goes to index 0, 1601 to index 1, and every other revision
						// falls into the catch-all index 2.
						if (cmp.getRevision().compareTo(DISKDRIVE_FRUREVISION_1501) == 0)
						{
							if (!have[VERSION_1_0])
								have[VERSION_1_0] = true;
							((Realization)applicableRealizations.elementAt(VERSION_1_0)).addHardwareComponent(cmp);
						}
						else if (cmp.getRevision().compareTo(DISKDRIVE_FRUREVISION_BASELINE) == 0)
						{
							if (!have[VERSION_2_0])
								have[VERSION_2_0] = true;
							((Realization)applicableRealizations.elementAt(VERSION_2_0)).addHardwareComponent(cmp);
						}
						else
						{
							if (!have[VERSION_99_0])
								have[VERSION_99_0] = true;
							((Realization)applicableRealizations.elementAt(VERSION_99_0)).addHardwareComponent(cmp);
						}
					}
				}
            }
            catch (Exception e) {
				log.println(this, 	4, "DiskDrive_Fujitsu_MAP3147FDetector.addHardwareComponents(): " + e.getMessage());
            }
        }
	}

	public DiskDrive_Fujitsu_MAP3147FDetector()
	throws DetectorFailedException
	{
		// Parameter 1 of initialize is the tag.
		// Parameter 2 is an array of Strings where each value indicates separate
		// realization, indexed by the VERSION_* constants.
		// There are three versions of this FRU, so the parameter looks like that:
		initialize("DiskDrive.Fujitsu.MAP3147F", new String[] {"1.0", "2.0", "99.0"});
		statusMessage = new String("Looking for Fujitsu MAP3147F...");
	}

}
