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
 * of Seagate ST318203F
 */
public class DiskDrive_Seagate_ST318203FDetector extends RealizationDetectorPrtl
{

	/*
	 * Constructor
	 */
	public DiskDrive_Seagate_ST318203FDetector()
		throws DetectorFailedException
	{
		// Names are in index order: position 0 is VERSION_4_0 and position 1 is VERSION_5_0, so
		// adding or reordering a name must be matched by the index constants below.
		String realizationNames[] = {
			"4.0", "5.0"
		};

		initialize("DiskDrive.Seagate.ST318203F", realizationNames);

		statusMessage = new String("Looking for Seagate ST318203F...");
	}


	/*
	 * analyze
	 *
	 * look for 2 components
	 * if it exists, add it to the appropriate realization
	 */
	public void analyze(RestrictedHost host)
		throws DetectorFailedException
	{
		try {
			// A fresh array per call, so results from an earlier analyze never carry over to this
			// host.
			boolean have[] = new boolean[VERSION_COUNT];

			// Each revision is checked on its own, so a host carrying both revisions is verified
			// against both realizations.
			if (host.hasExactHardwareComponent("ST318203FSUN18G", "D44A")) {
				have[VERSION_4_0] = true;
				addHardwareComponent(host, VERSION_4_0, "ST318203FSUN18G", "D44A");
			}

			if (host.hasExactHardwareComponent("ST318203FSUN18G", "DF4A")) {
				have[VERSION_5_0] = true;
				addHardwareComponent(host, VERSION_5_0, "ST318203FSUN18G", "DF4A");
			}

			// For every version that host contains, ask host to verify the realization.
			for (int i=0; i<VERSION_COUNT; i++) {
				if (have[i]) {
					// Only realizations that actually received a matching component are verified.
					host.verifyRealization((Realization) applicableRealizations.elementAt(i));
				}
			}
			return;
		}
		catch(NoSuchRealizationException e) {
			// A realization index with no matching realization surfaces as a detector failure
			// rather than being skipped.
			throw new DetectorFailedException(e.getMessage());
		}
	} // end of analyze

	/*
	 * See if the component exists in the hostspec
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
				// Any failure while walking the component list is logged at level 4 and swallowed,
				// leaving the realization with whatever components were added before the failure.
				log.println(this, 4,
							("DiskDrive_Seagate_ST318203FDetector.addHardwareComponents(): " + e.getMessage()));
			}
		}
	} // end of addHardwareComponent


	// Define name list for realizations to look for.
	// The first option (index = 0) in the list is assumed to be baseline option.
	private final int VERSION_4_0 = 0;		// D44A
	/**
	 * Must stay below VERSION_COUNT and match the position of "5.0" in realizationNames.
	 */
	private final int VERSION_5_0 = 1;       // DF4A

	/**
	 * Must equal the length of realizationNames, since it sizes the flag array and bounds the
	 * verify loop.
	 */
	private final int VERSION_COUNT = 2;
}
