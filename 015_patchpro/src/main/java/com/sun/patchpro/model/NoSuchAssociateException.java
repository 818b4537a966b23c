/*
 * Exception whose message is the given text followed by ": no such associate".
 */
package com.sun.patchpro.model;

public class NoSuchAssociateException extends PatchProException {

        public NoSuchAssociateException(String message)
        {
                super(message + ": no such associate");
        }
}
