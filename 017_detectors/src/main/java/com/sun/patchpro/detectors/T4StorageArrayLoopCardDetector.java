/*
 * Finds loop cards of one product model on hosts of type T4 or T4PP and sorts them by loop card
 * version. Each card goes into the realization for its known version, or into a catch-all for
 * versions that compare above "7.23". The constructor registers nine realization names in the
 * order of the VERSION_ index constants, which address both the have flags and
 * applicableRealizations. analyze lets addHardwareComponent attach each matching card and flag its
 * index, then verifies on the host each flagged realization. isDspAtBaselineVersion separately
 * checks DSP components' own version strings against three fixed values.
 */
package com.sun.patchpro.detectors;

import com.sun.patchpro.analysis.DetectorFailedException;
import com.sun.patchpro.analysis.RealizationDetectorPrtl;
import com.sun.patchpro.host.DspHardwareComponent;
import com.sun.patchpro.host.LoopCardHardwareComponent;
import com.sun.patchpro.host.NoSuchRealizationException;
import com.sun.patchpro.host.Realization;
import com.sun.patchpro.host.RestrictedHost;
import com.sun.patchpro.model.PatchProProperties;

import java.util.Enumeration;

public class T4StorageArrayLoopCardDetector extends RealizationDetectorPrtl {

    /**
     * Product string a loop card must report through getProduct; analyze checks it with
     * hasHardwareComponent before the scan.
     */
    private final String LOOPCARD_FRUMODEL_BASELINE = "5405384";

    /**
     * Compared with getLoopCardVersion, exactly for the listed versions and as plain text for the
     * catch-all, so "7.3" sorts above "7.23" while "10.01" sorts below it.
     */
    private final String LOOPCARD_VERSION_6_27     = "6.27";
    private final String LOOPCARD_VERSION_6_28     = "6.28";
    private final String LOOPCARD_VERSION_6_29     = "6.29";
    private final String LOOPCARD_VERSION_7_19     = "7.19";
    private final String LOOPCARD_VERSION_7_20     = "7.20";
    private final String LOOPCARD_VERSION_7_21     = "7.21";
    private final String LOOPCARD_VERSION_7_22     = "7.22";
    private final String LOOPCARD_VERSION_7_23     = "7.23";
    private final String LOOPCARD_VERSION_BASELINE  = "7.23";

    /**
     * DSP product strings, ten in two families, that isDspAtBaselineVersion accepts.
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
     * Component DSP version strings treated as baseline by isDspAtBaselineVersion; each needs an
     * exact match.
     */
    private final String DSP_VERSION_BASELINE1 = "D02.01.00.0359";
    private final String DSP_VERSION_BASELINE2 = "D02.01.01.0023";
    private final String DSP_VERSION_BASELINE3 = "D02.01.02.0034";
	
    //Version index for T4 Storage Array loop card type
    private final int VERSION_6_27   = 0;
    private final int VERSION_6_28   = 1;
    private final int VERSION_6_29   = 2;
    private final int VERSION_7_19   = 3;
    private final int VERSION_7_20   = 4;
    private final int VERSION_7_21   = 5;
    private final int VERSION_7_22   = 6;
    private final int VERSION_7_23   = 7;
    /**
     * Catch-all index, registered under the name "99.0".
     */
    private final int VERSION_99_0   = 8;
    /**
     * Sizes have and bounds the verify loop; it must equal the nine names passed to initialize.
     */
    private final int VERSION_COUNT  = 9;

    /**
     * Flag per version index, set once a card is attached there; nothing here resets it between
     * analyze calls.
     */
    private boolean[] have = new boolean[VERSION_COUNT];

    private boolean debug;
    private PatchProProperties properties;

    Enumeration assocHostList = null;

    /**
    * Analyzes the given host, determining which loop card realizations apply to it.
    * @param host the host to be analyzed
    * @exception DetectorFailedException
    */
    public void analyze(RestrictedHost host) throws DetectorFailedException {
        properties = PatchProProperties.getInstance();
        // Tracing is on only when the property is exactly "true".
        debug = properties.getProperty("patchpro.debug","false").equals("true");

        String host_type = host.getType();

        // Hosts of any other type are skipped without verifying anything.
        if (host_type.equals("T4") ||
            host_type.equals("T4PP")) {

            try {
                if (debug)System.out.println("Detect Loopcard exist");
                // Add all loop card components to each applicable
                // realization.
                if (host.hasHardwareComponent(LOOPCARD_FRUMODEL_BASELINE)) 
                    addHardwareComponent(host, LOOPCARD_FRUMODEL_BASELINE);

                // Each flagged realization is verified once, after all cards are attached.
                for (int i = 0; i < VERSION_COUNT; i++) {
                    if (have[i]) {
                        host.verifyRealization((Realization)applicableRealizations.elementAt(i));
                    }
                }
            } catch (NoSuchRealizationException ed) {
                // Only the message of the original exception is kept.
                throw new DetectorFailedException (ed.getMessage());
            }
        }
    }

