/*
 * Sets the mouse cursor on an editor pane as the pointer moves over hyperlinks: a hand cursor on
 * entry and the default cursor on exit. setEditorPane must be called before any enter or exit
 * event arrives, because hyperlinkUpdate uses the pane without a null check.
 */
package com.sun.patchpro.gui;

import java.awt.Cursor;
import java.net.URL;
import java.util.Vector;

import javax.swing.JEditorPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class VLinkListener implements javax.swing.event.HyperlinkListener {



    protected JEditorPane pane =  null; 
    protected Vector      listeners = null;

    public VLinkListener() {
        super();
    }

    public void setEditorPane(JEditorPane msg) {
        pane = msg;
    }

    /**
     * The event type picks the branch; any type other than ENTERED or EXITED, such as Swing's
     * ACTIVATED on a click, goes to the final branch.
     */
    public void hyperlinkUpdate(HyperlinkEvent event) {

	HyperlinkEvent.EventType eType = event.getEventType();    
	if(eType == HyperlinkEvent.EventType.ENTERED) {    
	    URL url = null;    
	    String urlString = null;    
	    url = event.getURL();    
	    if(url != null) {
		urlString = url.toString(); 
	    }

	    pane.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

	} else if (eType == HyperlinkEvent.EventType.EXITED) {

	    pane.setCursor(Cursor.getDefaultCursor());

	} else {

	    try {
			
		String nameOfFile = event.getDescription();
                         
        URL url = event.getURL();
        if (url != null) {
            String urlString = url.toString();
            
        } else {
        	        
            if (nameOfFile.startsWith("helpset://")) {
                
                int len = nameOfFile.length();
                String fileName = nameOfFile.substring(10, len);
                
            }
        }
        
	    } catch (Exception e) {
        }
    }
  }
}
