/*
 * Maps installed SUNWses versions on a SunOS host to releases 5.6 through 5.9, and has the host
 * verify the realization for each release matched. analyze fills a flag array with one entry per
 * listed version, then verifies the flagged entries of applicableRealizations by index. The
 * constructor supplies the component name and the ordered release list.
 */
package com.sun.patchpro.detectors;

import com.sun.patchpro.analysis.DetectorFailedException;
import com.sun.patchpro.analysis.RealizationDetectorPrtl;
import com.sun.patchpro.host.NoSuchRealizationException;
import com.sun.patchpro.host.Realization;
import com.sun.patchpro.host.RestrictedHost;
import com.sun.patchpro.host.SoftwarePackage;

public class BaseOS_SolarisSCSIEnclosureSvcDetector extends RealizationDetectorPrtl {

	/**
	 * Value 0 selects the first release string, "5.6", and so the first realization.
	 */
	private final int VERSION_5_6 = 0;

	private final int VERSION_5_7 = 1;

	private final int VERSION_5_8 = 2;

	private final int VERSION_5_9 = 3;

	private final int VERSION_COUNT = 4;

	public void analyze(RestrictedHost host) throws DetectorFailedException {
		if (host.isOperatingSystem("SunOS")) {
			try {
				boolean[] versionExists = new boolean[VERSION_COUNT];

				// 5.6
				if (host.hasExactSoftwarePackage(new SoftwarePackage("SUNWses", "1.2,REV=1997.07.15.21.46"))) {
					versionExists[VERSION_5_6] = true;
				}
				// 5.7
				if (host.hasExactSoftwarePackage(new SoftwarePackage("SUNWses", "11.7.0,REV=1998.09.01.04.16"))) {
					versionExists[VERSION_5_7] = true;
				}
				// 5.8
				if (host.hasExactSoftwarePackage(new SoftwarePackage("SUNWses", "11.8.0,REV=2000.01.08.18.12"))) {
					versionExists[VERSION_5_8] = true;
				}
				// 5.9
				if (host.hasExactSoftwarePackage(new SoftwarePackage("SUNWses", "11.9.0,REV=2002.04.06.15.27"))) {
					versionExists[VERSION_5_9] = true;
				}
				// Example: with only the 5.7 version present, the flags read {false, true, false,
				// false} and element 1 alone is verified.
				for (int i = 0; i < versionExists.length; i++) {
					if (versionExists[i]) {
						host.verifyRealization((Realization) applicableRealizations.elementAt(i));
					}
				}
			} catch (NoSuchRealizationException e) {
				// Errors are not handled per release. The first one ends the scan and comes back
				// as a DetectorFailedException with the same message.
				throw new DetectorFailedException(e.getMessage());
			}
		}
	}

	public BaseOS_SolarisSCSIEnclosureSvcDetector() throws DetectorFailedException {
		initialize("BaseOS.SolarisSCSIEnclosureSvc", new String[] {"5.6", "5.7", "5.8", "5.9",});
		statusMessage = new String("Looking for BaseOS.SolarisSCSIEnclosureSvc...");
	}
}
