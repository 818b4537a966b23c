/*
 * Detects Seagate ST118677F drives with product ST118677FSUN180G at revision A30A and records them
 * under the single realization 5.0. analyze asks the host for an exact product and revision match
 * and has addHardwareComponent attach every such component. Only then does it verify the
 * realization; a NoSuchRealizationException from that step becomes a DetectorFailedException.
 */
package com.sun.patchpro.detectors;

import com.sun.patchpro.analysis.DetectorFailedException;
import com.sun.patchpro.analysis.RealizationDetectorPrtl;
import com.sun.patchpro.host.HardwareComponent;
import com.sun.patchpro.host.NoSuchRealizationException;
import com.sun.patchpro.host.Realization;
import com.sun.patchpro.host.RestrictedHost;

import java.util.Enumeration;

public class DiskDrive_Seagate_ST118677FDetector extends RealizationDetectorPrtl {
  // Seagate ST118677F
  private final int VERSION_5_0 = 0;
  private final int VERSION_COUNT = 1;

  public DiskDrive_Seagate_ST118677FDetector() throws DetectorFailedException {
    initialize("DiskDrive.Seagate.ST118677F", new String[] { "5.0" });
    statusMessage = new String("Looking for Seagate ST118677F...");
  }

  public void analyze(RestrictedHost subject) throws DetectorFailedException {
	try { 
		// Local flags are fresh on each call, so a host without the drive verifies nothing.
		boolean have[] = new boolean[VERSION_COUNT];
		if (subject.hasExactHardwareComponent("ST118677FSUN180G", "A30A")) {
			have[VERSION_5_0] = true;
			addHardwareComponent(subject, VERSION_5_0, "ST118677FSUN180G", "A30A");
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
   * Adds every component whose product and revision both equal the arguments, so two matching
   * drives both go in. A null list adds nothing, and any exception, such as a failed cast, is
   * logged and stops the scan.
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
			log.println(this, 4, "DiskDrive_Seagate_ST118677FDetector.addHardwareComponents(): " + e.getMessage());
		}
	 }	
  }
}
