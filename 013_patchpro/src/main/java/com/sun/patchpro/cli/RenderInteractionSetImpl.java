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

/**
   Command Line Interface (CLI) UI

   Renders the interactions for this UI.

   @see RenderInteractionSet
 */
public class RenderInteractionSetImpl implements RenderInteractionSet {
    private InteractionSet interactionSet;
    private PatchProLog log;
    boolean done = false;
    /**
     * Holds System.in for all console prompts; render and each question read from this same
     * reader.
     */
    BufferedReader br;        	     ///< read console input from BufferedReader
    private PatchProProperties properties = PatchProProperties.getInstance();

    private LocalizedMessages msgcat;

    /**
       Instantiate a RenderInteractionSetImpl object.
    */
    public RenderInteractionSetImpl () {
	interactionSet = null;
	log = PatchProLog.getInstance ();
	// set up console input
	InputStreamReader inp = new InputStreamReader(System.in);
	// open buffered reader to standard input device to read commands
	br = new BufferedReader(inp);
	// Prompt text comes from the message catalog for the configured locale, with the English
	// default given at each call.
	msgcat = new  LocalizedMessages (properties.getLocale ());

    }

    /**
       Render the interactions in <code>interactionSet</code>.

       @param interactionSet the interactions to render.
    */
    public void render (InteractionSet interactionSet) {
	// set InteractionSet
	this.interactionSet = interactionSet;

	// move to next page
	for (int i=0; i < 24; i++)
	    System.out.println ("");

	// iterate through all interactions
	while (this.interactionSet.hasMoreInteractions ()) {
	    // The set may report more interactions yet fail to supply one; NoSuchElementException ends
	    // rendering instead of propagating.
	    try {
		Interaction interaction = this.interactionSet.nextInteraction();
		if (!interaction.isAQuestion ()) {
		    // render interaction
		    renderInteraction (interaction);
		} else {
		    // render false/true question
		    if (((Question)interaction).isAQuestionTrueFalse ()) {
			// The true/false check comes before the list check, so a question reporting both kinds
			// is rendered as true/false.
			renderQuestionTrueFalse ((QuestionTrueFalse) interaction);
		    } else  if (((Question)interaction).isAQuestionList ()) {
			// render question list
			renderQuestionList ((QuestionList) interaction);
		    } else {
			// Unknown question kinds are logged and skipped so the rest of the set still renders.
			log.println (this, 4, "Unsupported interaction type: ignoring.  " + interaction.toString ());
		    }
		}
	    } catch (NoSuchElementException e) {
		return;
	    }
	} // while
    } // render

    /**
       Fetch the interactionSet attribute.
       @return the interaction set
    */
    public InteractionSet getInteractionSet () {
	return interactionSet;
    }

    private void renderInteraction (Interaction interaction) {
	System.out.println (interaction.getMessage ());
    }

    /**
     * Asks one y/n question. Only exact lowercase "y", "yes", "n" or "no" set an answer; anything
     * else prints a retry message and asks again. At end of input the answer is left unset.
     */
    private void renderQuestionTrueFalse (QuestionTrueFalse qtf) {
	try {
	    System.out.println (qtf.getMessage () + " [y/n] : ");
	    // Now check  user has given the right option.
	    String answer = br.readLine();
	    if (answer == null)
		return;
	    if ((answer.compareTo ("y") == 0) ||
		(answer.compareTo ("yes") == 0) ) {
		qtf.setAnswer (true);
	    } else if ((answer.compareTo ("n") == 0) || 
		       (answer.compareTo ("no") == 0)) {
		qtf.setAnswer (false); 
	    } else {
		System.out.println (msgcat.getMessage ("tryAgain", "Error: try again."));
		renderQuestionTrueFalse (qtf);
	    }
	    
	} catch (IOException e) {
	    System.err.println (msgcat.getMessage ("syntaxError", 
	    					   "Syntax error in expression."));
	    // A console read failure ends the whole process with status 1.
	    System.exit (1);
	}
    }

