package com.sun.cns.platform.asset;

/**
 * Error that a response carries when the service could not do the operation; null on success.
 */
public class ErrorMessage {
    /**
     * errorCode is a primitive, so it is 0 until set and can never be null. message may be null.
     */
    protected int errorCode;
    protected java.lang.String message;
    
    /**
     * ErrorMessage_LiteralSerializer creates the object with this constructor and fills it through
     * the setters.
     */
    public ErrorMessage() {
    }
    
    public ErrorMessage(int errorCode, java.lang.String message) {
        this.errorCode = errorCode;
        this.message = message;
    }
    
    public int getErrorCode() {
        return errorCode;
    }
    
    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }
    
    public java.lang.String getMessage() {
        return message;
    }
    
    public void setMessage(java.lang.String message) {
        this.message = message;
    }
}
