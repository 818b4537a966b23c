/*
 * Reports the System1.L10N.OnlineHelp realization, registered under version 2.0, on SunOS hosts.
 * analyze requires all five listed SUNWse9h packages at exactly version 1.0.0 before it sets its
 * one flag and verifies the realization at index 0.
 */
package com.sun.patchpro.detectors;

import com.sun.patchpro.analysis.DetectorFailedException;
import com.sun.patchpro.analysis.RealizationDetectorPrtl;
import com.sun.patchpro.host.NoSuchRealizationException;
import com.sun.patchpro.host.Realization;
import com.sun.patchpro.host.RestrictedHost;
import com.sun.patchpro.host.SoftwarePackage;

public class System1_L10N_OnlineHelpDetector extends RealizationDetectorPrtl {

	public void analyze(RestrictedHost host)
		throws DetectorFailedException
	{
		if ( host.isOperatingSystem("SunOS") ) {
			try
			{
				// There is one test per realization
				boolean[] applicable = new boolean[VERSION_COUNT];

				// Test for "version 2.0"
				if( host.hasExactSoftwarePackage(new SoftwarePackage("SUNWse9hc","1.0.0")) &&
					host.hasExactSoftwarePackage(new SoftwarePackage("SUNWse9hf","1.0.0")) &&
					host.hasExactSoftwarePackage(new SoftwarePackage("SUNWse9hh","1.0.0")) &&
					host.hasExactSoftwarePackage(new SoftwarePackage("SUNWse9hj","1.0.0")) &&
					host.hasExactSoftwarePackage(new SoftwarePackage("SUNWse9hk","1.0.0"))  )
				{
					// Any one package that is missing or at another version, such as SUNWse9hk at
					// 1.0.1, leaves the flag false, and nothing is verified.
					applicable[VERSION_2_0] = true;
				}

				// Verify realizations
				for (int i = 0; i < VERSION_COUNT; i++)
				{
					if (applicable[i])
					{
						Realization realization = (Realization)applicableRealizations.elementAt(i);
						host.verifyRealization(realization);
					}
				}

			}
			catch (NoSuchRealizationException x)
			{
				// A NoSuchRealizationException from verification is rethrown as
				// DetectorFailedException with the same message.
				throw new DetectorFailedException(x.getMessage());
			}
		}
	}

	public System1_L10N_OnlineHelpDetector()
		throws DetectorFailedException
	{
		super.initialize("System1.L10N.OnlineHelp", new String[] {"2.0"} );

		statusMessage = new String("Looking for System1.L10N.OnlineHelp...");
	}

	// Constants used by this class
		private final int	VERSION_2_0	= 0;

		/**
		 * Equals 1, sizing applicable to the one registered version.
		 */
		private final int	VERSION_COUNT	= VERSION_2_0+1;
}
