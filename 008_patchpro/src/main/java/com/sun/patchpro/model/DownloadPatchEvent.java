package com.sun.patchpro.model;

//--------------------------------------------------------------------

/**
 * DownloadPatchEvent encapsulates an event to be sent to listeners to
 * PatchPro's downloadPatches method.
 * <p>
 * Status refers to whrther or not there were patches downloaded.
 * (Success,Failure)
 *
 */
public class DownloadPatchEvent extends PatchProEvent {
    String errorMessage = "";

    /**
     * Constructs a PatchProEvent object for a successful download.
     * 
     * @param source The object on which the Event initially occurred.
     */
    public DownloadPatchEvent (Object source) {
	// An empty string, not null, marks a successful download, so getErrorMessage returns "" for
	// events built this way.
	this(source,"");
    }

    /**
     * Sets persistent data associated with this event.
     * 
     * @param source The object on which the Event initially occurred.
     * @param errorMessage Additional information about download error
     */    
    public DownloadPatchEvent (Object source, String errorMessage) {
	super (source);
	// Stored as given; a null passed in is returned unchanged by getErrorMessage.
	this.errorMessage = errorMessage;
    }

    /**
     * Returns Error Message
     * 
     * @return The error message of the download.
     */
    public String getErrorMessage () {
	return errorMessage;
    }
}
