package com.sun.patchpro.server;

import com.sun.patchpro.model.PatchProException;

/**
 * This Exception will be thrown when there is a problem downloading the patch 
 * database. It may carry a target exception describing the cause.
 */
public class DownloadPatchDBException extends PatchProException {
    /**
     * The cause may be null. It is kept here and not passed to the superclass, so callers read it
     * through getTargetException.
     */
    Throwable targetException;
    
    public DownloadPatchDBException(String s){
        this(s, null); 
    }

    public DownloadPatchDBException(Throwable targetException) {
        // A cause-only exception gets an empty message rather than a null one.
        this("", targetException);
    }        
 
    /**
     * This constructor will be used to throw a DownloadPatchDBException.
     */
    public DownloadPatchDBException(String s, Throwable targetException){
        super(s);
        this.targetException = targetException;
    }  
    
    
    /**
     * This method returns the target exception.
     * @return the target exception.
     */
    public Throwable getTargetException() {
        // The servlet checks this with instanceof: a FileNotFoundException cause gives 404, and
        // any other cause, including null, gives 500.
        return targetException;
    }
}
