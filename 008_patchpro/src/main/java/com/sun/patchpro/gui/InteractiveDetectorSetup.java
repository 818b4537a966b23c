package com.sun.patchpro.gui;

import com.sun.patchpro.analysis.DetectorFailedException;
import com.sun.patchpro.analysis.NoMoreDetectorsException;
import com.sun.patchpro.model.PatchPro;
import com.sun.patchpro.util.InteractionSet;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 *            The interractive detector setup steps take user input via GUI constructs
 *            and renders them via a <code>RenderInteractionSet</code>.  This class is
 *            responsible for updating the information presented to the rendering
 *            engine as well as what to do when the manager of the component
 *            makes state change requests.
 * @see        RenderInteractionSet
 */

public final class InteractiveDetectorSetup extends VOptionPane {

    PatchPro model;
    PatchProWizard wiz;
    Container container;

    protected JFCRenderInteractionSet renderer;
    InteractionSet interactions;

    /**
     * Creates an InteractiveDetectorSetup with the specified state manager, wizard manager, and GUI container.
     *
     * @param model state manager
     * @param wiz wizard manager
     * @param container GUI container
     */
    public InteractiveDetectorSetup( PatchPro model,  PatchProWizard wiz, Container container){
        super(null);
        this.container = container;
        this.model = model;
        this.wiz = wiz;
        title =ConstantsBase.detectorTitle;
        contentTitle = null;
    }

    /**
     * Called when <code>PatchProWizard</code> enters the detector setup step: calls to the state manager to determine the
     * detector interactions.  If a detector fails or the state manager has no more detectors, the error is
     * logged and the wizard moves on to the configuration selection step.
     */
    public void start(){
        invalidate();

        try{
            // The wizard's direction flag decides whether the model steps forward or back through
            // its detectors; both calls may move the model's position.
            if (PatchProWizard.nextEvent)  {
                interactions=model.nextInteractiveDetector();
            } else {
                interactions=model.priorInteractiveDetector();
            }
        }catch ( NoMoreDetectorsException nmde ){
            log.println(this,4,"caught exception: "+nmde.getMessage());
            interactions=null;
        }
        catch ( DetectorFailedException dfe ){
            log.println(this,4,"caught exception: "+dfe.getMessage());
            interactions=null;
        }

        // A null set, from either caught exception, skips this step entirely and leaves the
        // content pane empty.
        if( interactions==null ){
            //model is done looking for interactions
            log.println(this,4,"model.nextInteractiveDetector returned null");
            wiz.setNext("Select_config");
            return;
        }

        //render the interaction
        Container contentPane = this.contentPane.getContentPane();
        JComponent content = new JPanel();
        content.setBackground(Color.white);
        contentPane.setLayout(new GridBagLayout());

        // The renderer lays out the scrolled panel, not the content pane itself; the scroll pane
        // is what gets placed in the grid.
        renderer=new JFCRenderInteractionSet(content);
        JScrollPane scroller = new JScrollPane(content);
        scroller.setPreferredSize(new Dimension(300,300));

        renderer.render(interactions);

        Constraints.constrain(contentPane, scroller, 0, 0, 1, 1, 0, GridBagConstraints.WEST, 
                              0.0, 0.0, 0, 0, 5, 0);

        // Back and Next route to this same step while the model reports more detectors, so the
        // wizard loops over them one panel at a time.
        if (model.hasPriorInteractiveDetector()){
            wiz.setPrevious("Interactive_detector");
        } else {
            wiz.setPrevious("Main_setup");
        }
        if (model.hasNextInteractiveDetector()){
            wiz.setNext("Interactive_detector");
        } else {
            wiz.setNext("Select_config");
        }
        wiz.setCancel("Main_setup");

        wiz.setNextButton(true);
        wiz.setBackButtonEnabled(true);


        validate();
        repaint();
    }

    /**
     * Called when <code>PatchProWizard</code> leaves the detector setup step.
     *
     * @return whether state manager was successfully updated
     */
    public boolean stop(){
        // Answers are pushed back to the model only when leaving forward or back, not on cancel; a
        // detector failure is logged and the step still reports success.
        if (!PatchProWizard.cancelEvent && interactions != null) {
            try{
                model.setInteractionSet(renderer.getInteractionSet());
            }catch ( DetectorFailedException dfe ){
                log.println(this,4,"caught exception: "+dfe.getMessage());
            }
        }

        // The pane is emptied so the next entry, possibly for another detector, starts from a
        // blank layout.
        contentPane.getContentPane().invalidate();
        contentPane.getContentPane().removeAll();
        contentPane.getContentPane().repaint();
        return true;
    }
}
