package com.sun.patchpro.manipulators;

import com.sun.patchpro.host.Host;
import com.sun.patchpro.patch.Patch;
import com.sun.patchpro.security.NoKeystorePresentException;
import com.sun.patchpro.security.NoSigningCertException;
import com.sun.patchpro.security.SignatureValidationUtil;

/**
 * Chooses the installer and remover classes by name for 6120 controller OS image patches.
 */
public class SunOSRmtT4OSImageManipulator extends SunOSRmtFirmwareManipulator {

    /**
     * Class names are resolved when requested, so they must match the fully qualified installer
     * and remover classes.
     */
    private final String INSTALLER =
            "com.sun.patchpro.manipulators.SunOSRmtT4OSImageInstaller";
    private final String REMOVER =
            "com.sun.patchpro.manipulators.SunOSRmtT4OSImageRemover";

    public SunOSRmtT4OSImageManipulator() throws
            NoSuchImageException,
            NoKeystorePresentException,
            NoSigningCertException {
    }

    /**
     * Constructor.
     *
     * @param patch     the patch object
     * @param host      the host object
     * @param validator the signature validator
     */

    public SunOSRmtT4OSImageManipulator(Patch patch,
            Host host,
            SignatureValidationUtil validator)
            throws NoSuchImageException,
            NoKeystorePresentException,
            NoSigningCertException {
        super(patch, host, validator);
    }

    /**
     * Returns the SunOSRmt installer for a firmware patch.
     */
    public Installable getInstaller() throws InstallFailedException {
        return getInstaller(INSTALLER);
    }

    /**
     * Returns a T4 board remover.
     */
    public Removable getRemover() throws RemoveFailedException {
        return getRemover(REMOVER);
    }
}
