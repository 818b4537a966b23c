/*
 * Finds storage-array controllers of one product model on hosts of type T4 or T4PP and sorts them
 * by firmware level. Each controller goes into the realization for its known level, or into a
 * catch-all for levels above the baseline. The constructor registers fourteen realization names in
 * the order of the VERSION_ index constants, and those constants address both the have flags and
 * applicableRealizations. analyze first lets addHardwareComponent attach each matching controller
 * and raise the flag at its index, then verifies on the host every realization whose flag is set.
 * isDspAtBaselineVersion is a separate check of the host's system firmware against three fixed
 * strings.
 */
package com.sun.patchpro.detectors;

import com.sun.patchpro.analysis.DetectorFailedException;
import com.sun.patchpro.analysis.RealizationDetectorPrtl;
import com.sun.patchpro.host.ControllerHardwareComponent;
import com.sun.patchpro.host.DSP;
import com.sun.patchpro.host.DspHardwareComponent;
import com.sun.patchpro.host.NoSuchRealizationException;
import com.sun.patchpro.host.Realization;
import com.sun.patchpro.host.RestrictedHost;
import com.sun.patchpro.model.PatchProProperties;

import java.util.Enumeration;

/**
 * applicableRealizations, initialize, log and statusMessage are not declared here and come from
 * RealizationDetectorPrtl; each instance keeps its own have flags.
 */
public class T4StorageArrayControllerDetector extends RealizationDetectorPrtl {

    /**
     * Product string a controller must report through getProduct to be sorted; analyze also checks
     * it with hasHardwareComponent before scanning.
     */
    private final String CONTROLLER_FRUMODEL_BASELINE = "5405559";

    /**
     * Level-3 firmware strings matched exactly against getLevel3Version, each paired with the
     * VERSION_ index of the same suffix.
     */
    private final String CONTROLLER_VERSION_3_0_3     = "030003";
    private final String CONTROLLER_VERSION_3_0_4     = "030004";
    private final String CONTROLLER_VERSION_3_0_5     = "030005";
    private final String CONTROLLER_VERSION_3_0_6     = "030006";
    private final String CONTROLLER_VERSION_3_0_7     = "030007";
    private final String CONTROLLER_VERSION_3_1_0     = "030100";
    private final String CONTROLLER_VERSION_3_1_1     = "030101";
    private final String CONTROLLER_VERSION_3_1_2     = "030102";
    private final String CONTROLLER_VERSION_3_1_3     = "030103";
    private final String CONTROLLER_VERSION_3_1_4     = "030104";
    private final String CONTROLLER_VERSION_3_1_5     = "030105";
    private final String CONTROLLER_VERSION_3_1_6     = "030106";
    private final String CONTROLLER_VERSION_3_2_0     = "030200";
    /**
     * Same value as the 3.2.0 entry, whose equality test runs first, so this is used only as the
     * lower bound of the catch-all: any string that compares greater, such as "030201", goes to
     * index 13.
     */
    private final String CONTROLLER_VERSION_BASELINE  = "030200";

    /**
     * DSP product strings in two families of five; isDspAtBaselineVersion accepts a component
     * whose product equals any of these ten.
     */
    private final String PSX_FRUMODEL_MIC_BASELINE = "720-00002-05";
    private final String PSX_FRUMODEL_MIC_04       = "720-00002-04";
    private final String PSX_FRUMODEL_MIC_03       = "720-00002-03";
    private final String PSX_FRUMODEL_MIC_02       = "720-00002-02";
    private final String PSX_FRUMODEL_MIC_01       = "720-00002-01";

    private final String PSX_FRUMODEL_MIC2_BASELINE = "720-00047-05";
    private final String PSX_FRUMODEL_MIC2_04       = "720-00047-04";
    private final String PSX_FRUMODEL_MIC2_03       = "720-00047-03";
    private final String PSX_FRUMODEL_MIC2_02       = "720-00047-02";
    private final String PSX_FRUMODEL_MIC2_01       = "720-00047-01";

    /**
     * Host system-level firmware strings that isDspAtBaselineVersion treats as baseline, each
     * needing an exact match.
     */
    private final String DSP_VERSION_BASELINE1 = "D02.01.00.0359";
    private final String DSP_VERSION_BASELINE2 = "D02.01.01.0023";
    private final String DSP_VERSION_BASELINE3 = "D02.01.02.0034";
	
