package com.sun.patchpro.detectors;

import com.sun.patchpro.analysis.DetectorFailedException;
import com.sun.patchpro.analysis.RealizationDetectorPrtl;
import com.sun.patchpro.host.NoSuchRealizationException;
import com.sun.patchpro.host.Realization;
import com.sun.patchpro.host.RestrictedHost;
import com.sun.patchpro.host.SoftwarePackage;

/**
 * Detector for the SUNWse6920 software package.
 * Use this detector in order to determine all applicable realizations for this host.  
 * On Solaris hosts, the realization matching the installed package
 * version is verified.
 */
public class Maserati_SP6920Detector extends RealizationDetectorPrtl {
    private final int VERSION_2_0 = 0;
    private final int VERSION_COUNT = 1;

    public void analyze(RestrictedHost host) throws DetectorFailedException {

	// Only Solaris hosts are checked for the software package
        if (host.isOperatingSystem("SunOS")) {

            try {
                boolean [] expected=new boolean [VERSION_COUNT];
		// Check if software packages exist, adjust TRUE/FALSE accordingly
		if (host.hasExactSoftwarePackage(new SoftwarePackage("SUNWse6920", "1.0.bld6"))) {
                    expected[VERSION_2_0]=true;
                }

                // With one version the loop covers only index 0; it stays a loop so more versions
                // can be appended in step with the array.
                for (int i=0;i<VERSION_COUNT;i++) {
                    if (expected[i]) {
                        host.verifyRealization((Realization)applicableRealizations.elementAt(i));
                    }
                }
            } catch(NoSuchRealizationException e) {
                throw new DetectorFailedException(e.getMessage()); 
            }
        }
    }

    public Maserati_SP6920Detector() throws DetectorFailedException {
        // "2.0" sits at index 0, which is what VERSION_2_0 points to.
        String [] versions = {"2.0"};   
        initialize("Maserati.SP6920",versions);
        statusMessage=new String("Looking for Maserati.SP6920...");    
    }
}
