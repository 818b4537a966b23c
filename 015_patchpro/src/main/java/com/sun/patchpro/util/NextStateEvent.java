package com.sun.patchpro.util;

import java.util.EventObject;

/**
 * Sent by a State that completed, so that the machine can start its next states.
 */
public class NextStateEvent extends EventObject {

    public NextStateEvent(Object source) {
        super(source);
    }
}
