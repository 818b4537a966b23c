package com.sun.patchpro.detectors;

import com.sun.patchpro.analysis.DetectorFailedException;
import com.sun.patchpro.analysis.RealizationDetectorPrtl;
import com.sun.patchpro.host.ControllerHardwareComponent;
import com.sun.patchpro.host.HardwareComponent;
import com.sun.patchpro.host.NoSuchRealizationException;
import com.sun.patchpro.host.Realization;
import com.sun.patchpro.host.RestrictedHost;
import com.sun.patchpro.patch.MalformedPatchException;
import com.sun.patchpro.patch.NoSuchPatchException;
import com.sun.patchpro.patch.PatchID;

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
public class DiskDrive_Seagate_ST373307FDetector extends RealizationDetectorPrtl
{
    private final String DISKDRIVE_FRUMODEL_BASELINE="ST373307FSUN72G";
    private final String DISKDRIVE_FRUREVISION_207="207";
    private final String DISKDRIVE_FRUREVISION_307="307";
    private final String DISKDRIVE_FRUREVISION_BASELINE="407";

    // Conditions for using this detector are firmware versions of:
    // 3.1.3, 3.1.4, 3.1.5, 3.1.6, 3.2.0
    private final String CONTROLLER_FRUMODEL_BASELINE="5405559";
    private final String CONTROLLER_VERSION_3_1_3="030103";
    private final String CONTROLLER_VERSION_3_1_4="030104";
    private final String CONTROLLER_VERSION_3_1_5="030105";
    private final String CONTROLLER_VERSION_3_1_6="030106";
    private final String CONTROLLER_VERSION_3_2_0="030200";

    /**
     * This must match the position in the versions array passed to initialize in the constructor.
     */
    private final int VERSION_1_0=0;//DISKDRIVE_FRUREVISION_207;
    private final int VERSION_2_0=1;//DISKDRIVE_FRUREVISION_307;
    private final int VERSION_3_0=2;//DISKDRIVE_FRUREVISION_BASELINE;
    private final int VERSION_99_0=3;//99.0;
    private final int VERSION_COUNT=4;

    /**
     * Reset by each analyze call before the drive scan, so flags from earlier hosts are not kept.
     */
    private boolean [] have=new boolean [VERSION_COUNT];

