/*
 * Turns an exception into a user-facing message for one database type only. getErrorMsg reads
 * patchpro.database.name and hands off to getSystem1ErrorMsg when that value equals "6920db". It
 * returns null for any other value, or when either argument is null.
 */
package com.sun.patchpro.util;

import com.sun.patchpro.analysis.DetectorFailedException;
import com.sun.patchpro.analysis.DetectorLoadFailedException;
import com.sun.patchpro.database.DBBuilderFailedException;
import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.model.UndoNotPermittedException;

public class ErrorReporter {

    /**
     * Private constructor, so the class is used only through its static methods.
     */
    private ErrorReporter() {
    }

    public final static String getErrorMsg(PatchProProperties props, Exception ex) {
        if(props == null || ex == null)
            return null;
        
        String MsgStr = null;
        
        String regType = props.getProperty("patchpro.database.name");
        
        if ("6920db".equals(regType)) {
            MsgStr = getSystem1ErrorMsg(ex);
        }
        
        return MsgStr;
    }

    static final String getSystem1ErrorMsg(Exception ex) {
        if(ex == null)
            return null;
        
        String msgStr = null;
        Throwable t = null;
        
        // A FailedStateException is classified by the throwable that started it: known failure
        // types get fixed texts, and any other initiator supplies its own message. Exceptions of
        // other types give their own message directly.
        if(ex instanceof FailedStateException) {
            t = ((FailedStateException)ex).getInitiator();
            
            if(t instanceof DBBuilderFailedException || t instanceof DetectorLoadFailedException)
                msgStr = "Error occurred while generating patch list. Verify the patch server is up and running.";
            else if(t instanceof DetectorFailedException)
                msgStr = "Detectors failed host analysis.";
            else if (t instanceof UndoNotPermittedException)
                msgStr = "Unable to backout some patches.";
            else
                msgStr = t.getMessage();
        } else
            msgStr = ex.getMessage();
        
        return msgStr;
    }
}
