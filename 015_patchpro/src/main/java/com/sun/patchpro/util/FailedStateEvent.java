package com.sun.patchpro.util;

import java.util.EventObject;

/**
 * Sent by a State that failed.
 */
public class FailedStateEvent extends EventObject {

    public FailedStateEvent(Object source) {
        super(source);
    }
}
