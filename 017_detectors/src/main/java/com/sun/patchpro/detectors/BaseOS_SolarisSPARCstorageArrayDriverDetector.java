/*
 * Detects which of releases 5.7, 5.8 and 5.9 the SUNWssad package belongs to on a SunOS host,
 * testing one listed version per release. It then verifies the realization for each release
 * detected. The constructor calls initialize with the component name and the three releases and
 * sets statusMessage. analyze depends on the index constants matching that release order.
 */
package com.sun.patchpro.detectors;

import com.sun.patchpro.analysis.DetectorFailedException;
import com.sun.patchpro.analysis.RealizationDetectorPrtl;
import com.sun.patchpro.host.NoSuchRealizationException;
import com.sun.patchpro.host.Realization;
import com.sun.patchpro.host.RestrictedHost;
import com.sun.patchpro.host.SoftwarePackage;

public class BaseOS_SolarisSPARCstorageArrayDriverDetector extends RealizationDetectorPrtl {

	private final int VERSION_5_7 = 0;

	private final int VERSION_5_8 = 1;

	private final int VERSION_5_9 = 2;

	/**
	 * Keep this equal to the count of release strings in the constructor, since it sizes the flag
	 * array.
	 */
	private final int VERSION_COUNT = 3;

	public void analyze(RestrictedHost host) throws DetectorFailedException {
		if (host.isOperatingSystem("SunOS")) {
			try {
				boolean[] versionExists = new boolean[VERSION_COUNT];

				// 5.7
				if (host.hasExactSoftwarePackage(new SoftwarePackage("SUNWssad", "11.7.0,REV=1998.09.01.04.16"))) {
					versionExists[VERSION_5_7] = true;
				}
				// 5.8
				if (host.hasExactSoftwarePackage(new SoftwarePackage("SUNWssad", "11.8.0,REV=2000.01.08.18.12"))) {
					versionExists[VERSION_5_8] = true;
				}
				// 5.9
				if (host.hasExactSoftwarePackage(new SoftwarePackage("SUNWssad", "11.9.0,REV=2002.04.06.15.27"))) {
					versionExists[VERSION_5_9] = true;
				}
				for (int i = 0; i < versionExists.length; i++) {
					if (versionExists[i]) {
						// The cast expects each element of applicableRealizations to be a
						// Realization. Flagged indices are verified in ascending order.
						host.verifyRealization((Realization) applicableRealizations.elementAt(i));
					}
				}
			} catch (NoSuchRealizationException e) {
				// Verification stops at the first failure, and the rethrown exception keeps only
				// its message.
				throw new DetectorFailedException(e.getMessage());
			}
		}
	}

	public BaseOS_SolarisSPARCstorageArrayDriverDetector() throws DetectorFailedException {
		initialize("BaseOS.SolarisSPARCstorageArrayDriver", new String[] {"5.7", "5.8", "5.9",});
		statusMessage = new String("Looking for BaseOS.SolarisSPARCstorageArrayDriver...");
	}
}
