/*
 * Detects Seagate drives with product ST314687FSUN146G and splits them by revision against A207.
 * An equal revision goes to realization 5.0, and one that sorts after it goes to 99.0. analyze
 * clears the have flags, lets addHardwareComponent attach drives and set flags, then verifies each
 * flagged realization. No patch or controller preconditions are checked.
 */
package com.sun.patchpro.detectors;

import com.sun.patchpro.analysis.DetectorFailedException;
import com.sun.patchpro.analysis.RealizationDetectorPrtl;
import com.sun.patchpro.host.HardwareComponent;
import com.sun.patchpro.host.NoSuchRealizationException;
import com.sun.patchpro.host.Realization;
import com.sun.patchpro.host.RestrictedHost;

import java.util.Enumeration;

public class DiskDrive_Seagate_ST314687FDetector extends RealizationDetectorPrtl {
  // Seagate ST314687F
  private final String DISKDRIVE_FRUMODEL_BASELINE    = "ST314687FSUN146G";
  private final String DISKDRIVE_FRUREVISION_BASELINE = "A207";

  /**
   * Positions in applicableRealizations in the order of the version names passed to initialize.
   */
  private final int VERSION_5_0 = 0;
  private final int VERSION_99_0 = 1;
  private final int VERSION_COUNT = 2;

  /**
   * Instance field, reset at the start of each analyze call.
   */
  private boolean have[] = new boolean[VERSION_COUNT];

  public DiskDrive_Seagate_ST314687FDetector() throws DetectorFailedException {
    initialize("DiskDrive.Seagate.ST314687F", 
						new String[] { "5.0", "99.0" });
    statusMessage = new String("Looking for Seagate ST314687F...");
  }

  public void analyze(RestrictedHost subject) throws DetectorFailedException {
	try {
		have = new boolean[VERSION_COUNT];
		if (subject.hasHardwareComponent(DISKDRIVE_FRUMODEL_BASELINE)) {
			addHardwareComponent(subject, DISKDRIVE_FRUMODEL_BASELINE);
		}
		for (int i = VERSION_5_0; i < VERSION_COUNT; i++) {
			if (have[i]) {
				subject.verifyRealization((Realization)applicableRealizations.elementAt(i));
			}
		}
	} catch (NoSuchRealizationException e) {
		// A failed verification is rethrown as DetectorFailedException carrying the same message.
		throw new DetectorFailedException (e.getMessage());
	}
  }

  private void addHardwareComponent(RestrictedHost subject, String name) {
	Enumeration hardwareComponentsList = subject.getHardwareComponents();
	if(hardwareComponentsList!=null){	
		// A null list adds nothing; any exception, a failed cast included, is logged and ends the
		// scan with earlier drives kept.
		try{
			HardwareComponent hardwareComponent;
			while (hardwareComponentsList.hasMoreElements()) {
				hardwareComponent = (HardwareComponent) hardwareComponentsList.nextElement();
				if ((hardwareComponent != null) && 
					(hardwareComponent.getProduct().equals(name))) {
					
					if (hardwareComponent.getRevision().compareTo(DISKDRIVE_FRUREVISION_BASELINE) == 0 ) {
						if (!have[VERSION_5_0]) have[VERSION_5_0] = true;
						((Realization)applicableRealizations.elementAt(VERSION_5_0)).addHardwareComponent(hardwareComponent);
					}
					else if (hardwareComponent.getRevision().compareTo(DISKDRIVE_FRUREVISION_BASELINE) > 0) {				
						if (!have[VERSION_99_0]) have[VERSION_99_0] = true;
						((Realization)applicableRealizations.elementAt(VERSION_99_0)).addHardwareComponent(hardwareComponent);
					}
				}

			}
		} catch (Exception e) {
			log.println(this, 4, "DiskDrive_Seagate_ST314687FDetector.addHardwareComponents(): " + e.getMessage());
		}
    }	
  }
}
