/*
 * Supplies the installer and remover for remote DSP OS image patches by passing fixed class names
 * to the lookups inherited from SunOSRmtFirmwareManipulator; nothing else is overridden here.
 */
package com.sun.patchpro.manipulators;

import com.sun.patchpro.host.Host;
import com.sun.patchpro.patch.Patch;
import com.sun.patchpro.security.NoKeystorePresentException;
import com.sun.patchpro.security.NoSigningCertException;
import com.sun.patchpro.security.SignatureValidationUtil;

/*
 * This class is the manipulator for remote DSP OS image patches
 */
public class SunOSRmtDSPOSImageManipulator extends SunOSRmtFirmwareManipulator {
	/**
	 * These fully qualified names are the only link to the installer and remover classes, so they
	 * must match those classes exactly.
	 */
	private final String INSTALLER = "com.sun.patchpro.manipulators.SunOSRmtDSPOSImageInstaller";
	private final String REMOVER = "com.sun.patchpro.manipulators.SunOSRmtDSPOSImageRemover";

	public SunOSRmtDSPOSImageManipulator() throws NoSuchImageException,NoKeystorePresentException,NoSigningCertException {	}
    public SunOSRmtDSPOSImageManipulator(Patch p, Host h, SignatureValidationUtil validator)
      	throws NoSuchImageException, NoKeystorePresentException, NoSigningCertException {
		super(p, h, validator);
    }
    public Installable getInstaller() throws InstallFailedException {
		return getInstaller(INSTALLER);
	}
	public Removable getRemover() throws RemoveFailedException {
		return getRemover(REMOVER);
	}
}
