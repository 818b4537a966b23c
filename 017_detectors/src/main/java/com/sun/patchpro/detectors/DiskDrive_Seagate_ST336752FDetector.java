/*
 * Finds ST336752FSUN36G drives and sorts them by firmware revision into five realizations, asking
 * the host to verify each realization that received a drive. analyze first applies gates: the host
 * type must be T4 or T4PP, the primary host must have patch 119480-01, and isOkToProceed must find
 * a supported RAID controller firmware level. Only after all three pass does analyze reset the
 * shared have flags and call addHardwareComponent, which fills both the flags and the
 * realizations. The verification loop then reads those flags, so the scan must run before it.
 */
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
 * This is a multiple detector class to look for all possible versions
 * of Seagate ST336752F
 */
public class DiskDrive_Seagate_ST336752FDetector extends RealizationDetectorPrtl
{

	/**
	 * Constructor
	 */
	public DiskDrive_Seagate_ST336752FDetector()
		throws DetectorFailedException
	{
		// The VERSION_ index constants below pick realizations by position, so this order pairs
		// with them: "1.0" is index 0 and "99.0" is index 4.
		String realizationNames[] = {
			"1.0", "2.0", "3.0", "4.0", "99.0"
		};

		// Sized to VERSION_COUNT and reset by each analyze call before the drive scan.
		have = new boolean[5];

		initialize("DiskDrive.Seagate.ST336752F", realizationNames);

		statusMessage = new String("Looking for Seagate ST336752F...");
	}


	/**
	 * analyze
	 *
	 * look for 5 components
	 * if it exists, add it to the appropriate realization
	 */
	public void analyze(RestrictedHost host)
		throws DetectorFailedException
	{
		try {
			// The patch check uses the primary host, while the type, controller and drive checks
			// use the host that was passed in.
			RestrictedHost primaryHost = host.getPrimaryHost();
			
			/*
			 * The purpose of this is to verify that this detector is triggered only for a T4. 
			 * For any other host type this detector returns without applying.
			 */
			if(!host.getType().equals("T4") && !host.getType().equals("T4PP")){
				// Any other host type ends analysis with no realization touched and no exception.
				return;
			}
			if(!primaryHost.hasPatch(new PatchID("119480-01"))){
				log.println(this, 4, "DiskDrive_Seagate_ST373307FDetector detector requires patch 119480-01. This patch is not installed.");  
				return;
			}
			// Stops unless a supported controller firmware level is present.
			boolean okToProceed = isOkToProceed(host);
			if(!okToProceed) return;
		}
		catch(NoSuchPatchException | MalformedPatchException anpe){
			 System.out.println(anpe.getMessage());
			 log.println(this, 4, ("DiskDrive_Seagate_ST373307FDetector: " +  anpe.getMessage()));		
			 return;
		}
		catch(NoSuchMethodError e){
			 log.println(this, 4, ("DiskDrive_Seagate_ST373307FDetector: " +  e.getMessage()));		
			 return;
		}		
		
		try {			
			// Cleared here so flags set for an earlier host do not trigger verification for this
			// one.
			have = new boolean[VERSION_COUNT];
			// This checks the model only; addHardwareComponent sorts matching drives by revision.
			if (host.hasHardwareComponent(DISKDRIVE_FRUMODEL_BASELINE)) {
				addHardwareComponent(host, DISKDRIVE_FRUMODEL_BASELINE);
			}

			// For every version that host contains, ask host to verify the realization.
			for (int i=0; i<VERSION_COUNT; i++) {
				if (have[i]) {
					// Only realizations with at least one matching drive are verified; a
					// NoSuchRealizationException is rethrown as DetectorFailedException.
					host.verifyRealization((Realization) applicableRealizations.elementAt(i));
				}
			}
			return;
		}
		catch(NoSuchRealizationException e) {
			throw new DetectorFailedException(e.getMessage());
		}
	} // end of analyze

