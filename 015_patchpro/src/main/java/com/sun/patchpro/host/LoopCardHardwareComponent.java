/*
 * Describes a loop card as a hardware component that adds one loop card version string, shown in
 * both the short text form and the XML form alongside the inherited fields.
 */
package com.sun.patchpro.host;

import com.sun.patchpro.util.XMLFormatUtilities;

/**
 * LoopCardHardwareComponent defines the format of a single
 * LoopCard component
 */

public class LoopCardHardwareComponent 
    extends HardwareComponent {

    /** 
     * Initialize a LoopCardHardwareComponent with the given loop card version
     */  
    public LoopCardHardwareComponent(String vendor, String product,
			String revision, String serialNo, String loopCardVersion, String locator) {
        // The locator goes to the superclass, while the loop card version is stored here through
        // its setter.
        super(vendor, product, revision, serialNo, locator);
        setLoopCardVersion(loopCardVersion);
    }


    public void setLoopCardVersion(String loopCardVersion) {
        this.loopCardVersion = loopCardVersion;
    }

    public String getLoopCardVersion() {
        return(this.loopCardVersion);
    }

    /**
     * Like the superclass text but with the loop card version between revision and serial number;
     * the locator is left out.
     */
    public String toString() {

        StringBuffer sb;

        sb = new StringBuffer();

	sb.append(getVendor());
	sb.append(" ");
	sb.append(getProduct());
	sb.append(" v. ");
	sb.append(getRevision());
	sb.append(" loopCardv: ");
	sb.append(loopCardVersion);
	sb.append(" s/n: ");
	sb.append(getSerialNo());

	return (sb.toString());
    }

    /**
     * Same hwIdentifier layout as the superclass, with a loopCardVersion element after revision.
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
        sb.append(subIndent + "<loopCardVersion>" + 
                  getLoopCardVersion() + 
                  "</loopCardVersion>\n");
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
     * Empty by default, though the constructor overwrites it with whatever it is given, null
     * included.
     */
    private String loopCardVersion = "";
}
