/*
 * Detects StorageSupport.DSP1000 realizations on hosts whose type is DSP by pairing the host's
 * system-level firmware string with the product codes of its hardware components. analyze clears
 * the shared have flags and asks the host about each listed product code. For each code that is
 * present it calls addHardwareComponent, which attaches every matching DspHardwareComponent to the
 * realization whose firmware version fits and sets that realization's flag. analyze then calls
 * verifyRealization for each flagged index, so within one call all addHardwareComponent calls must
 * finish before the verify loop runs.
 */
package com.sun.patchpro.detectors;

import com.sun.patchpro.analysis.DetectorFailedException;
import com.sun.patchpro.analysis.RealizationDetectorPrtl;
import com.sun.patchpro.host.DSP;
import com.sun.patchpro.host.DspHardwareComponent;
import com.sun.patchpro.host.NoSuchRealizationException;
import com.sun.patchpro.host.Realization;
import com.sun.patchpro.host.RestrictedHost;
import com.sun.patchpro.model.PatchProProperties;

import java.util.Enumeration;

/**
 * The have, debug and properties fields are written during analyze and read by
 * addHardwareComponent, so the two methods pass state through this object rather than through
 * parameters or return values.
 */
public class StorEdge_DSPDetector extends RealizationDetectorPrtl  {
    /**
     * Does nothing unless host.getType() equals "DSP". For such hosts the steps run in a fixed
     * order: clear have, collect components for each product code, then verify flagged
     * realizations in index order 0 to 5.
     */
    public void analyze(RestrictedHost host)
            throws DetectorFailedException {
        try {
            properties = PatchProProperties.getInstance();
            // debug is true only when patchpro.debug is exactly "true"; a missing property falls
            // back to "false", and any other text, such as "TRUE", also leaves it off.
            debug = properties.getProperty("patchpro.debug", "false").equals("true");

            // Non-DSP hosts skip everything, and the have flags keep whatever an earlier call
            // left, though nothing reads them on this path.
            if ((host.getType()).equals("DSP")) {

                try {
                    if (debug) {
                        System.out.println("Detect DSP exist");
                    }
                    have = new boolean[VERSION_COUNT];
                    // Each product code is tested on its own, and every present code triggers a
                    // full rescan of the host's components inside addHardwareComponent. A
                    // component is attached only during the call whose code equals its product.
                    if (host.hasHardwareComponent(PSX_FRUMODEL_SRC_BASELINE)) {
                        addHardwareComponent(host, PSX_FRUMODEL_SRC_BASELINE);
                    }
                    if (host.hasHardwareComponent(PSX_FRUMODEL_SRC_03)) {
                        addHardwareComponent(host, PSX_FRUMODEL_SRC_03);
                    }
                    if (host.hasHardwareComponent(PSX_FRUMODEL_SRC_02)) {
                        addHardwareComponent(host, PSX_FRUMODEL_SRC_02);
                    }
                    if (host.hasHardwareComponent(PSX_FRUMODEL_SRC_01)) {
                        addHardwareComponent(host, PSX_FRUMODEL_SRC_01);
                    }

                    if (host.hasHardwareComponent(PSX_FRUMODEL_SFC_BASELINE)) {
                        addHardwareComponent(host, PSX_FRUMODEL_SFC_BASELINE);
                    }
                    if (host.hasHardwareComponent(PSX_FRUMODEL_SFC_03)) {
                        addHardwareComponent(host, PSX_FRUMODEL_SFC_03);
                    }
                    if (host.hasHardwareComponent(PSX_FRUMODEL_SFC_02)) {
                        addHardwareComponent(host, PSX_FRUMODEL_SFC_02);
                    }
                    if (host.hasHardwareComponent(PSX_FRUMODEL_SFC_01)) {
                        addHardwareComponent(host, PSX_FRUMODEL_SFC_01);
                    }

                    // MIC and MIC2 codes are checked from revision 01 upward with the baseline
                    // last, while SRC and SFC start at the baseline. Flags are only ever set to
                    // true, so this order changes only the sequence in which components reach a
                    // realization.
                    if (host.hasHardwareComponent(PSX_FRUMODEL_MIC_01)) {
                        addHardwareComponent(host, PSX_FRUMODEL_MIC_01);
                    }
                    if (host.hasHardwareComponent(PSX_FRUMODEL_MIC_02)) {
                        addHardwareComponent(host, PSX_FRUMODEL_MIC_02);
                    }
                    if (host.hasHardwareComponent(PSX_FRUMODEL_MIC_03)) {
                        addHardwareComponent(host, PSX_FRUMODEL_MIC_03);
                    }
                    if (host.hasHardwareComponent(PSX_FRUMODEL_MIC_04)) {
                        addHardwareComponent(host, PSX_FRUMODEL_MIC_04);
                    }
                    if (host.hasHardwareComponent(PSX_FRUMODEL_MIC_BASELINE)) {
                        addHardwareComponent(host, PSX_FRUMODEL_MIC_BASELINE);
                    }

                    if (host.hasHardwareComponent(PSX_FRUMODEL_MIC2_01)) {
                        addHardwareComponent(host, PSX_FRUMODEL_MIC2_01);
                    }
                    if (host.hasHardwareComponent(PSX_FRUMODEL_MIC2_02)) {
                        addHardwareComponent(host, PSX_FRUMODEL_MIC2_02);
                    }
                    if (host.hasHardwareComponent(PSX_FRUMODEL_MIC2_03)) {
                        addHardwareComponent(host, PSX_FRUMODEL_MIC2_03);
                    }
                    if (host.hasHardwareComponent(PSX_FRUMODEL_MIC2_04)) {
                        addHardwareComponent(host, PSX_FRUMODEL_MIC2_04);
                    }
                    if (host.hasHardwareComponent(PSX_FRUMODEL_MIC2_BASELINE)) {
                        addHardwareComponent(host, PSX_FRUMODEL_MIC2_BASELINE);
                    }

                    // The have array is an instance field that is reset at the start of each DSP
                    // analysis, so only flags set for this host reach this loop.
                    for (int i = 0; i < VERSION_COUNT; i++) {
                        // An index is verified when any product code matched a component under
                        // that firmware version. For example, with firmware equal to
                        // D02.02.00.0575 only have[4] is set, so only the realization at index 4
                        // is verified.
                        if (have[i]) {
                            Realization realization =
                                    (Realization) applicableRealizations.elementAt(i);
                            // The matching components were already attached to this realization by
                            // addHardwareComponent before verification runs.
                            host.verifyRealization(realization);
                            // Debug output is the bare index, 0 to 5, of each verified
                            // realization.
                            if (debug)
                                System.out.println(i);
                        }
                    }

                } catch (NoSuchRealizationException x) {
                    // This can only happen if someone deleted or modified the realizations
                    // in some way while the detector was running.
                    throw new DetectorFailedException(x.getMessage());
                }
            }
        } catch (Error e) {
        } catch (Exception e) {
        }
    }

