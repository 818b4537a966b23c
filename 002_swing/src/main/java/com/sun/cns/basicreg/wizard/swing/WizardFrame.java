package com.sun.cns.basicreg.wizard.swing;

import com.sun.cns.basicreg.common.Profile;
import com.sun.cns.basicreg.wizard.Wizard;

import java.io.IOException;

/**
 * Runs the wizard of a profile in one WizardDialog, with a WizardPanel for each form, and
 * tells whether the profile is one of the Solaris registrations, which show the Solaris
 * branding.
 */
public class WizardFrame {

    private String profile;
    private Wizard wizard;
    private WizardDialog wizardDialog;

    /**
     * Reads the wizard of the profile.
     *
     * @param profile a profile name, such as Profile.REGISTRATION_PROFILE
     * @exception IOException the profile cannot be read
     */
    public WizardFrame(String profile) throws IOException {
        this.profile = profile;
        this.wizard = new Wizard(profile);
    }

    public boolean isRunModeSolarisRegistration() {
        return Profile.SOLARIS_REG_PROFILE.equals(profile);
    }

    public boolean isRunModeSolarisU1Registration() {
        return Profile.SOLARISU1_REG_PROFILE.equals(profile);
    }

    /**
     * Builds the dialog and shows the first form.
     */
    public void start() {
        // One panel is built per form in profile order, so a panel's index equals its form's index
        // in the wizard.
        WizardPanel[] wizardPanels = new WizardPanel[wizard.getFormCount()];
        for (int i = 0; i < wizardPanels.length; i++) {
            wizardPanels[i] = new WizardPanel(wizard, wizard.getForm(i));
        }
        wizardDialog = new WizardDialog(null, false, this, wizard);
        wizardDialog.buildMe(wizardPanels);
        // The wizard always opens at index 0, the first form in the profile, whichever form has
        // start set.
        showIndexedWizardDialog(0);
    }

    /**
     * Shows the form of the given index.
     */
    public void showIndexedWizardDialog(int index) {
        // The panel is switched before the dialog is shown, so the dialog never appears with an
        // old form. setVisible runs only the first time.
        wizardDialog.showPanel(index);
        if (!wizardDialog.isVisible()) {
            wizardDialog.setVisible(true);
        }
    }

    /**
     * Closes the dialog once the wizard has ended.
     */
    public void wizardCompleted() {
        // Releases the dialog's window and its resources.
        wizardDialog.dispose();
    }
}
