/*
 * Wraps an Enumeration of RealizationStatus entries and yields only each entry's realization, so
 * the installed flags are hidden from the caller.
 */
package com.sun.patchpro.host;

import java.util.Enumeration;

/**
 * Enumerates the Realizations held by an enumeration of RealizationStatus entries.
 */
public class RealizationEnumerator implements Enumeration {

    private Enumeration statusList;

    public RealizationEnumerator(Enumeration statusList) {
        this.statusList = statusList;
    }

    public boolean hasMoreElements() {
        return statusList.hasMoreElements();
    }

    public Object nextElement() {
        // An element that is not a RealizationStatus throws ClassCastException here.
        return ((RealizationStatus) statusList.nextElement()).realization;
    }
}
