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
import java.util.StringTokenizer;

/**
 * This class renders an InteractionSet.
 */
public class RenderInteractionSetImpl implements RenderInteractionSet {

    /**
     * The InteractionSet to be rendered.
     */
    private InteractionSet interactionSet;

    /**
     * The PatchPro logger.
     */
    private PatchProLog log;

    // completion flag
    boolean done = false;
    BufferedReader br;
    private PatchProProperties properties;
    private LocalizedMessages msgcat;

    // constructors

    /**
     * Constructs a <code>RenderInteractionSetImpl</code> object.
     */
    public RenderInteractionSetImpl() {
	this.properties = PatchProProperties.getInstance();
	this.msgcat = new LocalizedMessages(properties.getLocale());
	interactionSet = null;
	log = PatchProLog.getInstance();
	InputStreamReader isr = new InputStreamReader(System.in);
        br = new BufferedReader(isr);
    }

    // methods

    /**
     * Method to render an InteractionSet
     *
     * @param iSet the InteractionSet to render.
     */
    public void render(InteractionSet iSet) {
	int i;
	this.interactionSet = iSet;

	// clear the screen
	for( i = 0; i < 24; i++)
	    System.out.println(""); 

	// A NoSuchElementException thrown by nextInteraction ends rendering early instead of
	// propagating.
	while(interactionSet.hasMoreInteractions()) {
	    try {
	        Interaction interaction = interactionSet.nextInteraction();
	        if (!interaction.isAQuestion()) { renderInteraction(interaction); }
	        else if (((Question) interaction).isAQuestionTrueFalse()) {
		    renderQuestionTrueFalse((QuestionTrueFalse) interaction);
	        } else if (((Question) interaction).isAQuestionList()) {
		    renderQuestionList((QuestionList) interaction);
	        } else {
	  	    log.println(this, 4, 
			    "Unsupported interaction type: ignoring.  " + 
			    interaction.toString());
  	        }
	    } catch(java.util.NoSuchElementException e) {
		break;
	    }
	}
    }

    /**
     * Get the InteractionSet.
     *
     * @return the InteractionSet to render.
     */
    public InteractionSet getInteractionSet() {
	return interactionSet;
    }
    
    /**
     * Render a message.
     */
    private void renderInteraction(Interaction i) {
	System.out.println(i.getMessage());
    }

    /**
     * Render a QuestionTrueFalse
     */
    private void renderQuestionTrueFalse(QuestionTrueFalse qtf) {
	// Print out the message and wait for an answer.
	try {
	    boolean answered = false;
	    while (!answered) {
            System.out.println(qtf.getMessage() + " [y/n] : ");
            // At end of input readLine returns null and the question is left unanswered. An
            // answer other than y, yes, n or no causes the question to be asked again.
            String ans = br.readLine();
            if (ans == null)
        	return;
            answered = true;
            if ( (ans.compareTo("y") == 0) || (ans.compareTo("yes") == 0))
        	qtf.setAnswer(true);
            else if ( (ans.compareTo("n") == 0) || (ans.compareTo("no") == 0))
        	qtf.setAnswer(false);
            else {
		System.out.println(msgcat.getMessage("tryAgain", "Error: try again."));
		answered = false;
            }
	    }
	} catch (IOException ioe) {
		System.err.println(msgcat.getMessage("syntaxError", "Syntax error in expression."));
		System.exit(1);
	}
    }

