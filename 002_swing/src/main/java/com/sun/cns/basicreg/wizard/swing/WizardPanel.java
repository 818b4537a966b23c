package com.sun.cns.basicreg.wizard.swing;

import com.sun.cns.basicreg.common.Profile;
import com.sun.cns.basicreg.wizard.Form;
import com.sun.cns.basicreg.wizard.Wizard;
import com.sun.cns.basicreg.wizard.util.I18N;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;

/**
 * Shows one form of a wizard: its title, its text and, on the form that holds the
 * system select widget, the choice between managing the system remotely or locally.
 */
public class WizardPanel extends JPanel implements NavigationListener {

    private Wizard wizard;
    private Form form;
    private JRadioButton remoteButton;
    private JRadioButton localButton;

    public WizardPanel(Wizard wizard, Form form) {
        this.wizard = wizard;
        this.form = form;

        // Leaves a 12-pixel gap between title, text and choice, and a 12-pixel empty border all
        // round.
        setLayout(new BorderLayout(0, 12));
        setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));

        JLabel titleLabel = new JLabel(form.getTitle());
        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD, 16f));
        add(titleLabel, BorderLayout.NORTH);

        JTextArea textArea = new JTextArea(form.getText(), 10, 40);
        textArea.setEditable(false);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        textArea.setOpaque(false);
        // The title serves as the accessible name, because the text area has no label of its own.
        textArea.getAccessibleContext().setAccessibleName(form.getTitle());
        add(textArea, BorderLayout.CENTER);

        // The choice is built only on a form holding the system select widget. Elsewhere both
        // buttons stay null, which setInitialFocus and isRemoteLocalChoiceRemote check for.
        if (isRemoteLocalChoiceForm()) {
            JPanel choicePanel = new JPanel();
            choicePanel.setLayout(new BoxLayout(choicePanel, BoxLayout.Y_AXIS));
            // Remote starts selected. The group keeps exactly one of the two buttons selected
            // after that.
            remoteButton = new JRadioButton(I18N.getString("remote.choice"), true);
            localButton = new JRadioButton(I18N.getString("local.choice"));
            ButtonGroup group = new ButtonGroup();
            group.add(remoteButton);
            group.add(localButton);
            choicePanel.add(remoteButton);
            // Puts a 6-pixel gap between the two choices.
            choicePanel.add(Box.createVerticalStrut(6));
            choicePanel.add(localButton);
            add(choicePanel, BorderLayout.SOUTH);
        }
    }

    public Form getForm() {
        return form;
    }

    /**
     * Gives the focus to the choice, if the form has one.
     */
    public void setInitialFocus() {
        // On forms without the choice, the focus stays where the dialog puts it.
        if (remoteButton != null) {
            remoteButton.requestFocusInWindow();
        }
    }

    /**
     * Lets every move go, except that an exit must be confirmed.
     */
    public boolean isNavigationAllowed(int whichWay) {
        // 2 means exit, as NavigationListener defines. Previous, next and finish always pass.
        if (whichWay == 2) {
            // This blocks until the user answers. Closing the question without answering counts as
            // no.
            return exitConfirmation(this);
        }
        return true;
    }

    /**
     * Asks whether to leave the wizard.
     *
     * @param parent the component the question is shown over
     * @return true if the user answers yes
     */
    public static boolean exitConfirmation(Component parent) {
        int answer = JOptionPane.showConfirmDialog(parent, I18N.getString("exit.confirm.message"),
            I18N.getString("exit.confirm.title"), JOptionPane.YES_NO_OPTION);
        return answer == JOptionPane.YES_OPTION;
    }

    /**
     * True for the local registration form, which finishes at the Update Manager confirm form.
     */
    public boolean isLocalRegistrationForm() {
        return Profile.LOCAL_FORM_ID.equals(form.getId());
    }

    /**
     * True for the Solaris updates form, which registers the system only and finishes at the
     * Update Manager confirm form.
     */
    public boolean isSolarisOnlyRegistrationForm() {
        return Profile.SOLARIS_UPDATES_FORM_ID.equals(form.getId());
    }

    /**
     * True for the form that asks whether the system is managed remotely or locally.
     */
    public boolean isRemoteLocalChoiceForm() {
        return form.hasWidget(Profile.SYSTEM_SELECT_WIDGET_ID);
    }

    /**
     * True if remote management is chosen.
     */
    public boolean isRemoteLocalChoiceRemote() {
        // Returns false both when local is chosen and on forms that have no choice.
        return remoteButton != null && remoteButton.isSelected();
    }

    public int getUMConfirmFormIndex() {
        // Returns -1 when the profile has no such form; the same holds for
        // getSWUPConfirmFormIndex.
        return wizard.getFormIndex(Profile.UM_CONFIRM_FORM_ID);
    }

    public int getSWUPConfirmFormIndex() {
        return wizard.getFormIndex(Profile.SWUP_CONFIRM_FORM_ID);
    }
}
