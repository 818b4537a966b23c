package com.sun.patchpro.model;

import java.io.PrintStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;

/**
 * Holds information about a given property.
 * <ul>
 * <BR> Values of properties designated as "secrets", ie properties
 * <BR> like passwords with important security ramifications, are
 * <BR> displayed as the value "****".
 * </ul>
 */
public class PropertyInfo implements Serializable, Comparable {
    private String  propertyName;
    private String  currentValue;
    private String  defaultValue;
    private boolean publicFlag;
    private boolean secretFlag;
    private String  description;

    private static final String SECRET_VALUE = "****";

    // Maximum number of tabs used to align the name column.
    private static final int NAMETABS_MAX  = 5;

    // Maximum number of tabs used to align the value column.
    private static final int USERTABS_MAX  = 2;

    public PropertyInfo() {
    }

    public PropertyInfo(String propertyName, String currentValue, String defaultValue,
                                            boolean publicFlag, boolean secretFlag, String description) {

        this.propertyName   = propertyName;
        this.currentValue   = currentValue;
        this.defaultValue   = defaultValue;
        this.publicFlag     = publicFlag;
        this.secretFlag     = secretFlag;
        this.description    = description;
    }

    public PropertyInfo(String propertyName, String currentValue, String defaultValue,
                                                        boolean publicFlag, boolean secretFlag) {
        this(propertyName, currentValue, defaultValue, publicFlag, secretFlag, null);
    }

    public String getCurrentValue() {
        return this.currentValue;
    }

    public String getDefaultValue() {
        return this.defaultValue;
    }

    public boolean getPublicFlag() {
        return this.publicFlag;
    }

    public boolean getSecretFlag() {
        return this.secretFlag;
    }

    public String getDescription() {
        return this.description;
    }

