/*
 * Maps this patch type to its installer and remover classes by fully qualified name. The
 * getInstaller and getRemover overrides pass those names to the inherited overloads that take a
 * name. The constructors only pass their arguments to the superclass.
 */
package com.sun.patchpro.manipulators;

import com.sun.patchpro.host.Host;
import com.sun.patchpro.patch.Patch;
import com.sun.patchpro.security.NoKeystorePresentException;
import com.sun.patchpro.security.NoSigningCertException;
import com.sun.patchpro.security.SignatureValidationUtil;

/**
 * Manipulator for installing the Controller Firmware patches
 * to Sun 6120 arrays in Partner-Pair
 */

public class SunOSRmtT4PPOSImageManipulator extends SunOSRmtFirmwareManipulator {
   
    /**
     * The class is named only by a string, so the compiler does not check that it exists.
     */
    private final String INSTALLER = "com.sun.patchpro.manipulators.SunOSRmtT4PPOSImageInstaller";
    private final String REMOVER = "com.sun.patchpro.manipulators.SunOSRmtT4PPOSImageRemover";

    /**
     * The body is empty; the superclass no-argument constructor runs implicitly.
     */
    public SunOSRmtT4PPOSImageManipulator() throws NoSuchImageException, NoKeystorePresentException, NoSigningCertException
    {
    }

    /**
     * Adds no state; all three arguments go to the superclass.
     */
    public SunOSRmtT4PPOSImageManipulator(Patch patch, Host host,  SignatureValidationUtil svu) throws NoSuchImageException, NoKeystorePresentException, NoSigningCertException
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
