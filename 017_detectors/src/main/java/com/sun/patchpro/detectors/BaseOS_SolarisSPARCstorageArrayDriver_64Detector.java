/*
 * On a SunOS host, probes SUNWssadx for the version listed for each of releases 5.7, 5.8 and 5.9.
 * It flags the matches and asks the host to verify the realization stored at each flagged index.
 * Only the three listed versions are probed, so any other installed version sets no flag and
 * nothing is verified.
 */
package com.sun.patchpro.detectors;

import com.sun.patchpro.analysis.DetectorFailedException;
import com.sun.patchpro.analysis.RealizationDetectorPrtl;
import com.sun.patchpro.host.NoSuchRealizationException;
import com.sun.patchpro.host.Realization;
import com.sun.patchpro.host.RestrictedHost;
import com.sun.patchpro.host.SoftwarePackage;

public class BaseOS_SolarisSPARCstorageArrayDriver_64Detector extends RealizationDetectorPrtl {

	private final int VERSION_5_7 = 0;

	private final int VERSION_5_8 = 1;

	private final int VERSION_5_9 = 2;

	private final int VERSION_COUNT = 3;

	public void analyze(RestrictedHost host) throws DetectorFailedException {
		if (host.isOperatingSystem("SunOS")) {
			try {
				// Flags start false, and each probe can set only its own release's flag.
				boolean[] versionExists = new boolean[VERSION_COUNT];

				// 5.7
				if (host.hasExactSoftwarePackage(new SoftwarePackage("SUNWssadx", "11.7.0,REV=1998.09.01.04.16"))) {
					versionExists[VERSION_5_7] = true;
				}
				// 5.8
				if (host.hasExactSoftwarePackage(new SoftwarePackage("SUNWssadx", "11.8.0,REV=2000.01.08.18.12"))) {
					versionExists[VERSION_5_8] = true;
				}
				// 5.9
				if (host.hasExactSoftwarePackage(new SoftwarePackage("SUNWssadx", "11.9.0,REV=2002.04.06.15.27"))) {
					versionExists[VERSION_5_9] = true;
				}
				// Example: a host at the listed 5.7 and 5.9 versions yields {true, false, true},
				// so elements 0 and 2 are verified in that order.
				for (int i = 0; i < versionExists.length; i++) {
					if (versionExists[i]) {
						host.verifyRealization((Realization) applicableRealizations.elementAt(i));
					}
				}
			} catch (NoSuchRealizationException e) {
				// The original exception is not attached as the cause; only its message is kept.
				throw new DetectorFailedException(e.getMessage());
			}
		}
	}

	public BaseOS_SolarisSPARCstorageArrayDriver_64Detector() throws DetectorFailedException {
		initialize("BaseOS.SolarisSPARCstorageArrayDriver.64", new String[] {"5.7", "5.8", "5.9",});
		statusMessage = new String("Looking for BaseOS.SolarisSPARCstorageArrayDriver.64...");
	}
}
