/*
 * Parses a space-separated property string into boolean flags, a target format and a leftover list
 * of unrecognised tokens, then answers queries on them. equals compares every flag, the target
 * format, and the leftover tokens as an unordered list. isStandard and getAllTypes derive a
 * summary from the flags. getAllTypes returns that summary as localized labels, read through
 * PatchProProperties and LocalizedMessages.
 */
package com.sun.patchpro.patch;

import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.util.LocalizedMessages;

import java.io.Serializable;
import java.util.StringTokenizer;
import java.util.Vector;

public class PatchProperties implements Serializable {
    /**
     * Target format used when the property string names none.
     */
    public static final String SUN_TARGET_FORMAT = "sun";

    private boolean clientusr;
    private boolean clientroot;
    private boolean interactive = false;
    private boolean nonstandard = false;
    private boolean singleuser = false;
    private boolean pointpatch = false;
    /**
     * Flags without an initializer still start false, since Java boolean fields default to false.
     */
    private boolean obsolete;
    private boolean discontinued;
    private boolean noncontract;
    private boolean rebootafter;
    private boolean rebootimmediate;
    private boolean reconfigafter;
    private boolean reconfigimmediate;
    private boolean others = false;
    /**
     * Unrecognised tokens joined by spaces in input order, trimmed once parsing ends.
     */
    private String otherProperties = "";
    private String targetformat = SUN_TARGET_FORMAT;

    public PatchProperties(String new_properties) {

        // Tokens are split on spaces only; a null string makes StringTokenizer raise
        // NullPointerException.
        StringTokenizer tokens = new StringTokenizer(new_properties, " ");
        String s;

        while (tokens.hasMoreTokens()) {
            s = tokens.nextToken();
            
            // Keywords match exactly and case-sensitively, so "ClientRoot" ends up among the other
            // properties. A repeated keyword just sets its flag again.
            if (s.compareTo("clientroot") == 0) {
                this.clientroot = true;
            } else if (s.compareTo("clientusr") == 0) {
                this.clientusr = true;
            } else if (s.compareTo("interactive") == 0) {
                this.interactive = true;
            } else if (s.compareTo("nonstandard") == 0) {
                this.nonstandard = true;
            } else if (s.compareTo("singleuser") == 0) {
                this.singleuser = true;
            } else if (s.compareTo("pointpatch") == 0) {
                this.pointpatch = true;
            } else if (s.compareTo("obsolete") == 0) {
                this.obsolete = true;
            } else if (s.compareTo("discontinued") == 0) {
                this.discontinued = true;
            } else if (s.compareTo("noncontract") == 0) {
                this.noncontract = true;
            } else if (s.compareTo("rebootafter") == 0) {
                this.rebootafter = true;
            } else if (s.compareTo("rebootimmediate") == 0) {
                this.rebootimmediate = true;
            } else if (s.compareTo("reconfigafter") == 0) {
                this.reconfigafter = true;
            } else if (s.compareTo("reconfigimmediate") == 0) {
                this.reconfigimmediate = true;
            } else if (s.toLowerCase().indexOf("targetformat=") != -1) {
                StringTokenizer myTokens = new StringTokenizer(s.toLowerCase(),"=");
                String targetFormatStr = SUN_TARGET_FORMAT;
                while (myTokens.hasMoreTokens()) {
                    targetFormatStr = myTokens.nextToken();
                }
                this.targetformat = targetFormatStr;
            } else {
                // Unknown tokens, duplicates included, are appended with a leading space; the trim
                // after the loop strips the space from the front.
                this.others = true;
                otherProperties += " " + s;
            }
        }
        otherProperties = otherProperties.trim();
    }

    public boolean isClientroot() {
        return clientroot;
    }

    public boolean isClientusr() {
        return clientusr;
    }

    public boolean isInteractive() {
        return interactive;
    }

    public boolean isNonstandard() {
        return nonstandard;
    }

    public boolean isSingleuser() {
        return singleuser;
    }

    public boolean isPointpatch() {
        return pointpatch;
    }

    public boolean isObsolete() {
        return obsolete;
    }

    public boolean isDiscontinued() {
        return discontinued;
    }

    public boolean isNoncontract() {
        return noncontract;
    }

    public boolean isRebootafter() {
        return rebootafter;
    }

    public boolean isRebootimmediate() {
        return rebootimmediate;
    }

    public boolean isReconfigafter() {
        return reconfigafter;
    }

    public boolean isReconfigimmediate() {
        return reconfigimmediate;
    }

    /**
     * Clientroot, clientusr, discontinued and noncontract play no part here, so a patch parsed
     * from "clientroot discontinued" still counts as standard.
     */
    public boolean isStandard() {
        return
                !isPointpatch() && !isObsolete() && !isNonstandard() &&
                !isInteractive() && !isSingleuser() && !isRebootafter() &&
                !isRebootimmediate() && !isReconfigafter() && !isReconfigimmediate();
    }

    public boolean hasOthers() {
        return others;
    }

