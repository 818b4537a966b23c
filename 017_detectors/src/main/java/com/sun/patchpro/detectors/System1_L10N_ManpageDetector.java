/*
 * Reports the System1.L10N.Manpage 2.1 realization on SunOS hosts that have SUNWsesscj at exactly
 * version 2.1, verifying it through the host. On each SunOS analysis it reads the patchpro.debug
 * property. When that property is "true", it prints the status message and the index of each
 * realization it verifies.
 */
package com.sun.patchpro.detectors;

import com.sun.patchpro.analysis.DetectorFailedException;
import com.sun.patchpro.analysis.RealizationDetectorPrtl;
import com.sun.patchpro.host.NoSuchRealizationException;
import com.sun.patchpro.host.Realization;
import com.sun.patchpro.host.RestrictedHost;
import com.sun.patchpro.host.SoftwarePackage;
import com.sun.patchpro.model.PatchProProperties;

public class System1_L10N_ManpageDetector extends RealizationDetectorPrtl {


    public void analyze(RestrictedHost host)
	throws DetectorFailedException
    {
        if ( host.isOperatingSystem("SunOS") ) {
            try
            {
                // There is one test per realization
                boolean[] applicable = new boolean[VERSION_COUNT];

                properties = PatchProProperties.getInstance();
                // debug is refreshed on each call and is true only when patchpro.debug is exactly
                // "true". The default "false" applies when the property is absent.
                debug = properties.getProperty("patchpro.debug", "false").equals("true");

                if (debug) System.out.println(statusMessage);
                // Test for "version 2.1"
                if( host.hasExactSoftwarePackage(new SoftwarePackage("SUNWsesscj","2.1")))
                {
                    // Index 0 lines up with "2.1", the only version given to initialize.
                    applicable[VERSION_2_1] = true;
                }

                // Verify realizations
                for (int i = 0; i < VERSION_COUNT; i++)
                {
                    if (applicable[i])
                    {
                        // Prints 0, the only index that can be set.
                        if (debug) System.out.println(i);
                        Realization realization = (Realization)applicableRealizations.elementAt(i);
                        host.verifyRealization(realization);
                    }
                }

            }
            catch (NoSuchRealizationException x)
            {
                // A missing realization during verification is rethrown as DetectorFailedException
                // with the same message.
                throw new DetectorFailedException(x.getMessage());
            }
        }
    }

    public System1_L10N_ManpageDetector()
	throws DetectorFailedException
    {
        super.initialize("System1.L10N.Manpage", new String[] {"2.1"} );

        statusMessage = new String("Looking for System1.L10N.Manpage...");
    }
    // Constants used by this class
    private final int	VERSION_2_1	= 0;

    private final int	VERSION_COUNT	= VERSION_2_1 + 1;
    /**
     * Both fields are written at the start of each SunOS analysis inside the try, and they keep
     * their last values between calls.
     */
    private PatchProProperties  properties;
    private boolean  debug;
}
