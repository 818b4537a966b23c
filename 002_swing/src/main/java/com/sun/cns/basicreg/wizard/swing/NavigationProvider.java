package com.sun.cns.basicreg.wizard.swing;

/**
 * Moves a wizard between its forms and closes it.
 */
public interface NavigationProvider {

    /**
     * Shows the form of the given index.
     */
    void navigateToIndex(int index);

    /**
     * Sets the listener asked before each move.
     */
    void setNavigationListener(NavigationListener navigationListener);

    /**
     * Ends the wizard.
     */
    void closeWizard();
}
