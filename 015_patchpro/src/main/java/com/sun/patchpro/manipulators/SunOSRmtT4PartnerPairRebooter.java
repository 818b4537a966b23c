package com.sun.patchpro.manipulators;

/**
 * Rebooter for a 6120 partner pair.  No reboot actions are taken.
 */

public class SunOSRmtT4PartnerPairRebooter
    extends Rebooter
    {

    /**
     * Empty on purpose: this rebooter never touches the partner pair.
     */
    public void boot()
		{
		}

    } // End class SunOSRmtT4PartnerPairRebooter
