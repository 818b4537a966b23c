/*
 * Detects Seagate drives with product ST314680FSUN146G and sorts them into realizations 1.0, 2.0,
 * 3.0 or 99.0 by the text of their revision. analyze goes on only when the primary host has patch
 * 119480-01 and isOkToProceed finds a controller with product 5405559 at one of five accepted
 * level-3 versions. addHardwareComponent then fills realizations and sets flags in the shared have
 * array, and analyze verifies each flagged one.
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

public class DiskDrive_Seagate_ST3146807FDetector extends RealizationDetectorPrtl {
  // Seagate ST3146807F
  private final String DISKDRIVE_FRUMODEL_BASELINE    = "ST314680FSUN146G";

  /**
   * Revisions are matched as substrings, not whole strings, and tested in the order 207, 307, 407;
   * anything else goes to 99.0.
   */
  private final String DISKDRIVE_FRUREVISION_207 = "207";
  private final String DISKDRIVE_FRUREVISION_307 = "307";
  private final String DISKDRIVE_FRUREVISION_BASELINE = "407";
	
  /**
   * isOkToProceed accepts a controller only if its product equals this value and its level-3
   * version equals one of the five strings below.
   */
  private final String CONTROLLER_FRUMODEL_BASELINE   = "5405559";
  private final String CONTROLLER_VERSION_3_1_3          = "030103";
  private final String CONTROLLER_VERSION_3_1_4          = "030104";
  private final String CONTROLLER_VERSION_3_1_5          = "030105";
  private final String CONTROLLER_VERSION_3_1_6          = "030106";
  private final String CONTROLLER_VERSION_3_2_0          = "030200";

  /**
   * Positions in applicableRealizations matching the order of the version names given to
   * initialize; VERSION_COUNT sizes have and bounds the verify loop.
   */
  private final int VERSION_1_0 = 0;
  private final int VERSION_2_0 = 1;
  private final int VERSION_3_0 = 2;
  private final int VERSION_99_0 = 3;
  private final int VERSION_COUNT = 4;

  /**
   * Instance field, reset by each analyze call before the drive scan.
   */
  private boolean have[] = new boolean[VERSION_COUNT];

  public DiskDrive_Seagate_ST3146807FDetector() throws DetectorFailedException {
    initialize("DiskDrive.Seagate.ST3146807F", 
						new String[] { "1.0", "2.0", "3.0", "99.0" });
    statusMessage = new String("Looking for Seagate ST3146807F...");
  }

  public void analyze(RestrictedHost subject) throws DetectorFailedException {
  	try { 
	  RestrictedHost parent = (RestrictedHost)subject.getPrimaryHost();
	  // Checked before the controller scan; a missing patch is logged and nothing is added for
	  // this host.
	  if (!parent.hasPatch(new PatchID("119480-01"))) {
		  log.println(this, 4, "DiskDrive_Seagate_ST3146807FDetector"+
		  		       " detector requires patch 119480-01. This patch is not installed." );
		  return;
	  }
	  // A false result, from no accepted controller or from a failed scan, ends analysis before
	  // any drive is examined.
	  if (!isOkToProceed(subject)) return;
	 }catch (NoSuchPatchException | MalformedPatchException ne) {
	  // Patch lookup errors go to standard output and to the log, and the host is skipped.
	  System.out.println(ne.getMessage());
	  log.println(this, 4, "DiskDrive_Seagate_ST3146807FDetector: " + ne.getMessage());
	  return;
	 }catch (NoSuchMethodError e) {
	  log.println(this, 4, "DiskDrive_Seagate_ST3146807FDetector: " + e.getMessage());
	  return;
	 }
	try {
		have = new boolean[VERSION_COUNT];
		if (subject.hasHardwareComponent(DISKDRIVE_FRUMODEL_BASELINE)) {
			addHardwareComponent(subject, DISKDRIVE_FRUMODEL_BASELINE);
		}
		// Runs after the full scan, so each realization holds all of its drives when verified;
		// unflagged indexes are left alone.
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
   * Returns true at the first accepted controller and skips elements of other types. A null list,
   * no match or any exception gives false, and the null and exception cases are logged.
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
			log.println(this, 4, "DiskDrive_Seagate_ST3146807FDetector.isOkToProceed(): " + e.getMessage());
		}	
	} else {
		log.println(this, 4, "DiskDrive_Seagate_ST3146807FDetector: Component list is empty" );
	}	
	return isOkToProceed;
  }
	
  private void addHardwareComponent(RestrictedHost subject, String name) {
	Enumeration hardwareComponentsList = subject.getHardwareComponents();
	if(hardwareComponentsList!=null){	
		try{
			HardwareComponent hardwareComponent;
			while (hardwareComponentsList.hasMoreElements()) {
				hardwareComponent = (HardwareComponent) hardwareComponentsList.nextElement();
				if ((hardwareComponent != null) && 
					(hardwareComponent.getProduct().equals(name))) {
					
					// indexOf matches anywhere in the revision, and the first hit wins: 0207 goes
					// to 1.0, 0307 to 2.0 and 0407 to 3.0. A revision holding more than one key
					// goes to the first one tested.
					if (hardwareComponent.getRevision().indexOf(DISKDRIVE_FRUREVISION_207) != -1 ) {					
						if (!have[VERSION_1_0]) have[VERSION_1_0] = true;
						((Realization)applicableRealizations.elementAt(VERSION_1_0)).addHardwareComponent(hardwareComponent);
					}
					else if (hardwareComponent.getRevision().indexOf(DISKDRIVE_FRUREVISION_307) != -1) {		
						if (!have[VERSION_2_0]) have[VERSION_2_0] = true;
						((Realization)applicableRealizations.elementAt(VERSION_2_0)).addHardwareComponent(hardwareComponent);
					}
					else if (hardwareComponent.getRevision().indexOf(DISKDRIVE_FRUREVISION_BASELINE) != -1) {
						if (!have[VERSION_3_0]) have[VERSION_3_0] = true;
						((Realization)applicableRealizations.elementAt(VERSION_3_0)).addHardwareComponent(hardwareComponent);
					}
					else {						
						// A revision containing none of the three keys, such as 0507, is grouped
						// under 99.0.
						if (!have[VERSION_99_0]) have[VERSION_99_0] = true;
						((Realization)applicableRealizations.elementAt(VERSION_99_0)).addHardwareComponent(hardwareComponent);
					}
				}
			}
		} catch (Exception e) {
			log.println(this, 4, "DiskDrive_Seagate_ST3146807FDetector.addHardwareComponents(): " + e.getMessage());
		}
    }	
  }
}
