/*
 * Reports the System1.L10N.ManagmentSoftware 2.0 realization on SunOS hosts. analyze sets its
 * single flag only when all five listed SUNWsem9 packages are installed at exactly version 2.0,
 * then verifies the realization at index 0.
 */
package com.sun.patchpro.detectors;

import com.sun.patchpro.analysis.DetectorFailedException;
import com.sun.patchpro.analysis.RealizationDetectorPrtl;
import com.sun.patchpro.host.NoSuchRealizationException;
import com.sun.patchpro.host.Realization;
import com.sun.patchpro.host.RestrictedHost;
import com.sun.patchpro.host.SoftwarePackage;

public class System1_L10N_ManagmentSoftwareDetector extends RealizationDetectorPrtl {
	
	public void analyze(RestrictedHost host)
		throws DetectorFailedException
	{
		// Hosts that are not SunOS leave analyze at once with nothing verified.
		if ( host.isOperatingSystem("SunOS") ) {
			try
			{
				// There is one test per realization
				boolean[] applicable = new boolean[VERSION_COUNT];
	
				// Test for "version 2.0"
				if( host.hasExactSoftwarePackage(new SoftwarePackage("SUNWsem9c","2.0")) &&
					host.hasExactSoftwarePackage(new SoftwarePackage("SUNWsem9f","2.0")) &&
					host.hasExactSoftwarePackage(new SoftwarePackage("SUNWsem9h","2.0")) &&
					host.hasExactSoftwarePackage(new SoftwarePackage("SUNWsem9j","2.0")) &&
					host.hasExactSoftwarePackage(new SoftwarePackage("SUNWsem9k","2.0"))  )
				{
					// The && chain stops at the first failing check, so one absent or differently
					// versioned package, for example SUNWsem9h at 2.1, keeps the flag false.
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
				// Verification failures surface as DetectorFailedException carrying the original
				// message.
				throw new DetectorFailedException(x.getMessage());
			}
		}
	}
	
	public System1_L10N_ManagmentSoftwareDetector()
		throws DetectorFailedException
	{
		super.initialize("System1.L10N.ManagmentSoftware", new String[] {"2.0"} );
	
		statusMessage = new String("Looking for System1.L10N.ManagmentSoftware...");
	}
	
	// Constants used by this class
		private final int	VERSION_2_0	= 0;
	
		/**
		 * Equals 1: one slot for the single version passed to initialize.
		 */
		private final int	VERSION_COUNT	= VERSION_2_0+1;
}
