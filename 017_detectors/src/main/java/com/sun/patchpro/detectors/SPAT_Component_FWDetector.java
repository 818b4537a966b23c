package com.sun.patchpro.detectors;

import com.sun.patchpro.analysis.DetectorFailedException;
import com.sun.patchpro.analysis.RealizationDetectorPrtl;
import com.sun.patchpro.host.NoSuchRealizationException;
import com.sun.patchpro.host.Realization;
import com.sun.patchpro.host.RestrictedHost;
import com.sun.patchpro.host.SoftwarePackage;

/**
 * Detector for the SUNWsespfd and SUNWsespfw software packages.
 * Use this detector in order to determine all applicable realizations for this host.  
 * On Solaris hosts, the realization is verified when both packages
 * are installed in the expected version.
 */
public class SPAT_Component_FWDetector extends RealizationDetectorPrtl {
    private final int VERSION_2_0 = 0;
    private final int VERSION_COUNT = 1;

    public void analyze(RestrictedHost host) throws DetectorFailedException {

	// Only Solaris hosts are checked for the software packages
        if (host.isOperatingSystem("SunOS")) {

            try {
                boolean [] expected=new boolean [VERSION_COUNT];
		// Check if software packages exist, adjust TRUE/FALSE accordingly
	        if (
		    (host.hasExactSoftwarePackage(new SoftwarePackage("SUNWsespfd", "2.0")))
		    &&
		    (host.hasExactSoftwarePackage(new SoftwarePackage("SUNWsespfw", "2.0")))
		) {
                    expected[VERSION_2_0]=true;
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

    public SPAT_Component_FWDetector() throws DetectorFailedException {
        // The single realization is named "2.3.26", although the packages it checks are 2.0;
        // VERSION_2_0 is index 0.
        String [] versions = {"2.3.26"};   
        initialize("SPAT.Component.FW",versions);
        statusMessage=new String("Looking for SPAT.Component.FW...");    
    }
}
