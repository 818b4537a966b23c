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
 * of Seagate ST336605F
 */

public class DiskDrive_Seagate_ST336605FDetector extends RealizationDetectorPrtl
{

	// Constructor
	
	public DiskDrive_Seagate_ST336605FDetector()
		throws DetectorFailedException
	{

		// Order must match VERSION_2_0 through VERSION_99_0: "99.0" at index 4 collects revisions
		// newer than the baseline.
		String realizationNames[] = {
			"2.0", "3.0", "4.0", "5.0", "99.0"
		};

		// Allocated once per detector instance and cleared at the start of each analyze call.
		have = new boolean[5];

		initialize("DiskDrive.Seagate.ST336605F", realizationNames);

		statusMessage = new String("Looking for Seagate ST336605F...");		
	}

	/*
	 * analyze
	 *
	 * look for 5 components
	 * if it exists, add it to the appropriate realization
	 */
	public void analyze(RestrictedHost host)
		throws DetectorFailedException
	{
		try {
			have = new boolean[VERSION_COUNT];
			// Matches the model only; the revision split happens inside addHardwareComponent,
			// which also sets the flags.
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

	// See if the component exists in the hostspec
	// if so, add it to the realization list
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
							// compareTo on strings is lexicographic, e.g. "A700" > "A638" but also
							// "B000" > "A638"; a revision below the baseline that is not one of
							// the listed ones falls through every branch and is not recorded.
							if (component.getRevision().compareTo(DISKDRIVE_FRUREVISION_A236) == 0) {
								if (!have[VERSION_2_0]) have[VERSION_2_0] = true;
								((Realization) applicableRealizations.elementAt(VERSION_2_0)).addHardwareComponent(component);
							}
							else if (component.getRevision().compareTo(DISKDRIVE_FRUREVISION_A438) == 0) {
								if (!have[VERSION_3_0]) have[VERSION_3_0] = true;
								((Realization) applicableRealizations.elementAt(VERSION_3_0)).addHardwareComponent(component);
							}
							else if (component.getRevision().compareTo(DISKDRIVE_FRUREVISION_A538) == 0) {
								if (!have[VERSION_4_0]) have[VERSION_4_0] = true;
								((Realization) applicableRealizations.elementAt(VERSION_4_0)).addHardwareComponent(component);
							}
							else if (component.getRevision().compareTo(DISKDRIVE_FRUREVISION_BASELINE) == 0) {
								if (!have[VERSION_5_0]) have[VERSION_5_0] = true;
								((Realization) applicableRealizations.elementAt(VERSION_5_0)).addHardwareComponent(component);
							}
							else if (component.getRevision().compareTo(DISKDRIVE_FRUREVISION_BASELINE) > 0) {
								// Only strictly newer revisions land in "99.0"; equal ones were
								// taken by the branch above.
								if (!have[VERSION_99_0]) have[VERSION_99_0] = true;
								((Realization) applicableRealizations.elementAt(VERSION_99_0)).addHardwareComponent(component);
							}
						}
					}
				}
			}
			catch (Exception e) {
				// An exception stops the walk, but flags already set stay set and are verified by
				// analyze.
				log.println(this, 4,
							("DiskDrive_Seagate_ST336605FDetector.addHardwareComponents(): " + e.getMessage()));
			}
		}
	} // end of addHardwareComponent


	private final String DISKDRIVE_FRUMODEL_BASELINE = "ST336605FSUN36G";
	private final String DISKDRIVE_FRUREVISION_A236 = "A236";
	private final String DISKDRIVE_FRUREVISION_A438 = "A438";
	private final String DISKDRIVE_FRUREVISION_A538 = "A538";
	/**
	 * Used both as the exact match for "5.0" and as the lower bound for "99.0".
	 */
	private final String DISKDRIVE_FRUREVISION_BASELINE = "A638";

	// Define name list for realizations to look for.
	private final int VERSION_2_0 = 0;		// A236
	private final int VERSION_3_0 = 1;		// A438
	private final int VERSION_4_0 = 2;		// A538
	private final int VERSION_5_0 = 3;		// A638
	/**
	 * Must be the last index, VERSION_COUNT - 1, to fit the flag array.
	 */
	private final int VERSION_99_0 = 4;	   	// >A638

	private final int VERSION_COUNT = 5;

	private boolean have[];
}
