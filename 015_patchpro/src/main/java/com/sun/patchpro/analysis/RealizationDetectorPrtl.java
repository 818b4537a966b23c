package com.sun.patchpro.analysis;

import com.sun.patchpro.host.NoSuchRealizationException;
import com.sun.patchpro.host.Realization;
import com.sun.patchpro.log.PatchProLog;
import com.sun.patchpro.util.InvalidVersionException;
import com.sun.patchpro.util.Version;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Shared state for realization detectors whose applicable realizations are one component in
 * several versions.
 */
public abstract class RealizationDetectorPrtl implements RealizationDetector {

    /* Realizations this detector applies to */
    protected Vector applicableRealizations;
    protected Vector requiredRealizations;
    protected String statusMessage;
    
    public Enumeration getRealizations() {
        return applicableRealizations.elements();
    }
        

    /**
     * Callers should check hasRealizationDependency first, since no dependencies ends in an
     * exception rather than an empty enumeration.
     */
    public Enumeration getRequiredRealizations()
        throws NoSuchRealizationException {
        if(hasRealizationDependency()) {
            return requiredRealizations.elements();
        }
        else {
            throw new NoSuchRealizationException(
                        "This Realization detector has no realization depemndencies.");
        }
    }

    public boolean hasRealizationDependency() {
        // Subclasses that never fill requiredRealizations get false here, for either null or
        // empty.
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
     * Initialize must be called in all classes extending RealizationDetectorPrtl
     * for the applicableRealizations to be accessed correctly.
     * @param componentName the realization name shared by all versions
     * @param realizationVersions the versions (example: '1.0', '1.1', '1.2') for
     * which a realization of componentName is built.
     */
    protected void initialize( String componentName,  String[] realizationVersions)
	throws DetectorFailedException {

        Realization constructedRealization = null;
        // Every call starts a new vector, so only the latest versions list counts.
        applicableRealizations = new Vector();

        // For example, componentName "X" with versions {"1.0", "1.1"} gives two realizations of X.
        // Null versions give none.
        if (realizationVersions !=null ) {
            for (int i = 0; i < realizationVersions.length; i++) {
                constructedRealization = constructRealization(componentName, realizationVersions[i]);
                applicableRealizations.addElement(constructedRealization);
            }
        }
    }

    /**
     * This method builds a realization from a realization name and a
     * version string (x.y).
     */
    private Realization constructRealization( String componentName,
	    String realizationVersion ) throws DetectorFailedException {

        try {
            // The version string is not split here, so it must be the bare x.y form. Parse
            // failures surface as DetectorFailedException.
            return new Realization( componentName, new Version(realizationVersion));
        } catch (NoSuchRealizationException nsre) {
            throw new DetectorFailedException(nsre.getMessage());
        } catch (InvalidVersionException ive) {
            throw new DetectorFailedException(ive.getMessage());
        }
    }


}
