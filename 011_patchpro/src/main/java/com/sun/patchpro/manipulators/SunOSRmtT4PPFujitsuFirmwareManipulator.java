/*
 * Ties a patch and a host to one installer class and one remover class, named as fully qualified
 * strings. getInstaller and getRemover pass those names to the inherited overloads that take a
 * class name, so this class adds no behaviour of its own.
 */
package com.sun.patchpro.manipulators;

import com.sun.patchpro.host.Host;
import com.sun.patchpro.patch.Patch;
import com.sun.patchpro.security.NoKeystorePresentException;
import com.sun.patchpro.security.NoSigningCertException;
import com.sun.patchpro.security.SignatureValidationUtil;

/**
 * Manipulator for installing the Fujitsu Drive Upgrade patch
 * to Sun 6120 arrays in Partner-Pair
 */

public class SunOSRmtT4PPFujitsuFirmwareManipulator extends SunOSRmtFirmwareManipulator {
   
    /**
     * Only the string is checked here, so a misspelled class name shows up at run time, not at
     * compile time.
     */
    private final String INSTALLER = "com.sun.patchpro.manipulators.SunOSRmtT4PPFujitsuFirmwareInstaller";
    private final String REMOVER = "com.sun.patchpro.manipulators.SunOSRmtT4PPFujitsuFirmwareRemover";

    /**
     * The body is empty; any setup comes from the superclass no-argument constructor, which is
     * called implicitly.
     */
    public SunOSRmtT4PPFujitsuFirmwareManipulator() throws NoSuchImageException, NoKeystorePresentException, NoSigningCertException
    {
    }

    /**
     * Patch, host and signature validator go straight to the superclass, and this class keeps no
     * other state.
     */
    public SunOSRmtT4PPFujitsuFirmwareManipulator(Patch patch, Host host,  SignatureValidationUtil svu) throws NoSuchImageException, NoKeystorePresentException, NoSigningCertException
    {
        super(patch, host, svu);
    }

    public Installable getInstaller() throws InstallFailedException
    {
        return getInstaller(INSTALLER);
    }

    public Removable getRemover() throws RemoveFailedException
    {
        return getRemover(REMOVER);
    }

}
