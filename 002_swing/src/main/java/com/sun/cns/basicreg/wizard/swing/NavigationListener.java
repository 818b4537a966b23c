package com.sun.cns.basicreg.wizard.swing;

/**
 * Asked by the wizard dialog before it moves away from the shown form.
 */
public interface NavigationListener {

    /**
     * Tells whether the dialog may go the given way.
     *
     * @param whichWay 0 for previous, 1 for next, 2 for exit, 3 for finish
     * @return true to let the dialog go
     */
    boolean isNavigationAllowed(int whichWay);
}
