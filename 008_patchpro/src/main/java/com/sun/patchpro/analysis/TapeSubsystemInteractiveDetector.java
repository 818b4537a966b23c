/*
 * Asks the user, through one list question, which tape storage subsystems are attached, then turns
 * the answers into confirmed or denied realizations on the host. The constructor builds the
 * question set once. analyze records the host and hands that set out, and setInteractionSet takes
 * the answered set back and maps each choice to the realization at the same index. analyze must
 * therefore come before setInteractionSet, which uses the host that analyze stored.
 */
package com.sun.patchpro.analysis;

import com.sun.patchpro.host.Host;
import com.sun.patchpro.host.NoSuchRealizationException;
import com.sun.patchpro.host.Realization;
import com.sun.patchpro.util.Interaction;
import com.sun.patchpro.util.InteractionSet;
import com.sun.patchpro.util.QuestionList;
import com.sun.patchpro.util.QuestionMultiChoice;

import java.util.NoSuchElementException;

/**
 * Asks about the presence of tape subsystems.
 */
public class TapeSubsystemInteractiveDetector extends InteractiveDetectorPrtl
{
    private Host targetHost;
    private int interactionType = 1;
    /**
     * Order matters here: choice i is answered for realizationList entry i, so the two arrays must
     * keep the same length and order.
     */
    private String[] choiceString =
    {
        "DDS3",
        "ETL41000",
        "ETL41800",
        "ETL43500",
        "L11000",
        "L1800",
        "L3500",
        "L1000",
        "L700",
        "L400",
        "L280"
    };

    /**
     * Field initializers run before the constructor body, so this question and both arrays already
     * exist when initialize and constructInteractionSet use them.
     */
    private Interaction[] interactionList =
    {
       new QuestionList("Please select the attached tape storage subsystems.", choiceString)
    };
    private String[] realizationList =
    {
        "TapeStorageSystem.SunDDS3-1.0",
        "TapeStorageSystem.SunETL41000-1.0",
        "TapeStorageSystem.SunETL41800-1.0",
        "TapeStorageSystem.SunETL43500-1.0",
        "TapeStorageSystem.SunL11000-1.0",
        "TapeStorageSystem.SunL1800-1.0",
        "TapeStorageSystem.SunL3500-1.0",
        "TapeStorageSystem.SunL1000-1.0",
        "TapeStorageSystem.SunL700-1.0",
        "TapeStorageSystem.SunL400-1.0",
        "TapeStorageSystem.SunL280-1.0",
    };


    //------------//
    // Constructor //
    //------------//

    /**
     * Constructor for the TapeSubsystemInteractiveDetector object.
     */
    public TapeSubsystemInteractiveDetector()
    {
        // Initialize the Detector.
        try
        {
            initialize(realizationList);
            statusMessage = new String("Looking for tape subsystems...");
            interactionSet = constructInteractionSet(interactionList, interactionType);

        }
        catch (DetectorFailedException ex)
        {
            // A failure here is turned into an Error, so construction never returns a
            // half-initialized detector.
            throw new Error("Detector couldn't even start.");
        }
    }

    //----------------//
    // Public methods //
    //----------------//

    /**
     * Analyze the remote host for specific types of tape storage subsystems.
     *
     * @param		targetHost	host to analyze
     */
    public InteractionSet analyze(Host targetHost)
        throws NoninteractiveException, DetectorFailedException
    {
        this.targetHost = targetHost;

        return interactionSet;
    }


    public void setInteractionSet(InteractionSet interactionSet)
        throws DetectorFailedException
    {
        this.interactionSet = interactionSet;
        int ii;
        // Resetting rewinds the set so the loop visits every answered interaction from the start.
        interactionSet.reset();

        try
        {
            while(interactionSet.hasMoreInteractions())
            {
                // Every interaction must be a QuestionList; any other type fails the cast, and
                // that failure is not caught here.
                QuestionMultiChoice interaction = (QuestionList)interactionSet.nextInteraction();

                // The loop bound comes from the answered question, not from realizationList, so
                // every choice index needs a matching realization.
                int length = interaction.getChoices().length;

                for(ii = 0; ii < length; ++ii)
                {
                    boolean response;

                    // a selection of 0 means the choice was not selected
                    if(interaction.getSelection(ii) == 0)
                        response = false;
                    else
                        response = true;

                    // For example, if only the third choice (ETL41800) is nonzero, that
                    // realization is verified as present and the other ten as absent.
                    targetHost.verifyRealization(new Realization(realizationList[ii]), response);
                }
            }
        }
        catch (NoSuchElementException ex)
        {
            // Raised when the set runs out of interactions before a cast succeeds; the message
            // calls this an empty set.
            throw new DetectorFailedException("Recieved empty interaction set.");
        }
        catch (NoSuchRealizationException ex)
        {
            throw new DetectorFailedException("Unrecognized realization.");
        }
    }
}
