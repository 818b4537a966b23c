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
 * of Seagate ST336607F
 */
public class DiskDrive_Seagate_ST336607FDetector extends RealizationDetectorPrtl
{	
	// Constructor
	
	public DiskDrive_Seagate_ST336607FDetector()
		throws DetectorFailedException
	{
		// Index 0 is the baseline "5.0" and index 1 is "99.0" for newer revisions, matching the
		// constants below.
		String realizationNames[] = {
			"5.0", "99.0"
		};

		// Size must equal VERSION_COUNT; the flags are reset at the start of each analyze call.
		have = new boolean[2];

		initialize("DiskDrive.Seagate.ST336607F", realizationNames);

		statusMessage = new String("Looking for Seagate ST336607F...");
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
			have = new boolean[VERSION_COUNT];

			// Only the model is tested here; revisions older than the baseline are later dropped
			// without being recorded.
			if (host.hasHardwareComponent(DISKDRIVE_FRUMODEL_BASELINE)) {
				addHardwareComponent(host, DISKDRIVE_FRUMODEL_BASELINE);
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
	 * See if the component exists in the hostspec
	 * if so, add it to the realization list
	 */
	private void addHardwareComponent(RestrictedHost host,
									  String model)
	{
		HardwareComponent component;
		Enumeration componentEnum;

		componentEnum = host.getHardwareComponents();
		if (componentEnum != null) {
			try {
				while(componentEnum.hasMoreElements()) {
					component = (HardwareComponent) componentEnum.nextElement();
					if (component != null) {
						if (component.getProduct().equals(model)) {
							// Lexicographic string comparison: "A208" sorts after "A207" and goes
							// to "99.0", while "A100" matches neither branch.
							if (component.getRevision().compareTo(DISKDRIVE_FRUREVISION_BASELINE) == 0) {
								if (!have[VERSION_5_0]) have[VERSION_5_0] = true;
								((Realization) applicableRealizations.elementAt(VERSION_5_0)).addHardwareComponent(component);
							}
							else if (component.getRevision().compareTo(DISKDRIVE_FRUREVISION_BASELINE) > 0) {
								if (!have[VERSION_99_0]) have[VERSION_99_0] = true;
								((Realization) applicableRealizations.elementAt(VERSION_99_0)).addHardwareComponent(component);
							}
						}
					}
				}
			}
			catch (Exception e) {
				// Logged at level 4 and swallowed; any partial matches remain flagged.
				log.println(this, 4,
							("DiskDrive_Seagate_ST336607FDetector.addHardwareComponents(): " + e.getMessage()));
			}
		}
	} // end of addHardwareComponent


	private final String DISKDRIVE_FRUMODEL_BASELINE = "ST336607FSUN36G";
	private final String DISKDRIVE_FRUREVISION_BASELINE = "A207";

	// Define name list for realizations to look for.
	// The first option (index = 0) in the list is assumed to be baseline option.
	private final int VERSION_5_0 = 0;		// A207
	private final int VERSION_99_0 = 1;	   	// > A207

	/**
	 * Must equal realizationNames.length and have.length.
	 */
	private final int VERSION_COUNT = 2;

	private boolean have[];
}
