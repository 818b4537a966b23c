package com.sun.patchpro.analysis;

import com.sun.patchpro.host.NoSuchRealizationException;
import com.sun.patchpro.host.RestrictedHost;

import java.util.Enumeration;

/**
 * A detector that decides which of its realizations are present on a host.
 */
public interface RealizationDetector {

    /**
     * Unlike InteractiveDetector, it works from a RestrictedHost view and returns nothing for the
     * user to answer.
     */
    public void analyze(RestrictedHost host) throws DetectorFailedException;

    public Enumeration getRealizations();

    public Enumeration getRequiredRealizations() throws NoSuchRealizationException;

    public boolean hasRealizationDependency();

    public String getMessage();
}
