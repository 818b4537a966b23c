package com.sun.patchpro.gui;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 *            An essay interaction viewer (JFC) that can display
 *            a question to the user and a JTextArea containing
 *            the response.
 */

public class JFCQuestionEssayView extends JPanel {

    private JTextArea area;

    /**
     * A null previous answer shows as an empty text area rather than failing.
     */
    public JFCQuestionEssayView(String message, String previousAnswer){
        this.setLayout(new BorderLayout());

        this.add(new JLabel(message), BorderLayout.NORTH);

        area=new JTextArea();
        setAnswer(previousAnswer);
        this.add(area,BorderLayout.CENTER);

    }

    public void setAnswer(String previousAnswer){
        if ( previousAnswer==null ){
            area.setText("");
        }else{
            area.setText(previousAnswer);
        }
    }

    /**
     * Returns the current text, empty rather than null when nothing was typed.
     */
    public String getAnswer(){
        return area.getText();
    }

}
