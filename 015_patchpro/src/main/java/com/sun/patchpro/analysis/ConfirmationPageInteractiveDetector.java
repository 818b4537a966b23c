/*
 * Shows the user the realizations already recorded on a host as a read-only list, ends the list
 * with a yes/no question, and on a yes writes those realization strings to the file named by the
 * patchpro.hdw.save.path property. analyze must run before setInteractionSet, because analyze
 * stores the host in currentHost and setInteractionSet reads it back when writing the file. The
 * list is rebuilt from the host on each analyze call instead of coming from a fixed table.
 */
package com.sun.patchpro.analysis;

import com.sun.patchpro.host.Host;
import com.sun.patchpro.host.Realization;
import com.sun.patchpro.log.PatchProLog;
import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.util.Interaction;
import com.sun.patchpro.util.InteractionSet;
import com.sun.patchpro.util.LocalizedMessages;
import com.sun.patchpro.util.QuestionTrueFalse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

public class ConfirmationPageInteractiveDetector extends InteractiveDetectorPrtl {

    private PatchProProperties properties;
    private LocalizedMessages msgcat;
    private PatchProLog log;
    private int interactionType = 0;
    int interactionSize;
    private String[] listOfRealizations = null;
    /**
     * Header written as the first line of the saved file, ahead of one realization string per
     * line.
     */
    private String comment = "#VERSION 1.0\n";
	private Host currentHost = null;


    /**
     * Constructor
     */
    public ConfirmationPageInteractiveDetector() {

        try {
	     log = PatchProLog.getInstance();
             // listOfRealizations is still null here, so initialize leaves applicableRealizations
             // as an empty Vector.
             initialize(listOfRealizations);

             properties = PatchProProperties.getInstance();
             msgcat = new LocalizedMessages(properties.getLocale());

             statusMessage = msgcat.getMessage("CliConfirmationPageStatusMessage",
             "The following is the hardware that you selected for this system. If there are errors, reissue 'pprosetup -H' and select hardware.");

         }catch(Exception e){
             // Any exception during setup is rethrown as an Error, so the caller gets no detector
             // at all.
             throw new Error("The Confirmation Detector couldn't even start.:" + e.getMessage());
         }
    }

    /**
     * Builds the interactionSet from the list of realizations of the host,
     * followed by a question whether to save the selections.
     * @param host the host whose realizations are listed
     */
    public InteractionSet analyze(Host host)
                throws NoninteractiveException,
        DetectorFailedException {
        Interaction[] interactionList = null;
        Vector vChoiceStrings = new Vector();
	Enumeration realizations = host.getRealizations();
    currentHost = host;
	
    while (realizations.hasMoreElements()) {
		Realization r = (Realization)realizations.nextElement();
 		vChoiceStrings.addElement(r.getRealizationString());
	}
	
    // Slots are one header, one blank, one per realization, one blank and the closing question.
    // With 2 realizations: 0 header, 1 blank, 2 and 3 items, 4 blank, 5 question, for a length of
    // 6.
    interactionList = new Interaction[vChoiceStrings.size() + 4];
    int i = 0;

    // Slot i maps back to vChoiceStrings at i-2. Each realization string is its own catalog key
    // and fallback, so an untranslated one prints unchanged, indented by two spaces.
    for (i = 0; i < (vChoiceStrings.size() + 2); i++) {
        if (i == 0) {
            if (vChoiceStrings.size() > 0) {
                interactionList[i] = new Interaction(msgcat.getMessage("reselect.list", "List of products that were manually selected."));
            } else {
                interactionList[i] = new Interaction(msgcat.getMessage("noselection.list", "No products were manually selected."));
            }
        } else if (i == 1) {
            // insert blank line after message
            interactionList[i] = new Interaction(" ");
        } else {
            // localize realizationstring, if available.
            interactionList[i] = new Interaction( "  " + msgcat.getMessage( (String) vChoiceStrings.elementAt(i-2), (String) vChoiceStrings.elementAt(i-2)) );
        }
	}
    // insert blank line after the list
    interactionList[i++] = new Interaction(" ");
    // After the loop i equals size+2, and the post-increment above puts the question in the last
    // slot, size+3. setInteractionSet relies on this because it reads only the final interaction.
    interactionList[i] = new QuestionTrueFalse(msgcat.getMessage("save.state", "Save selections?"));

    // The 0 in interactionType is the presentation type handed to the new set.
    interactionSet = constructInteractionSet(interactionList, interactionType);
    return interactionSet;
    }

    public void setInteractionSet(InteractionSet set)

                throws DetectorFailedException {
                    Interaction i = null;
		    String realization = null;
		    // Output first goes to a sibling file whose name is the configured path plus the
		    // current milliseconds. It is renamed onto the path only after it has been written and
		    // closed.
		    String p = properties.getProperty("patchpro.hdw.save.path");
		    File file = new File(p);
		    Long t= new Long(System.currentTimeMillis());
		    File fileTo = new File(p+t.toString());
            	   	interactionSet = set;
		    interactionSet.reset();

		     // the last interaction is the save question
		     while (interactionSet.hasMoreInteractions()) {

        		// Walks to the end so that i holds the last interaction, the save question. With
        		// an empty set i stays null, and the resulting exception surfaces as a
        		// DetectorFailedException.
        		i = (Interaction)interactionSet.nextInteraction();                 

        	     }

		     try{
			QuestionTrueFalse qtoSave = (QuestionTrueFalse)i;
    			// Reads the host's realizations again rather than the displayed list, so the file
    			// reflects the host at save time.
    			Enumeration realizations=currentHost.getRealizations();

    			if (qtoSave.getAnswer() ) {
				System.out.println("The selections are saved");
	   			if (fileTo != null  ) {
			   		FileOutputStream stream = new FileOutputStream(fileTo);
               				PrintStream ps = new PrintStream(stream);	
                   			ps.print(comment);
	   				while (realizations.hasMoreElements()) {
					realization = null;
					Realization r = null;
                				r = (Realization)realizations.nextElement();
                   				realization = r.getRealizationString();
		   				ps.print(realization+"\n");
	   				}
	   				ps.close();
					fileTo.renameTo(file);
        			}
 		        } else {
			    System.out.println("The selections are not saved");
                         }  
        	}catch (NoSuchElementException AllInteractionsProcessed){
                	// ignored
        	} catch(Exception ex){ 
            		// Other failures, including I/O errors and a last interaction that is not a
            		// QuestionTrueFalse, are wrapped with their message.
            		throw new DetectorFailedException("Encountered unknown exception: "+ex.getMessage());
        	}
   }

}
