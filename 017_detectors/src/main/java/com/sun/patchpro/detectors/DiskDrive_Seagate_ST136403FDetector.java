/*
 * Detects Seagate ST136403F drives with product ST136403FSUN36G, filing revision D44A under
 * realization 4.0 and DF4A under 5.0. Each revision is checked and collected on its own, so a host
 * with both verifies both realizations. Revisions other than these two are ignored. Verification
 * failures surface as DetectorFailedException.
 */
package com.sun.patchpro.detectors;

import com.sun.patchpro.analysis.DetectorFailedException;
import com.sun.patchpro.analysis.RealizationDetectorPrtl;
import com.sun.patchpro.host.HardwareComponent;
import com.sun.patchpro.host.NoSuchRealizationException;
import com.sun.patchpro.host.Realization;
import com.sun.patchpro.host.RestrictedHost;

import java.util.Enumeration;

public class DiskDrive_Seagate_ST136403FDetector extends RealizationDetectorPrtl {
  // Seagate ST136403F
  private final int VERSION_4_0 = 0;
  private final int VERSION_5_0 = 1;
  private final int VERSION_COUNT = 2;

  public DiskDrive_Seagate_ST136403FDetector() throws DetectorFailedException {
    initialize("DiskDrive.Seagate.ST136403F", new String[] { "4.0", "5.0" });
    statusMessage = new String("Looking for Seagate ST136403F...");
  }

  public void analyze(RestrictedHost subject) throws DetectorFailedException {
	try { 
		// have[0] stands for D44A and have[1] for DF4A; the loop below verifies them in that
		// order.
		boolean have[] = new boolean[VERSION_COUNT];
		if (subject.hasExactHardwareComponent("ST136403FSUN36G", "D44A")) {
			have[VERSION_4_0] = true;
			addHardwareComponent(subject, VERSION_4_0, "ST136403FSUN36G", "D44A");
		}
		if (subject.hasExactHardwareComponent("ST136403FSUN36G", "DF4A")) {
			have[VERSION_5_0] = true;
			addHardwareComponent(subject, VERSION_5_0, "ST136403FSUN36G", "DF4A");
		}
		for (int i = VERSION_4_0; i < VERSION_COUNT; i++) {
			if (have[i]) {
				subject.verifyRealization((Realization)applicableRealizations.elementAt(i));
			}
		}
	} catch (NoSuchRealizationException e) {
		throw new DetectorFailedException (e.getMessage());
	}
  }

  /**
   * Attaches each component matching both product and revision exactly to the realization at
   * realizationIndex. A null list is skipped, and any exception is logged and ends the scan while
   * components already attached stay attached.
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
			log.println(this, 4, "DiskDrive_Seagate_ST136403FDetector.addHardwareComponents(): " + e.getMessage());
		}
	 }	
  }
}
