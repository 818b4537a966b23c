package com.sun.patchpro.gui;

import javax.swing.JLabel;

/**
 *            An bare interaction viewer (JFC) that
 *            is used to display an interaction
 *            that has no input.  Must not be showed
 *            in isolation.  Always contained in
 *            another component.
 */

public class JFCInteractionView extends JLabel {

    /**
     * Shows only the message text; it has no input, and sync leaves its interaction unchanged.
     */
    public JFCInteractionView(String message){
        super(message);
    }

}
