/*
 * Checks a SunOS host for the SUNWsdb package at one exact version and, when it is found, marks
 * the single realization built in the constructor as verified. Other operating systems are left
 * unchecked.
 */
package com.sun.patchpro.detectors;

import com.sun.patchpro.analysis.DetectorFailedException;
import com.sun.patchpro.analysis.RealizationDetectorPrtl;
import com.sun.patchpro.host.NoSuchRealizationException;
import com.sun.patchpro.host.RestrictedHost;
import com.sun.patchpro.host.SoftwarePackage;

public class Software_SimpleDatabaseDetector extends RealizationDetectorPrtl {
	
	private final int VERSION_2_2 = 0;
	private final int VERSION_COUNT = 1;
	
	public Software_SimpleDatabaseDetector() throws DetectorFailedException { 
		initialize("Software.SimpleDatabase", new String[] { "2.2" });

		statusMessage = new String("Looking for Software.SimpleDatabase...");
	}
	
	public void analyze(RestrictedHost host) throws DetectorFailedException { 
		if (host.isOperatingSystem("SunOS")) {
			try {
				boolean[] found = new boolean[VERSION_COUNT];
				
				// The package name checked here differs from the realization name given to
				// initialize; the link between them is only the shared index 0.
				if (host.hasExactSoftwarePackage(new SoftwarePackage("SUNWsdb", "2.2")))
					found[VERSION_2_2] = true;
				
				for (int i = 0; i < VERSION_COUNT; i++)
					if (found[i]) // don't declare verified versions that weren't found
						host.verifyRealization((com.sun.patchpro.host.Realization) applicableRealizations.elementAt(i));
			} catch (NoSuchRealizationException e) {
				// The cause is dropped; only its message is kept.
				throw new DetectorFailedException(e.getMessage());
			}
		}
	}
}
