package com.sun.cns.basicreg.wizard.swing;

import com.sun.cns.basicreg.wizard.Form;
import com.sun.cns.basicreg.wizard.Wizard;
import com.sun.cns.basicreg.wizard.util.I18N;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JSeparator;

public class WizardDialog extends JDialog implements NavigationProvider {

	private static final String PREVIOUS_BTN_LBL = I18N.getString("previous.btn");
	private static final String NEXT_BTN_LBL = I18N.getString("next.btn");
	private static final String EXIT_BTN_LBL = I18N.getString("exit.btn");
	private static final String DONE_BTN_LBL = I18N.getString("close.btn");
	private static final String FINISH_BTN_LBL = I18N.getString("finish.btn");

	private Wizard wizard;
	private WizardFrame ownerWizardFrame;

	private WizardPanel[] wizardPanels;
	private int currentlyShowingIndex;

	private NavigationListener navigationListener;

	/**
	 * The navigation buttons for P, N, F, C
	 */
	private JButton previousButton;
	private JButton nextButton;
	private JButton finishButton;
	private JButton doneButton;
	private JButton exitButton;

	/**
	 * the panel for the sequenced forms display
	 */
	JPanel cardPanel;
	CardLayout cardLayout;

	/**
	 * the prefix for naming each form
	 */
	private static final String WP = "wp";

	/**
	 * java logger
	 */
	private static final Logger LOG = Logger.getLogger(WizardDialog.class.getName());

	// constructor
	public WizardDialog (Frame parentFrame, boolean isModal, WizardFrame ownerWizardFrame, Wizard wizard) {
		//
		//  the dialog gets no parent frame
		//
		super((Frame) null, wizard.getTitle(), isModal);
		//
		//	set the wizard
		//  
		this.wizard = wizard;
		//
		//	save the owning frame
		//
		this.ownerWizardFrame = ownerWizardFrame;
		//
		//	a11y support
		//
		getAccessibleContext().setAccessibleDescription(wizard.getTitle());
	}

	public void buildMe(WizardPanel[] wizardPanels) {

		this.wizardPanels = wizardPanels;

		//
		//	build the content panes
		//
		getContentPane().setLayout(new BorderLayout(5, 0));

		Icon brandingIcon = I18N.getIcon("update.branding.gif");		
		// Both Solaris run modes use the Solaris branding, while every other mode keeps the update
		// branding.
		if (ownerWizardFrame.isRunModeSolarisRegistration()) {
			brandingIcon = I18N.getIcon("solaris.branding.gif");			
		} else if (ownerWizardFrame.isRunModeSolarisU1Registration()) {
			brandingIcon = I18N.getIcon("solaris.branding.gif");
		}
		// The cast assumes I18N returns an ImageIcon. ImageCanvas reads its image and size
		// straight away, so a missing icon fails here.
		ImageCanvas imageCanvas = new ImageCanvas(this, (ImageIcon) brandingIcon);
		imageCanvas.getAccessibleContext().setAccessibleName("Brand Icon");
		imageCanvas.getAccessibleContext().setAccessibleDescription("Brand Icon");

		getContentPane().add(imageCanvas, BorderLayout.WEST);

		//
		//	build the right panel -- holds the currently showing form
		//
		JPanel rightPanel = new JPanel();
		rightPanel.setLayout(new BorderLayout());


		//
		//	add the forms to the card panel
		//
		cardPanel = new JPanel();
		cardLayout = new CardLayout();
		cardPanel.setLayout(cardLayout);
		for (int i = 0; i < wizardPanels.length; i++) {
			// Each card is named with the prefix plus its array index, for example "wp3" for index
			// 3. showPanel relies on this same naming to find the card.
			cardPanel.add(wizardPanels[i], WP + i);
		}

		rightPanel.add(cardPanel, BorderLayout.CENTER);

		// add right panel to the content pane
		getContentPane().add(rightPanel, BorderLayout.CENTER);

		//	add the navigation buttons to the content content
		int buttonIndent = 100;
		// The buttons are indented by the branding width so they line up with the form text, for
		// example 120 pixels for a 120 pixel wide icon. The value 100 is used only if there is no
		// icon.
		if (brandingIcon != null)
			buttonIndent = brandingIcon.getIconWidth();
		JPanel buttonPanel = this.buildButtonPanel(buttonIndent);	
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);


		//	we pack first
		pack();

		Dimension screenDimension = getToolkit().getScreenSize();

