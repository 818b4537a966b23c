/*
 * Detects Seagate ST173404F drives with product ST173404FSUN72G at revision A727 and records them
 * under the single realization 5.0. analyze checks for an exact match and collects every matching
 * component through addHardwareComponent. Only then does it verify the realization, turning a
 * NoSuchRealizationException into a DetectorFailedException.
 */
package com.sun.patchpro.detectors;

import com.sun.patchpro.analysis.DetectorFailedException;
import com.sun.patchpro.analysis.RealizationDetectorPrtl;
import com.sun.patchpro.host.HardwareComponent;
import com.sun.patchpro.host.NoSuchRealizationException;
import com.sun.patchpro.host.Realization;
import com.sun.patchpro.host.RestrictedHost;

import java.util.Enumeration;

public class DiskDrive_Seagate_ST173404FDetector extends RealizationDetectorPrtl {
  // Seagate ST173404F, revision A727
  private final int VERSION_5_0 = 0;
  private final int VERSION_COUNT = 1;

  public DiskDrive_Seagate_ST173404FDetector() throws DetectorFailedException {
    initialize("DiskDrive.Seagate.ST173404F", new String[] { "5.0" });
    statusMessage = new String("Looking for Seagate ST173404F...");
  }

  public void analyze(RestrictedHost subject) throws DetectorFailedException {
	try { 
		// Fresh on each call; with only index 0, the loop below verifies realization 5.0 at most
		// once.
		boolean have[] = new boolean[VERSION_COUNT];
		if (subject.hasExactHardwareComponent("ST173404FSUN72G", "A727")) {
			have[VERSION_5_0] = true;
			addHardwareComponent(subject, VERSION_5_0, "ST173404FSUN72G", "A727");
		}
		for (int i = VERSION_5_0; i < VERSION_COUNT; i++) {
			if (have[i]) {
				subject.verifyRealization((Realization)applicableRealizations.elementAt(i));
			}
		}
	} catch (NoSuchRealizationException e) {
		throw new DetectorFailedException (e.getMessage());
	}
  }

  /**
   * Matches product and revision with String.equals, so A727 matches but a727 does not. A null
   * list adds nothing, and any exception is logged and stops the scan.
   */
  private void addHardwareComponent(RestrictedHost subject, int realizationIndex, String name, String rev) {
	Enumeration hardwareComponentsList = subject.getHardwareComponents();
	if(hardwareComponentsList!=null){	
		
		try {
			HardwareComponent hardwareComponent;
			while (hardwareComponentsList.hasMoreElements()) {
				hardwareComponent = (HardwareComponent) hardwareComponentsList.nextElement();
				if ((hardwareComponent != null) && 
				(hardwareComponent.getProduct().equals(name)) &&
				(hardwareComponent.getRevision().equals(rev))) {
						((Realization)applicableRealizations.elementAt(realizationIndex)).addHardwareComponent(hardwareComponent);
				}
			}
		} catch (Exception e) {
			log.println(this, 4, "DiskDrive_Seagate_ST173404FDetector.addHardwareComponents(): " + e.getMessage());
		}
	 }	
  }
}
