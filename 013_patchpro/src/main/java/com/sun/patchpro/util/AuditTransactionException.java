/*
 * Carries a message, an optional wrapped Throwable kept in its own field rather than passed to
 * Exception as cause, and an integer reason code; AuditManager uses CANNOT_FIND_AUDIT_FILE when no
 * history directory is configured.
 */
package com.sun.patchpro.util;

public class AuditTransactionException extends Exception {
   Throwable targetException;
   int reasonCode;

   public static final int NO_REASON_CODE = 0;
   public static final int CANNOT_FIND_AUDIT_FILE = 1;

   public AuditTransactionException(String msg){
      this(msg, null, NO_REASON_CODE);
   }

   public AuditTransactionException(Throwable thr){
      this("", thr, NO_REASON_CODE);
   }

   public AuditTransactionException(int reason){
      this("", null, reason);
   }

   public AuditTransactionException(String msg, Throwable thr, int reason){
      super(msg);

      targetException = thr;
      reasonCode = reason;
   }

   public Throwable getTargetException(){
      return targetException;
   }

   public int getReasonCode(){
      return reasonCode;
   }

}
