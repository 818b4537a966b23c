package com.sun.patchpro.detectors;

import com.sun.patchpro.analysis.DetectorFailedException;
import com.sun.patchpro.analysis.RealizationDetectorPrtl;
import com.sun.patchpro.host.NoSuchRealizationException;
import com.sun.patchpro.host.Realization;
import com.sun.patchpro.host.RestrictedHost;
import com.sun.patchpro.host.SoftwarePackage;

/**
 * Detects StorEdge.PatchPro version 2.3.1 from the SUNWppro package on SunOS hosts.
 */
public class StorEdge_PatchProDetector extends RealizationDetectorPrtl {
    /**
     * Analyzes a given host to determine its realization(s).
     * In this case, the detector has a single test to determine whether or not
     * a host with a given OS has a realization that is verifiable.
     * If the OS test is true then the detector will perform additional verification steps.
     *
     * @param host The RestrictedHost to be analyzed.
     */
    public void analyze(RestrictedHost host)
            throws DetectorFailedException {
        // Hosts that are not SunOS are skipped and get no realization.
        if (host.isOperatingSystem("SunOS")) {
            try {
                // There is one test per realization
                boolean[] applicable = new boolean[VERSION_COUNT];

                // Test for "version 2.3.1"
                if (host.hasExactSoftwarePackage(new SoftwarePackage("SUNWppro", "2.3.1"))) {
                    // The package must report exactly "2.3.1"; any other version string leaves the
                    // flag false.
                    applicable[VERSION_2_3_1] = true;
                }

                // Verify realizations
                for (int i = 0; i < VERSION_COUNT; i++) {
                    if (applicable[i]) {
                        Realization realization =
                                (Realization) applicableRealizations.elementAt(i);
                        // The index i selects from applicableRealizations, so VERSION_2_3_1 must
                        // match the position of "2.3.1" in the constructor's array.
                        host.verifyRealization(realization);
                        // Alternatively, a detector may add an SHCObject directly to a
                        // realization which may then perform additional verification
                        // steps in its addObject method using this host.
                    }
                }
            } catch (NoSuchRealizationException x) {
                // This can only happen if someone deleted or modified the realizations
                // in some way while the detector was running.
                throw new DetectorFailedException(x.getMessage());
            }
        }
    }


    /**
     * See RealizationDetectorPrtl comments for more on how to implement
     * the constructor and analyze method.
     */
    public StorEdge_PatchProDetector()
            throws DetectorFailedException {
        // The single entry here is index 0 and pairs with VERSION_2_3_1.
        super.initialize("StorEdge.PatchPro", new String[]
                {
                        "2.3.1"
                });

        statusMessage = new String("Looking for StorEdge.PatchPro...");
    }

    // Constants used by this class
    private final int VERSION_2_3_1 = 0;

    /**
     * Sizes the applicable array; it must stay one past the last version index.
     */
    private final int VERSION_COUNT = VERSION_2_3_1 + 1;
}
