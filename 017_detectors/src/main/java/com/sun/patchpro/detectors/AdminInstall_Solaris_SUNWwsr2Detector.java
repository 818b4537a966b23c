/*
 * Works out which of releases 5.7, 5.8 and 5.9 the SUNWwsr or SUNWwsr2 package belongs to on a
 * SunOS host, and asks the host to verify the realization for each release it finds. The
 * constructor passes the component name and the ordered release list to initialize. analyze sets
 * one flag per release from package probes, then walks the flags in index order. The index
 * constants must stay in the same order as that release list.
 */
package com.sun.patchpro.detectors;

import com.sun.patchpro.analysis.DetectorFailedException;
import com.sun.patchpro.analysis.RealizationDetectorPrtl;
import com.sun.patchpro.host.NoSuchRealizationException;
import com.sun.patchpro.host.Realization;
import com.sun.patchpro.host.RestrictedHost;
import com.sun.patchpro.host.SoftwarePackage;

public class AdminInstall_Solaris_SUNWwsr2Detector extends RealizationDetectorPrtl {

	/**
	 * Index 0 is the first entry, "5.7", of the release array passed to initialize, so it pairs
	 * with element 0 of applicableRealizations.
	 */
	private final int VERSION_5_7 = 0;

	private final int VERSION_5_8 = 1;

	private final int VERSION_5_9 = 2;

	private final int VERSION_COUNT = 3;

	public void analyze(RestrictedHost host) throws DetectorFailedException {
		if (host.isOperatingSystem("SunOS")) {
			try {
				// Java starts every flag as false. Several probes may set the same flag, yet each
				// release is verified at most once.
				boolean[] versionExists = new boolean[VERSION_COUNT];

				// 5.7
				if (host.hasExactSoftwarePackage(new SoftwarePackage("SUNWwsr", "2.0.6,REV=1998.11.28"))) {
					versionExists[VERSION_5_7] = true;
				}
				if (host.hasExactSoftwarePackage(new SoftwarePackage("SUNWwsr", "2.0.6,REV=1998.11.28"))) {
					versionExists[VERSION_5_7] = true;
				}
				// 5.8
				if (host.hasExactSoftwarePackage(new SoftwarePackage("SUNWwsr2", "3.0.0,REV=2000.11.20.23.48"))) {
					versionExists[VERSION_5_8] = true;
				}
				if (host.hasExactSoftwarePackage(new SoftwarePackage("SUNWwsr2", "3.0.0,REV=2000.11.21.00.05"))) {
					versionExists[VERSION_5_8] = true;
				}
				// 5.9
				if (host.hasExactSoftwarePackage(new SoftwarePackage("SUNWwsr2", "3.0.0,REV=2002.04.14.23.48"))) {
					versionExists[VERSION_5_9] = true;
				}
				if (host.hasExactSoftwarePackage(new SoftwarePackage("SUNWwsr2", "3.0.0,REV=2002.04.14.23.49"))) {
					versionExists[VERSION_5_9] = true;
				}
				for (int i = 0; i < versionExists.length; i++) {
					if (versionExists[i]) {
						// Example: if only the second 5.8 revision is installed, the flags are
						// {false, true, false} and only element 1 is verified.
						host.verifyRealization((Realization) applicableRealizations.elementAt(i));
					}
				}
			} catch (NoSuchRealizationException e) {
				throw new DetectorFailedException(e.getMessage());
			}
		}
	}

	public AdminInstall_Solaris_SUNWwsr2Detector() throws DetectorFailedException {
		initialize("AdminInstall.Solaris.SUNWwsr2", new String[] {"5.7", "5.8", "5.9",});
		statusMessage = new String("Looking for AdminInstall.Solaris.SUNWwsr2...");
	}
}