    /**
     * Render a QuestionList
     */
     private void renderQuestionList(QuestionList qlist) {
     	
        // Print the message and list of choices
	// display as many as fit on a usual screen at a time
	// (10 entries at a time)
 	
        int itemsListed = 0;
        int i = 0;  
        int j = 0;
	boolean needMoreInput = true;
	String selectStar = "0";
	int endItemNum;
       
	try {
	    System.out.println(qlist.getMessage() + "\n\n"); 
	    String [] choices = qlist.getChoices();
            // Loop through choices, a screen-full at a time, and
            // display them.  Pause after each screen-full of choices.
            for (i = 1; i <= choices.length; i--, i++) {
                j = i;
                endItemNum = i + 9;
                for (; j <= endItemNum; j++) {
                    if (i <= choices.length) {
			System.out.println(j + "   "+ choices[i-1]);
                    	// Print the list item, and increment 'i'.
                        i++;
                    }
                    else {
                        // Force termination of inner for loop
                        j = i + 11;
                    }
                }
                // Pause if more choices remain and wait for return
		if (i <= choices.length) {
                    System.out.println(msgcat.getMessage("rememberChoices", "Remember the choices that you wish to select later."));
		    System.out.println(msgcat.getMessage("continueDisplay", "Press 'Return' to continue list display."));

                    // The input only pauses the display; the line that was read is thrown away.
                    String ans = br.readLine();
		}
                // Re-set the item number, if the listing terminated
                // early, because we reached the end of the choices.
                j = i;
            } // end of "for" loop

	    // get the users input now
	    System.out.println(msgcat.getMessage("choicesLength", "Choices length = ") + choices.length);
	    System.out.println("");
	    System.out.println(msgcat.getMessage("enterChoices", "Enter your choices seperated by a space") + "1 - " +  choices.length);
	    System.out.println(msgcat.getMessage("selectAll", "Enter '*' to select all"));
	    System.out.println("Press 'Return' for no selections");
            
	    itemsListed = choices.length;

	    while(needMoreInput) {
	        try {
		    // A null line at end of input makes the tokenizer throw; the outer catch then exits
		    // with status 1.
		    String ans = br.readLine();

		    System.out.println("Selections are " + ans);
		    StringTokenizer ht = new StringTokenizer(ans);

            
		    // select the choices they made
		    if(ht.countTokens() > 0) {

		        String num = ht.nextToken();
		        int loopNum = 0;

			// With "*", every choice from 1 up to the total number of choices is selected in turn;
			// any other tokens after the "*" are ignored.
			if(num.equals("*")) {
			    loopNum = itemsListed; 
                            selectStar = "*";
			    num = "1";
			}
			else {
			    // A count of 1 for the token already taken plus the ones still left: "3 5 7" gives
			    // 3 and selects indexes 2, 4 and 6.
			    loopNum = ht.countTokens() + 1; 
			}
                     
			int number = 0;

			number = Integer.parseInt(num);

			// choices are numbered from 1, selections from 0
			for (int ii = 1; ii <= loopNum; ii++) { 
                             
			    // Choices are shown numbered from 1, so the number is lowered by one to get the
			    // index passed to setSelection.
			    number--;
                             
			    qlist.setSelection(number);

			    if(selectStar.equals("*")) {
				if (ii != loopNum) {
				    number = ii + 1;
				}
				else {
				    selectStar = "0";
				}
			    }
			    else {
				if(ii!= loopNum) {
                                   number =  Integer.parseInt (ht.nextToken());
                                
				}
			  
			    }
			}
		    } // end of if count token was greater then 0

		    else {
		        System.out.println("No selections made for thislist.");
		    }
	        } catch (ArrayIndexOutOfBoundsException aioobe) {
	            System.out.println("Invalid choice. Retry with valid choices");
	            continue;
	        } catch (NumberFormatException nfe) {
                    System.out.println("Invalid choice. Retry with valid choices");
	            continue;
	        } catch (IOException ioe) {
            	    System.err.println("Syntax error in expression");
            	    System.exit(1);
		}
	    // Blank input, or a line that was fully processed, ends the prompt after a single round.
	    needMoreInput = false;
	}
		
	int ttl = qlist.getTotalSelections();
        System.out.println("Total selections made by the user are " + ttl);
            
     } catch(Exception e)  {
     	System.err.println("Exception occured: " + e.getMessage());
     	System.exit(1);
     }
  }
}
