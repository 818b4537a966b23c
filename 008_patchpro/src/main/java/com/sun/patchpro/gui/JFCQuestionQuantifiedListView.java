package com.sun.patchpro.gui;

import com.sun.patchpro.log.PatchProLog;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 *            This class can display a quantified list interaction.
 *
 * This is a place holder. Quantified list interaction is not supported in 
 * the current version of PatchPro.  Therefore, this class does not provide 
 * any functionaility.
 */


public class JFCQuestionQuantifiedListView extends JPanel {

    private PatchProLog log = PatchProLog.getInstance();

    /**
     * Shows a fixed "not supported" label; the message and choices are ignored and sync never
     * writes an answer back.
     */
    public JFCQuestionQuantifiedListView(String message, String[] choices) {
        log.println(this,4,"QuantifiedListView interaction not yet supported.");

        this.add(new JLabel("<interaction not supported>"));
    }


}
