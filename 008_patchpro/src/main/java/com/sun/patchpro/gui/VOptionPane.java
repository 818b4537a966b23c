/*
 * Abstract Swing panel that places a collapsible info pane on the west and a titled content pane
 * in the center, and hosts itself inside a JInternalFrame, JFrame or JDialog given through
 * setContainer. Subclasses supply start and stop, and closing the host calls paneClosed.
 * Visibility, location and centering calls go to that container and are ignored until one is set.
 * Toggling the info pane adds or removes it, resizes the container to the combined preferred size
 * and shifts it by half the info width. The HTML help pane is built only when first requested,
 * then wired to the link listener and to Tab handling between the two panes.
 */
package com.sun.patchpro.gui;

import com.sun.patchpro.log.PatchProLog;
import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.util.LocalizedMessages;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public  abstract class VOptionPane extends JPanel {

	// Components of this panel
	protected VOptionPaneInfo    infoPane	= null;
	protected VOptionPaneContent contentPane	= null;
	protected VLinkListener      hLinkListener	= null;
	protected JEditorPane        helpMsg		= null;
	protected VHTMLEditorKit     editorKit		= null;

	// Parent container and pertinent info
	protected JFrame          parentJFrame	= null;
	protected JInternalFrame  parentIFrame	= null;
	protected JDialog         parentJDialog	= null;
	protected Container       container		= null;
	protected String          title			= null;
	protected String          contentTitle	= null;
	protected final Dimension defOpenSize	= new Dimension(640,440);
	protected final Dimension defClosedSize = new Dimension(440,440);
	/**
	 * Tells whether the info pane counts in the layout; calculatePreferredSize adds its width only
	 * while this is true.
	 */
	protected boolean         infoOn		= true;
	/**
	 * Width handed to the info pane; toggleInfoPane moves the container sideways by half of it.
	 */
	protected int             prefInfoWidth = 0;

	/**
	 * These are shared by every instance and are filled in by the first constructor that finds log
	 * or msgCatalog still null.
	 */
	static PatchProProperties properties	= null;
	static PatchProLog        log			= null;
	static LocalizedMessages msgCatalog;

	public VOptionPane() {
		this(null, null, true);
	}

	public VOptionPane(String ctitle) {
		this(null, ctitle, true);
	}

	public VOptionPane(String title, String ctitle) {
		this(title, ctitle, true);
	}

	public VOptionPane(String ctitle, boolean on) {
		this(null, ctitle, on);
	}

	public VOptionPane(String title, String ctitle, boolean on) {
		this(title, ctitle, on, VOptionPaneInfo.DEFAULTWIDTH);
	}

	public VOptionPane(String title, String ctitle, boolean on, int iwidth) {

		if (log == null || msgCatalog == null) {
			log = PatchProLog.getInstance();
			properties = PatchProProperties.getInstance();

			// The catalog takes its locale from properties, so properties must be fetched before
			// this line.
			msgCatalog = new LocalizedMessages(properties.getLocale());
		}

		this.title 		   = title;
		this.prefInfoWidth = iwidth;

		setLayout(new BorderLayout());
		// Both sub-panes get this panel as their owner, so their buttons and Tab handling can call
		// back into it.
		contentPane = new VOptionPaneContent(this);

		contentPane.setTitle(ctitle);
		infoPane = new VOptionPaneInfo(this, iwidth);

		add(infoPane, BorderLayout.WEST);
		add(contentPane, BorderLayout.CENTER);

		// Recorded for isInfoPaneVisible and for the size calculation; the constructor does not
		// add or remove the info pane based on this flag.
		infoOn = on;

		// Created now but attached to a pane only in constructEditorPane.
		hLinkListener = new VLinkListener();
	}

	public abstract void  start();

	public abstract boolean stop();

	/**
	 * Hook for subclasses; the close listeners added in setContainer call it when the host starts
	 * closing.
	 */
	public void paneClosed() {
	}

	public Dimension getPreferredSize() {
		return calculatePreferredSize();
	}

	protected void defaultAction() {
	}

	/**
	 * Hides the host; it does nothing before setContainer has been called.
	 */
	protected void cancelAction() {
		if (container != null) {
			container.setVisible(false);
		}
	}

	/**
	 * A null argument is ignored and keeps any earlier container. For each of the three host
	 * types, the title is applied, a close listener that calls paneClosed is added, and this panel
	 * fills the host's content pane; any other Container is stored without that setup.
	 */
	public void setContainer(Container container) {
		if (container == null) {
			return;
		}

		if (container instanceof JInternalFrame) {
			JInternalFrame iframe = (JInternalFrame) container;
			if (this.title != null) {
				iframe.setTitle(this.title);
			} else {
				iframe.setTitle(" ");
			}

			iframe.addInternalFrameListener(new InternalFrameAdapter () {
				public void internalFrameClosing(InternalFrameEvent e) {
					paneClosed();
				}
			});

			// Only the internal frame is given DISPOSE_ON_CLOSE; the JFrame and JDialog branches
			// leave their close operation as it was.
			iframe.setDefaultCloseOperation(JInternalFrame.DISPOSE_ON_CLOSE);
			iframe.getContentPane().setLayout(new BorderLayout());
			iframe.getContentPane().add(this, BorderLayout.CENTER);
		}
		else if (container instanceof JFrame) {

			JFrame jframe = (JFrame) container;

			if (this.title != null) {
				jframe.setTitle(this.title);
			} else {
				jframe.setTitle(" ");
			}

			jframe.addWindowListener(new WindowAdapter () {
				public void windowClosing(WindowEvent e) {
					paneClosed();
				}
			});

			jframe.getContentPane().setLayout(new BorderLayout());
			jframe.getContentPane().add(this, BorderLayout.CENTER);
		}
		else if (container instanceof JDialog) {

			JDialog dialog = (JDialog) container;

			if (this.title != null) {
				dialog.setTitle(this.title);
			} else {
				dialog.setTitle(" ");
			}

			dialog.addWindowListener(new WindowAdapter () {
				public void windowClosing(WindowEvent e) {
					paneClosed();
				}
			});

			dialog.getContentPane().setLayout(new BorderLayout());
			dialog.getContentPane().add(this, BorderLayout.CENTER);
		}

		this.container = container;

	}

	public Container getContainer() {
		return container;
	}

	/**
	 * Centers the host on pframe, or on the screen when pframe is null, using this panel's
	 * preferred size. For example, with pframe at (100,50) and 800x600, and a preferred size of
	 * 448x460, the result is x = 100+400-224 = 276 and y = 50+300-230 = 120.
	 */
	public void showCenter(Container pframe) {
		try {

			if (container == null) return;

			Dimension psize    = null;
			Point     toolkit_pt = null;
			if (pframe != null) {
			  psize    = pframe.getSize();
			  toolkit_pt = pframe.getLocation();
			} else {
				psize = Toolkit.getDefaultToolkit().getScreenSize();
				toolkit_pt = new java.awt.Point(0, 0);
			}

			Dimension size   = this.getPreferredSize();
			int       xstart = toolkit_pt.x + (psize.width  / 2) - (size.width  / 2);
			int       ystart = toolkit_pt.y + (psize.height / 2) - (size.height / 2);

			// A host that is already on screen is not moved; a Window host is only raised to the
			// front.
			if (!container.isShowing()) {
				container.setLocation(xstart, ystart);
				container.setVisible(true);
			} else {
				if (container instanceof java.awt.Window) {
					((java.awt.Window)container).toFront();
				}
			}
		} catch (Throwable e) {

		}
	}

	/**
	 * Overridden to show or hide the host container rather than this panel; it does nothing until
	 * a container is set.
	 */
	public void setVisible(boolean what) {
		if (container != null) {
			container.setVisible(what);
		}
	}

	public void setLocation(int x, int y) {
		if (container != null) {
			container.setLocation(x, y);
		}
	}

	public boolean isInfoPaneVisible() {
		return infoOn;
	}

	public void setInfoPaneControlHasDefaultFocus() {
		contentPane.setToggleHasDefaultFocus();
		infoPane.setToggleHasDefaultFocus();
	}

	public void addInfoPaneControlFocusListener(FocusListener f) {
		contentPane.addToggleFocusListener(f);
		infoPane.addToggleFocusListener(f);
	}

	/**
	 * Reads the host's screen position before the layout changes, then shifts the host by half of
	 * prefInfoWidth: left when showing and right when hiding. With a width of 200, that is a
	 * 100-pixel shift, which keeps the window roughly centered as its width grows or shrinks.
	 */
	public void toggleInfoPane(boolean on) {
		Point   toolkitpt = null;
		boolean isShowing = isShowing();

		if (isShowing && container != null) {
			// getLocationOnScreen throws when the component is not on screen, so it is called only
			// while the panel is showing.
			toolkitpt = container.getLocationOnScreen();
		}

		infoOn    = on;

		if (on) {
			add(infoPane,    BorderLayout.WEST);
		} else {
			remove(infoPane);
		}
		// The two panes get opposite flags, so the content pane shows its toggle button exactly
		// when the info pane is hidden.
		contentPane.toggleInfo(!on);
		infoPane.toggleInfo(on);

		validate();
		if (container != null) {
			// The size comes from calculatePreferredSize, which reads infoOn, so the flag must be
			// updated before this line.
			container.setSize(calculatePreferredSize());
		}

		if (container != null && toolkitpt != null) {
			Point pt = null;
			if (on) {
				pt = new Point(toolkitpt.x - (prefInfoWidth/2), toolkitpt.y);
			} else {
				pt = new Point(toolkitpt.x + (prefInfoWidth/2), toolkitpt.y);
			}

			container.setLocation(pt);
			container.invalidate();
			container.validate();
			container.repaint();
		}

		validate();
		repaint();
	}

	/**
	 * Builds the pane on first call; later calls return the same instance.
	 */
	public JEditorPane getHelpEditorPane() {
		if (helpMsg == null) {
			constructEditorPane();
		}
		return helpMsg;
	}

	public JComponent getInfoPane() {
		return infoPane;
	}

	public JComponent getContentPane() {
		return contentPane.getContentPane();
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;

		if (parentJFrame != null) {
			parentJFrame.setTitle(this.title);
		}

		if (parentIFrame != null) {
			parentIFrame.setTitle(this.title);
		}
	}

	public String getContentTitle() {
		return contentPane.getTitle();
	}

	public void setContentTitle(String title) {
		contentPane.setTitle(title);
	}

	public void toggleContentTitle(boolean isVisible) {
		contentPane.setShowHeader(isVisible);
	}

	public void addInfoComponent(String txt, Component comp) {
		addInfoComponent(txt, null, comp, null);
	}

	public void addInfoComponent(String txt, ImageIcon icon, Component comp) {
		addInfoComponent(txt, icon, comp, null);
	}

	public void addInfoComponent(String txt, ImageIcon icon, Component comp, String tooltip) {
		infoPane.addInfoComponent(txt, icon, comp, tooltip);
	}

	/**
	 * With the info pane on, the width is the sum of both panes and the height is the taller of
	 * the two; with it off, only the content pane counts. Padding of 8 pixels of width and 20 of
	 * height is then added. For example, content 440x440 and info 200x500 give 648x520.
	 */
	protected Dimension calculatePreferredSize() {
		Dimension cpsize = contentPane.getPreferredSize();
		int pbottom = 0;
		int pwidth  = 0;

		if (infoOn) {
			Dimension ipsize = infoPane.getPreferredSize();
			pwidth = cpsize.width + ipsize.width;
			if (ipsize.height > cpsize.height) {
				pbottom = ipsize.height;
			} else {
				pbottom = cpsize.height;
			}
		} else {
			pbottom = cpsize.height;
			pwidth  = cpsize.width;
		}

		// fixed padding around the panes
		int bottom = pbottom + 20;
		int right  = pwidth  + 8;
		return new Dimension(right, bottom);
	}

	/**
	 * Builds the read-only help pane once. The custom kit is registered for text/html before that
	 * content type is set, so the pane uses it. The link listener gets the pane before it is
	 * attached, so its cursor changes have a target.
	 */
	protected void constructEditorPane() {
		if (helpMsg == null) {
			helpMsg = new JEditorPane();
			helpMsg.setEditable(false);

			if (editorKit == null) {
				editorKit = new VHTMLEditorKit();
			}

			helpMsg.setEditorKitForContentType("text/html", editorKit);
			helpMsg.setContentType("text/html");

			hLinkListener.setEditorPane(helpMsg);
			helpMsg.addHyperlinkListener(hLinkListener);

			helpMsg.setNextFocusableComponent(getContentPane());

			// Tab is routed by direction: Shift+Tab goes to the info pane and plain Tab to the
			// content pane, and each pane processes the event as its own.
			helpMsg.addKeyListener(new java.awt.event.KeyAdapter() {
				public void keyPressed(KeyEvent e) {
					final int  code    = e.getKeyCode();
					final boolean down = e.isShiftDown();

					if (code == KeyEvent.VK_TAB) {
						if (down) {
							infoPane.handleTab(e);
						} else {
							contentPane.handleTab(e);
						}
					}
				}
			});

		}
	}

}
