package com.sun.patchpro.manipulators;

import java.util.EventObject;

/**
* Encapsulates an event fired by the manipulator.
*/

public class ManipulatorEvent extends java.util.EventObject {

    /**
     * The errorMessage attribute contains a string describing the error that occurred.
     */
    String errorMessage = "";
    
    /**
     * Construct a ManipulatorEvent for a progress issue.
     *@param source The object attempting to carry out the installation.
     *
     */
    public ManipulatorEvent(java.lang.Object source) {
        this(source, null);
    }
    
    /**
     * Construct a ManipulatorEvent for an error condition.
     *@param source The object attempting to carry out the installation.
     *@param name a String describing the error, or null if no descriptive name exists
     */
    public ManipulatorEvent(java.lang.Object source, String name) {
        super(source);
        
        if(name == null) {
            // With no message given, an exception source supplies its own message.
            if(source instanceof java.lang.Exception) {
                Exception e = (Exception)source;
                name = e.getMessage();
            }else if (source instanceof ManipulableEventManager) {
                // A manager source with no recorded failure gives an empty message, not the
                // unknown-error text.
                Exception e = ((ManipulableEventManager)source).getFailure();
                if(e != null) {
                    name = e.getMessage();
                }else {
                    name = "";
                }
            }else {
                name = "An unknown error occurred while manipulating a patch.";
            }
        }
        errorMessage = name;
    }
    
    /**
     * Retrieve the error message stored in this instance.
     */
    public String getErrorMessage() {
        return errorMessage;
    }
}
