/*
 * Checks a SunOS host for the SUNWluxox package at the version listed for 5.8 or for 5.9. For each
 * match, the host verifies the realization at the same index. On any other operating system,
 * analyze returns without probing or raising an error.
 */
package com.sun.patchpro.detectors;

import com.sun.patchpro.analysis.DetectorFailedException;
import com.sun.patchpro.analysis.RealizationDetectorPrtl;
import com.sun.patchpro.host.NoSuchRealizationException;
import com.sun.patchpro.host.Realization;
import com.sun.patchpro.host.RestrictedHost;
import com.sun.patchpro.host.SoftwarePackage;

public class BaseOS_SolarisNetArrayLibs_64Detector extends RealizationDetectorPrtl {

	private final int VERSION_5_8 = 0;

	private final int VERSION_5_9 = 1;

	/**
	 * Must equal the number of release strings given to initialize, because it sizes the flag
	 * array that the loop walks.
	 */
	private final int VERSION_COUNT = 2;

	public void analyze(RestrictedHost host) throws DetectorFailedException {
		if (host.isOperatingSystem("SunOS")) {
			try {
				boolean[] versionExists = new boolean[VERSION_COUNT];

				// 5.8
				if (host.hasExactSoftwarePackage(new SoftwarePackage("SUNWluxox", "11.8.0,REV=2000.09.23.16.15"))) {
					versionExists[VERSION_5_8] = true;
				}
				// 5.9
				if (host.hasExactSoftwarePackage(new SoftwarePackage("SUNWluxox", "11.9.0,REV=2002.04.06.15.27"))) {
					versionExists[VERSION_5_9] = true;
				}
				// Flags are scanned from 5.8 upward. A throw while verifying 5.8 means 5.9 is
				// never verified.
				for (int i = 0; i < versionExists.length; i++) {
					if (versionExists[i]) {
						host.verifyRealization((Realization) applicableRealizations.elementAt(i));
					}
				}
			} catch (NoSuchRealizationException e) {
				// Only the message of the NoSuchRealizationException is carried into the new
				// exception.
				throw new DetectorFailedException(e.getMessage());
			}
		}
	}

	public BaseOS_SolarisNetArrayLibs_64Detector() throws DetectorFailedException {
		initialize("BaseOS.SolarisNetArrayLibs.64", new String[] {"5.8", "5.9",});
		statusMessage = new String("Looking for BaseOS.SolarisNetArrayLibs.64...");
	}
}