    /*******************************************************
     * Retrieve Hardware Components from DSP and verify if the system level firmware matches our requirements
     */
    private void addHardwareComponent(RestrictedHost host, String PSX_FRUMODEL_XXX) {
        // Enumerates every hardware component on the host, so the product check below is what
        // limits attachment to the given code. A null enumeration leaves flags and realizations
        // untouched.
        Enumeration hcs = host.getHardwareComponents();
        Object c;

        if (hcs != null) {
            // The try wraps the whole loop, so an exception from getProduct, getSysLevelFirmware
            // or the attach call ends the scan for this product code only; flags and attachments
            // made before it stay in place.
            try {
                while (hcs.hasMoreElements()) {
                    c = hcs.nextElement();
                    // Objects of any other type in the enumeration are passed over.
                    if (c instanceof DspHardwareComponent) {
                        DspHardwareComponent dc = (DspHardwareComponent) c;
                        // Make sure we catch only those for the model of interest.
                        if (dc != null && dc.getProduct().equals(PSX_FRUMODEL_XXX)) {
                            // The cast to DSP relies on analyze having confirmed that getType() is
                            // "DSP". String.compareTo returning 0 means an exact character match.
                            // At most one of the six tests can pass, because the five exact
                            // strings differ and none sorts above the baseline used by the last
                            // test.
                            if (((DSP) host).getSysLevelFirmware().compareTo(DSP_VERSION_2_1_0_359) == 0) {
                                // The flag and the attachment are set together, so every
                                // realization that analyze verifies holds at least one matching
                                // component.
                                have[VERSION_2_1_0_359] = true;
                                ((Realization) applicableRealizations.elementAt(VERSION_2_1_0_359)).addHardwareComponent(dc);
                            }
                            if (((DSP) host).getSysLevelFirmware().compareTo(DSP_VERSION_2_1_1_023) == 0) {
                                have[VERSION_2_1_1_023] = true;
                                ((Realization) applicableRealizations.elementAt(VERSION_2_1_1_023)).addHardwareComponent(dc);
                            }
                            if (((DSP) host).getSysLevelFirmware().compareTo(DSP_VERSION_2_1_2_034) == 0) {
                                have[VERSION_2_1_2_034] = true;
                                ((Realization) applicableRealizations.elementAt(VERSION_2_1_2_034)).addHardwareComponent(dc);
                            }
                            if (((DSP) host).getSysLevelFirmware().compareTo(DSP_VERSION_2_2_0_565) == 0) {
                                have[VERSION_2_2_0_565] = true;
                                ((Realization) applicableRealizations.elementAt(VERSION_2_2_0_565)).addHardwareComponent(dc);
                            }
                            if (((DSP) host).getSysLevelFirmware().compareTo(DSP_VERSION_2_2_0_575) == 0) {
                                have[VERSION_2_2_0_575] = true;
                                ((Realization) applicableRealizations.elementAt(VERSION_2_2_0_575)).addHardwareComponent(dc);
                            }
                            // Any firmware string that sorts after the baseline character by
                            // character, such as D02.02.00.0600 or D02.03.00.0001, goes to index
                            // 5. A string equal to the baseline went to index 4 above. A lower
                            // string that matches no exact version, such as D02.01.00.0100, sets
                            // no flag and attaches nothing.
                            if (((DSP) host).getSysLevelFirmware().compareTo(DSP_VERSION_BASELINE) > 0) {
                                have[VERSION_99_0] = true;
                                ((Realization) applicableRealizations.elementAt(VERSION_99_0)).addHardwareComponent(dc);
                            }
                            // Prints every flag set so far in this analysis, including flags from
                            // earlier product codes, so the same index can appear after several
                            // calls.
                            if (debug) {
                                for (int i = 0; i < VERSION_COUNT; i++) {
                                    if (have[i])
                                        System.out.println(i);
                                }
                            }
                        }
                    }
                }    // while
            }   // try
            catch (Exception ex) {
                // Logs at level 4 with the exception message and returns normally, so analyze goes
                // on to the next product code.
                log.println(this, 4, "StorEdge_DSPDetector.addHardwareComponents(): " + ex.getMessage());
            }
        }
    }   // addHardwareComponent method

