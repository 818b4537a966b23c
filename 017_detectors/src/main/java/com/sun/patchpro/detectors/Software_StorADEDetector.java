/*
 * Detects two StorADE releases on a SunOS host and marks the realization for each one detected as
 * verified. Index 0 needs a whole set of exact packages to be present together. Index 1 needs one
 * package. The two results are computed independently and then verified in index order, through
 * the same flag-array pass used by the other detectors.
 */
package com.sun.patchpro.detectors;

import com.sun.patchpro.analysis.DetectorFailedException;
import com.sun.patchpro.analysis.RealizationDetectorPrtl;
import com.sun.patchpro.host.NoSuchRealizationException;
import com.sun.patchpro.host.RestrictedHost;
import com.sun.patchpro.host.SoftwarePackage;

/**
 * <p>Title: StorADEDetector</p>
 * <p>Description: Detector for StorADE 1.0 and 2.0</p>
 *
 */

public class Software_StorADEDetector extends RealizationDetectorPrtl {
    /**
     * Index values must match the order of the version list passed to initialize, since they
     * select elements of applicableRealizations.
     */
    private final int VERSION_1_0 = 0;
	private final int VERSION_2_0 = 1;
	private final int VERSION_COUNT = 2;
  
    public Software_StorADEDetector() throws DetectorFailedException {
        initialize("Software.StorADE", new String[] {"1.0", "2.0"});
        statusMessage = new String("Looking for Software.StorADE...");
    }
    public void analyze(RestrictedHost host) throws DetectorFailedException {
        if (host.isOperatingSystem("SunOS")) {
            try {
                boolean[] found = new boolean[VERSION_COUNT];
                
                // All seven checks must succeed to flag index 0; && stops at the first missing
                // package, so later packages are not queried.
                if( host.hasExactSoftwarePackage(new SoftwarePackage("                ", "")) && 
                    host.hasExactSoftwarePackage(new SoftwarePackage("SUNWstade", "2.1")) && 
                    host.hasExactSoftwarePackage(new SoftwarePackage("SUNWstade", "2.2")) && 
                    host.hasExactSoftwarePackage(new SoftwarePackage("SUNWstade", "2.2")) && 
                    host.hasExactSoftwarePackage(new SoftwarePackage("SUNWstadh", "2.2")) && 
                    host.hasExactSoftwarePackage(new SoftwarePackage("SUNWstadh", "2.2")) &&
                    host.hasExactSoftwarePackage(new SoftwarePackage("SUNWstads", "2.2"))){
                    found[VERSION_1_0] = true;
                }
                // Independent of the index 0 result, so a host can have both realizations verified
                // in one run.
                if (host.hasExactSoftwarePackage(new SoftwarePackage("SUNWstade", "2.0"))){
                    found[VERSION_2_0] = true;
                }
                for (int i = 0; i < VERSION_COUNT; i++)
                if (found[i]) // don't declare verified versions that weren't found
                        host.verifyRealization((com.sun.patchpro.host.Realization) applicableRealizations.elementAt(i));
            }
            catch (NoSuchRealizationException e) {
                // Only the exception message is passed on; the original exception is not attached.
                throw new DetectorFailedException(e.getMessage());
            }
        }
    }
 }
