package com.sun.patchpro.database;

/**
 * Exception thrown when an AuditRecord string is not parsable into
 * its component pieces.
 */
public
class AuditRecordParsingException extends Exception {
    /**
     * Holds one of the codes below; NOT_ENOUGH_TOKENS means the record had too few '|' fields.
     */
    int reasonCode;
    public static final int NO_REASON_CODE = 0;
    public static final int NOT_ENOUGH_TOKENS = 1;

    public
    AuditRecordParsingException(String message, int reasonCode) {
	super(message);
	this.reasonCode = reasonCode;
    }

    public int
    getReasonCode() {
	return reasonCode;
    }
}
