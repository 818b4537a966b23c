package com.sun.patchpro.gui;

import com.sun.patchpro.model.PatchPro;

import java.awt.Container;

/** 
 *            This class requests a pass through all patches needed on a host and recommends download and
 *            install for components still needing updates.
 * The work itself is carried out by the PatchPro model.
 */

public final class PatchListingProgress extends BaseProgress {

    /**
     * Constructs a PatchListingProgress with the specified state manager, wizard manager, and GUI container.
     *
     * @param model state manager
     * @param wizard wizard manager
     * @param container GUI container for output
     */
    public PatchListingProgress( PatchPro model,  PatchProWizard wizard, Container container){
        super(model, wizard, container);

        this.title =ConstantsBase.patchListProgressTitle;
        progressLabelString = ConstantsBase.patchListProgressBarLabel;
    }

    /**
     * Called when <code>PatchProWizard</code> enters the step in which patch data is analyzed to find data needed to proceed.
     * Instructs the state manager to asses the needed patches (which does the real work).
     */
    public void start(){
        super.start();
        setupContentPane();
        // Next is set to the main panel before assessment starts; monitorDone then tells the
        // wizard the outcome.
        wiz.setNext("Main_setup");
        model.assessNeededPatches();
        validate();
        repaint();
    }

    /**
     * Called when <code>PatchProWizard</code> leaves the step in which patch data is analyzed to find data needed to proceed.
     */
    public boolean stop(){
        super.stop();
        return true;
    }

    /**
     * Called when the event monitor reports that the assessment has finished.
     * Notifies the <code>PatchProWizard</code> of the result and stops listening to the model.
     *
     * @param successful complete result
     */
    public void monitorDone(boolean successful){
        // The second argument is true here, while MainSetup passes false when reusing an earlier
        // listing.
        wiz.patchListingDone(successful, true);
        // The listener is removed once the result arrives so later model events don't reach a
        // finished panel.
        model.removeListener(eventMonitor);
    }


}