    //Version index for T4 Storage Array controller type
    private final int VERSION_3_0_3   = 0;
    private final int VERSION_3_0_4   = 1;
    private final int VERSION_3_0_5   = 2;
    private final int VERSION_3_0_6   = 3;
    private final int VERSION_3_0_7   = 4;
    private final int VERSION_3_1_0   = 5;
    private final int VERSION_3_1_1   = 6;
    private final int VERSION_3_1_2   = 7;
    private final int VERSION_3_1_3   = 8;
    private final int VERSION_3_1_4   = 9;
    private final int VERSION_3_1_5  = 10;
    private final int VERSION_3_1_6  = 11;
    private final int VERSION_3_2_0  = 12;
    /**
     * Index of the catch-all realization registered as "99.0", for controllers whose version
     * compares above the baseline string.
     */
    private final int VERSION_99_0   = 13;
    /**
     * Sizes the have array and bounds the verify loop; it must stay equal to the fourteen names
     * passed to initialize so every index has a matching realization.
     */
    private final int VERSION_COUNT  = 14;

    /**
     * One flag per version index, set once at least one controller was attached there; nothing
     * here clears it, so flags from an earlier analyze call on the same instance stay set.
     */
    private boolean[] have = new boolean[VERSION_COUNT];

    private boolean debug;
    private PatchProProperties properties;

    Enumeration assocHostList = null;

    /**
    * Analyzes the given host, determining which controller realizations apply to it.
    * @param host the host to be analyzed
    * @exception DetectorFailedException
    */
    public void analyze(RestrictedHost host) throws DetectorFailedException {
        properties = PatchProProperties.getInstance();
        // Tracing is on only when the property is exactly "true"; a missing property falls back to
        // "false".
        debug = properties.getProperty("patchpro.debug","false").equals("true");

        String host_type = host.getType();

        // Hosts of any other type are left untouched and no realization is verified.
        if (host_type.equals("T4") ||
            host_type.equals("T4PP")) {

            // Only NoSuchRealizationException is caught here; the scan in addHardwareComponent
            // handles its own exceptions.
            try {
                if (debug)System.out.println("Detect Controller exist");
                // Add all controller components to each applicable
                // realization.
                if (host.hasHardwareComponent(CONTROLLER_FRUMODEL_BASELINE)) 
                    addHardwareComponent(host, CONTROLLER_FRUMODEL_BASELINE);

                // Runs after the scan so each realization is verified once, however many
                // controllers were attached to it.
                for (int i = 0; i < VERSION_COUNT; i++) {
                    if (have[i]) {
                        host.verifyRealization(
                                (Realization)applicableRealizations.elementAt(i));
                        if (debug)System.out.println(i);
                    }
                }
            } catch (NoSuchRealizationException ed) {
                // Only the message is carried into the DetectorFailedException; the original
                // exception is not attached as its cause.
                throw new DetectorFailedException (ed.getMessage());
            }
        }
    }

    /**
     * Returns true at the first DSP component whose product is one of the ten listed strings while
     * the host's system-level firmware equals one of the three baseline strings, otherwise false.
     * The firmware is read from the host cast to DSP, not from the component, so a host that is
     * not a DSP throws ClassCastException, which the catch logs, and the result is false.
     */
    private boolean isDspAtBaselineVersion(RestrictedHost host){
	Enumeration hardwareComponents;
	DspHardwareComponent component;
	boolean foundIt = false;

	hardwareComponents = host.getHardwareComponents();
		
	if(hardwareComponents != null) {
	    try
		{
		    while (hardwareComponents.hasMoreElements()) {
			Object next = hardwareComponents.nextElement();

			if (next instanceof DspHardwareComponent) {
			    component = (DspHardwareComponent)next;

			if(component != null &&
			    (component.getProduct().equals(PSX_FRUMODEL_MIC_BASELINE) ||
			    component.getProduct().equals(PSX_FRUMODEL_MIC_01)||
			    component.getProduct().equals(PSX_FRUMODEL_MIC_02)||
			    component.getProduct().equals(PSX_FRUMODEL_MIC_03)||
			    component.getProduct().equals(PSX_FRUMODEL_MIC_04)||
			     component.getProduct().equals(PSX_FRUMODEL_MIC2_BASELINE) ||
			    component.getProduct().equals(PSX_FRUMODEL_MIC2_01)||
			    component.getProduct().equals(PSX_FRUMODEL_MIC2_02)||
			    component.getProduct().equals(PSX_FRUMODEL_MIC2_03)||
			     component.getProduct().equals(PSX_FRUMODEL_MIC2_04))) {

				if (debug)System.out.println("Found device version: " + ((DSP)host).getSysLevelFirmware());

				if (((DSP)host).getSysLevelFirmware().compareTo(DSP_VERSION_BASELINE1) == 0 ||
				    ((DSP)host).getSysLevelFirmware().compareTo(DSP_VERSION_BASELINE2) == 0 ||
				    ((DSP)host).getSysLevelFirmware().compareTo(DSP_VERSION_BASELINE3) == 0) {
					
				if (debug)System.out.println("FOUND IT");
				foundIt = true;
				return(foundIt);
				}	
			    }
			}
		    }
		}
	    catch(Exception e) {
		// Any exception ends the search and is logged at level 4; the method then returns false.
		log.println(this, 4, "T4StorageArrayControllerDetector.isDspAtBaselineVersion(): " +
		    e.getMessage());
	    }
	} 
	else {
		// A null component list is logged and treated as not found.
		log.println(this, 4, "T4StorageArrayControllerDetector: Component list is empty");
	}

	return(foundIt);
    }
		
