/*
 * Builds a fixed-width side panel with a header row (help label plus a small icon button) above a
 * center area that shows either JavaHelp content or components supplied by callers. The
 * constructor builds the help set's file URL from the install directory, help path and locale
 * properties, using defaults for missing ones. Help failures are logged, not thrown, and leave the
 * center panel empty. The first component given to addInfoComponent replaces that center panel; a
 * second moves both into a bottom-tabbed pane, and later ones become further tabs. The focus
 * methods send keyboard focus to the button or the tab pane.
 */
package com.sun.patchpro.gui;

import com.sun.patchpro.log.PatchProLog;
import com.sun.patchpro.model.PatchProProperties;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.net.MalformedURLException;
import java.net.URL;

import javax.help.HelpSet;
import javax.help.HelpSetException;
import javax.help.JHelpContentViewer;
import javax.help.JHelpNavigator;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class VOptionPaneInfo extends JPanel {
    /**
     * Width in pixels used by the one-argument constructor; it is copied into width at
     * construction, so changing it affects only panels built afterwards.
     */
    public static int DEFAULTWIDTH = 220;

    protected JTabbedPane       tabPane = null;
    protected JPanel            emptyPanel = null;
    /**
     * These four fields keep the first added component and its tab label, icon and tip, so it can
     * be moved into a tab when a second component arrives.
     */
    protected Component         currComp = null;
    protected String            currLabel = null;
    protected ImageIcon         currIcon = null;
    protected String            currTip = null;
    protected VOptionPane       optionPane = null;
    protected JButton           infoButton = null;
    /**
     * Set on the first construction and used only as a marker that controlIcon exists; both are
     * static, so all instances share one icon.
     */
    protected static Class      imageClass = null;
    protected static ImageIcon  controlIcon = null;

    protected boolean paintUL = true;

    protected int width = DEFAULTWIDTH;
    protected ClassLoader cl = null;
    protected HelpSet hs = null;
    protected JHelpContentViewer jhcv = null;

    static final String URL_FILE_PROTOCOL = "file://";
    /**
     * Shared by all instances: the logger is fetched once, while properties is fetched again by
     * every constructor.
     */
    static PatchProLog log = null;
    static PatchProProperties properties = null;

    public VOptionPaneInfo(VOptionPane comPanel) {
        this(comPanel, DEFAULTWIDTH);
    }

    public VOptionPaneInfo(VOptionPane comPanel, int width) {
        if (log == null) {            
        	log = PatchProLog.getInstance();
        }
		properties = PatchProProperties.getInstance();
        optionPane = comPanel;
        this.width = width;

        try {
            if (imageClass == null) {
                imageClass = VOptionPaneInfo.class;
                // The icon path is a plain file name resolved against the working directory, not a
                // class-path resource.
                controlIcon = new ImageIcon("images/Help24.gif");
            }
        } catch (Exception e) {

        }

        setLayout(new BorderLayout());

        // Draws a one-pixel line along the bottom edge, inset 4 pixels at each end, unless paintUL
        // is false; a 220 by 30 panel gets a line from (4,29) to (216,29).
        class underLinePanel extends JPanel {
            public void paint(Graphics g) {
                super.paint(g);
                if (!paintUL) {
                    return;
                }

                Dimension size = this.getSize();
                int y = size.height - 1;
                g.drawLine(4, y, size.width - 4, y);
            }
        }

        // UNDERLINE panel, button and label
        JPanel panel = new underLinePanel();
        panel.setLayout(new BorderLayout());
        panel.setBorder(new EmptyBorder(2, 2, 1, 2));
        panel.setBackground(Color.white);

        // Fixed at 24 by 24 pixels; clicking asks the owning option pane to hide the info pane,
        // and any exception from that call is swallowed.
        infoButton = new JButton(controlIcon);
        Dimension d = new Dimension(24, 24);
        infoButton.setMinimumSize(d);
        infoButton.setPreferredSize(d);
        infoButton.setMaximumSize(d);
        infoButton.addActionListener(new ActionListener() {
                                         public void actionPerformed(ActionEvent ae) {
                                             try {
                                                 optionPane.toggleInfoPane(false);
                                             } catch (Exception e3) {
                                             }
                                         }
                                     });

        // The button starts disabled and hidden.
        infoButton.setEnabled(false);
        infoButton.setVisible(false);

        JLabel label = new JLabel(ConstantsBase.helpLabel);
        label.setBorder(new EmptyBorder(3, 4, 4, 4));

        JPanel p2 = new JPanel();
        p2.setOpaque(false);
        p2.setLayout(new BorderLayout());

        p2.add(label, "East");
        p2.add(infoButton, "West");

        // Placing p2 in the west slot keeps the button and label at the left rather than stretched
        // across the row.
        panel.add(p2, "West");
        this.add(panel, "North");

        // Load the HelpSet from <install dir>/<help path>/<locale>/HelpSet.hs
        String helpSetUrl = null;
        try {
            // This local shadows the cl field, which stays null; the null loader is passed to the
            // HelpSet constructor.
            ClassLoader cl = null;
            
            StringBuffer path = new StringBuffer();
    		String patchProDir = properties.getProperty("patchpro.installdir.ppro");
    		String helpPath = properties.getProperty("patchpro.helppath");
    		String locale = properties.getProperty("patchpro.locale");
    		
    		if (patchProDir == null || patchProDir.length() == 0) 
    			patchProDir = "/opt/SUNWppro";
    		
    		path.append(patchProDir);
    		path.append(System.getProperty("file.separator"));
    		
    		if (helpPath == null || helpPath.length() == 0)
    			helpPath = "lib/locale";
    		
    		path.append(helpPath);
    		path.append(System.getProperty("file.separator"));
    		
    		if (locale == null || locale.length() == 0)
    			locale = "C";
    		
    		path.append(locale);
    		path.append(System.getProperty("file.separator"));
    		path.append("HelpSet.hs");
    		
            helpSetUrl = URL_FILE_PROTOCOL + path.toString();
                        
            log.println(this, 7, "HelpSet Directory Path in effect is " + helpSetUrl);

            hs = new HelpSet(cl, new URL (helpSetUrl));
            jhcv = new JHelpContentViewer(hs);
        } catch (MalformedURLException mfe) {
        	log.println(this, 3, "Either the HelpSet URL format is invalid or the referenced URL resource is corrupt or not accessible");
        	log.printStackTrace(this, 7, mfe);
        } catch (HelpSetException hse) {
        	log.println(this, 3, "HelpSetException detected: " + hse.getMessage());
        	log.printStackTrace(this, 7, hse);
        } catch (Exception e) {
        	log.println(this, 3, "Unable to access HelpSet file : " + helpSetUrl);
        	log.printStackTrace(this, 7, e);
        } 
        
        emptyPanel = new JPanel();
        emptyPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        // The table-of-contents navigator shares the viewer's model.
        if (hs != null && jhcv != null) {
            // Table-of-contents navigator next to the help content viewer
            JHelpNavigator nav = (JHelpNavigator)hs.getNavigatorView("TOC").createNavigator(jhcv.getModel());
            emptyPanel.add(nav);
            emptyPanel.add(jhcv);
        }
        this.add(emptyPanel, "Center");

        // Pins all three widths to this.width while keeping the heights the layout computes.
        this.setMinimumSize(new Dimension(this.width, this.getMinimumSize().height));
        this.setMaximumSize(new Dimension(this.width, this.getMaximumSize().height));
        this.setPreferredSize(new Dimension(this.width, this.getPreferredSize().height));

        validate();
        repaint();
    }

    /**
     * Requests focus on the button only when transfer is true; any error is ignored.
     */
    public void toggleInfo(boolean transfer) {
        try {
            if (transfer) {
                infoButton.requestFocus();
            }
        } catch (Throwable t) {
        }
    }

    public void setToggleHasDefaultFocus() {
        infoButton.requestDefaultFocus();
        infoButton.requestFocus();
    }

    public void addToggleFocusListener(FocusListener Lfl) {
        // A null listener is ignored.
        if (Lfl == null) {
            return;
        }

        infoButton.addFocusListener(Lfl);
    }

    public void setPaintUL(boolean paintUL) {
        this.paintUL = paintUL;
    }

    /**
     * The shorter overloads pass null for the icon and tip.
     */
    public void addInfoComponent(String label, Component newcomp) {
        addInfoComponent(label, null, newcomp, null);
    }

    public void addInfoComponent(String label, Component newcomp, String tip) {
        addInfoComponent(label, null, newcomp, tip);
    }

    public void addInfoComponent(String label, ImageIcon icon, Component newcomp) {
        addInfoComponent(label, icon, newcomp, null);
    }

    public void addInfoComponent(String label, ImageIcon icon, Component newcomp, String tip) {
        // A null component is ignored and leaves the panel unchanged.
        if (newcomp == null) {
            return;
        }

        // First component: it replaces the empty or help panel in the center, and focus traversal
        // goes from the button to it.
        if (currComp == null) {
            this.remove(emptyPanel);

            currLabel = label;
            currIcon = icon;
            currComp = newcomp;
            currTip = tip;

            this.add(currComp, "Center");
            infoButton.setNextFocusableComponent(currComp);
        } else {
            // Second component: the tab pane is created once, and the first component is taken out
            // of this panel and re-added as the first tab before the new one is added.
            if (tabPane == null) {
                // The size overrides read the outer width field at each call, so the tab pane
                // matches this panel's width.
                tabPane = new JTabbedPane() {
                    public Dimension getMinimumSize() {
                        return new Dimension(width, super.getMinimumSize().height);
                    }

                    public Dimension getMaximumSize() {
                        return new Dimension(width, super.getMaximumSize().height);
                    }

                    public Dimension getPreferredSize() {
                        return new Dimension(width, super.getPreferredSize().height);
                    }
                };

                tabPane.setTabPlacement(SwingConstants.BOTTOM);
                tabPane.setBorder(new EmptyBorder(0, 0, 0, 0));

                this.remove(currComp);

                tabPane.addTab(currLabel, currIcon, currComp, currTip);
                // Unlike single components, the tab pane is docked west.
                this.add(tabPane, "West");
                infoButton.setNextFocusableComponent(tabPane);
            }

            tabPane.addTab(label, icon, newcomp, tip);
            tabPane.validate();
            tabPane.repaint();
        }
    }

    /**
     * Returns the panel that holds the help viewer; once a component has been added, it is no
     * longer inside this panel.
     */
    public Container getContentPane() {
        return emptyPanel;
    }

    /**
     * The key event is not used; focus goes to the tab pane if it exists, otherwise to the button.
     */
    public void handleTab(KeyEvent ke) {
        if (tabPane != null) {
            tabPane.requestFocus();
        } else {
            infoButton.requestFocus();
        }
    }
}
