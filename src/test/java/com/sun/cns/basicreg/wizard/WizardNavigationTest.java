package com.sun.cns.basicreg.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.cns.basicreg.common.Profile;

import org.junit.Test;

/**
 * The registration profile gives the wizard its forms in order: Next goes to the following
 * form, Finish on the system form to a confirm form found by its id, and only the forms
 * between the start and the finish form show Previous and Next.
 */
public class WizardNavigationTest {

    @Test
    public void registrationProfileOrder() throws Exception {
        Wizard wizard = new Wizard(Profile.REGISTRATION_PROFILE);

        // Four forms: welcome, assetinfo, and the two confirm forms at indexes 2 and 3.
        assertEquals(4, wizard.getFormCount());
        Form welcome = wizard.getForm(0);
        Form system = wizard.getForm(1);
        assertEquals("welcome", welcome.getId());
        assertTrue(welcome.isStart());
        assertFalse(welcome.isFinish());
        // No next id, so Next follows the form order to index 1.
        assertEquals(null, welcome.getNextIdentifier());

        // Next from the start form is the following form, which offers Finish.
        assertEquals("assetinfo", system.getId());
        assertFalse(system.isStart());
        assertTrue(system.isFinish());
        assertEquals(null, system.getBackIdentifier());
        assertTrue(system.hasWidget(Profile.SYSTEM_SELECT_WIDGET_ID));

        // Finish goes to the confirm forms by id; they show only Done.
        int umConfirm = wizard.getFormIndex(Profile.UM_CONFIRM_FORM_ID);
        int swupConfirm = wizard.getFormIndex(Profile.SWUP_CONFIRM_FORM_ID);
        assertEquals(2, umConfirm);
        assertEquals(3, swupConfirm);
        // Not a navigator: the confirm form shows neither Previous nor Next.
        assertFalse(wizard.getForm(umConfirm).isNavigator());
        assertTrue(wizard.getForm(umConfirm).isConfirm());
        // An unknown id gives -1, not an exception.
        assertEquals(-1, wizard.getFormIndex("nosuchform"));
    }
}
