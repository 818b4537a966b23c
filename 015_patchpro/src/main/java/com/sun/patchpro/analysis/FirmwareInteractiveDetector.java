/*
 * Asks the user, in one multi-choice question, which disk drive and host adapter firmware items
 * from a fixed set are attached, and records each answer on the host as present or absent.
 * choiceString and realizationList are parallel arrays: choice k is recorded as
 * realizationList[k], so both must keep the same order and length, 21 today. The constructor
 * builds the interaction set once. analyze only stores the host and returns that set.
 * setInteractionSet then reads the answers and writes them to the stored host, so analyze must be
 * called first.
 */
package com.sun.patchpro.analysis;

import com.sun.patchpro.host.Host;
import com.sun.patchpro.host.NoSuchRealizationException;
import com.sun.patchpro.host.Realization;
import com.sun.patchpro.util.Interaction;
import com.sun.patchpro.util.InteractionSet;
import com.sun.patchpro.util.QuestionList;

import java.util.NoSuchElementException;

public class FirmwareInteractiveDetector extends InteractiveDetectorPrtl {

    private Host targetHost;
    /**
     * Presentation type passed to constructInteractionSet.
     */
    private int interactionType = 1;
    private String [] choiceString = {
            "DDRS34560 Disk Drive",
            "DDRS39130 Disk Drive",
            "M2949ESP Disk Drive",
            "M2952ESP Disk Drive",
            "MAA3182S Disk Drive",
            "MAB3045S Disk Drive",
            "MAB3091S Disk Drive",
            "ST15230N Disk Drive",
            "ST15230W Disk Drive",
            "ST19171FC Disk Drive",
            "ST32550W Disk Drive",
            "ST34371W Disk Drive",
            "ST39102LC Disk Drive",
            "ST39102FC Disk Drive",
            "ST39103FC Disk Drive",
            "ST39173W Disk Drive",
            "ST118273F Disk Drive",
            "ST136403FC Disk Drive",
            "ST318203FC Disk Drive",
            "SunFC100S Host Adapter",
            "SunFC100P Host Adapter",
    };
    private Interaction [] interactionList = {
            new QuestionList("Please select the attached firmware.", choiceString),
    };

    /**
     * initialize splits each entry at '-' into a realization name and a Version, so every string
     * needs a name, a dash and a version.
     */
    private String [] realizationList = {
            "Firmware.DDRS34560-1.0",
            "Firmware.DDRS39130-1.0",
            "Firmware.M2949ESP-1.0",
            "Firmware.M2952ESP-1.0",
            "Firmware.MAA3182S-1.0",
            "Firmware.MAB3045S-1.0",
            "Firmware.MAB3091S-1.0",
            "Firmware.ST15230N-1.0",
            "Firmware.ST15230W-1.0",
            "Firmware.ST19171FC-1.0",
            "Firmware.ST32550W-1.0",
            "Firmware.ST34371W-1.0",
            "Firmware.ST39102LC-1.0",
            "Firmware.ST39102FC-1.0",
            "Firmware.ST39103FC-1.0",
            "Firmware.ST39173W-1.0",
            "Firmware.ST118273F-1.0",
            "Firmware.ST136403FC-1.0",
            "Firmware.ST318203FC-1.0",
            "Firmware.SunFC100S-1.0",
            "Firmware.SunFC100P-1.0",
    };

    public FirmwareInteractiveDetector() {
        try {
            // initialize sets a vector of applicable realizations for this
            // detector.
            initialize(realizationList);
            
            statusMessage = new String("Looking for firmware...");

            // constructInteractionSet combines questions regarding the
            // realizations of interest into a list including how to handle
            // incomplete answers.
            interactionSet = constructInteractionSet(interactionList, interactionType);

        }catch(DetectorFailedException e){
            // A malformed realization string makes initialize fail, and the failure becomes an
            // Error, so the class cannot be constructed.
            throw new Error("Detector couldn't even start.");
        }
    }

    public InteractionSet analyze(Host h)
                throws NoninteractiveException,
                       DetectorFailedException {

        // We might want to do some stuff to the possible interactionSet
        // based on information about the host, but not for this detector.

        targetHost = h;

        // Returns the set built in the constructor, or the one last given to setInteractionSet,
        // unchanged.
        return this.interactionSet;
    }

    public void setInteractionSet(InteractionSet set)
                throws DetectorFailedException {

        /** Called to set the interactionSet as having been given a result.
         *      The set must be ready for getRealizations.
         */
	QuestionList qtf = null;
	this.interactionSet = set;

        // Rewinds the set so that reading starts at its first interaction, whatever position the
        // caller left it in.
        set.reset();
	
	try {
            while( set.hasMoreInteractions() ) {
                qtf = (QuestionList)set.nextInteraction();
                int numChoices = qtf.getChoices().length;
                boolean value;
		int index;
                for (index = 0; index < numChoices; index++){
                    // Any nonzero selection counts as chosen. A selection of 0 at index 2 records
                    // the third realization as absent, and a selection of 1 records it as present.
                    value = (qtf.getSelection(index) == 0 )? false : true;
                    targetHost.verifyRealization(new Realization(realizationList[index]),value);
                }
            }
	} catch( NoSuchElementException nsee ) {
	    // Raised when nextInteraction runs past the end, and reported as an empty set.
	    throw new DetectorFailedException("Recieved empty interaction set.");
        } catch (NoSuchRealizationException nsre) {
            // The message carries the question text, not the realization string that was rejected.
            throw new DetectorFailedException
                ("Unrecognized realization: " + qtf.getMessage() + ".");
        }
    }
}