    /**
     * Creates the detector for the StorageSupport.DSP1000 realizations.
     */
    public StorEdge_DSPDetector()
            throws DetectorFailedException {
        // The version strings follow the same order as the VERSION_ index constants, 0 through 5.
        // "99.0" receives firmware that sorts above the baseline.
        super.initialize("StorageSupport.DSP1000", new String[]{"2.1.0.359", "2.1.1.023", "2.1.2.034", "2.2.0.565", "2.2.0.575", "99.0"
        });
        statusMessage = new String("Looking for StorageSupport.DSP1000...");
    }

    // Constants used by this class
    private final String PSX_FRUMODEL_SRC_BASELINE = "720-00043-04";
    private final String PSX_FRUMODEL_SRC_03 = "720-00043-03";
    private final String PSX_FRUMODEL_SRC_02 = "720-00043-02";
    private final String PSX_FRUMODEL_SRC_01 = "720-00043-01";
    private final String PSX_FRUMODEL_SFC_BASELINE = "720-00014-04";
    private final String PSX_FRUMODEL_SFC_03 = "720-00014-03";
    private final String PSX_FRUMODEL_SFC_02 = "720-00014-02";
    private final String PSX_FRUMODEL_SFC_01 = "720-00014-01";
    private final String PSX_FRUMODEL_IO_BASELINE = "720-00031-03";
    private final String PSX_FRUMODEL_IO_02 = "720-00031-02";
    private final String PSX_FRUMODEL_IO_01 = "720-00031-01";
    private final String PSX_FRUMODEL_MIC_BASELINE = "720-00002-05";
    private final String PSX_FRUMODEL_MIC_04 = "720-00002-04";
    private final String PSX_FRUMODEL_MIC_03 = "720-00002-03";
    private final String PSX_FRUMODEL_MIC_02 = "720-00002-02";
    private final String PSX_FRUMODEL_MIC_01 = "720-00002-01";
    private final String PSX_FRUMODEL_MIC2_BASELINE = "720-00047-05";
    private final String PSX_FRUMODEL_MIC2_04 = "720-00047-04";
    private final String PSX_FRUMODEL_MIC2_03 = "720-00047-03";
    private final String PSX_FRUMODEL_MIC2_02 = "720-00047-02";
    private final String PSX_FRUMODEL_MIC2_01 = "720-00047-01";
    /**
     * Exact firmware strings compared with DSP.getSysLevelFirmware(). They share one fixed-width
     * layout, so among themselves lexicographic order matches the order of their numeric fields.
     */
    private final String DSP_VERSION_2_1_0_359 = "D02.01.00.0359";
    private final String DSP_VERSION_2_1_1_023 = "D02.01.01.0023";
    private final String DSP_VERSION_2_1_2_034 = "D02.01.02.0034";
    private final String DSP_VERSION_2_2_0_565 = "D02.02.00.0565";
    private final String DSP_VERSION_2_2_0_575 = "D02.02.00.0575";
    private final String DSP_VERSION_BASELINE = DSP_VERSION_2_2_0_575;
    /**
     * Indices into have and applicableRealizations, matching the order of the version strings
     * given to initialize in the constructor.
     */
    private final int VERSION_2_1_0_359 = 0;
    private final int VERSION_2_1_1_023 = 1;
    private final int VERSION_2_1_2_034 = 2;
    private final int VERSION_2_2_0_565 = 3;
    private final int VERSION_2_2_0_575 = 4;
    private final int VERSION_99_0 = 5;
    /**
     * Equals 6, one slot per version string; have is sized from it.
     */
    private final int VERSION_COUNT = VERSION_99_0 + 1;

    /**
     * Sized at construction and replaced by a fresh all-false array at the start of each DSP
     * analysis. addHardwareComponent sets entries and analyze reads them.
     */
    private boolean[] have = new boolean[VERSION_COUNT];
    /**
     * Refreshed from the patchpro.debug property at the start of every analyze call and read by
     * both methods.
     */
    private boolean debug;
    private PatchProProperties properties;
}