    public void analyze(RestrictedHost host) throws DetectorFailedException {
	// The type is read from the host itself, while the patch check runs against the primary host.
	RestrictedHost primaryHost = null;

	try {
	    // Make sure this host is of type T4 or T4PP
	    primaryHost = host.getPrimaryHost();
	    // On any other host type the method returns quietly, without verifying realizations and
	    // without failing.
	    if( !(host.getType().equals("T4") || host.getType().equals("T4PP"))) {
		// Conditions not met. Don't go further
		return;
	    }

	    // Check if patch 119480-01 exists on the primary host
	    if( !primaryHost.hasPatch( new PatchID("119480-01") ) ) {
		log.println(this,4,"DiskDrive_Seagate_ST373307FDetector detector requires patch 119480-01. This patch is not installed.");
		return;
	    }

	    // Check if the controller has one of the supported firmware versions
	    if( isOkToProceed(host) == false ) {
		return;
	    }
	}
        catch (NoSuchPatchException | MalformedPatchException e) {
            System.out.println(e.getMessage());
            log.println(this,4,new StringBuffer("DiskDrive_Seagate_ST373307FDetector: ").
			append(e.getMessage()).toString());
	    return;
        }
	catch (NoSuchMethodError e) {
            // A NoSuchMethodError is caught here so the detector can return instead of propagating
            // the error.
            log.println(this,4,new StringBuffer("DiskDrive_Seagate_ST373307FDetector: ").
			append(e.getMessage()).toString());
	    return;
        }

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

    /**
     * Returns true at the first controller whose product is 5405559 and whose Level3 version
     * equals one of the five listed strings. Returns false when the list is null or an exception
     * stops the scan.
     */
    private boolean isOkToProceed(RestrictedHost host) {
        Enumeration hardwareComponents=host.getHardwareComponents();
	Object obj;
        ControllerHardwareComponent component;
	boolean isOkToProceed = false;
    
        // Check whether the hardwarecomponent Enumeration is not null
	if (hardwareComponents != null) {
	    try {	
                // Check whether the hardwarecomponent Enumeration is not empty
                while (hardwareComponents.hasMoreElements()) {
		    obj = hardwareComponents.nextElement();
		    // Other component kinds are skipped, so drives in the same list do not disturb this
		    // check.
		    if( obj instanceof ControllerHardwareComponent ) {
			component = (ControllerHardwareComponent) obj;
			// Make sure the firmware version is one of
			// 3.1.3, 3.1.4, 3.1.5, 3.1.6, 3.2.0
			if (           (component != null)
			       && (component.getProduct().equals(CONTROLLER_FRUMODEL_BASELINE))
			       && ((component.getLevel3Version().compareTo(CONTROLLER_VERSION_3_1_3) == 0)
				   || (component.getLevel3Version().compareTo(CONTROLLER_VERSION_3_1_4) == 0)
				   || (component.getLevel3Version().compareTo(CONTROLLER_VERSION_3_1_5) == 0)
				   || (component.getLevel3Version().compareTo(CONTROLLER_VERSION_3_1_6) == 0)
				   || (component.getLevel3Version().compareTo(CONTROLLER_VERSION_3_2_0) == 0) ) ){
			    isOkToProceed = true;
			    break;
			}
		    }
		}
	    } catch(Exception ex) {
		log.println(this,4,new StringBuffer("DiskDrive_Seagate_ST373307FDetector.isOkToProceed(): ").
                                append(ex.getMessage()).toString());
	    }
	} else {
	    log.println(this, 4, 
			"DiskDrive_Seagate_ST373307FDetector: Component list is empty" );
	}
	return isOkToProceed;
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
			// These are substring tests checked in the order 207, 307, 407; the first hit wins, so
			// "3407" is put in 2.0.
			if (component.getRevision().indexOf(DISKDRIVE_FRUREVISION_207) != -1) {
			    if (!have[VERSION_1_0]) {
				have[VERSION_1_0]=true;
			    }
			    ((Realization)applicableRealizations.elementAt(VERSION_1_0)).addHardwareComponent(component);
			} else if (component.getRevision().indexOf(DISKDRIVE_FRUREVISION_307) != -1) {
			    if (!have[VERSION_2_0]) {
				have[VERSION_2_0]=true;
			    }
			    ((Realization)applicableRealizations.elementAt(VERSION_2_0)).addHardwareComponent(component);
			} else if (component.getRevision().indexOf(DISKDRIVE_FRUREVISION_BASELINE) != -1) {
			    if (!have[VERSION_3_0]) {
				have[VERSION_3_0]=true;
			    }
			    ((Realization)applicableRealizations.elementAt(VERSION_3_0)).addHardwareComponent(component);
			} else {
			    if (!have[VERSION_99_0]) {
				have[VERSION_99_0]=true;
			    }
			    ((Realization)applicableRealizations.elementAt(VERSION_99_0)).addHardwareComponent(component);
			}
		    }
		}
	    } catch(Exception ex) {
		log.println(this,4,new StringBuffer("DiskDrive_Seagate_ST373307FDetector.addHardwareComponents(): ").
                                append(ex.getMessage()).toString());
	    }
	}
    }

    public DiskDrive_Seagate_ST373307FDetector() throws DetectorFailedException {
	String [] versions = { 
	    "1.0", 
	    "2.0", 
	    "3.0", 
	    "99.0" 
	};   
	// The versions order sets the realization indices: "1.0"→0, "2.0"→1, "3.0"→2, "99.0"→3.
	initialize("DiskDrive.Seagate.ST373307F",versions);
	statusMessage=new String("Looking for Seagate ST373307F...");
    }
}
