package com.sun.patchpro.manipulators;

/**
 * Base for the objects that reboot a host or device after patches have been installed on it.
 */
public abstract class Rebooter {

    /**
     * Reboot the target if the installed images require it.
     */
    public abstract void boot();
}