    /**
     * Prints the choices ten per screen, then reads one line of 1-based choice numbers separated
     * by spaces. A "*" marks every choice, and an empty line marks none.
     */
    private void renderQuestionList (QuestionList list) {
	try {
	    boolean moreDone = false;
	    int i = 0, len=0, j = 0;
	    String patchType = "0";
	    
	    // get user input, process them and set them in the list.
	    System.out.println (list.getMessage () + "\n\n");

	    String[] choices = list.getChoices ();
	    len = choices.length;

	    // The inner loop advances base, and the update expression leaves it unchanged, so base
	    // alone tracks progress. With 23 choices, screens show 1-10, 11-20 and 21-23, with a
	    // Return pause after the first two.
	    for (int base = 1; base <= choices.length; base = base - 1 + 1) {
		// at most 10 items per screen
		int last = base + 9;
		// Inside this loop k and base move together, so each printed number is the 1-based
		// position of the choice shown beside it.
		for (int k = base; (k <= last); k++) {
		    if (base > choices.length)
			break;
		    System.out.println (k +"   "+choices[base-1]);
		    base++;
		}
		// We have 10 items on this screen. We have more items to display
		if (base <= choices.length) {
		    System.out.println (msgcat.getMessage ("rememberChoices","Remember the choices that you wish to select later."));
		    System.out.println (msgcat.getMessage ("continueDisplay","Press 'Return' to continue list display."));
		    br.readLine ();
		}
	    }
	    System.out.println (msgcat.getMessage ("choicesLength","Choices length = ") + choices.length);
	    System.out.println ("");
	    System.out.println (msgcat.getMessage ("enterChoices", "Enter your choices seperated by a space")+"1 - "+choices.length);
	    System.out.println (msgcat.getMessage ("selectAll", "Enter '*' to select all"));
	    System.out.println ("Press 'Return' for no selections");

	    // Repeats until one line is processed without a bad number; choices already marked before
	    // a bad token are not cleared.
	    while (!moreDone) {
		try {
		    String selections = br.readLine ();
		    System.out.println ("Selections are " + selections);
		    // At end of input readLine returns null, which makes this throw; the outer catch then
		    // exits the process.
		    StringTokenizer st = new StringTokenizer (selections);

		    int tokenLength = st.countTokens ();
		    // 
		    // first check to see is the user enter anything at least.
		    // 
		    if (tokenLength > 0) {
			String first_token = st.nextToken ();
			// number of selections to mark
			i = tokenLength;
			// 
			// '*' selects every choice
			// 
			if (first_token.equals ("*")) {
			    // "*" turns into a run from 1 to len. For example, with len 3 it marks indexes 0,
			    // 1 and 2, and the remaining tokens are ignored.
			    i = len;
			    first_token = "1";
			    patchType = "*";
			}
			j = Integer.parseInt (first_token);

			for (int  k=1; k <= i; k++) {
			    // The user numbers from 1, but setSelection takes a 0-based index, so j is lowered
			    // for the call and raised again afterwards.
			    j--;
			    // step 1 mark the patch selected
			    list.setSelection (j);
			    // step 2 compute the next element to goto.
			    j++;
			    if (patchType.equals ("*")) {
				if (k != i) {
				    j = k + 1;
				}else {
				    patchType = "0";
				}
			    } else {
				if (k != i) {
				    // Reads the next user number only when more remain, so the count of marks
				    // equals the count of tokens.
				    j =Integer.parseInt (st.nextToken ());
				}
			    } 
			}
		    } else {
		    	System.out.println("No selections made for this"
		                                    +"list.");
		    }
		    moreDone = true;
		} catch (ArrayIndexOutOfBoundsException e) {
		    System.out.println ("Invalid choice. Retry with valid choices");
		} catch (NumberFormatException e1) {
		    System.out.println ("Invalid choice. Retry with valid choices");
		} catch (IOException e3) {
		    System.err.println("Syntax error in expression");
		    System.exit (1);
		}
	    }// end while
	    int TotalNumOfSelections=list.getTotalSelections();    
	    System.out.println("Total selections made by the user are "+ TotalNumOfSelections);
	} catch (Exception e1) {
	    System.err.println ("Exception occured: " + e1.getMessage ());
	    System.exit (1);
	}
    }
}
