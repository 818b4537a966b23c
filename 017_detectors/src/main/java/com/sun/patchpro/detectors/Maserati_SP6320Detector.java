package com.sun.patchpro.detectors;

import com.sun.patchpro.analysis.DetectorFailedException;
import com.sun.patchpro.analysis.RealizationDetectorPrtl;
import com.sun.patchpro.host.NoSuchRealizationException;
import com.sun.patchpro.host.Realization;
import com.sun.patchpro.host.RestrictedHost;
import com.sun.patchpro.host.SoftwarePackage;

/**
 * Detector for the SUNWse6320 software package.
 * Use this detector in order to determine all applicable realizations for this host.  
 * On Solaris hosts, the realization matching the installed package
 * version is verified.
 */
public class Maserati_SP6320Detector extends RealizationDetectorPrtl {
    private final int VERSION_1_0 = 0;
    private final int VERSION_COUNT = 1;

    public void analyze(RestrictedHost host) throws DetectorFailedException {

	// Only Solaris hosts are checked for the software package
        if (host.isOperatingSystem("SunOS")) {

            try {
                // A new array is created on each call, so no result carries over between hosts,
                // unlike the drive detectors.
                boolean [] expected=new boolean [VERSION_COUNT];
		// Check if software packages exist, adjust TRUE/FALSE accordingly
		if (host.hasExactSoftwarePackage(new SoftwarePackage("SUNWse6320", "1.0.0,REV=2003.01.16"))) {
                    expected[VERSION_1_0]=true;
                    }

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

    public Maserati_SP6320Detector() throws DetectorFailedException {
        // The single entry "1.0" becomes index 0, which is VERSION_1_0.
        String [] versions = {"1.0"};   
        initialize("Maserati.SP6320",versions);
        statusMessage=new String("Looking for Maserati.SP6320...");    
    }
}
