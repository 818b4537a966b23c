package com.sun.patchpro.detectors;

import com.sun.patchpro.analysis.DetectorFailedException;
import com.sun.patchpro.analysis.RealizationDetectorPrtl;
import com.sun.patchpro.host.HardwareComponent;
import com.sun.patchpro.host.NoSuchRealizationException;
import com.sun.patchpro.host.Realization;
import com.sun.patchpro.host.RestrictedHost;

import java.util.Enumeration;

/**
 * Detector for determining which realizations to add to the list of applicable 
 * realizations for this host. It returns the realizations pertaining to a
 * disk drive device.
 * <p>
 * If any hardware components associated with this drive are found,
 * they are added to the realization matching their revision, and
 * those realizations are verified on the host.
 */
public class DiskDrive_Seagate_ST336753FDetector extends RealizationDetectorPrtl
{
    private final String DISKDRIVE_FRUMODEL_BASELINE="ST336753FSUN36G";
    private final String DISKDRIVE_FRUREVISION_249="249";
    private final String DISKDRIVE_FRUREVISION_BASELINE="349";

    /**
     * Each VERSION_ index is a position in applicableRealizations, so it must match the order of
     * the versions array passed to initialize.
     */
    private final int VERSION_1_0=0;//DISKDRIVE_FRUREVISION_249;
    private final int VERSION_2_0=1;//DISKDRIVE_FRUREVISION_BASELINE;
    private final int VERSION_99_0=2;//99.0;
    private final int VERSION_COUNT=3;

    /**
     * Set while scanning components and cleared at the start of each analyze call.
     */
    private boolean [] have=new boolean [VERSION_COUNT];

    public void analyze(RestrictedHost host) throws DetectorFailedException {
	try {
	    have=new boolean [VERSION_COUNT];
	    // Only the scan below decides which revision buckets exist; if no component of this model
	    // is present, nothing is verified.
	    if (host.hasHardwareComponent(DISKDRIVE_FRUMODEL_BASELINE)) {
		addHardwareComponent(host,DISKDRIVE_FRUMODEL_BASELINE);
	    }
	    // Each realization is verified at most once, however many drives landed in it.
	    for (int i=0;i<VERSION_COUNT;i++) {
		if (have[i]) {
		    host.verifyRealization((Realization)applicableRealizations.elementAt(i));
		}
	    }       
	} catch(NoSuchRealizationException e) {
	    throw new DetectorFailedException(e.getMessage()); 
	}
    }

    private void addHardwareComponent (RestrictedHost host, String model) {
        Enumeration hardwareComponents=host.getHardwareComponents();
        HardwareComponent component;
    
        // Check whether the hardwarecomponent Enumeration is not null
	if (hardwareComponents != null) {
	    try {	
                // Check whether the hardwarecomponent Enumeration is not empty
                while (hardwareComponents.hasMoreElements()) {
                    component = (HardwareComponent) hardwareComponents.nextElement();
                    if ( (component != null) && (component.getProduct().equals(model))) {
			// This is a substring match, so a revision that contains "249" anywhere, such as
			// "1249", counts as 1.0. Because 249 is tested before 349, a string containing both is
			// put in 1.0.
			if (component.getRevision().indexOf(DISKDRIVE_FRUREVISION_249) != -1) {
			    if (!have[VERSION_1_0]) {
				have[VERSION_1_0]=true;
			    }
			    ((Realization)applicableRealizations.elementAt(VERSION_1_0)).addHardwareComponent(component);
			} else if (component.getRevision().indexOf(DISKDRIVE_FRUREVISION_BASELINE) != -1) {
			    if (!have[VERSION_2_0]) {
				have[VERSION_2_0]=true;
			    }
			    ((Realization)applicableRealizations.elementAt(VERSION_2_0)).addHardwareComponent(component);
			} else {
			    if (!have[VERSION_99_0]) {
				have[VERSION_99_0]=true;
			    }
			    ((Realization)applicableRealizations.elementAt(VERSION_99_0)).addHardwareComponent(component);
			}
		    }
		}
	    } catch(Exception ex) {
		log.println(this,4,new StringBuffer("DiskDrive_Seagate_ST336753FDetector.addHardwareComponents(): ").
                                append(ex.getMessage()).toString());
	    }
	}
    }

    public DiskDrive_Seagate_ST336753FDetector() throws DetectorFailedException {
	String [] versions = { 
	    "1.0", 
	    "2.0", 
	    "99.0" 
	};   
	// The versions array order defines the realization indices used above: "1.0"→0, "2.0"→1,
	// "99.0"→2.
	initialize("DiskDrive.Seagate.ST336753F",versions);
	statusMessage=new String("Looking for Seagate ST336753F...");
    }
}
