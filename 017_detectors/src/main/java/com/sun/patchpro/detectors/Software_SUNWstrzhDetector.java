/*
 * Detects three SUNWstrzh releases on a SunOS host and marks each matching realization as
 * verified, printing verified indexes when patchpro.debug is "true". The three package checks each
 * set one flag. The loop then verifies the realization at every flagged index, lowest first, so
 * the VERSION constants must match the constructor's version order.
 */
package com.sun.patchpro.detectors;

import com.sun.patchpro.analysis.DetectorFailedException;
import com.sun.patchpro.analysis.RealizationDetectorPrtl;
import com.sun.patchpro.host.NoSuchRealizationException;
import com.sun.patchpro.host.RestrictedHost;
import com.sun.patchpro.host.SoftwarePackage;
import com.sun.patchpro.model.PatchProProperties;

public class Software_SUNWstrzhDetector extends RealizationDetectorPrtl {
	
	private final int VERSION_2_2 = 0;
	private final int VERSION_2_3 = 1;
	private final int VERSION_2_4 = 2;
	
	private final int VERSION_COUNT = 3;
	
    /**
     * Set at the start of each SunOS analysis, not at construction; on other operating systems
     * they stay unset.
     */
    private PatchProProperties properties;
    private boolean debug;

	public Software_SUNWstrzhDetector() throws DetectorFailedException { 
		initialize("Software.SUNWstrzh", new String[] { "2.2", "2.3", "2.4" });

		statusMessage = new String("Looking for Software.SUNWstrzh...");
	}
	
	public void analyze(RestrictedHost host) throws DetectorFailedException { 
		if (host.isOperatingSystem("SunOS")) {
			try {
				boolean[] found = new boolean[VERSION_COUNT];
                properties = PatchProProperties.getInstance();
                debug = properties.getProperty("patchpro.debug","false").equals("true");


				if (host.hasExactSoftwarePackage(new SoftwarePackage("SUNWstrzh", "2.2.00.03")))
					found[VERSION_2_2] = true;
				if (host.hasExactSoftwarePackage(new SoftwarePackage("SUNWstrzh", "2.3")))
					found[VERSION_2_3] = true;

				if (host.hasExactSoftwarePackage(new SoftwarePackage("SUNWstrzh", "2.4")))
					found[VERSION_2_4] = true;
				
				for (int i = 0; i < VERSION_COUNT; i++)
					if (found[i]) {
                        if(debug)
                            System.out.println(i);
						host.verifyRealization((com.sun.patchpro.host.Realization) applicableRealizations.elementAt(i));}
			} catch (NoSuchRealizationException e) {
				// Ends the analysis; any realization not yet verified in the loop stays
				// unverified.
				throw new DetectorFailedException(e.getMessage());
			}
		}
	}
}
