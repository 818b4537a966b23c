package com.sun.patchpro.util;

import com.sun.patchpro.model.PatchProException;

import java.util.Locale;

/**
 * InvalidParamException 
 * Thrown if one of the parameters passed in is non-null
 * and violates assumptions elsewhere in the program.
 *
 */
public class InvalidParamException extends PatchProException {
    
    private String message;
    private String backupMessage;
    private String params[];
    /**
     * The catalog is built from the default locale when the exception is created, not when the
     * message is read.
     */
    private LocalizedMessages msgcat = new LocalizedMessages( Locale.getDefault() );
    private Locale locale;
    
    /**
     * Constructor
     */
    public InvalidParamException() {
        this( null, null, null);
    }
    
    /**
     * Constructor
     *
     * @param message
     * Text describing why the exception is being thrown; intended to
     *    be useful for log files; cannot be assumed to be useful for
     *    users
     */
    public InvalidParamException(String message, String backupMessage) {
        this( message, null, backupMessage );
    }
    
    public InvalidParamException(String message, String[] params, String backupMessage) {
        // The 3 is passed on to PatchProException as shown. Its meaning is defined there.
        super( message, backupMessage, null, 3);
         
        this.message = message;
        
        // A missing parameter list is treated as an empty one
        if (params == null)
            this.params = new String[0];
        else
            this.params = params;
        
        this.backupMessage = backupMessage;
    }
    
    /**
     * Obtain the wrapped exception message string
     */
    public String getMessage() {
        return( message );
    }
    
    /**
     * Change the wrapped mesage to a new string
     */
    public void setMessage( String newMessage ) {
        message = newMessage;
    }  
    
    /**
     * Obtain the message parameters
     */
    public String[] getParams() {
        return( params );
    }
    
    /**
     * Change the message parameters
     */
    public void setParams( String[] newParams ) {
        params = newParams;
    }    
    
    /**
     * Obtain the backup message string
     */
    public String getBackupMessage() {
        return( backupMessage );
    }
    
    /**
     * Change the backup mesage
     */
    public void setBackupMessage( String newBackup ) {
        backupMessage = newBackup;
    }
  
    
    /**
     *  dump the exception's message string
     */
    public String getLocalizedMessage() {  
       // With no params the message is looked up as is. Otherwise the params are substituted.
       // backupMessage is what getMessage on the catalog receives as the fallback text.
       if (message == null)
          return( backupMessage );
       if (params.length == 0)
          return( msgcat.getMessage( message, backupMessage ));
       else
          return( msgcat.getMessage( message, params, backupMessage ));
    }

}
