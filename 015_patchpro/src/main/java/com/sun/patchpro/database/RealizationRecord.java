package com.sun.patchpro.database;

import java.io.Serializable;

/**
 * Record of the realization store: a realization string such as "SUNWsolaris-8" and the
 * whitespace-separated IDs of the patches that correct it.
 */
public class RealizationRecord implements Serializable {

    /**
     * No-argument constructor; the fields are public and set directly after creation.
     */
    public RealizationRecord() {
    }

    public String realization;
    public String patchIDs;
}
