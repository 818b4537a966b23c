/*
 * Detects Fujitsu MAS3735F drives on T4 or T4PP hosts and sorts each one into one of three
 * realizations by its revision. analyze first checks the host type, then patch 119480-01 on the
 * primary host, then asks isOkToProceed for an accepted controller. Only after all three pass does
 * addHardwareComponent scan the components, attach each matching drive to a realization and set
 * its flag in have. analyze then verifies every flagged realization.
 */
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

public class DiskDrive_Fujitsu_MAS3735FDetector extends RealizationDetectorPrtl {

  /**
   * Drives with this product go to realization 1.0 for revision 0701, 2.0 for 0801 and 99.0 for
   * any other revision.
   */
  private final String DISKDRIVE_FRUMODEL_BASELINE    = "MAS3735F SUN72G";
  private final String DISKDRIVE_FRUREVISION_BASELINE = "0801";
  private final String DISKDRIVE_FRUREVISION_0701 = "0701";

  /**
   * isOkToProceed accepts a controller only when its product equals this string and its level-3
   * version equals one of the five strings below exactly.
   */
  private final String CONTROLLER_FRUMODEL_BASELINE   = "5405559";
  private final String CONTROLLER_VERSION_3_1_3          = "030103";
  private final String CONTROLLER_VERSION_3_1_4          = "030104";
  private final String CONTROLLER_VERSION_3_1_5          = "030105";
  private final String CONTROLLER_VERSION_3_1_6          = "030106";
  private final String CONTROLLER_VERSION_3_2_0          = "030200";

  /**
   * Positions in applicableRealizations that follow the order of the version names passed to
   * initialize; VERSION_COUNT sizes have and bounds the verify loop.
   */
  private final int VERSION_1_0 = 0;
  private final int VERSION_2_0 = 1;
  private final int VERSION_99_0 = 2;
  private final int VERSION_COUNT = 3;

  private boolean have[] = new boolean[VERSION_COUNT];

  public DiskDrive_Fujitsu_MAS3735FDetector() throws DetectorFailedException {
    initialize("DiskDrive.Fujitsu.MAS3735F", new String[] { "1.0", "2.0", "99.0" });
    statusMessage = new String("Looking for Fujitsu MAS3735F...");
  }

  public void analyze(RestrictedHost subject) throws DetectorFailedException {
	  try { 
		  RestrictedHost parent = subject.getPrimaryHost();
		  if (!(subject.getType().equals("T4") || subject.getType().equals("T4PP"))) {
			  return;
		  }
		  if (!parent.hasPatch(new PatchID("119480-01"))) {
			  log.println(this, 4, "DiskDrive_Fujitsu_MAS3735FDetector"+
					  			"requires patch 119480-01. This patch is not installed." );
			  return;
		  }
		  
		  // A NoSuchPatchException is logged and returned on, so detection does not go on
		  // without the checks.
		  if (!isOkToProceed(subject)) return;
 	  }catch (NoSuchPatchException | MalformedPatchException ne) {
		  // The message goes both to standard output and to the log, and the detector adds nothing
		  // for this host.
		  System.out.println(ne.getMessage());
		  log.println(this, 4, "DiskDrive_Fujitsu_MAS3735FDetector: " + ne.getMessage());
		  return;
	  }catch (NoSuchMethodError e) {
		  log.println(this, 4, "DiskDrive_Fujitsu_MAS3735FDetector: " + e.getMessage());
		  return;
	  }
	try {
		// Cleared on each call so flags left from an earlier host cannot make the loop below
		// verify realizations this host lacks.
		have = new boolean[VERSION_COUNT];
		if (subject.hasHardwareComponent(DISKDRIVE_FRUMODEL_BASELINE)) {
			addHardwareComponent(subject, DISKDRIVE_FRUMODEL_BASELINE);
		}
		// Verification runs only after the full scan, so each flagged realization already holds
		// every matching drive; unflagged ones are left alone.
		for (int i = VERSION_1_0; i < VERSION_COUNT; i++) {
			if (have[i]) {
				subject.verifyRealization((Realization)applicableRealizations.elementAt(i));
			}
		}
	} catch (NoSuchRealizationException e) {
		throw new DetectorFailedException (e.getMessage());
	}
  }

