/*
 * Describes a controller card as a hardware component that also carries level2 and level3 version
 * strings, adding them to the plain and XML text forms built from the inherited vendor, product,
 * revision, serial number and locator.
 */
package com.sun.patchpro.host;

import com.sun.patchpro.util.XMLFormatUtilities;

/**
 * ControllerHardwareComponent defines the format of a single
 * controller card component
 */

public class ControllerHardwareComponent 
    extends HardwareComponent {

    /** 
     * Initialize a ControllerHardwareComponent with the given level 2 version
     */  
    public ControllerHardwareComponent(String vendor, String product, String revision, String serialNo, String level2Version, String locator) {
        // The constructor sets only level2Version; level3Version stays empty until
        // setLevel3Version is called.
        super(vendor, product, revision, serialNo, locator);
        setLevel2Version(level2Version);
    }


    public void setLevel2Version(String level2Version) {
        this.level2Version = level2Version;
    }

    public String getLevel2Version() {
        return(this.level2Version);
    }

    public void setLevel3Version(String level3Version) {
        this.level3Version = level3Version;
    }

    public String getLevel3Version() {
        return(this.level3Version);
    }

    /**
     * Unlike toXML, this text leaves out the locator; a version set to null is printed as the word
     * null.
     */
    public String toString() {

        StringBuffer sb;
        sb = new StringBuffer();
        sb.append(getVendor());
        sb.append(" ");
        sb.append(getProduct());
        sb.append(" v. ");
        sb.append(getRevision());
        sb.append(" level2v: ");
        sb.append(level2Version);
        sb.append(" level3v: ");
        sb.append(level3Version);
        sb.append(" s/n: ");
        sb.append(getSerialNo());
        return (sb.toString());
    }

    /**
     * Same element layout as HardwareComponent.toXML, with the two version elements placed between
     * revision and serialNo; values are inserted unchanged.
     */
    public String toXML(int indentationLevel) {

        StringBuffer sb = new StringBuffer();

        String baseIndent = XMLFormatUtilities.indent(indentationLevel);
        String subIndent = XMLFormatUtilities.indent(indentationLevel + 1);

        sb.append(baseIndent + "<hwIdentifier>\n");
        sb.append(subIndent + "<vendor>" + 
                  getVendor() + 
                  "</vendor>\n");
        sb.append(subIndent + "<product>" + 
                  getProduct() + 
                  "</product>\n");
        sb.append(subIndent + "<revision>" + 
                  getRevision() + 
                  "</revision>\n");
        sb.append(subIndent + "<level2Version>" + 
                  getLevel2Version() + 
                  "</level2Version>\n");
        sb.append(subIndent + "<level3Version>" + 
                  getLevel3Version() + 
                  "</level3Version>\n");
        sb.append(subIndent + "<serialNo>" + 
                  getSerialNo() + 
                  "</serialNo>\n");
        sb.append(subIndent + "<locator>" + 
                  getLocator() + 
                  "</locator>\n");
        sb.append(baseIndent + "</hwIdentifier>\n");

        return(sb.toString());
    }

    /**
     * Both default to the empty string so an unset version prints as empty rather than null.
     */
    private String level2Version = "";
    private String level3Version = "";
}