		// Solaris registration mode fills the whole screen. Other modes are centered, for example
		// a 600 pixel wide dialog on a 1280 pixel screen sits at x = 340.
		if (ownerWizardFrame.isRunModeSolarisRegistration()) {
			//
			//  fill the full screen size
			//
			setSize(screenDimension);
		} else {
			//  center the dialog in the screen
			Rectangle boundsRectangle = getBounds();
			setLocation((screenDimension.width - boundsRectangle.width)/2, (screenDimension.height - boundsRectangle.height)/2);
		}
	}

	public void showPanel(int index) {
		//
		//	redo the button panel based on panel
		//

		redoButtonPanel(wizardPanels[index].getForm());


		// The shown panel becomes the listener consulted before any navigation. This must be set
		// before a button can act, or okByNavigationListener refuses every move.
		this.navigationListener = this.wizardPanels[index];
		this.cardLayout.show(this.cardPanel, WP + index);	

		wizardPanels[index].setInitialFocus();

		//
		//	new panel current index
		//

		currentlyShowingIndex = index;	
	}

	/**
	 * Utility method to build the common button panel
	 *
	 * @param leftSpacing the number of pixels to leave to the left
	 */
	private JPanel buildButtonPanel(int leftSpacing) {

		JPanel returnPanel = new JPanel();
		returnPanel.setLayout(new BoxLayout(returnPanel, BoxLayout.Y_AXIS));

		// add a separator between the form and the buttons
		JSeparator separator = new JSeparator();
		separator.setAlignmentX(0.0f);
		returnPanel.add(separator);

		// vertical offset between main panel and buttons
		returnPanel.add(Box.createVerticalStrut(12));		

		//
		//	build the button panel
		//
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));

		//
		//	indent the buttons to line up with the text
		//
		buttonPanel.add(Box.createHorizontalStrut(leftSpacing));

		//
		//	previous button
		//
		previousButton = new JButton(PREVIOUS_BTN_LBL);
		previousButton.addActionListener(new PreviousButtonActionListener());
		previousButton.setAlignmentY(Component.CENTER_ALIGNMENT);
		previousButton.getAccessibleContext().setAccessibleName(PREVIOUS_BTN_LBL);
		previousButton.getAccessibleContext().setAccessibleDescription("Click this button to the previous page");

		previousButton.setMnemonic(KeyEvent.VK_P);
		buttonPanel.add(previousButton);


		buttonPanel.add(Box.createHorizontalStrut(10));

		//
		//	next button
		//
		nextButton = new JButton(NEXT_BTN_LBL);
		nextButton.addActionListener(new NextButtonActionListener());
		nextButton.setAlignmentY(Component.CENTER_ALIGNMENT);

		nextButton.getAccessibleContext().setAccessibleName(NEXT_BTN_LBL);
		nextButton.getAccessibleContext().setAccessibleDescription("Click this button to the next page");

		nextButton.setMnemonic(KeyEvent.VK_N);
		buttonPanel.add(nextButton);

		buttonPanel.add(Box.createHorizontalGlue());

		//
		//	finish button
		//
		finishButton = new JButton(FINISH_BTN_LBL);
		finishButton.addActionListener(new FinishButtonActionListener());
		finishButton.setAlignmentY(Component.CENTER_ALIGNMENT);

		finishButton.getAccessibleContext().setAccessibleName(FINISH_BTN_LBL);
		finishButton.getAccessibleContext().setAccessibleDescription("Click this button to finish");

		finishButton.setMnemonic(KeyEvent.VK_F);
		buttonPanel.add(finishButton);

		buttonPanel.add(Box.createHorizontalGlue());

		//
		//	done button - closes the wizard from the confirm dialog
		//
		doneButton = new JButton(DONE_BTN_LBL);
		doneButton.addActionListener(new DoneButtonActionListener());
		doneButton.setAlignmentY(Component.CENTER_ALIGNMENT);

		doneButton.getAccessibleContext().setAccessibleName(DONE_BTN_LBL);
		doneButton.getAccessibleContext().setAccessibleDescription(DONE_BTN_LBL);

		doneButton.setMnemonic(KeyEvent.VK_C);
		buttonPanel.add(doneButton);

		buttonPanel.add(Box.createHorizontalGlue());

		//
		//	close button
		//
		exitButton = new JButton(EXIT_BTN_LBL);
		exitButton.addActionListener(new ExitButtonActionListener());
		exitButton.setAlignmentY(Component.CENTER_ALIGNMENT);

		exitButton.getAccessibleContext().setAccessibleName(EXIT_BTN_LBL);
		exitButton.getAccessibleContext().setAccessibleDescription(EXIT_BTN_LBL);

		exitButton.setMnemonic(KeyEvent.VK_E);
		buttonPanel.add(exitButton);

		// keep some space right of the close button
		buttonPanel.add(Box.createHorizontalStrut(12));				
		// This vertical strut keeps the row at button height even when every button is hidden.
		buttonPanel.add(Box.createVerticalStrut(exitButton.getPreferredSize().height));

		// align them all
		buttonPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

		returnPanel.add(buttonPanel);

		// bottom offset between buttons and frame	
		returnPanel.add(Box.createVerticalStrut(12));								

		return returnPanel;
	}

	/**
	 * Shows or hides the navigation buttons according to the form
	 */
	private void redoButtonPanel(Form form) {
		// Non-navigator forms show no navigation at all. Only a confirm form gets the Done button,
		// which is then the single way out besides closing the window.
		if (!form.isNavigator()) {
			this.previousButton.setVisible(false);
			this.nextButton.setVisible(false);
			this.finishButton.setVisible(false);
			this.exitButton.setVisible(false);
			this.doneButton.setVisible(form.isConfirm());
		} else {
			// Previous is hidden on the start form and Next on the finish form, where Finish
			// replaces it.
			this.previousButton.setVisible(!form.isStart());
			this.nextButton.setVisible(!form.isFinish());
			this.finishButton.setVisible(form.isFinish());
			this.exitButton.setVisible(true);
			this.doneButton.setVisible(false);
		}
	}

	/**
	 * Asks for exit confirmation when the window is closing
	 */
	protected void processWindowEvent(WindowEvent windowEvent) {
		// Closing the window is intercepted and not passed to the superclass, so the dialog only
		// goes away through closeWizard after the user confirms.
		if (windowEvent.getID() == WindowEvent.WINDOW_CLOSING) {
			if (WizardPanel.exitConfirmation(this)) {
				this.closeWizard();
			}
		} else {
			super.processWindowEvent(windowEvent);
		}
	}

	public void refreshMe() { 
		this.validate();
		this.repaint();
	}

	private boolean okByNavigationListener(int whichWay) {
		// Without a listener every navigation is refused and logged, rather than moving with no
		// panel's consent.
		if (this.navigationListener == null) {
			LOG.severe("ERROR - no navigation listener");
			return false;
		}
		return this.navigationListener.isNavigationAllowed(whichWay);
	}

	/**
	 * 
	 * @param index the numeric index into forms
	 */
	public void navigateToIndex(int index) {
		LOG.info("navigate to dialog at index: " + index);

		//
		//	switch to wizard 
		//
		this.ownerWizardFrame.showIndexedWizardDialog(index);
	}

	/**
	 * Sets the listener that is asked before each navigation
	 *
	 * @param navigationListener the listener to ask for navigation
	 */
	public void setNavigationListener(NavigationListener navigationListener) {
		LOG.finest("set navigation listener");
		this.navigationListener = navigationListener;
	}

	/**
	 * calls back to owner frame
	 */
	public void closeWizard() {
		LOG.info("  ^^^^  CLOSING WIZARD");
		this.ownerWizardFrame.wizardCompleted();
	}

	/*
	 * class to display the icon
	 */
	static class ImageCanvas extends Canvas {
		private Image image;
		private final WizardDialog dialog;

		/*
		 * constructor
		 *
		 * @param imageIcon the icon to display
		 */
		ImageCanvas (WizardDialog dialog, ImageIcon imageIcon) {
			//
			//	set the master dialog reference
			//
			this.dialog = dialog;
			//
			//	calculate the display behavior
			//
			image = imageIcon.getImage();
			// The canvas starts at the icon's size. paint then scales the image to whatever size
			// the layout gives it.
			setBounds (0, 0, imageIcon.getIconWidth(), imageIcon.getIconHeight());
		}

		/* 
		 * (non-Javadoc)
		 *
		 * @see java.awt.Component#paint(java.awt.Graphics)
		 */
		public void paint (Graphics graphics) {
			LOG.finest("ImageCanvas size: " + getSize().width + ", " + getSize().height);
			if (image != null) {
				graphics.drawImage(image, 0, 0, getSize().width, getSize().height, this);
			} else {
				// With no image, only blank text is drawn.
				graphics.drawString("        ", 0, 0);
			}
		}
	}

	class FinishButtonActionListener implements ActionListener {

		/*
		 * (non-Javadoc)
		 *
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		public void actionPerformed(ActionEvent actionEvent) {

			LOG.info("  ++++  FINISH BUTTON");

			// Code 3 asks the current navigation listener whether finishing is allowed. The other
			// buttons pass 0 (previous), 1 (next) and 2 (exit) through the same check.
			if (okByNavigationListener(3)) {				

				//
				//	a finish is not unconditional from all panels, some forms go on to a confirm form
				//
				WizardPanel thisWizardPanel = WizardDialog.this.wizardPanels[WizardDialog.this.currentlyShowingIndex];
				// Finish on a registration or choice form does not close the wizard. It jumps to a
				// confirm form, found by index through the panel itself; only other forms close
				// here.
				if (thisWizardPanel.isLocalRegistrationForm()) {					
					navigateToIndex(thisWizardPanel.getUMConfirmFormIndex());
				} else if (thisWizardPanel.isSolarisOnlyRegistrationForm()) {
					navigateToIndex(thisWizardPanel.getUMConfirmFormIndex());					
				} else if (thisWizardPanel.isRemoteLocalChoiceForm()) {				
					//
					//	this is a remote vs. local choice panel, the finish goes to the matching confirm form
					//
					if (thisWizardPanel.isRemoteLocalChoiceRemote()) {
						navigateToIndex(thisWizardPanel.getSWUPConfirmFormIndex());	
					} else {
						navigateToIndex(thisWizardPanel.getUMConfirmFormIndex());	
					}

				} else {
					closeWizard();
				}
			}
		}
	}

	class DoneButtonActionListener implements ActionListener {
		/*
		 * (non-Javadoc)
		 *
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		public void actionPerformed (ActionEvent actionEvent) {
			LOG.info("  ++++  DONE BUTTON on confirm dialog");
			closeWizard();
		}
	}

	class ExitButtonActionListener implements ActionListener {
		/*
		 * (non-Javadoc)
		 *
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		public void actionPerformed (ActionEvent actionEvent) {

			LOG.info("  ++++  CANCEL BUTTON");

			if (okByNavigationListener(2)) {
				closeWizard();
			}
		}
	}

	class NextButtonActionListener implements ActionListener {
		/*
		 * (non-Javadoc)
		 *
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		public void actionPerformed (ActionEvent actionEvent) {

			LOG.info("go to next dialog");

			if (okByNavigationListener(1)) {

				//
				//	if there is a "next" identifier, jump there, else, go to next index
				//
				Form panelForm = WizardDialog.this.wizardPanels[WizardDialog.this.currentlyShowingIndex].getForm();

				String nextIdentifier = panelForm.getNextIdentifier();

				if (nextIdentifier != null) {

					// This reserved next identifier means leave rather than move. It asks for exit
					// confirmation and returns either way, so no index lookup happens for it.
					if (nextIdentifier.equals("$FID:DO_EXIT")) {
						if (WizardPanel.exitConfirmation(WizardDialog.this)) {
							closeWizard();
						}
						return;
					}
				}

				int newIndex;
				if (nextIdentifier != null) {
					// A named next form wins over the sequence. The index comes from the wizard,
					// so it must match the position of the same form in wizardPanels for the card
					// names to line up.
					newIndex = WizardDialog.this.wizard.getFormIndex(nextIdentifier);
				} else {
					// With no next identifier the panels are taken as an ordered sequence. The
					// form showing Next is expected not to be the last, since redoButtonPanel
					// hides Next on finish forms.
					newIndex = WizardDialog.this.currentlyShowingIndex + 1;
				}

				//
				//	proceed to the new dialog
				//
				navigateToIndex(newIndex);
			}
		}
	}

	class PreviousButtonActionListener implements ActionListener {
		/*
		 * (non-Javadoc)
		 *
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		public void actionPerformed (ActionEvent actionEvent) {

			LOG.info("go to previous dialog");

			if (okByNavigationListener(0)) {

				//
				//	if there is a back identifier, jump there, else, go to current-1 index
				//
				Form panelForm = WizardDialog.this.wizardPanels[WizardDialog.this.currentlyShowingIndex].getForm();

				String backIdentifier = panelForm.getBackIdentifier();

				int newIndex;
				if (backIdentifier != null) {
					newIndex = WizardDialog.this.wizard.getFormIndex(backIdentifier);
				} else {
					// With no back identifier the previous index is used. Previous is hidden on
					// start forms, which keeps this from going below zero through the button.
					newIndex = WizardDialog.this.currentlyShowingIndex - 1;
				}

				//
				//	proceed to the new dialog
				//
				navigateToIndex(newIndex);
			}
		}
	}
}
