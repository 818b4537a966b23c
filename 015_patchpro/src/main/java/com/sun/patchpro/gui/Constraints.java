package com.sun.patchpro.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.Insets;

/**
 * Places components in a container laid out by a GridBagLayout in one call.
 */
public class Constraints {

    /**
     * Adds <code>component</code> to <code>container</code>, whose layout must be
     * a GridBagLayout, with the given grid constraints.
     *
     * @param container the container
     * @param component the component to add
     * @param gridx column of the component's first cell
     * @param gridy row of the component's first cell
     * @param gridwidth number of columns it spans
     * @param gridheight number of rows it spans
     * @param fill GridBagConstraints fill (NONE, HORIZONTAL, VERTICAL, BOTH)
     * @param anchor GridBagConstraints anchor (for example WEST)
     * @param weightx share of extra width
     * @param weighty share of extra height
     * @param top space above, in pixels
     * @param left space on the left
     * @param bottom space below
     * @param right space on the right
     */
    public static void constrain(Container container, Component component,
                                 int gridx, int gridy, int gridwidth, int gridheight,
                                 int fill, int anchor, double weightx, double weighty,
                                 int top, int left, int bottom, int right) {
        // A fresh GridBagConstraints on each call; GridBagLayout keeps its own copy when the
        // component is added, so nothing is shared.
        GridBagConstraints c = new GridBagConstraints();
        // Passing GridBagConstraints.REMAINDER as gridwidth makes the component the last in its
        // row.
        c.gridx = gridx;
        c.gridy = gridy;
        c.gridwidth = gridwidth;
        c.gridheight = gridheight;
        c.fill = fill;
        c.anchor = anchor;
        // Weights are relative: with weightx 1 and 0 in one row, all extra width goes to the first
        // column.
        c.weightx = weightx;
        c.weighty = weighty;
        c.insets = new Insets(top, left, bottom, right);
        container.add(component, c);
    }
}
