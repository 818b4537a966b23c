/*
 * Right-hand part of a VOptionPane: a header row holding a title label and, while the info pane is
 * hidden, a 24x24 button that brings it back, above an empty panel that callers fill as the
 * content area. The owning pane drives it through toggleInfo and setShowHeader. The header is an
 * inner panel that draws a line under itself, starting further right while the button is shown.
 * The preferred size is fixed at 440x440.
 */
package com.sun.patchpro.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class VOptionPaneContent extends JPanel {

    // Components for this panel
    protected JPanel  emptyPanel		   = null;
    protected JLabel  titleLabel = null;
    protected JPanel  buttonPanel  = null;
    protected JButton infoButton   	   = null;
    protected VOptionPane  optionPane	   = null;
    
    /**
     * Used as a load-once flag, so the icon is shared by all instances.
     */
    protected static Class     imageClass	   = null;
    protected static ImageIcon controlIcon = null;
    
    protected underLinePanel headerControl = null;
    protected boolean        showHeader    = true;

    // Other useful information
    protected  final Dimension prefSize = new Dimension(440,440);

    public VOptionPaneContent(VOptionPane help) {
    	optionPane = help;

    	try {
    		if (imageClass == null) {
    			imageClass  = VOptionPaneContent.class;
                      // The path is relative, so ImageIcon resolves it as a file against the
                      // working directory.
                      controlIcon = new ImageIcon("images/Help24.gif");
    		}
    	} catch (Exception e) {
    	}

    	setLayout(new BorderLayout());
    	headerControl = new underLinePanel(this);
    	headerControl.setLayout(new BorderLayout());
    	headerControl.setBorder(new EmptyBorder(2,2,1,2));
    	infoButton = new JButton(controlIcon);
    	Dimension size = new Dimension(24,24);
    	infoButton.setMinimumSize(size);
    	infoButton.setPreferredSize(size);
    	infoButton.setMaximumSize(size);
    	// Clicking asks the owner to show the info pane again; any exception is swallowed.
    	infoButton.addActionListener(new ActionListener() {
    		public void actionPerformed(ActionEvent e) {
    			try {
    				optionPane.toggleInfoPane(true);
    			} catch (Exception ioe) {
    			}
    		}
    	});

    	infoButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

    	titleLabel = new JLabel();
    	titleLabel.setBorder(new EmptyBorder(3,4,4,4));
    	buttonPanel = new JPanel();
    	buttonPanel.setLayout(new BorderLayout());
    	// The title sits on the east side, leaving the west slot for the info button that
    	// toggleInfo adds.
    	buttonPanel.add(titleLabel, BorderLayout.EAST);

    	headerControl.add(buttonPanel, BorderLayout.WEST);

    	add(headerControl, BorderLayout.NORTH);

    	emptyPanel = new JPanel();
    	emptyPanel.setBorder(new EmptyBorder(5,5, 5,5));
    	add(emptyPanel, BorderLayout.CENTER);

    	validate();
    	repaint();
    }

    /**
     * Hiding removes the title label together with the header, and showing puts both back.
     */
    public void setShowHeader(boolean isVisible) {
    	showHeader = isVisible;

    	headerControl.invalidate();

    	if (!isVisible) {

    		remove(headerControl);
    		buttonPanel.remove(titleLabel);

    	} else {

    		buttonPanel.add(titleLabel, BorderLayout.EAST);
    		add(headerControl, BorderLayout.NORTH);
    	}
    	headerControl.validate();
    	headerControl.repaint();
    }

    public boolean getShowHeader() {
    	return showHeader;
    }

    public Dimension getPreferredSize() {
    	return prefSize;
    }

    public Component getHeader() {
    	return headerControl;
    }

    /**
     * With true, the info button is added at the west of the header, and the header comes back
     * even if setShowHeader hid it. With false, the button is removed and a hidden header is taken
     * away again.
     */
    public void toggleInfo(boolean visiblity) {

    	try {

    		if (visiblity) {
    			buttonPanel.add(infoButton, BorderLayout.WEST);
    			if (!showHeader) add(headerControl, BorderLayout.NORTH);
    			infoButton.requestFocus();
    		} else {
    			buttonPanel.remove(infoButton);
                        if (!showHeader) remove(headerControl);
    		}

    	} catch (Exception e) {
    	}

    	// This flag moves the start of the underline drawn by underLinePanel.
    	headerControl.setShowingToggle(visiblity);

    	buttonPanel.validate();
    	buttonPanel.repaint();
    }

    public void setToggleHasDefaultFocus() {

    	infoButton.requestDefaultFocus();
    	infoButton.requestFocus();
    }

    public void addToggleFocusListener(FocusListener f) {

    	if (f == null) return;

    	infoButton.addFocusListener(f);
    }

    public String getTitle() {
    	return titleLabel.getText();
    }

    public void setTitle(String title) {
    	titleLabel.setText(title);

    	buttonPanel.validate();
    	buttonPanel.repaint();
    }

    public JComponent getContentPane() {
    	return emptyPanel;
    }

    /**
     * Handles a key event forwarded from the help pane as if it had been raised on this panel.
     */
    public void handleTab(KeyEvent e) {
    	processKeyEvent(e);
    }

    /**
     * Paints its children, then draws a one-pixel line along its bottom row that ends 4 pixels
     * from the right edge. The line starts at x=32 while the toggle is shown and at x=6 otherwise;
     * for example, a width of 440 gives a line from 32 to 436.
     */
    static class underLinePanel extends JPanel {

    	protected boolean showingToggle;
    	private   final VOptionPaneContent owner;

    	underLinePanel(VOptionPaneContent help) {
    		owner = help;
    		showingToggle = false;
    	}

    	public void setShowingToggle(boolean what) {
    		showingToggle = what;
    	}

    	public void paint(Graphics g) {
    		super.paint(g);

    		if (showingToggle) {
    			Dimension size    = getSize();
    			int yLineLocation = size.height - 1;

    			g.drawLine(32, yLineLocation, size.width - 4, yLineLocation);
    		} else {
    			Dimension size    = getSize();
    			int yLineLocation = size.height - 1;

    			g.drawLine(6, yLineLocation, size.width - 4, yLineLocation);
    		}
    	}
    }
}
