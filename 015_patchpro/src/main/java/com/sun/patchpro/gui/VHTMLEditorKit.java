package com.sun.patchpro.gui;

import javax.swing.text.html.HTMLEditorKit;

/**
 * The HTML editor kit that VOptionPane registers for the text/html content of its help pane.
 */
public class VHTMLEditorKit extends HTMLEditorKit {
}