	// True if the host has a supported RAID controller firmware level.
	private boolean isOkToProceed(RestrictedHost host){

		Enumeration componentEnum;
		boolean okToProceed = false;	
	
		componentEnum = host.getHardwareComponents();
		if (componentEnum != null) {
			try {
				while(componentEnum.hasMoreElements()) {
					Object o = componentEnum.nextElement();
					if(o instanceof ControllerHardwareComponent)
					{
						ControllerHardwareComponent cntlr_component = (ControllerHardwareComponent) o;
						if (cntlr_component != null) {
							if (cntlr_component.getProduct().equals(CONTROLLER_FRUMODEL_BASELINE)) {
								
								// Exact string match against five allowed levels: "030104" passes,
								// while "030201" or "30104" does not.
								if(cntlr_component.getLevel3Version().compareTo(CONTROLLER_VERSION_3_1_3) == 0 ||
							   	   cntlr_component.getLevel3Version().compareTo(CONTROLLER_VERSION_3_1_4) == 0 ||
							   	   cntlr_component.getLevel3Version().compareTo(CONTROLLER_VERSION_3_1_5) == 0 ||
							   	   cntlr_component.getLevel3Version().compareTo(CONTROLLER_VERSION_3_1_6) == 0 ||
							   	   cntlr_component.getLevel3Version().compareTo(CONTROLLER_VERSION_3_2_0) == 0)
								{  
									okToProceed = true;
									// One supported controller is enough, so the scan stops at the
									// first match.
									break;													
								}							
							}
						}
					}
				}		 
				return okToProceed;	 
		
			}
			catch (Exception e) {
				// An exception during the scan is logged, and the method then returns false.
				log.println(this, 4, ("DiskDrive_Seagate_ST373307FDetector.isOkToProceed(): " +  e.getMessage()));					
			}
		}
		else
		{
			// A null enumeration counts as no supported controller, so the method returns false.
			log.println(this, 4, "DiskDrive_Seagate_ST373307FDetector: Component list is empty");
		}
		
		return okToProceed;

	}


	/**
	 * See if the component exists in the hostspec
	 * if so, add it to the realization list
	 *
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
							// Revisions are tested by substring in a fixed order, and the first
							// match wins. "0205" goes to 1.0, and a revision containing both "408"
							// and "708" goes to 2.0.
							if (component.getRevision().indexOf(DISKDRIVE_FRUREVISION_205) != -1) {
								if (!have[VERSION_1_0]) have[VERSION_1_0] = true;
								((Realization) applicableRealizations.elementAt(VERSION_1_0)).addHardwareComponent(component);
							}
							else if (component.getRevision().indexOf(DISKDRIVE_FRUREVISION_408) != -1) {
								if (!have[VERSION_2_0]) have[VERSION_2_0] = true;
								((Realization) applicableRealizations.elementAt(VERSION_2_0)).addHardwareComponent(component);
							}
							else if (component.getRevision().indexOf(DISKDRIVE_FRUREVISION_508) != -1) {
								if (!have[VERSION_3_0]) have[VERSION_3_0] = true;
								((Realization) applicableRealizations.elementAt(VERSION_3_0)).addHardwareComponent(component);
							}
							else if (component.getRevision().indexOf(DISKDRIVE_FRUREVISION_BASELINE) != -1) {
								if (!have[VERSION_4_0]) have[VERSION_4_0] = true;
								((Realization) applicableRealizations.elementAt(VERSION_4_0)).addHardwareComponent(component);
							}
							else {
								// Any revision that contains none of the four substrings falls
								// into 99.0, including an empty revision.
								if (!have[VERSION_99_0]) have[VERSION_99_0] = true;
								((Realization) applicableRealizations.elementAt(VERSION_99_0)).addHardwareComponent(component);
							}
						}
					}
				}
			}
			catch (Exception e) {
				// An exception stops the scan, but drives already added stay in their realizations
				// and their flags still lead to verification.
				log.println(this, 4,
							("DiskDrive_Seagate_ST336752FDetector.addHardwareComponents(): " + e.getMessage()));
			}
		}
	} // end of addHardwareComponent

	private final String DISKDRIVE_FRUMODEL_BASELINE = "ST336752FSUN36G";
	private final String DISKDRIVE_FRUREVISION_205 = "205";
	private final String DISKDRIVE_FRUREVISION_408 = "408";
	private final String DISKDRIVE_FRUREVISION_508 = "508";
	private final String DISKDRIVE_FRUREVISION_BASELINE = "708";
	/**
	 * Product identifier that isOkToProceed requires on a ControllerHardwareComponent before it
	 * compares firmware levels.
	 */
	private final String CONTROLLER_FRUMODEL_BASELINE = "5405559";
	private final String CONTROLLER_VERSION_3_1_3 = "030103";
	private final String CONTROLLER_VERSION_3_1_4 = "030104";
	private final String CONTROLLER_VERSION_3_1_5 = "030105";
	private final String CONTROLLER_VERSION_3_1_6 = "030106";
	private final String CONTROLLER_VERSION_3_2_0 = "030200";

	// Define name list for realizations to look for.
	private final int VERSION_1_0 = 0;		// 205
	private final int VERSION_2_0 = 1;		// 408
	private final int VERSION_3_0 = 2;		// 508
	private final int VERSION_4_0 = 3;	   	// 708
	private final int VERSION_99_0 = 4;		// any other revision

	private final int VERSION_COUNT = 5;

	/**
	 * Written by addHardwareComponent and read by analyze's verification loop; its length must
	 * equal VERSION_COUNT.
	 */
	private boolean have[];
}