    public String getOthers() {
        return otherProperties;
    }

    public String getTargetFormat() {
        return targetformat;
    }
    
    public boolean equals(PatchProperties props) {
        if (clientroot != props.isClientroot())
                return false;
        if (clientusr != props.isClientusr())
                return false;
        if (interactive != props.isInteractive())
                return false;
        if (nonstandard != props.isNonstandard())
                return false;
        if (singleuser != props.isSingleuser())
                return false;
        if (pointpatch != props.isPointpatch())
                return false;
        if (obsolete != props.isObsolete())
                return false;
        if (discontinued != props.isDiscontinued())
                return false;
        if (noncontract != props.isNoncontract())
                return false;
        if (rebootafter != props.isRebootafter())
                return false;
        if (rebootimmediate != props.isRebootimmediate())
                return false;
        if (reconfigafter != props.isReconfigafter())
                return false;
        if (reconfigimmediate != props.isReconfigimmediate())
                return false;
        if (others != props.hasOthers())
                return false;
        // Compared case-sensitively, though parsing has already lowercased any format read from
        // the string.
        if (!targetformat.equals(props.getTargetFormat()))
                return false;
        if ((null == otherProperties) || (null == props.getOthers())) {
            // a missing list on either side is not compared
        }
        else {
            String pattern1 = otherProperties.trim();
            String pattern2 = props.getOthers().trim();
            // Leftover tokens are compared as unordered lists, so "a b" matches "b a"; an empty
            // list must meet an empty one.
            if ((pattern1 != "") && (pattern2 != "")) {
                if (!PatchInfoImpl.isStringListEqual(otherProperties, props.getOthers()))
                    return false;
            }
            else 
                if (0 != pattern1.compareTo(pattern2))
                    return false;
        }
        return true;
    }
    
    /**
     * Each label is checked against the vector before it is added, so no label appears twice.
     * Obsolete, pointpatch and discontinued add no label, and a patch parsed from "clientroot"
     * yields the standard label followed by the clientroot label.
     */
    public Vector getAllTypes() {
        Vector patchTypes = new Vector();
        PatchProProperties patchProProperties = PatchProProperties.getInstance(); 
        // Labels are fetched for the locale that PatchProProperties.getInstance() reports.
        LocalizedMessages localMessages = new LocalizedMessages(patchProProperties.getLocale());
        
        if (isStandard() && !patchTypes.contains(localMessages.getMessage("patch_properties.standard", "standard")))
            patchTypes.addElement(localMessages.getMessage("patch_properties.standard", "standard"));
        if (isNonstandard() && !patchTypes.contains(localMessages.getMessage("patch_properties.nonstandard", "nonstandard")))
            patchTypes.addElement(localMessages.getMessage("patch_properties.nonstandard", "nonstandard"));
        if (isInteractive() && !patchTypes.contains(localMessages.getMessage("patch_properties.interactive", "interactive")))
            patchTypes.addElement(localMessages.getMessage("patch_properties.interactive", "interactive"));
        if (isSingleuser() && !patchTypes.contains(localMessages.getMessage("patch_properties.singleuser", "singleuser")))
            patchTypes.addElement(localMessages.getMessage("patch_properties.singleuser", "singleuser"));
        if (isRebootafter() && !patchTypes.contains(localMessages.getMessage("patch_properties.rebootafter", "rebootafter")))
            patchTypes.addElement(localMessages.getMessage("patch_properties.rebootafter", "rebootafter"));
        if (isRebootimmediate() && !patchTypes.contains(localMessages.getMessage("patch_properties.rebootimmediate", "rebootimmediate")))
            patchTypes.addElement(localMessages.getMessage("patch_properties.rebootimmediate", "rebootimmediate"));
        if (isReconfigafter() && !patchTypes.contains(localMessages.getMessage("patch_properties.reconfigafter", "reconfigafter")))
            patchTypes.addElement(localMessages.getMessage("patch_properties.reconfigafter", "reconfigafter"));
        if (isReconfigimmediate() && !patchTypes.contains(localMessages.getMessage("patch_properties.reconfigimmediate", "reconfigimmediate")))
            patchTypes.addElement(localMessages.getMessage("patch_properties.reconfigimmediate", "reconfigimmediate"));
        if (isNoncontract() && !patchTypes.contains(localMessages.getMessage("patch_properties.noncontract", "noncontract")))
            patchTypes.addElement(localMessages.getMessage("patch_properties.noncontract", "noncontract"));
        if (isClientusr() && !patchTypes.contains(localMessages.getMessage("patch_properties.clientusr", "clientusr")))
            patchTypes.addElement(localMessages.getMessage("patch_properties.clientusr", "clientusr"));
        if (isClientroot() && !patchTypes.contains(localMessages.getMessage("patch_properties.clientroot", "clientroot")))
            patchTypes.addElement(localMessages.getMessage("patch_properties.clientroot", "clientroot"));
        
        return patchTypes;
    }
}
