package com.sun.patchpro.gui;

import javax.swing.JCheckBox;

/**
 *            This class can display an interaction
 *            requiring true/false input.  It instantiates
 *            a checkbox and answers true if the checkbox
 *            is checked, false if not.
 * @see        QuestionTrueFalse
 */

public class JFCQuestionTrueFalseView extends JCheckBox {

    /**
     * The checkbox starts ticked when the stored answer is true; sync writes back whether it is
     * ticked.
     */
    public JFCQuestionTrueFalseView(String message, boolean defaultAnswer){
        super(message,defaultAnswer);
    }

}
