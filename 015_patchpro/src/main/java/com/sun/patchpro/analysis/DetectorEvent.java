package com.sun.patchpro.analysis;

import java.util.EventObject;

/**
 * Event fired by a base data detector to report progress, completion or failure.
 */
public class DetectorEvent extends EventObject {

    /**
     * Describes the failure, or is null for progress and done events.
     */
    String errorMessage;

    public DetectorEvent(Object source) {
        this(source, null);
    }

    /**
     * The one-argument form leaves errorMessage null. The field has package access and is read
     * directly within this package.
     */
    public DetectorEvent(Object source, String message) {
        super(source);
        errorMessage = message;
    }
}
