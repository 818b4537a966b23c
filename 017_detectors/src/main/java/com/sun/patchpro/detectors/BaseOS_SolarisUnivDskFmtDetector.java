/*
 * Recognizes releases 5.7, 5.8 and 5.9 of this component on a SunOS host. A release counts only
 * when SUNWudfr and SUNWudf are both installed at the paired versions listed for it. Each release
 * has two accepted pairs, and a match on either pair sets its flag. The flags are then walked in
 * index order, and the host verifies the realization at each flagged position, which follows the
 * release order passed to initialize.
 */
package com.sun.patchpro.detectors;

import com.sun.patchpro.analysis.DetectorFailedException;
import com.sun.patchpro.analysis.RealizationDetectorPrtl;
import com.sun.patchpro.host.NoSuchRealizationException;
import com.sun.patchpro.host.Realization;
import com.sun.patchpro.host.RestrictedHost;
import com.sun.patchpro.host.SoftwarePackage;

public class BaseOS_SolarisUnivDskFmtDetector extends RealizationDetectorPrtl {

	private final int VERSION_5_7 = 0;

	private final int VERSION_5_8 = 1;

	private final int VERSION_5_9 = 2;

	private final int VERSION_COUNT = 3;

	public void analyze(RestrictedHost host) throws DetectorFailedException {
		if (host.isOperatingSystem("SunOS")) {
			try {
				boolean[] versionExists = new boolean[VERSION_COUNT];

				// 5.7
				if (host.hasExactSoftwarePackage(new SoftwarePackage("SUNWudfr", "11.7.0,REV=1999.06.18.20.39")) &&
					host.hasExactSoftwarePackage(new SoftwarePackage("SUNWudf", "11.7.0,REV=1999.09.17.20.39")))
				{
					// This is reached only when both packages match. Because && short-circuits,
					// SUNWudf is queried only after SUNWudfr has matched.
					versionExists[VERSION_5_7] = true;
				}
				if (host.hasExactSoftwarePackage(new SoftwarePackage("SUNWudfr", "11.7.0,REV=1999.06.18.18.50")) &&
					host.hasExactSoftwarePackage(new SoftwarePackage("SUNWudf", "11.7.0,REV=1999.09.17.18.50")))
				{
					// The second 5.7 pair uses other revisions. A host with SUNWudfr from the
					// first pair and SUNWudf from the second matches neither pair and stays
					// unflagged.
					versionExists[VERSION_5_7] = true;
				}
				// 5.8
				if (host.hasExactSoftwarePackage(new SoftwarePackage("SUNWudfr", "11.8.0,REV=2000.01.08.18.17")) &&
					host.hasExactSoftwarePackage(new SoftwarePackage("SUNWudf", "11.8.0,REV=2000.01.08.18.17")))
				{
					versionExists[VERSION_5_8] = true;
				}
				if (host.hasExactSoftwarePackage(new SoftwarePackage("SUNWudfr", "11.8.0,REV=2000.01.08.18.12")) &&
					host.hasExactSoftwarePackage(new SoftwarePackage("SUNWudf", "11.8.0,REV=2000.01.08.18.12")))
				{
					versionExists[VERSION_5_8] = true;
				}
				// 5.9
				if (host.hasExactSoftwarePackage(new SoftwarePackage("SUNWudfr", "11.9.0,REV=2002.04.06.13.11")) &&
					host.hasExactSoftwarePackage(new SoftwarePackage("SUNWudf", "11.9.0,REV=2002.04.06.13.11")))
				{
					versionExists[VERSION_5_9] = true;
				}
				if (host.hasExactSoftwarePackage(new SoftwarePackage("SUNWudfr", "11.9.0,REV=2002.04.06.15.27")) &&
					host.hasExactSoftwarePackage(new SoftwarePackage("SUNWudf", "11.9.0,REV=2002.04.06.15.27")))
				{
					// Matching both 5.9 pairs still leaves a single flag, so 5.9 is verified only
					// once.
					versionExists[VERSION_5_9] = true;
				}
				for (int i = 0; i < versionExists.length; i++) {
					if (versionExists[i]) {
						// Example: both packages at a listed 5.8 pair give {false, true, false},
						// so only element 1 is verified.
						host.verifyRealization((Realization) applicableRealizations.elementAt(i));
					}
				}
			} catch (NoSuchRealizationException e) {
				// The first failed verification ends the loop and is rethrown with its message
				// only.
				throw new DetectorFailedException(e.getMessage());
			}
		}
	}

	public BaseOS_SolarisUnivDskFmtDetector() throws DetectorFailedException {
		initialize("BaseOS.SolarisUnivDskFmt", new String[] {"5.7", "5.8", "5.9",});
		statusMessage = new String("Looking for BaseOS.SolarisUnivDskFmt...");
	}
}
