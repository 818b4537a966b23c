/*
 * Keeps a table from each rendered Swing view to the interaction data it shows, and copies user
 * input from the views back into that data. The renderer calls one link overload per view, and
 * later sync() walks every linked view and dispatches by its runtime type to the matching
 * overload. Essay, list and true/false views write their answers into their data, plain views do
 * nothing, and multi-choice and quantified-list views only log.
 */
package com.sun.patchpro.gui;

import com.sun.patchpro.log.PatchProLog;
import com.sun.patchpro.util.Interaction;
import com.sun.patchpro.util.QuestionEssay;
import com.sun.patchpro.util.QuestionList;
import com.sun.patchpro.util.QuestionMultiChoice;
import com.sun.patchpro.util.QuestionQuantifiedList;
import com.sun.patchpro.util.QuestionTrueFalse;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Hashtable;

public class JFCInteractionController {

    /**
     * Keys are views and values are their data objects; Hashtable rejects a null key or value with
     * NullPointerException, and linking the same view twice replaces its earlier data.
     */
    private Hashtable links;
    private PatchProLog log = PatchProLog.getInstance();

    public JFCInteractionController(){
        links = new Hashtable();
    }

    public void link ( JFCInteractionView view, Interaction data){
        links.put(view,data);
    }
    public void link ( JFCQuestionEssayView view, QuestionEssay data){
        links.put(view,data);
    }
    public void link ( JFCQuestionListView view, QuestionList data){
        links.put(view,data);
        new InnerList(view);
    }
    public void link ( JFCQuestionMultiChoiceView view, QuestionMultiChoice data){
        links.put(view,data);
    }
    public void link ( JFCQuestionQuantifiedListView view, QuestionQuantifiedList data){
        links.put(view,data);
    }
    public void link ( JFCQuestionTrueFalseView view, QuestionTrueFalse data){
        links.put(view,data);
        new InnerTrueFalse(view);
    }

    /**
     * Each inner listener holds one view and, when actionPerformed runs, copies only that view
     * into its data through the matching sync overload.
     */
    private class InnerTrueFalse implements ActionListener{
        private JFCQuestionTrueFalseView view;

        public InnerTrueFalse(JFCQuestionTrueFalseView view){
            this.view=view;
        }

        public void actionPerformed(ActionEvent e){
            sync(view);
        }
    }

    private class InnerList implements ActionListener{
        private JFCQuestionListView view;

        public InnerList(JFCQuestionListView view){
            this.view=view;
        }

        public void actionPerformed(ActionEvent e){
            sync(view);
        }
    }


    /**
     * The casts pick the overload at compile time, so each branch must cast to the exact view
     * class; a key of any other class is logged at level 3 and skipped.
     */
    public void sync(){

        Enumeration keys = links.keys();

        while ( keys.hasMoreElements() ){

            Object element = keys.nextElement();

            if ( element instanceof JFCInteractionView){
                sync((JFCInteractionView)element);
            }else if ( element instanceof JFCQuestionEssayView){
                sync((JFCQuestionEssayView)element);
            }else if ( element instanceof JFCQuestionListView){
                sync((JFCQuestionListView)element);
            }else if ( element instanceof JFCQuestionMultiChoiceView){
                sync((JFCQuestionMultiChoiceView)element);
            }else if ( element instanceof JFCQuestionQuantifiedListView){
                sync((JFCQuestionQuantifiedListView)element);
            }else if ( element instanceof JFCQuestionTrueFalseView){
                sync((JFCQuestionTrueFalseView)element);
            }else{
                log.println(this,3,"Found a view item of unknown type.  Ignoring. "+element.toString());
            }
        }
    }


    public void sync ( JFCInteractionView view ){
        //no userdefined behavior
    }
    /**
     * Copies the text area into the linked QuestionEssay; any failure, such as a view with no link
     * giving null, is logged rather than thrown.
     */
    public void sync ( JFCQuestionEssayView view ){
        try{
            ((QuestionEssay)links.get(view)).setAnswer(view.getAnswer());
        }catch (Exception e){
            log.println(this,4,"Failed to update interaction model (Essay). "+e.getMessage());
        }
    }
    public void sync ( JFCQuestionListView view ){
        try{
            int[] current = view.getSelections();
            QuestionList data = (QuestionList)links.get(view);
            // Clears the data's selections first so that indices no longer selected in the view do
            // not stay set; for example, view indices {0, 2} become exactly setSelection(0) then
            // setSelection(2).
            data.initializeSelections();
            for ( int i=0; i<current.length; i++){
                data.setSelection(current[i]);
            }
        }catch (Exception e){
            log.println(this,4,"Failed to update interaction model (Essay). "+e.getMessage());
        }

    }
    public void sync ( JFCQuestionMultiChoiceView view ){
        log.println(this,4,"multi-chocie list not supported for sync");
    }
    public void sync ( JFCQuestionQuantifiedListView view ){
        log.println(this,4,"Quantified list not supported for sync");
    }
    /**
     * Writes the checkbox's checked state as the answer.
     */
    public void sync ( JFCQuestionTrueFalseView view ){
        try{
            ((QuestionTrueFalse)links.get(view)).setAnswer(view.isSelected());
        }catch (Exception e){
            log.println(this,4,"Failed to update interaction model (True false). "+e.getMessage());
        }
    }

}
