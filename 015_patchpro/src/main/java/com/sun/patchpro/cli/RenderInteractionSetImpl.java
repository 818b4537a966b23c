/*
 * Shows an interaction set on the console and reads the answers from standard input. render walks
 * the set in order: plain messages are printed, and true/false or list questions prompt the user
 * and write the replies back through setAnswer or setSelection. Every read goes through the single
 * BufferedReader opened in the constructor. An IOException while reading, or any exception in list
 * handling, ends the process with status 1.
 */
package com.sun.patchpro.cli;

import com.sun.patchpro.log.PatchProLog;
import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.util.Interaction;
import com.sun.patchpro.util.InteractionSet;
import com.sun.patchpro.util.LocalizedMessages;
import com.sun.patchpro.util.Question;
import com.sun.patchpro.util.QuestionList;
import com.sun.patchpro.util.QuestionTrueFalse;
import com.sun.patchpro.util.RenderInteractionSet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class RenderInteractionSetImpl implements RenderInteractionSet {
    
    private InteractionSet interactionSet;
    
    private PatchProLog log;
    boolean done = false;
    BufferedReader br;
    private PatchProProperties properties = PatchProProperties.getInstance();
    /**
     * Field initializers run in textual order, so properties is already set when this catalog is
     * built from its locale.
     */
    private LocalizedMessages msgcat = new LocalizedMessages(properties.getLocale());
    
    public RenderInteractionSetImpl () {
        
        interactionSet = null;
        log = PatchProLog.getInstance();
        InputStreamReader isr = new InputStreamReader(System.in);
        br = new BufferedReader(isr);
    }
    
    public void render(InteractionSet self) {
        
        // Kept so that getInteractionSet returns the set most recently passed to render.
        interactionSet = self;
        // let the user know there are messages
        for (int i = 0; i < 24; i += 1)         // should do this using terminfo somehow. 
            System.out.println("");
        
        // The loop stops when the set reports no more interactions, or when nextInteraction throws
        // NoSuchElementException.
        while(interactionSet.hasMoreInteractions()) {
            try {
                
                Interaction i = interactionSet.nextInteraction();
                if (!i.isAQuestion()) {
                    renderInteraction(i);
                } else if (((Question)i).isAQuestionTrueFalse()) {
                    renderQuestionTrueFalse((QuestionTrueFalse)i);
                } else if (((Question)i).isAQuestionList()) {
                    renderQuestionList((QuestionList)i);
                } else {
                    log.println(this, 4, "Unsupported interaction type: ignoring.  " + i.toString());
                }
            } catch (NoSuchElementException nse) {
                break;
            }
        }
    }
    
    public InteractionSet getInteractionSet() {
        
        return interactionSet;
    }
    
    // private methods ////////////////////////////////
    
    private void renderInteraction(Interaction i) {
        
        System.out.println(i.getMessage());
    }
    
    private void renderQuestionTrueFalse(QuestionTrueFalse q) {
        
        try {
            System.out.println(q.getMessage() + " [y/n] : " );
            String choice = br.readLine();
            // Only lowercase "y", "yes", "n" or "no" set an answer; anything else asks again.
            // At end of input readLine returns null and the question is left unanswered.
            if (choice == null) {
                return;
            }
            // Matching is exact and case-sensitive, so "Y" or " y" fall through to the retry
            // branch.
            if (choice.compareTo("y") == 0 ||
            choice.compareTo("yes") == 0) {
                q.setAnswer(true);
            } else if (choice.compareTo("n") == 0 ||
            choice.compareTo("no") == 0) {
                q.setAnswer(false);
            } else {
                System.out.println(msgcat.getMessage("tryAgain", "Error: try again."));
                // Each invalid reply re-prompts through a recursive call, so every retry adds a
                // stack frame until a valid answer or end of input.
                renderQuestionTrueFalse(q);
            }
            
        } catch (IOException e) {
            System.err.println(msgcat.getMessage("syntaxError", "Syntax error in expression."));
            System.exit(1);
        }
    }
    
    private void renderQuestionList(QuestionList q) {
        
        boolean succeeded = false;
        int last;
        
        String choices[], prompt, answer = "0";
        
        try {
            prompt = q.getMessage();
            System.out.println(prompt + "\n\n");
            choices = q.getChoices();
            // show the choices ten at a time, waiting for Return between pages
            for (int k = 1; k <= choices.length; ) {
                int row = k;
                int end = k + 9;
                for (int y = row; y <= end; y++, k++) {
                    if (k <= choices.length) {
                        System.out.println( y + "   " + choices[k - 1]);
                    } else {
                        break;
                    }
                }
                if (k <= choices.length)
                {
                    System.out.println(msgcat.getMessage("rememberChoices", "Remember the choices that you wish to select later."));
                    System.out.println(msgcat.getMessage("continueDisplay", "Press 'Return' to continue list display."));
                }
                else{
                    
                    last = row;
                    break;
                }
                br.readLine();
            }
            
            System.out.println(msgcat.getMessage("choicesLength", "Choices length = ") + choices.length);
            System.out.println("");
            System.out.println(msgcat.getMessage("enterChoices", "Enter your choices seperated by a space") + "1 - " + choices.length);
            System.out.println(msgcat.getMessage("selectAll", "Enter '*' to select all"));
            System.out.println("Press 'Return' for no selections");
            // Overrides the value set during paging, so "*" always spans every choice.
            last = choices.length;
            while(!succeeded) {
                try {
                    // At end of input readLine returns null and StringTokenizer throws
                    // NullPointerException, which the outer handler turns into exit status 1.
                    String input = br.readLine();
                    System.out.println("Selections are " + input);
                    
                    StringTokenizer st = new StringTokenizer(input);
                    if (st.countTokens()>0) {
                        String theToken = st.nextToken();
                        int nextTokenNum = 0;
                        if (theToken.equals("*")){
                            nextTokenNum = last;
                            theToken = "1";
                            answer = "*";
                        }
                        else {
                            // Number of selections to make: the first token plus all remaining
                            // tokens. Example for "3 5 7": the count is 3, and indices 2, 4 and 6
                            // are selected in turn.
                            nextTokenNum = st.countTokens()+1;
                        }
                        
                        int choice = Integer.parseInt(theToken);
                        // For "*", choice walks 1 to last and answer is reset to "0" on the final
                        // pass. Any tokens after "*" are ignored. For explicit numbers, the next
                        // token is parsed after every pass except the last.
                        for (int k = 1; k <= nextTokenNum; k++) {
                            q.setSelection(choice-1);
                            choice += 1;
                            
                            if (answer.equals("*")) {
                                if (k == nextTokenNum) {
                                    answer = "0";
                                } else {
                                    choice = k + 1;
                                }
                            } else {
                                if (k != nextTokenNum)
                                    choice = Integer.parseInt( st.nextToken());
                            }
                        }
                    } else
                        System.out.println("No selections made for this" + "list.");
                } catch (ArrayIndexOutOfBoundsException e) {
                    // An out-of-range index or a non-numeric token prompts again. Selections
                    // already made from the same line are not undone here.
                    System.out.println("Invalid choice. Retry " + "with valid choices");
                    continue;
                } catch (NumberFormatException nfe) {
                    System.out.println("Invalid choice. Retry " + "with valid choices");
                    continue;
                } catch (IOException e) {
                    System.err.println("Syntax error in expression");
                    System.exit(1);
                }
                succeeded = true;
            }
            // Counts selections as recorded by the question, after the input loop has accepted one
            // line.
            int count = q.getTotalSelections();
            System.out.println("Total selections made by the user " + "are " + count);
        } catch (Exception e) {
            System.err.println("Exception occured: " + e.getMessage());
            System.exit(1);
        }
    }
}
