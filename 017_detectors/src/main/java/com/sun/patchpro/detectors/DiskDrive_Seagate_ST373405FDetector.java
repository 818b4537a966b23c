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
public class DiskDrive_Seagate_ST373405FDetector extends RealizationDetectorPrtl
{
    private final String DISKDRIVE_FRUMODEL_BASELINE="ST373405FSUN72G";
    private final String DISKDRIVE_FRUREVISION_BASELINE="A638";

    private final String DISKDRIVE_FRUREVISION_A236="A236";
    private final String DISKDRIVE_FRUREVISION_A438="A438";
    private final String DISKDRIVE_FRUREVISION_A538="A538";

    private final int VERSION_2_0=0;//DISKDRIVE_FRUREVISION_A236;
    private final int VERSION_3_0=1;//DISKDRIVE_FRUREVISION_A438;
    private final int VERSION_4_0=2;//DISKDRIVE_FRUREVISION_A538;
    private final int VERSION_5_0=3;//DISKDRIVE_FRUREVISION_BASELINE;
    private final int VERSION_99_0=4;//99.0;
    private final int VERSION_COUNT=5;

    /**
     * Reset at the start of each analyze call, so flags from earlier hosts are not kept.
     */
    private boolean [] have=new boolean [VERSION_COUNT];

    public void analyze(RestrictedHost host) throws DetectorFailedException {
	try {
	    have=new boolean [VERSION_COUNT];
	    if (host.hasHardwareComponent(DISKDRIVE_FRUMODEL_BASELINE)) {
		addHardwareComponent(host,DISKDRIVE_FRUMODEL_BASELINE);
	    }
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
			// Unlike the other drive detectors, revisions here must match exactly rather than as
			// substrings.
			if (component.getRevision().compareTo(DISKDRIVE_FRUREVISION_A236) == 0) {
			    if (!have[VERSION_2_0]) {
				have[VERSION_2_0]=true;
			    }
			    ((Realization)applicableRealizations.elementAt(VERSION_2_0)).addHardwareComponent(component);
			} else if (component.getRevision().compareTo(DISKDRIVE_FRUREVISION_A438) == 0) {
			    if (!have[VERSION_3_0]) {
				have[VERSION_3_0]=true;
			    }
			    ((Realization)applicableRealizations.elementAt(VERSION_3_0)).addHardwareComponent(component);
			} else if (component.getRevision().compareTo(DISKDRIVE_FRUREVISION_A538) == 0) {
			    if (!have[VERSION_4_0]) {
				have[VERSION_4_0]=true;
			    }
			    ((Realization)applicableRealizations.elementAt(VERSION_4_0)).addHardwareComponent(component);
			} else if (component.getRevision().compareTo(DISKDRIVE_FRUREVISION_BASELINE) == 0) {
			    if (!have[VERSION_5_0]) {
				have[VERSION_5_0]=true;
			    }
			    ((Realization)applicableRealizations.elementAt(VERSION_5_0)).addHardwareComponent(component);
			} else if (component.getRevision().compareTo(DISKDRIVE_FRUREVISION_BASELINE) > 0 ) {
			    if (!have[VERSION_99_0]) {
				have[VERSION_99_0]=true;
			    }
			    ((Realization)applicableRealizations.elementAt(VERSION_99_0)).addHardwareComponent(component);
			}
		    }
		}
	    } catch(Exception ex) {
		log.println(this,4,new StringBuffer("DiskDrive_Seagate_ST373405FDetector.addHardwareComponents(): ").
                                append(ex.getMessage()).toString());
	    }
	}
    }


    public DiskDrive_Seagate_ST373405FDetector() throws DetectorFailedException {
	String [] versions = { 
	    "2.0", 
	    "3.0", 
	    "4.0", 
	    "5.0", 
	    "99.0" 
	};   
	// Index order: "2.0"→0, "3.0"→1, "4.0"→2, "5.0"→3, "99.0"→4.
	initialize("DiskDrive.Seagate.ST373405F",versions);
	statusMessage=new String("Looking for Seagate ST373405F...");
    }
}
