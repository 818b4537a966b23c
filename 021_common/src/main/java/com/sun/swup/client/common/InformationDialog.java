/*
 * Builds a dialog with a wrapped, read-only message at the top, a read-only field holding the URL
 * in the middle and a right-aligned Close button at the bottom, all inside a 12-pixel margin. The
 * button label comes from the shared I18N bundle, and the message is broken into lines by
 * UpdateMgrUtil.insertNewlines at width 60.
 */
package com.sun.swup.client.common;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * A dialog that tells something about a URL and shows the URL, for example while the web
 * client is opening it. It does not block its caller.
 */
public class InformationDialog extends JDialog {

    public InformationDialog(JFrame frame, String title, String url, String message) {
        // The third argument is the modal flag; false keeps the dialog modeless.
        super(frame, title, false);

        JPanel panel = new JPanel(new BorderLayout(0, 8));
        panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));

        JTextArea messageArea = new JTextArea(UpdateMgrUtil.insertNewlines(message, 60));
        messageArea.setEditable(false);
        messageArea.setOpaque(false);
        panel.add(messageArea, BorderLayout.NORTH);

        JTextField urlField = new JTextField(url);
        urlField.setEditable(false);
        panel.add(urlField, BorderLayout.CENTER);

        JButton closeButton = new JButton(UpdateMgrUtil.I18N.getString("close-button"));
        closeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Close only hides the dialog and does not dispose it, so the same instance can be
                // shown again.
                setVisible(false);
            }
        });
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.add(closeButton);
        panel.add(buttonPanel, BorderLayout.SOUTH);

        getContentPane().add(panel);
        // pack sizes the dialog to its content, but the caller must still call setVisible(true) to
        // show it.
        pack();
    }
}
