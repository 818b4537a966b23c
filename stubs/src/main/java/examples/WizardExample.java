// Example only, not product code: opens the registration wizard of a profile (by default
// Profile.REGISTRATION_PROFILE, wizards/profile.xml: the panels Welcome and System, then a
// confirm form) in a WizardDialog through WizardFrame. Next, Previous, Finish and Done move
// through it; the dialog logs each move.
package examples;

import com.sun.cns.basicreg.common.Profile;
import com.sun.cns.basicreg.wizard.swing.WizardFrame;

import javax.swing.SwingUtilities;

/**
 * Usage: WizardExample [PROFILE], PROFILE a profile resource such as wizards/profileSubscription1.xml.
 */
public class WizardExample {
    public static void main(String[] args) throws Exception {
        final WizardFrame wizardFrame = new WizardFrame(args.length > 0 ? args[0] : Profile.REGISTRATION_PROFILE);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                wizardFrame.start();
            }
        });
    }
}