    /**
     * Returns true at the first DSP component whose product is one of the ten listed strings and
     * whose own getDSPVersion equals one of the three baseline strings. foundIt never changes, so
     * every other path returns false, including a null list or an exception.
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

			    if (component.getDSPVersion().compareTo(DSP_VERSION_BASELINE1) == 0 ||
				component.getDSPVersion().compareTo(DSP_VERSION_BASELINE2) == 0 ||
				component.getDSPVersion().compareTo(DSP_VERSION_BASELINE3) == 0) {
				
				return true;
			    }	
			    }
			}
		    }
		}
	    catch(Exception e) {
		// Any exception ends the search and is logged at level 4.
		log.println(this, 4, "T4StorageArrayLoopcardDetector.isDspAtBaselineVersion(): " +
		    e.getMessage());
	    }
	} 
	else {
		log.println(this, 4, "T4StorageArrayLoopcardDetector: Component list is empty");
	}

	return(foundIt);
    }
		
    /**
     * Scans all host components, keeps LoopCardHardwareComponent instances whose product equals
     * FRUModel, and attaches each to the realization for its loop card version while setting that
     * index's have flag. For example, "6.29" goes to index 2. "7.24" matches no exact version but
     * compares above "7.23", so it goes to index 8. "7.18" and "5.00" match nothing and are
     * attached nowhere.
     */
    private void addHardwareComponent(RestrictedHost host, String FRUModel) {
        Enumeration hardwareComponents;
        LoopCardHardwareComponent component;

        hardwareComponents = host.getHardwareComponents();

        if(hardwareComponents != null) {
            try
                {
                    while (hardwareComponents.hasMoreElements()) {
                        Object next = hardwareComponents.nextElement();
                        if (next instanceof LoopCardHardwareComponent) {
                            component = (LoopCardHardwareComponent)next;
                        }
                        else
                            continue;
                        // Null entries and cards of other products are skipped; several cards may
                        // share one realization.
                        if(component != null && component.getProduct().equals(FRUModel)) {
                            // A null version throws NullPointerException, which ends the scan
                            // through the catch below.
                            if (component.getLoopCardVersion().compareTo(LOOPCARD_VERSION_6_27) == 0) {
                                if (!have[VERSION_6_27]) 
                                    have[VERSION_6_27] = true;

                                ((Realization)applicableRealizations.elementAt(VERSION_6_27)).addHardwareComponent(component);	
                            }

                            else if (component.getLoopCardVersion().compareTo(LOOPCARD_VERSION_6_28) == 0) {
                                if (!have[VERSION_6_28]) 
                                    have[VERSION_6_28] = true;
                                ((Realization)applicableRealizations.elementAt(VERSION_6_28)).addHardwareComponent(component);	
                            }

                            else if (component.getLoopCardVersion().compareTo(LOOPCARD_VERSION_6_29) == 0) {
                                if (!have[VERSION_6_29]) 
                                    have[VERSION_6_29] = true;
                                ((Realization)applicableRealizations.elementAt(VERSION_6_29)).addHardwareComponent(component);	
                            }
						
                            else if (component.getLoopCardVersion().compareTo(LOOPCARD_VERSION_7_19) == 0) {
                                if (!have[VERSION_7_19]) 
                                    have[VERSION_7_19] = true;
                                ((Realization)applicableRealizations.elementAt(VERSION_7_19)).addHardwareComponent(component);
                            }
						
                            else if (component.getLoopCardVersion().compareTo(LOOPCARD_VERSION_7_20) == 0) {
                                if (!have[VERSION_7_20]) 
                                    have[VERSION_7_20] = true;
                                ((Realization)applicableRealizations.elementAt(VERSION_7_20)).addHardwareComponent(component);
                            }
						
                            else if (component.getLoopCardVersion().compareTo(LOOPCARD_VERSION_7_21) == 0) {
                                if (!have[VERSION_7_21]) 
                                    have[VERSION_7_21] = true;
                                ((Realization)applicableRealizations.elementAt(VERSION_7_21)).addHardwareComponent(component);
                            }
						
                            else if (component.getLoopCardVersion().compareTo(LOOPCARD_VERSION_7_22) == 0) {
                                if (!have[VERSION_7_22]) 
                                    have[VERSION_7_22] = true;
                                ((Realization)applicableRealizations.elementAt(VERSION_7_22)).addHardwareComponent(component);
                            }
	
                            else if (component.getLoopCardVersion().compareTo(LOOPCARD_VERSION_7_23) == 0) {
                                if (!have[VERSION_7_23]) 
                                    have[VERSION_7_23] = true;
                                ((Realization)applicableRealizations.elementAt(VERSION_7_23)).addHardwareComponent(component);
                            }
						
                            else if (component.getLoopCardVersion().compareTo(LOOPCARD_VERSION_7_23) > 0) {
                                // Reached only for versions that matched no exact string and
                                // compare above "7.23" as text.
                                if (!have[VERSION_99_0]) 
                                    have[VERSION_99_0] = true;
                                ((Realization)applicableRealizations.elementAt(VERSION_99_0)).addHardwareComponent(component);						
                            }
                        }
                    }
                } 
            catch(Exception e) {
                // The scan stops at the failing component; cards attached before it stay attached
                // and flagged, and analyze still verifies them.
                log.println(this, 4, "T4StorageArrayLoopCardDetector.addHardwareComponents(): " +
			    e.getMessage());
            }
        }
    }

    /**
     * Public constructor for the T4StorageArrayLoopCardDetector class
     *
     * @throws DetectorFailedException
     */
    public T4StorageArrayLoopCardDetector() throws DetectorFailedException {
        // Names in the order of the VERSION_ constants, 6.27 at 0 to 99.0 at 8; keep both in step,
        // because realizations are picked by position with elementAt.
        initialize("T4StorageArray.LoopCard", new String[] {LOOPCARD_VERSION_6_27,
                                                            LOOPCARD_VERSION_6_28,
                                                            LOOPCARD_VERSION_6_29,
                                                            LOOPCARD_VERSION_7_19,
                                                            LOOPCARD_VERSION_7_20,
                                                            LOOPCARD_VERSION_7_21,
                                                            LOOPCARD_VERSION_7_22,
                                                            LOOPCARD_VERSION_7_23,
                                                            "99.0"});
        statusMessage = new String("Looking for T4StorageArray.LoopCard...");
    }
}
