package com.sun.patchpro.analysis;

import com.sun.patchpro.host.Host;
import com.sun.patchpro.host.NoSuchRealizationException;
import com.sun.patchpro.host.Realization;
import com.sun.patchpro.host.UnknownRealizationException;
import com.sun.patchpro.log.PatchProLog;
import com.sun.patchpro.util.Interaction;
import com.sun.patchpro.util.InteractionSet;
import com.sun.patchpro.util.InvalidVersionException;
import com.sun.patchpro.util.QuestionTrueFalse;
import com.sun.patchpro.util.Version;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Shared state for interactive detectors: the realizations they apply to, optional dependencies,
 * the status text and the current interaction set.
 */
public abstract class InteractiveDetectorPrtl implements InteractiveDetector {

    protected InteractionSet interactionSet;
    protected Vector applicableRealizations;
    protected Vector requiredRealizations;
    protected String statusMessage;
    
    public Enumeration getRealizations() {
        // initialize must have run first, or applicableRealizations is still null.
        return applicableRealizations.elements();
    }
        
    public InteractionSet getInteractionSet() {
        return interactionSet;
    }

    public Enumeration getRequiredRealizations()
        throws NoSuchRealizationException {
        // requiredRealizations is never filled in this class. Null or empty both mean no
        // dependencies, and then this throws rather than returning an empty enumeration.
        if(hasRealizationDependency()) {
            return requiredRealizations.elements();
        }
        else {
            throw new NoSuchRealizationException(
                        "This Realization detector has no realization dependencies.");
        }
    }

    public boolean hasRealizationDependency() {
        if(requiredRealizations == null) {
            return false;
        }
        else if(requiredRealizations.isEmpty()) {
            return false;
        }
        else {
            return true;
        }
    }

    public String getMessage() {
        return statusMessage;
    }

    protected PatchProLog log = PatchProLog.getInstance();

    /**
     * This method initializes a Vector to keep track of all applicableRealizations
     * applicable for this host.
     * Initialize must be called in all classes extending InteractiveDetectorPrtl
     * for the applicableRealizations to be accessed correctly.
     * @param realizationList is a String[] containing the realization names (in
     * the format "product.component-x.y") and the versions for all the realizations
     * that AutoPatch would consider for patching the host on which
     * the detector is running.
     */
    protected void initialize(String[] realizationList) throws DetectorFailedException {

        Realization constructedRealization = null;
        // A fresh vector on every call, so calling it again replaces rather than appends.
        applicableRealizations = new Vector();

        // A null list leaves the vector empty, so getRealizations yields nothing rather than
        // failing.
        if (realizationList !=null ) {
            for (int i = 0; i < realizationList.length; i++) {
                constructedRealization = constructRealization(realizationList[i]);
                applicableRealizations.addElement(constructedRealization);
            }
        }
    }

    /**
     * This method parses realization names (used as the keys for patch lookup and
     * omitted patch lookup) and returns a realization (consisting of a productid-
     * componentid pair, and version (x.y)).
     */
    private Realization constructRealization(String realizationString)
                         throws DetectorFailedException {
        String rname= null, rversion = null;
        // For example, "DiskArray.SunA1000-1.0" splits into name "DiskArray.SunA1000" and version
        // "1.0". Tokens after the second are ignored, and a string without a hyphen fails with
        // NoSuchElementException.
        StringTokenizer strtok = new StringTokenizer(realizationString, "-");

        try {
            rname = strtok.nextToken();
            rversion = strtok.nextToken();
            return new Realization(rname, new Version(rversion));
        } catch (NoSuchRealizationException nsre) {
            throw new DetectorFailedException(nsre.getMessage());
        } catch (InvalidVersionException ive) {
            throw new DetectorFailedException(ive.getMessage());
        } catch (NoSuchElementException nsee) { 
	    throw new DetectorFailedException(nsee.getMessage());
	}

    }

    /**
     * Interactions keep their array order, which the detectors rely on when reading answers back
     * by position.
     */
    protected InteractionSet constructInteractionSet(Interaction[] interactionList, int presentationType) {

	InteractionSet set = new InteractionSet( presentationType );
        for(int i = 0; i < interactionList.length; i++ ) {
            set.addInteraction( interactionList[i] );
        }
        return set;
    }

    protected InteractionSet precheckInteractionSet(Host h, InteractionSet q, String[] realizationList) {

	Interaction qtfi = null;
	boolean answer;

	try {

	    // Probes for an empty set, then rewinds so the loop below starts at the first interaction.
	    q.reset();

	    if(q.nextInteraction() == null) {//the questionset is empty.
		log.println(this, 3, "The interactionSet is empty.");
	    }
	    q.reset();
	    
	    // The i-th interaction must be a QuestionTrueFalse for realizationList[i]. The first
	    // caught exception stops the loop, keeps the answers already set and still returns the
	    // set.
	    for(int i = 0; i < realizationList.length; i++){

    		qtfi = q.nextInteraction();
    		QuestionTrueFalse qtf= (QuestionTrueFalse)qtfi;
    		answer = h.hasRealization(new Realization(realizationList[i]));

    		qtf.setAnswer(answer);
	    }

        } catch( NoSuchRealizationException e ) {
	    log.println(this, 4, "No such realization.");
	} catch( UnknownRealizationException e ) {
	    log.println(this, 4, "Unknown realization.");
	} catch( NoSuchElementException e ) {
	    log.println(this, 4, "No such interaction.");
	}
	return q;
	
    }
}
