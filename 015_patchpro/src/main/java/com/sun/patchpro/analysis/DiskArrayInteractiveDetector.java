package com.sun.patchpro.analysis;

import com.sun.patchpro.host.Host;
import com.sun.patchpro.host.NoSuchRealizationException;
import com.sun.patchpro.host.Realization;
import com.sun.patchpro.util.Interaction;
import com.sun.patchpro.util.InteractionSet;
import com.sun.patchpro.util.QuestionList;

import java.util.NoSuchElementException;

/**
 * Asks which storage servers and disk arrays are attached, then records each listed realization on
 * the host as present or absent.
 */
public class DiskArrayInteractiveDetector extends InteractiveDetectorPrtl {

    private Host targetHost;
    private int interactionType = 1;
    /**
     * Parallel to realizationList: choice n maps to realizationList[n]. Both arrays must keep the
     * same length and order.
     */
    private String [] choiceString = {
            "StorEdge T3 Storage Server",
            "A7000 Storage Server",
            "A5000 Disk Array",
            "A5100 Disk Array",
            "A5200 Disk Array",
            "A3500 Storage Server",
            "A3500FC Storage Server",
            "A3000 Storage Server",
            "A1000 Storage Server",
            "D1000 Storage Server",
            "Sparc Storage Array",
    };
    /**
     * A single QuestionList. setInteractionSet casts every interaction back to QuestionList.
     */
    private Interaction [] interactionList = {
            new QuestionList("Please select the attached storage servers and disk arrays.", choiceString),
    };
    private String [] realizationList = {
            "DiskArray.SunT300-1.0",
            "DiskArray.SunA7000-1.0",
            "DiskArray.SunA5000-1.0",
            "DiskArray.SunA5100-1.0",
            "DiskArray.SunA5200-1.0",
            "DiskArray.SunA3500-1.0",
            "DiskArray.SunA3500FC-1.0",
            "DiskArray.SunA3000-1.0",
            "DiskArray.SunA1000-1.0",
            "DiskArray.SunD1000-1.0",
            "DiskArray.SunSSA-1.0",
    };

    public DiskArrayInteractiveDetector() {
        try {
            // initialize sets a vector of applicable realizations for this
            // detector.
            initialize(realizationList);
            
            statusMessage = new String("Looking for disk arrays...");

            // constructInteractionSet combines questions regarding the
            // realizations of interest into a list including how to handle
            // incomplete answers.
            interactionSet = constructInteractionSet(interactionList, interactionType);

        }catch(DetectorFailedException e){
            // initialize can only fail when a realization string lacks a name or version part.
            throw new Error("Detector couldn't even start.");
        }
    }

    public InteractionSet analyze(Host h)
                throws NoninteractiveException,
                       DetectorFailedException {

        // We might want to do some stuff to the possible interactionSet
        // based on information about the host, but not for this detector.

        targetHost = h;

        // The same set, built once at construction, is returned for every host.
        return this.interactionSet;
    }

    public void setInteractionSet(InteractionSet set)
                throws DetectorFailedException {

        /** Called to set the interactionSet as having been given a result.
         *      The set must be ready for getRealizations.
         */
	QuestionList ql = null;
	this.interactionSet = set;

        set.reset();
	
	try {
            while( set.hasMoreInteractions() ) {
                ql = (QuestionList)set.nextInteraction();
                int numChoices = ql.getChoices().length;
                boolean value;
		int index;
                for (index = 0; index < numChoices; index++){
                    // Any nonzero selection counts as attached.
                    value = (ql.getSelection(index) == 0 )? false : true;
                    // Every choice is reported, with unselected ones as false. targetHost comes
                    // from analyze, so analyze must be called first.
                    targetHost.verifyRealization(new Realization(realizationList[index]),value);
                }
            }
	} catch( NoSuchElementException nsee ) {
	    // Reached when the set yields no interaction, or a selection index has no matching answer.
	    throw new DetectorFailedException("Recieved empty interaction set.");
        } catch (NoSuchRealizationException nsre) {
            throw new DetectorFailedException
                ("Unrecognized realization: " + ql.getMessage() + ".");
        }
    }
}
