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
 * of Seagate ST318304F
 */
public class DiskDrive_Seagate_ST318304FDetector extends RealizationDetectorPrtl
{

	/**
	 * Constructor
	 */
	public DiskDrive_Seagate_ST318304FDetector()
		throws DetectorFailedException
	{
		// Single entry, so VERSION_5_0 is index 0 here, not 1 as in the other detectors.
		String realizationNames[] = {
			"5.0"
		};

		initialize("DiskDrive.Seagate.ST318304F", realizationNames);

		statusMessage = new String("Looking for Seagate ST318304F...");
	}


	/**
	 * analyze
	 *
	 * Look for FRU revision A726 of model ST318304FSUN18G.
	 * If it exists, add appropriate Realization.
	 */
	public void analyze(RestrictedHost host)
		throws DetectorFailedException
	{
		try {
			boolean have[] = new boolean[VERSION_COUNT];

			// An exact product-and-revision match is required; any other revision of this model is
			// ignored entirely.
			if (host.hasExactHardwareComponent("ST318304FSUN18G", "A726")) {
				have[VERSION_5_0] = true;
				addHardwareComponent(host, VERSION_5_0, "ST318304FSUN18G", "A726");
			}

			// For every version that host contains, ask host to verify the realization.
			for (int i=0; i<VERSION_COUNT; i++) {
				if (have[i]) {
					// The flag is set before the component walk, so verification runs even if the
					// walk logs an exception and adds nothing.
					host.verifyRealization((Realization) applicableRealizations.elementAt(i));
				}
			}
			return;
		}
		catch(NoSuchRealizationException e) {
			// Wraps the lookup failure so callers only have to handle DetectorFailedException.
			throw new DetectorFailedException(e.getMessage());
		}
	} // end of analyze

	/**
	 * See if the component exists in the hostspec
	 * if so, add it to the realization list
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
				// Exceptions are logged and not rethrown, so analyze still goes on to verify the
				// realization.
				log.println(this, 4,
							("DiskDrive_Seagate_ST318304FDetector.addHardwareComponents(): " + e.getMessage()));
			}
		}
	} // end of addHardwareComponent


	// Define name list for realizations to look for.
	// The first option (index = 0) in the list is assumed to be baseline option.
	private final int VERSION_5_0 = 0;       // A726

	/**
	 * Must equal the length of realizationNames.
	 */
	private final int VERSION_COUNT = 1;
}
