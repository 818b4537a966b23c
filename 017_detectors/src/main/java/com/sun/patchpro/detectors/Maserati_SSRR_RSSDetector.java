package com.sun.patchpro.detectors;

import com.sun.patchpro.analysis.DetectorFailedException;
import com.sun.patchpro.analysis.RealizationDetectorPrtl;
import com.sun.patchpro.host.NoSuchRealizationException;
import com.sun.patchpro.host.Realization;
import com.sun.patchpro.host.RestrictedHost;
import com.sun.patchpro.host.SoftwarePackage;

/**
 * Detector for the SUNWrsssp software package.
 * Use this detector in order to determine all applicable realizations for this host.  
 * On Solaris hosts, the realizations matching the installed package
 * versions are verified.
 */
public class Maserati_SSRR_RSSDetector extends RealizationDetectorPrtl {
    private final int VERSION_1_1_2_6 = 0;
    private final int VERSION_1_1_2_7 = 1;
    private final int VERSION_COUNT = 2;

    public void analyze(RestrictedHost host) throws DetectorFailedException {

	// Only Solaris hosts are checked for the software package
        if (host.isOperatingSystem("SunOS")) {

            try {
                boolean [] expected=new boolean [VERSION_COUNT];
		// Check if software packages exist, adjust TRUE/FALSE accordingly
	        if (host.hasExactSoftwarePackage(new SoftwarePackage("SUNWrsssp", "1.1.2.6"))) {
                    expected[VERSION_1_1_2_6]=true;
                }
	        if (host.hasExactSoftwarePackage(new SoftwarePackage("SUNWrsssp", "1.1.2.7"))) {
                    expected[VERSION_1_1_2_7]=true;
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

    public Maserati_SSRR_RSSDetector() throws DetectorFailedException {
        // The array order must match VERSION_1_1_2_6 = 0 and VERSION_1_1_2_7 = 1.
        String [] versions = {"1.1.2.6","1.1.2.7"};   
        initialize("Maserati.SSRR.RSS",versions);
        statusMessage=new String("Looking for Maserati.SSRR.RSS...");    
    }
}
