/*
 * Checks a SunOS host for one exact package version and, if it is present, marks the single
 * realization set up in the constructor as verified; on any other operating system it does
 * nothing.
 */
package com.sun.patchpro.detectors;

import com.sun.patchpro.analysis.DetectorFailedException;
import com.sun.patchpro.analysis.RealizationDetectorPrtl;
import com.sun.patchpro.host.NoSuchRealizationException;
import com.sun.patchpro.host.RestrictedHost;
import com.sun.patchpro.host.SoftwarePackage;

public class SPAT_Component_NTCDetector extends RealizationDetectorPrtl {
	
	private final int VERSION_2_0 = 0;
	private final int VERSION_COUNT = 1;
	
	public SPAT_Component_NTCDetector() throws DetectorFailedException { 
		initialize("SPAT.Component.NTC", new String[] { "2.4.0" });

		statusMessage = new String("Looking for SPAT.Component.NTC...");
	}
	
	public void analyze(RestrictedHost host) throws DetectorFailedException { 
		if (host.isOperatingSystem("SunOS")) {
			try {
				// One flag per realization index, all starting false, so an absent package leaves
				// its realization unverified.
				boolean[] found = new boolean[VERSION_COUNT];		
				
				if (host.hasExactSoftwarePackage(new SoftwarePackage("SUNWse9ntcu", "2.0")))
					found[VERSION_2_0] = true;
				
				for (int i = 0; i < VERSION_COUNT; i++)
					if (found[i]) // don't declare verified versions that weren't found
						host.verifyRealization((com.sun.patchpro.host.Realization) applicableRealizations.elementAt(i));
			} catch (NoSuchRealizationException e) {
				// Only the message is carried into the detector failure; the original exception is
				// not attached as a cause.
				throw new DetectorFailedException(e.getMessage());
			}
		}
	}
}
