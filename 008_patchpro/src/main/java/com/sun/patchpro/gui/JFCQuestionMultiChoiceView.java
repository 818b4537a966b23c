package com.sun.patchpro.gui;

import com.sun.patchpro.log.PatchProLog;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 *            This class can display a multichoice interaction.
 *
 * This is a place holder. Multichoice interaction is not supported in the 
 * current version of PatchPro.  Therefore, this class does not provide any 
 * functionaility.
 */


public class JFCQuestionMultiChoiceView  extends JPanel {

    private PatchProLog log = PatchProLog.getInstance();

    /**
     * Shows a fixed "not supported" label; the message and choices are ignored and sync never
     * writes an answer back.
     */
    public JFCQuestionMultiChoiceView(String message, String[] choices) {
        log.println(this,4,"Multichoice interaction not yet supported.");

        this.add(new JLabel("<interaction not supported>"));
    }


}
