package com.sun.patchpro.gui;

import com.sun.patchpro.log.PatchProLog;
import com.sun.patchpro.util.Interaction;
import com.sun.patchpro.util.InteractionSet;
import com.sun.patchpro.util.Question;
import com.sun.patchpro.util.QuestionEssay;
import com.sun.patchpro.util.QuestionList;
import com.sun.patchpro.util.QuestionMultiChoice;
import com.sun.patchpro.util.QuestionQuantifiedList;
import com.sun.patchpro.util.QuestionTrueFalse;
import com.sun.patchpro.util.RenderInteractionSet;

import java.awt.Container;
import java.util.NoSuchElementException;

import javax.swing.BoxLayout;

/**
 *            An interaction set viewer (JFC) that
 *            will render user interactions (input
 *            collections) with classes that extend
 *            Interaction, including, <code>InteractionSet</code>,
 *            <code>QuestionEssay</code>, <code>QuestionTrueFalse</code>,
 *            <code>QuestionList</code>, <code>QuestionMultiChoice</code>, <code>QuestionQuantifiedList</code>,
 *            and <code>Question</code>.
 *
 *            If an interaction type is not supported, this
 *            renderer will display the data as an non-editable
 *            item.
 *
 *            When requested, this class will create an
 *            <code>InteractionSet</code> that reflects the
 *            state of the view.  The return of <code>InteractionSet</code>
 *            can allow the system to leverage based on the
 *            answers the user has given.
 * @see Interaction
 * @see InteractionSet
 * @see QuestionEssay
 * @see QuestionTrueFalse
 * @see QuestionList
 * @see QuestionMultiChoice
 * @see QuestionQuantifiedList
 * @see Question
 * @see Interaction
 */

public class JFCRenderInteractionSet implements RenderInteractionSet {

    private Container container;

    private JFCInteractionController controller;

    /**
       interactions is the 'container' InteractionSet
    */
    private InteractionSet interactions;

    private PatchProLog log = PatchProLog.getInstance();


    /**
     * The container is switched to a vertical box so each rendered interaction stacks below the
     * previous one.
     */
    public JFCRenderInteractionSet(Container container){
        controller=new JFCInteractionController();
        container.setLayout(new BoxLayout(container,BoxLayout.Y_AXIS));
        this.container=container;
    }

    /**
     * Renders the interaction based on the <code>InteractionSet</code>
     * parameter.  Each item of the <code>InteractionSet</code> is
     * rendered in order.
     *
     * @param interactions set of interactions
     */
    public void render(InteractionSet interactions){

        // The same set is kept and returned by getInteractionSet, so answers are written into the
        // caller's objects.
        this.interactions=interactions;

        while( interactions.hasMoreInteractions() ){
            try{
                Interaction currentInteraction = interactions.nextInteraction();

                // Subclasses must be tested before their supertypes: QuestionQuantifiedList goes
                // before QuestionList, and the Question and Interaction fallbacks come last, or a
                // subtype would get the plainer view.
                if( currentInteraction instanceof QuestionTrueFalse){
                    add((QuestionTrueFalse)currentInteraction);
                }else if ( currentInteraction instanceof QuestionEssay){
                    add((QuestionEssay)currentInteraction);
                }else if ( currentInteraction instanceof QuestionQuantifiedList){
                    add((QuestionQuantifiedList)currentInteraction);
                }else if ( currentInteraction instanceof QuestionList){
                    add((QuestionList)currentInteraction);
                }else if ( currentInteraction instanceof QuestionMultiChoice){
                    add((QuestionMultiChoice)currentInteraction);
                }else if ( currentInteraction instanceof Question){
                    add((Question)currentInteraction);
                }else if ( currentInteraction instanceof Interaction){
                    add(currentInteraction);
                }else{
                    log.println(this,4,"Unsupported interaction type: ignoring.  "+currentInteraction.toString());
                }

            }catch ( NoSuchElementException nsee ){
                break;
            }
        }

    }

    /**
     * Retrieves the rendered data and provides it
     * in its original <code>InteractionSet</code>
     * form.
     *
     * @return <code>InteractionSet</code> of interactions
     */
    public InteractionSet getInteractionSet(){
        // Views are synced into the interaction objects before handing the set back, so it
        // reflects what is on screen now.
        controller.sync();
        return interactions;
    }

    /**
     * Renders an <code>Interaction</code> to JFC GUI.
     */
    private void add(Interaction externalQuestion){
        JFCInteractionView question = new JFCInteractionView(externalQuestion.getMessage());
        controller.link(question, externalQuestion);

        container.add(question);
    }

    /**
     * Renders a <code>QuestionEssay</code> to JFC GUI.
     */
    private void add(QuestionEssay externalQuestion){
        JFCQuestionEssayView question = new JFCQuestionEssayView(externalQuestion.getMessage(), externalQuestion.getAnswer());
        controller.link(question, externalQuestion);

        container.add(question);
    }

    /**
     * Renders a <code>QuestionList</code> to JFC GUI.
     */
    private void add(QuestionList externalQuestion){
        JFCQuestionListView question = new JFCQuestionListView(externalQuestion.getMessage(), externalQuestion.getChoices());
        
        int[] selections = externalQuestion.getSelections();

        // Index i of the model's selection array maps to list row i; any non-zero entry counts as
        // selected. For example, {0,1,0,2} selects rows 1 and 3.
        for(int i=0; i<selections.length; i++)
          if(selections[i] != 0)
            question.setSelection(i);

        // Selections are applied before linking, and since the list listener is never registered,
        // this setup doesn't sync back to the model.
        controller.link(question, externalQuestion);
        container.add(question);
    }

    /**
     * Renders a <code>QuestionMultiChoice</code> to JFC GUI.
     */
    private void add(QuestionMultiChoice externalQuestion){
        JFCQuestionMultiChoiceView question = new JFCQuestionMultiChoiceView(externalQuestion.getMessage(), externalQuestion.getChoices());
        controller.link(question, externalQuestion);

        container.add(question);
    }

    /**
     * Renders a <code>QuestionQuantifiedList</code> to JFC GUI.
     */
    private void add(QuestionQuantifiedList externalQuestion){
        JFCQuestionQuantifiedListView question = new JFCQuestionQuantifiedListView(externalQuestion.getMessage(), externalQuestion.getChoices());
        controller.link(question, externalQuestion);

        container.add(question);
    }

    /**
     * Renders a <code>QuestionTrueFalse</code> to JFC GUI.
     */
    private void add(QuestionTrueFalse externalQuestion){
        JFCQuestionTrueFalseView question = new JFCQuestionTrueFalseView(externalQuestion.getMessage(), externalQuestion.getAnswer());
        controller.link(question, externalQuestion);

        container.add(question);
    }

}