    public String getPropertyName() {
        return this.propertyName;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    public void setCurrentValue(String currentValue) {
        this.currentValue = currentValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void setPublicFlag(boolean publicFlag) {
        this.publicFlag = publicFlag;
    }

    public void setSecretFlag(boolean secretFlag) {
        this.secretFlag = secretFlag;
    }

    public void setDescription(String description) {
        this.description = description;
    }


    /**
     * Simple default decorated column output for reports of PropertyInfos
     *
     * @return String object's fields string-formatted for display-printing
     */
    public String stringToDisplay() {

        // Columns are separated by a single tab with no alignment; report uses the sized overload
        // instead.
        return new StringBuffer(transformName(this.propertyName)).
                        append("\t").append(transformValue(this.currentValue)).
                        append("\t").append(transformValue(this.defaultValue)).toString();
    }

    /**
     * Allows decorated column outputs for reports of PropertyInfos
     *
     * @return String object's fields string-formatted as column for display-printing
     *
     * @see     tabFill(String, int)
     */
    private String stringToDisplay(int nameWidth, int valueWidth) {

        // Names are only escaped and never masked, while both value columns are masked when the
        // property is secret.
        String name         = transformName(this.propertyName);
        String value        = transformValue(this.currentValue);
        String defaultText  = transformValue(this.defaultValue);

        return new StringBuffer(name).append(tabFill(name, nameWidth)).
                        append(value).append(tabFill(value, valueWidth)).
                        append(defaultText).toString();
    }

    /**
     * Align String Fields To Column Width where String Column has the desired width in tabs
     *   if String is longer than the desired column width, a single tab is still used
     *   ie even longest string will be separated by this spacer
     *
     * @return String of tab characters padding to the column width
     *
     */
    private String tabFill(String  lastString, int widthNeeded) {

        StringBuffer spacer = new StringBuffer(widthNeeded);

        // Starts the count at the tabs the text already covers, e.g. a 19-character name gives
        // 19/8 = 2, so a width of 5 appends 3 tabs.
        int increments  = lastString.length() / 8;     //8 characters in length of a tab column

        // A do-while always appends at least one tab, so text at or beyond the column width is
        // still separated from the next column.
        do {
            spacer.append("\t");
        } while (++increments < widthNeeded);

        return spacer.toString();
    }


    /**
     * Format property info for display. Intended for debugging, not end user.
     *
     * @return Property fields formatted as text
     * @see     Object#toString
     */
    public String toString() {
        // Prints current and default values as "****" when the secret flag is set.
        return new StringBuffer(
              "Property name = " + this.propertyName + "\n").
                    append("Current value = " + (this.secretFlag ? SECRET_VALUE : this.currentValue) + "\n").
                        append("Default value = " + (this.secretFlag ? SECRET_VALUE : this.defaultValue) + "\n").
                            append("Public flag = " + this.publicFlag + "\n").
                                append("Secret flag = " + this.secretFlag + "\n").
                                    append("Description = " + this.description + "\n").toString();
    }


    /**
     * Replace backslash, tab and newline characters with their escaped visual representation.
     *
     * @param  targetString String to convert
     *
     * @return String with escapes converted to debugging display format
     */
    private String transformName(String targetString) {

        // escaped "backslash' char
        targetString = replace(targetString, '\\', "\\\\");

        // escaped tab char
        targetString = replace(targetString, '\t', "\\t");

        // escaped newline char
        targetString = replace(targetString, '\n', "\\n");

        return targetString;
    }

    // Formats a value for display, marking null, empty and otherwise ambiguous values
    private String transformValue(String targetString) {

        // The secret check comes first, so a secret property prints "****" even when its value is
        // null or empty.
        if (secretFlag) {
            // secret values are never shown
            return SECRET_VALUE;
        } else if (targetString == null) {
            targetString = "-";
        } else if (targetString.equals("")) {
            targetString = "\"\"";
        } else if (targetString.equals("-")) {
            // A literal "-" is escaped so it cannot be read as the null marker, and a literal ""
            // is escaped in the same way so it cannot be read as the empty marker.
            targetString = "\\-";       // a literal "-" is escaped so it is not read as a null value
        } else if (targetString.equals("\"\"")) {
            targetString = "\\\"\"";
        } else {
            // Ordinary values get the same backslash, tab and newline escaping as names.
            targetString = transformName(targetString);
        }

        return targetString;
    }

    // Replaces every occurrence of a character with the given string
    private String replace(String sourceString, char seekedCharValue, String escapedValue) {

        int seekedIndex;

        // no action when the character is not found
        if ((seekedIndex = sourceString.indexOf(seekedCharValue)) != -1) {

            String productHead      = "";
            String productHeadTail  = sourceString;

            do {
                // Each pass copies the text before the match plus the escape and drops the match
                // from the tail; the escape is never rescanned, so the "\\" inserted for a
                // backslash is not doubled again.
                productHead = new StringBuffer(productHead).append(productHeadTail.substring(0, seekedIndex)).append(escapedValue).toString();
                productHeadTail = productHeadTail.substring(seekedIndex+1);

            } while ((seekedIndex = productHeadTail.indexOf(seekedCharValue)) != -1);

            // Whatever follows the last match is appended unchanged.
            sourceString = new StringBuffer(productHead).append(productHeadTail).toString();
        }

        return sourceString;
    }


    /**
     * Returns the value currently stored in the property, or the default value if there is
     * none, unless the property has been designated as a secret which is not supposed to be
     * displayed, in which case "****" is returned.
     *
     * @return String  Value to be presented to user for viewing.  null if there is neither a
     *                 current nor a default value for the property.
     */
     public String getEffectiveValueForDisplay() {

        String valueString;

        if (secretFlag) {
            valueString = SECRET_VALUE;
        } else {
            // A current value, even an empty one, takes precedence over the default; null is
            // returned only when both are null.
            valueString = (this.currentValue != null) ? this.currentValue : this.defaultValue;
        }

        return valueString;
    }

    /**
     * Simple default decorated column output for reports of PropertyInfos
     */
    public static void report(java.io.PrintStream printDestination, Collection reportable) {


        // align columns to width of longest entry, up to a maximum allowed number of tabs wide
        int maxNameLength = -1;
        int maxValueLength = -1;
        int itemLength = -1;
        String value;

        // Lengths are measured on raw strings, while the rows print escaped or masked text, so
        // escaped or secret entries can misalign.
        for (Iterator i = reportable.iterator(); i.hasNext(); ) {

            PropertyInfo item = (PropertyInfo) i.next();

            // A null property name throws NullPointerException here, so every item needs a name
            // before it is reported.
            if ((itemLength = item.getPropertyName().length()) > maxNameLength) {
                maxNameLength = itemLength;
            }

            // Only current values size the value column; default values are printed after the last
            // tab and need no width.
            if ((value = item.getCurrentValue()) != null) {
                if ((itemLength = value.length()) > maxValueLength) {
                    maxValueLength = itemLength;
                }
            }
        }


        // column widths in tabs, limited to the maximum allowed
        int nameWidth = (maxNameLength / 8) + 1;
        if (nameWidth > NAMETABS_MAX) {
            nameWidth = NAMETABS_MAX;
        }

        // With no non-null current value the maximum stays -1, giving -1/8+1 = 1 tab.
        int userWidth = (maxValueLength / 8) + 1;
        if (userWidth > USERTABS_MAX) {
            userWidth = USERTABS_MAX;
        }


        // specialized output for displaying
        for (Iterator i = reportable.iterator(); i.hasNext(); ) {

            PropertyInfo item = (PropertyInfo) i.next();
            printDestination.println(item.stringToDisplay(nameWidth, userWidth));
        }
    }


    /**
     * Compares PropertyInfo elements, taking their propertyName as the field
     * by which to sort by.
     *
     * @param   other  Object that is the element to be compared with
     */
    public int compareTo(Object other) {
        // Orders by name only; other must be a PropertyInfo, and a null name on either side throws
        // NullPointerException.
        return this.propertyName.compareTo(((PropertyInfo) other).propertyName);
    }
}
