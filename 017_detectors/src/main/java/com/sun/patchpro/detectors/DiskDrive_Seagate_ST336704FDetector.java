package com.sun.patchpro.detectors;

import com.sun.patchpro.analysis.DetectorFailedException;
import com.sun.patchpro.analysis.RealizationDetectorPrtl;
import com.sun.patchpro.host.HardwareComponent;
import com.sun.patchpro.host.NoSuchRealizationException;
import com.sun.patchpro.host.Realization;
import com.sun.patchpro.host.RestrictedHost;

import java.util.Enumeration;

/**
 * This is a multiple detector class to look for all possible versions
 * of Seagate ST336704F
 */
public class DiskDrive_Seagate_ST336704FDetector extends RealizationDetectorPrtl
{

	/*
	 * Constructor
	 */
	public DiskDrive_Seagate_ST336704FDetector()
		throws DetectorFailedException
	{
		// One realization, so VERSION_5_0 is index 0.
		String realizationNames[] = {
			"5.0"
		};

		initialize("DiskDrive.Seagate.ST336704F", realizationNames);

		statusMessage = new String("Looking for Seagate ST336704F...");
	}


	/*
	 * analyze
	 *
	 * look for 1 components
	 * if it exists, add it to the appropriate realization
	 */
	public void analyze(RestrictedHost host)
		throws DetectorFailedException
	{
		try {
			boolean have[] = new boolean[VERSION_COUNT];

			// The model and revision must both match exactly; other revisions of this model
			// produce no realization.
			if (host.hasExactHardwareComponent("ST336704FSUN36G", "A726")) {
				have[VERSION_5_0] = true;
				addHardwareComponent(host, VERSION_5_0, "ST336704FSUN36G", "A726");
			}

			// For every version that host contains, ask host to verify the realization.
			for (int i=0; i<VERSION_COUNT; i++) {
				if (have[i]) {
					host.verifyRealization((Realization) applicableRealizations.elementAt(i));
				}
			}
			return;
		}
		catch(NoSuchRealizationException e) {
			throw new DetectorFailedException(e.getMessage());
		}
	} // end of analyze

	/*
	 * See if the component exists in the hostspec.
	 * If so, add it to the realization list
	 */
	private void addHardwareComponent(RestrictedHost host, int version, String model, String revision)
	{
		HardwareComponent component;
		Enumeration componentEnum;

		componentEnum = host.getHardwareComponents();
		if (componentEnum != null) {
			try {
				while(componentEnum.hasMoreElements()) {
					component = (HardwareComponent) componentEnum.nextElement();
					if (component != null) {
						if (component.getProduct().equals(model) &&
							component.getRevision().equals(revision))
						{
							((Realization) applicableRealizations.elementAt(version)).addHardwareComponent(component);
						}
					}
				}
			}
			catch (Exception e) {
				// The walk failure is logged only; the realization is still verified because the
				// flag was set in analyze.
				log.println(this, 4,
							("DiskDrive_Seagate_ST336704FDetector.addHardwareComponents(): " + e.getMessage()));
			}
		}
	} // end of addHardwareComponent


	// Define name list for realizations to look for.
	// The first option (index = 0) in the list is assumed to be baseline option.
	private final int VERSION_5_0 = 0;		// A726

	/**
	 * Must equal realizationNames.length.
	 */
	private final int VERSION_COUNT = 1;
}
