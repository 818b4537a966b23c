package com.sun.patchpro.detectors;

import com.sun.patchpro.analysis.DetectorFailedException;
import com.sun.patchpro.analysis.RealizationDetectorPrtl;
import com.sun.patchpro.host.NoSuchRealizationException;
import com.sun.patchpro.host.Realization;
import com.sun.patchpro.host.RestrictedHost;
import com.sun.patchpro.host.SoftwarePackage;

/**
 * Detects System1.ManagementSoftware version 4.0 on SunOS hosts when six packages are installed at
 * that version.
 */
public class System1_ManagementSoftwareDetector extends RealizationDetectorPrtl {

	public void analyze(RestrictedHost host)
		throws DetectorFailedException
	{
		if ( host.isOperatingSystem("SunOS") ) {
			try
			{
				// There is one test per realization
				boolean[] applicable = new boolean[VERSION_COUNT];
	
				// Test for "version 4.0"
				if( host.hasExactSoftwarePackage(new SoftwarePackage("SUNWseap","4.0")) &&
					host.hasExactSoftwarePackage(new SoftwarePackage("SUNWsedap","4.0")) &&
					host.hasExactSoftwarePackage(new SoftwarePackage("SUNWsedspp","4.0")) &&
					host.hasExactSoftwarePackage(new SoftwarePackage("SUNWsem9ui","4.0")) &&
					host.hasExactSoftwarePackage(new SoftwarePackage("SUNWsepsdx","4.0")) &&
					host.hasExactSoftwarePackage(new SoftwarePackage("SUNWseput","4.0")))
				{
					applicable[VERSION_4_0] = true;
				}
	
				// Verify realizations
				for (int i = 0; i < VERSION_COUNT; i++)
				{
					if (applicable[i])
					{
						// VERSION_4_0 must equal the position of "4.0" in the constructor array,
						// since i indexes applicableRealizations.
						Realization realization = (Realization)applicableRealizations.elementAt(i);
						host.verifyRealization(realization);
						// Alternatively, a detector may add an SHCObject directly to a
						// realization which may then perform additional verification
						// steps in its addObject method using this host.
					}
				}
	
			}
			catch (NoSuchRealizationException x)
			{
				// This can only happen if someone deleted or modified the realizations
				// in some way while the detector was running.
				throw new DetectorFailedException(x.getMessage());
			}
		}
	}
		
	public System1_ManagementSoftwareDetector()
		throws DetectorFailedException
	{
		// The single entry here is index 0 and pairs with VERSION_4_0.
		super.initialize("System1.ManagementSoftware", new String[] {"4.0"} );
		
		statusMessage = new String("Looking for System1.ManagementSoftware...");
	}
	
	// Constants used by this class
	private final int	VERSION_4_0	= 0;
	
	/**
	 * Sizes the applicable array; it must stay one past the last version index.
	 */
	private final int	VERSION_COUNT	= VERSION_4_0+1;
}