    /**
     * Walks every host component, keeps ControllerHardwareComponent instances whose product equals
     * FRUModel, and attaches each to the realization for its level-3 version while setting that
     * index's have flag. The chain tests exact strings in ascending order, then a catch-all. For
     * example, "030104" hits the 3.1.4 branch, index 9, and "030201" compares above "030200", so
     * it goes to index 13. "030108" and "030002" compare below "030200" and match no branch, so
     * those controllers are attached nowhere.
     */
    private void addHardwareComponent(RestrictedHost host, String FRUModel) {
        Enumeration hardwareComponents;
        ControllerHardwareComponent component;

        hardwareComponents = host.getHardwareComponents();

        if(hardwareComponents != null) {
            try
                {
                    while (hardwareComponents.hasMoreElements()) {
                        Object next = hardwareComponents.nextElement();
                        if (next instanceof ControllerHardwareComponent) {
                            component = (ControllerHardwareComponent)next;
                        }
                        else
                            continue;
                        // Null entries and controllers of other products are skipped; several
                        // controllers of the same model may land in one realization.
                        if(component != null && component.getProduct().equals(FRUModel)) {
                            // compareTo of zero is an exact string match; a null version throws
                            // NullPointerException, which ends the whole scan through the catch
                            // below.
                            if (component.getLevel3Version().compareTo(CONTROLLER_VERSION_3_0_3) == 0) {
                                if (!have[VERSION_3_0_3]) 
                                    have[VERSION_3_0_3] = true;

                                ((Realization)applicableRealizations.elementAt(VERSION_3_0_3)).addHardwareComponent(component);
                            }

                            else if (component.getLevel3Version().compareTo(CONTROLLER_VERSION_3_0_4) == 0) {
                                if (!have[VERSION_3_0_4]) 
                                    have[VERSION_3_0_4] = true;
                                ((Realization)applicableRealizations.elementAt(VERSION_3_0_4)).addHardwareComponent(component);
                            }

                            else if (component.getLevel3Version().compareTo(CONTROLLER_VERSION_3_0_5) == 0) {
                                if (!have[VERSION_3_0_5]) 
                                    have[VERSION_3_0_5] = true;
                                ((Realization)applicableRealizations.elementAt(VERSION_3_0_5)).addHardwareComponent(component);
                            }
						
                            else if (component.getLevel3Version().compareTo(CONTROLLER_VERSION_3_0_6) == 0) {
                                if (!have[VERSION_3_0_6]) 
                                    have[VERSION_3_0_6] = true;
                                ((Realization)applicableRealizations.elementAt(VERSION_3_0_6)).addHardwareComponent(component);
                            }
						
                            else if (component.getLevel3Version().compareTo(CONTROLLER_VERSION_3_0_7) == 0) {
                                if (!have[VERSION_3_0_7]) 
                                    have[VERSION_3_0_7] = true;
                                ((Realization)applicableRealizations.elementAt(VERSION_3_0_7)).addHardwareComponent(component);
						}
	
                            else if (component.getLevel3Version().compareTo(CONTROLLER_VERSION_3_1_0) == 0) {
                                if (!have[VERSION_3_1_0]) 
                                    have[VERSION_3_1_0] = true;
                                ((Realization)applicableRealizations.elementAt(VERSION_3_1_0)).addHardwareComponent(component);
                            }
						
                            else if (component.getLevel3Version().compareTo(CONTROLLER_VERSION_3_1_1) == 0) {
                                if (!have[VERSION_3_1_1]) 
                                    have[VERSION_3_1_1] = true;
                                ((Realization)applicableRealizations.elementAt(VERSION_3_1_1)).addHardwareComponent(component);
                            }
						
                            else if (component.getLevel3Version().compareTo(CONTROLLER_VERSION_3_1_2) == 0) {
                                if (!have[VERSION_3_1_2]) 
                                    have[VERSION_3_1_2] = true;
                                ((Realization)applicableRealizations.elementAt(VERSION_3_1_2)).addHardwareComponent(component);
                            }

                            else if (component.getLevel3Version().compareTo(CONTROLLER_VERSION_3_1_3) == 0) {
                                if (!have[VERSION_3_1_3]) 
                                    have[VERSION_3_1_3] = true;
                                ((Realization)applicableRealizations.elementAt(VERSION_3_1_3)).addHardwareComponent(component);
                            }

                            else if (component.getLevel3Version().compareTo(CONTROLLER_VERSION_3_1_4) == 0) {
                                if (!have[VERSION_3_1_4]) 
                                    have[VERSION_3_1_4] = true;
                                ((Realization)applicableRealizations.elementAt(VERSION_3_1_4)).addHardwareComponent(component);
                            }

                            else if (component.getLevel3Version().compareTo(CONTROLLER_VERSION_3_1_5) == 0) {
                                if (!have[VERSION_3_1_5]) 
                                    have[VERSION_3_1_5] = true;
                                ((Realization)applicableRealizations.elementAt(VERSION_3_1_5)).addHardwareComponent(component);
                            }

                            else if (component.getLevel3Version().compareTo(CONTROLLER_VERSION_3_1_6) == 0) {
                                if (!have[VERSION_3_1_6]) 
                                    have[VERSION_3_1_6] = true;
                                ((Realization)applicableRealizations.elementAt(VERSION_3_1_6)).addHardwareComponent(component);
                            }

                            else if (component.getLevel3Version().compareTo(CONTROLLER_VERSION_3_2_0) == 0) {
                                if (!have[VERSION_3_2_0]) 
                                    have[VERSION_3_2_0] = true;
                                ((Realization)applicableRealizations.elementAt(VERSION_3_2_0)).addHardwareComponent(component);
                            }
						
                            else if (component.getLevel3Version().compareTo(CONTROLLER_VERSION_BASELINE) > 0) {
                                // Reached only for strings that matched none of the exact versions
                                // and sort after "030200" character by character.
                                if (!have[VERSION_99_0]) 
                                    have[VERSION_99_0] = true;
                                ((Realization)applicableRealizations.elementAt(VERSION_99_0)).addHardwareComponent(component);						
                            }
                        }
                    }
                } 
            catch(Exception e) {
                // The scan stops at the failing component; controllers attached before it keep
                // their realizations and flags, and analyze still verifies them.
                log.println(this, 4, "T4StorageArrayControllerDetector.addHardwareComponents(): " +
			    e.getMessage());
            }
        }
    }

    /**
     * Public constructor for the T4StorageArrayControllerDetector class
     *
     * @throws DetectorFailedException
     */
    public T4StorageArrayControllerDetector() throws DetectorFailedException {
        // Realization names in the same order as the VERSION_ index constants, 3.0.3 at 0 through
        // the catch-all 99.0 at 13; keep both in step, because realizations are picked by position
        // with elementAt.
        initialize("T4StorageArray.Controller", new String[] {"3.0.3",
                                                              "3.0.4",
                                                              "3.0.5",
                                                              "3.0.6",
                                                              "3.0.7",
                                                              "3.1.0",
                                                              "3.1.1",
                                                              "3.1.2",
                                                              "3.1.3",
                                                              "3.1.4",
                                                              "3.1.5",
                                                              "3.1.6",
                                                              "3.2.0",
                                                              "99.0"});

        statusMessage = new String("Looking for T4StorageArray.Controller...");
    }
}
