package com.sun.patchpro.analysis;

import com.sun.patchpro.host.Host;
import com.sun.patchpro.host.Realization;
import com.sun.patchpro.host.UnknownRealizationException;
import com.sun.patchpro.log.PatchProLog;
import com.sun.patchpro.util.InteractionSet;

import java.util.Enumeration;

/**
 * Steps forward and back through the interactive detectors for a host: each step runs one
 * detector and hands out its InteractionSet to be rendered, and setInteractionSet gives the
 * answered set back to that detector, which records the answers as the host's realizations.
 * The confirmation page, which lists what was selected, comes last.
 */
public class InteractiveAnalyzer {

    private Host host;
    private InteractiveDetector[] detectors;
    /** Index of the detector whose set was handed out last; -1 before the first. */
    private int current = -1;
    private PatchProLog log = PatchProLog.getInstance();

    /**
     * @param host the host the detectors ask about and record their answers in
     */
    public InteractiveAnalyzer(Host host) {
        this.host = host;
        // Array order is page order. The confirmation page must stay last because it lists what
        // the earlier detectors selected.
        detectors = new InteractiveDetector[] {
            new DiskArrayInteractiveDetector(),
            new FirmwareInteractiveDetector(),
            new TapeSubsystemInteractiveDetector(),
            new ConfirmationPageInteractiveDetector()
        };
    }

    /**
     * Runs the next detector that has something to ask and returns its interactions.
     *
     * @exception NoMoreDetectorsException when no later detector has anything to ask
     */
    public InteractionSet nextInteractiveDetector()
            throws NoMoreDetectorsException, DetectorFailedException {
        return step(1);
    }

    /**
     * Runs the previous detector that has something to ask and returns its interactions.
     *
     * @exception NoMoreDetectorsException when no earlier detector has anything to ask
     */
    public InteractionSet priorInteractiveDetector()
            throws NoMoreDetectorsException, DetectorFailedException {
        return step(-1);
    }

    /**
     * Gives the answered interactions back to the detector that handed them out.
     */
    public void setInteractionSet(InteractionSet set) throws DetectorFailedException {
        // Fails before the first step and after finished(), when current is -1.
        if (current < 0 || current >= detectors.length) {
            throw new DetectorFailedException("No interactive detector is waiting for answers.");
        }
        detectors[current].setInteractionSet(set);
    }

    public boolean hasNextInteractiveDetector() {
        // Checks position only, not whether a later detector has anything to ask, so
        // nextInteractiveDetector can still throw NoMoreDetectorsException.
        return current < detectors.length - 1;
    }

    public boolean hasPriorInteractiveDetector() {
        return current > 0;
    }

    /**
     * Ends the interaction: the detectors are released and no further step is offered.
     */
    public void finished() {
        // With an empty array, both has-methods return false and step throws at once.
        detectors = new InteractiveDetector[0];
        current = -1;
    }

    /**
     * Moves by direction (1 or -1) to the next detector that has interactions for the host,
     * skipping those that answer NoninteractiveException, and returns its set ready to render.
     */
    private InteractionSet step(int direction)
            throws NoMoreDetectorsException, DetectorFailedException {
        // current changes only when a detector returns from analyze, so skipped detectors or
        // NoMoreDetectorsException leave the position as it was. For example, moving forward from
        // 0 with detector 1 noninteractive sets current to 2.
        int index = current + direction;
        while (index >= 0 && index < detectors.length) {
            InteractiveDetector detector = detectors[index];
            // Loaded before analyze, so the host already knows every realization this detector may
            // mark.
            loadRealizations(detector.getRealizations());
            try {
                InteractionSet set = detector.analyze(host);
                current = index;
                // analyze may return null. A set is reset before it is handed out, and null is
                // returned as is.
                if (set != null) {
                    set.reset();
                }
                return set;
            } catch (NoninteractiveException e) {
                log.println(this, 6, "InteractiveAnalyzer: " + detector.getClass().getName()
                            + " has nothing to ask: " + e.getMessage());
            }
            index += direction;
        }
        throw new NoMoreDetectorsException("There are no more interactive detectors.");
    }

    /**
     * Makes the host know the realizations a detector may report, as not installed, so that the
     * detector can mark them; realizations the host already knows keep their state.
     */
    private void loadRealizations(Enumeration realizations) {
        if (realizations == null) {
            return;
        }
        while (realizations.hasMoreElements()) {
            Realization realization = (Realization) realizations.nextElement();
            try {
                // Used only as a lookup. UnknownRealizationException means the host lacks this
                // realization, so it is added as not installed.
                host.hasExactRealization(realization);
            } catch (UnknownRealizationException e) {
                host.addRealization(realization, false);
            }
        }
    }
}
