package com.sun.patchpro.database;

import java.io.Serializable;

/**
 *  This structure defines the layout of the database record that is used to find the patch record.
 */

public class PatchBaseRecord implements Serializable {
    static final long serialVersionUID = -4905903429237365823L;

    /**
     *  code for the patch.  String representation of a base ten long integer. 
     */
    public String patchBaseCode;
    /**
     *  version number for the patch.  String representation of a base ten integer
     */
    public String patchVersion;
    /**
     *  A very short description of the patch indicating the main area in the system
     *  the patch fixes or improves.
     */
    public String synopsis;
    /**
     *  Operating system the patch applies to ( SunOS, etc ... )
     */
    public String targetOS;
    /**
     *  The revision levels the patch applies to.  This list is separated by white space.
     */
    public String targetRelease;
    /**
     *  The machine architecture the patch applies to ( sparc, x86, nec, etc ... )
     */
    public String targetArchitecture;
    /**
     *  The patch properties, used to build the <code>PatchProperties</code> of the patch.
     */
    public String properties;
    /**
     *  IDs of patches required for this patch.  Prerequisite/dependancies.  This list is 
     *  separated by white space.
     */
    public String requires;
    /**
     *  The obsolesces list indicates the list of patches this patch replaces.
     *  This is a list separated by white space.
     */
    public String obsolesces;
    /**
     *  IDs of patches this patch is incompatible with.  This list is
     *  separated by white space.
     */
    public String incompatibleWith;
    /**
     *  IDs of patches this patch prefers.  This list is separated by
     *  white space.
     */
    public String prefers;
    /**
     *  Who or what this patch obsoletes.  Indicates the current replacement.  Used when
     *  a patch has been deleted and been replaced by another patch in the set.  Will
     *  reference the replacement.
     */
    public String obsolescedBy;
    /**
     *  This indicates the realizations that the patch either corrects or introduces.
     */
    public String corrects;
    /**
     * The intext values in this list are from defined value types.  The defined value
     * types are powerdomain or systemcontroller.
     */
    public String constraint;
    /**
     *  The type of the patch
     */
    public String type;
}
