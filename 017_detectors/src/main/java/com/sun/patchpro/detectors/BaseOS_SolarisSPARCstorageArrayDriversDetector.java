/*
 * Checks a SunOS host for SUNWssadv at the version listed for release 5.6, the only release this
 * detector handles. If it is present, the host verifies the first applicable realization. A
 * NoSuchRealizationException becomes a DetectorFailedException with the same message.
 */
package com.sun.patchpro.detectors;

import com.sun.patchpro.analysis.DetectorFailedException;
import com.sun.patchpro.analysis.RealizationDetectorPrtl;
import com.sun.patchpro.host.NoSuchRealizationException;
import com.sun.patchpro.host.Realization;
import com.sun.patchpro.host.RestrictedHost;
import com.sun.patchpro.host.SoftwarePackage;

public class BaseOS_SolarisSPARCstorageArrayDriversDetector extends RealizationDetectorPrtl {

	private final int VERSION_5_6 = 0;

	/**
	 * There is a single slot, so the loop runs once and can touch only element 0.
	 */
	private final int VERSION_COUNT = 1;

	public void analyze(RestrictedHost host) throws DetectorFailedException {
		if (host.isOperatingSystem("SunOS")) {
			try {
				boolean[] versionExists = new boolean[VERSION_COUNT];

				// 5.6
				if (host.hasExactSoftwarePackage(new SoftwarePackage("SUNWssadv", "11.6.0,REV=1997.07.15.21.46"))) {
					versionExists[VERSION_5_6] = true;
				}
				for (int i = 0; i < versionExists.length; i++) {
					if (versionExists[i]) {
						host.verifyRealization((Realization) applicableRealizations.elementAt(i));
					}
				}
			} catch (NoSuchRealizationException e) {
				throw new DetectorFailedException(e.getMessage());
			}
		}
	}

	public BaseOS_SolarisSPARCstorageArrayDriversDetector() throws DetectorFailedException {
		// The single release string here matches index 0 in analyze.
		initialize("BaseOS.SolarisSPARCstorageArrayDrivers", new String[] {"5.6",});
		statusMessage = new String("Looking for BaseOS.SolarisSPARCstorageArrayDrivers...");
	}
}
