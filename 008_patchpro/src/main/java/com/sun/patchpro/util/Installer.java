package com.sun.patchpro.util;

import com.sun.patchpro.model.Installable;

/**
 * Provides a standard interface to allow Installable objects to be installed.
 *
 *
 */
public interface Installer
{
    /**
     * Standard "install this" method.
     *
     * @param it The Installable that is to be installed.
     * @param issuer Object serving as the basis for access control.
     * Generally, the Initiator, provate key, pub key,etc.
     * @param authentication Object containing any authentication information
     * necessary to assure the issuer has permission to install this Installable.
     * @exception InstallFailedException
     */
    public void install(Installable it, Object issuer, Object authentication)
        throws InstallFailedException;

    /**
     * Reports progress of the insalliation.
     * 
     * @return Percentage: % installed
     */
    public Percentage installProgress();
}