  /**
   * Returns true at the first controller that passes and skips elements that are not
   * ControllerHardwareComponent; a null list, no match or any exception gives false, and the null
   * and exception cases are logged.
   */
  private boolean isOkToProceed(RestrictedHost subject) {
	boolean isOkToProceed = false;
	Enumeration hardwareComponentsList = subject.getHardwareComponents();
	if (hardwareComponentsList != null) {
		try {
			ControllerHardwareComponent hardwareComponent;
			while (hardwareComponentsList.hasMoreElements()) {
				Object obj = hardwareComponentsList.nextElement();
				if (obj instanceof ControllerHardwareComponent ) {
					hardwareComponent = (ControllerHardwareComponent) obj;
					if ((hardwareComponent != null) && (hardwareComponent.getProduct().equals(CONTROLLER_FRUMODEL_BASELINE)) &&
						((hardwareComponent.getLevel3Version().compareTo(CONTROLLER_VERSION_3_1_3) == 0) ||
						(hardwareComponent.getLevel3Version().compareTo(CONTROLLER_VERSION_3_1_4) == 0) ||
						(hardwareComponent.getLevel3Version().compareTo(CONTROLLER_VERSION_3_1_5) == 0) ||
						(hardwareComponent.getLevel3Version().compareTo(CONTROLLER_VERSION_3_1_6) == 0) ||	
						(hardwareComponent.getLevel3Version().compareTo(CONTROLLER_VERSION_3_2_0) == 0))) {
						return true;
					}
				}
			}
		} catch (Exception e) {
			log.println(this, 4, "DiskDrive_Fujitsu_MAS3735FDetector.isOkToProceed(): " + e.getMessage());
		}	
	} else {
		log.println(this, 4, "DiskDrive_Fujitsu_MAS3735FDetector: Component list is empty" );
	}	
	return isOkToProceed;
  }
	
  private void addHardwareComponent(RestrictedHost subject, String name) {
	  
	  Enumeration hardwareComponentsList = subject.getHardwareComponents();
		if(hardwareComponentsList!=null){
		try{
			HardwareComponent hardwareComponent;
			while (hardwareComponentsList.hasMoreElements()) {
				// Every element is cast; any exception, a failed cast included, ends the scan in
				// the catch below, and drives already attached stay in their realizations.
				hardwareComponent = (HardwareComponent) hardwareComponentsList.nextElement();
				if ((hardwareComponent != null) && 
					(hardwareComponent.getProduct().equals(name))) {
					
					// Exact comparison, 0701 first and then 0801: revision 0801 lands at index 1
					// (2.0), while 0802 falls through to index 2 (99.0).
					if (hardwareComponent.getRevision().compareTo(DISKDRIVE_FRUREVISION_0701) == 0 ) {
						if (!have[VERSION_1_0]) have[VERSION_1_0] = true;
						((Realization)applicableRealizations.elementAt(VERSION_1_0)).addHardwareComponent(hardwareComponent);
					}
					else if (hardwareComponent.getRevision().compareTo(DISKDRIVE_FRUREVISION_BASELINE) == 0) {
						if (!have[VERSION_2_0]) have[VERSION_2_0] = true;
						((Realization)applicableRealizations.elementAt(VERSION_2_0)).addHardwareComponent(hardwareComponent);
					}
					else {
						if (!have[VERSION_99_0]) have[VERSION_99_0] = true;
						((Realization)applicableRealizations.elementAt(VERSION_99_0)).addHardwareComponent(hardwareComponent);
					}
				}
			}
		} catch (Exception e) {
			log.println(this, 4, "DiskDrive_Fujitsu_MAS3735FDetector.addHardwareComponents(): " + e.getMessage());
		}	
		}
  }
}
