package com.sun.patchpro.gui;

import com.sun.patchpro.model.PatchPro;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.JFrame;
import javax.swing.JRadioButton;

/**
 *            This panel presents the user with the option to start a patch analysis or
 *            browse services on a host.
 * @see        PatchPro
 */

public final class MainSetup extends VOptionPane {

    PatchPro model;
    PatchProWizard wiz;
    Container container;
    /**
     * Radio button providing access to the Setup wizard panels.
     */
    private JRadioButton    setupBtn;
    /**
     * Radio button providing access to the Services panels.
     */
    private JRadioButton    servicesBtn;
    /**
     * Groups the two radio buttons.
     */
    private ButtonGroup     buttonGroup;
    private JFrame mainFrame;

    private String setupLabel;
    private String serviceLabel;
    private String origCancelLabel;
    private String exitLabel;
    /**
     * This flag is never read here; selectNextPanel consults PatchProWizard.hostAnalyzed instead.
     */
    static boolean hostAnalyzed = false;


    public MainSetup (PatchPro model,  PatchProWizard wiz, Container container){
        super(null);

        this.model = model;
        this.wiz = wiz;
        this.container  = container;

        this.title =ConstantsBase.mainSetupTitle;

        setupLabel = ConstantsBase.mainsetupSetupLabel;
        serviceLabel = ConstantsBase.mainsetupServiceLabel;
        exitLabel   = ConstantsBase.exitButtonLabel;
    }

    public void start(){
        setupContentPane();
        toggleContentTitle(false);
        wiz.setNext("Host_analysis");
        // The wizard's Cancel label is saved so stop() can restore it after this panel shows Exit.
        origCancelLabel = wiz.getCancelButtonLabel();
        wiz.setCancelButtonLabel(exitLabel);
        wiz.setCancel(null);
        wiz.setBackButtonEnabled(false);
        wiz.setNextButtonEnabled(true);
        wiz.setNextButton(true);
    }

    private void setupContentPane(){

        setupBtn    = new JRadioButton(setupLabel);
        servicesBtn = new JRadioButton(serviceLabel);
        buttonGroup = new ButtonGroup();

        buttonGroup.add(setupBtn);
        buttonGroup.add(servicesBtn);

        // both buttons share a group, so listening on setupBtn covers every change
        ItemListener il = new ItemListener() {
            public void itemStateChanged(ItemEvent ev) {
                selectNextPanel();
            }
        };
        setupBtn.addItemListener(il);

        Container contentPane =  this.contentPane.getContentPane();
        contentPane.invalidate();

        contentPane.setLayout(new GridBagLayout());
        Constraints.constrain(contentPane, setupBtn, 0, 0, 1, 1, 0, GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 5, 0);
        Constraints.constrain(contentPane, servicesBtn, 0, 1, 1, 1, 0, GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 5, 0);

        setupBtn.setSelected(true);

        contentPane.validate();
        repaint();

    }

    /**
     * Toggles between the Setup and Services radio button cases. 
     * Enables the Setup case if the radio button is selected.
     * Otherwise, it chooses the patch list panel of the services mode.
     */
    private void selectNextPanel() {
        if (setupBtn.isSelected()) {
            wiz.setNext("Host_analysis");
        } else {
            // Services case
            // if host already analyzed and no new assessment is required, show the existing patch list
            if (PatchProWizard.hostAnalyzed && !PatchProWizard.assessmentRequired) {
                wiz.patchListingDone(false,false);
                wiz.setNext("PatchList_display");
            } else {
                wiz.setNext("PatchList_progress");
            }
        }
    }

    public boolean stop(){
     wiz.setCancelButtonLabel(origCancelLabel);
     // Leaving this panel in Services mode clears the reassessment flag.
     if (servicesBtn.isSelected()) {
         PatchProWizard.assessmentRequired = false;
     }
     contentPane.getContentPane().removeAll();
     return true;
    }

}
