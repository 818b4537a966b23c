package com.sun.patchpro.analysis;

import com.sun.patchpro.host.Host;
import com.sun.patchpro.host.NoSuchRealizationException;
import com.sun.patchpro.util.InteractionSet;

import java.util.Enumeration;

/**
 * A detector that asks the user questions, as an InteractionSet, to decide which realizations
 * are present on a host.
 */
public interface InteractiveDetector {

    /**
     * Returns the questions to ask the user for this host; NoninteractiveException means there are
     * none to ask.
     */
    public InteractionSet analyze(Host host)
        throws NoninteractiveException, DetectorFailedException;

    public InteractionSet getInteractionSet();

    public void setInteractionSet(InteractionSet set) throws DetectorFailedException;

    public Enumeration getRealizations();

    /**
     * Throws NoSuchRealizationException when a required realization cannot be resolved.
     */
    public Enumeration getRequiredRealizations() throws NoSuchRealizationException;

    public boolean hasRealizationDependency();

    public String getMessage();
}
