/*
 * Serializable record held in the patch-base store, one per patch revision; every field is a
 * public String, and corrects and targetRelease are read as whitespace-separated lists.
 */
package com.sun.patchpro.database;

import java.io.Serializable;

public class PatchBaseRecord implements Serializable {

    static final long serialVersionUID = -4905903429237365823L;

    public PatchBaseRecord() {
    }

    public String patchBaseCode;
    public String patchVersion;
    public String synopsis;
    public String targetArchitecture;
    public String targetOS;
    public String targetRelease;
    public String requires;
    public String obsolesces;
    public String incompatibleWith;
    public String obsolescedBy;
    public String prefers;
    public String corrects;
    public String constraint;
    public String properties;
    public String type;
}
