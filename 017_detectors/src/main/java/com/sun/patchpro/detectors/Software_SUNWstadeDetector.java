/*
 * Detects two releases of the SUNWstade package on a SunOS host and marks the matching
 * realizations as verified. Each package check sets a flag at a fixed index. A second pass then
 * verifies the realization at that same index, so both checks finish before any realization is
 * verified.
 */
package com.sun.patchpro.detectors;

import com.sun.patchpro.analysis.DetectorFailedException;
import com.sun.patchpro.analysis.RealizationDetectorPrtl;
import com.sun.patchpro.host.NoSuchRealizationException;
import com.sun.patchpro.host.RestrictedHost;
import com.sun.patchpro.host.SoftwarePackage;

public class Software_SUNWstadeDetector extends RealizationDetectorPrtl {
	
	/**
	 * These indexes must follow the order of the version list passed to initialize, because the
	 * loop uses the same index into applicableRealizations.
	 */
	private final int VERSION_2_2 = 0;
	private final int VERSION_2_3 = 1;
	
	private final int VERSION_COUNT = 2;
	
	public Software_SUNWstadeDetector() throws DetectorFailedException { 
		initialize("Software.SUNWstade", new String[] { "2.2", "2.3" });

		statusMessage = new String("Looking for Software.SUNWstade...");
	}
	
	public void analyze(RestrictedHost host) throws DetectorFailedException { 
		if (host.isOperatingSystem("SunOS")) {
			try {
				boolean[] found = new boolean[VERSION_COUNT];
				
				if (host.hasExactSoftwarePackage(new SoftwarePackage("SUNWstade", "2.2.00.03")))
					found[VERSION_2_2] = true;
				if (host.hasExactSoftwarePackage(new SoftwarePackage("SUNWstade", "2.3")))
					found[VERSION_2_3] = true;
				
				for (int i = 0; i < VERSION_COUNT; i++)
					if (found[i]) // don't declare verified versions that weren't found
						host.verifyRealization((com.sun.patchpro.host.Realization) applicableRealizations.elementAt(i));
			} catch (NoSuchRealizationException e) {
				throw new DetectorFailedException(e.getMessage());
			}
		}
	}
}
