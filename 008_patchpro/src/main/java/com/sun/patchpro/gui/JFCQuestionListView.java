/*
 * Shows a label above a JList of choices, and sets or reads which choice indices are selected.
 */
package com.sun.patchpro.gui;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;

/**
 *            A list interaction viewer (JFC) that
 *            provides multiple items to select from.
 */


public class JFCQuestionListView extends JPanel
{

    private JList list;

    public JFCQuestionListView(String message, String[] choices)
    {

        this.setLayout(new BorderLayout());
        this.add(new JLabel(message), BorderLayout.NORTH);

        list = new JList(choices);
        this.add(list, BorderLayout.CENTER);
    }


    /**
     * Adds one index to the current selection without clearing the others, while setSelections
     * replaces the whole selection.
     */
    public void setSelection(int selection) {
        list.addSelectionInterval(selection, selection);
    }

    public void setSelections(int[] selections) {
        list.setSelectedIndices(selections);
    }

    /**
     * Returns a 1/0 flag for whether the given index is selected.
     */
    public int getSelection(int number) {
           if(list.isSelectedIndex(number))
             return 1;
           else
             return 0;
    }

    public int[] getSelections()
    {
        return list.getSelectedIndices();
    }
}
