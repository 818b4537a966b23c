/*
 * Serializable holder of a hardware component's vendor, product, revision, serial number and
 * locator. Besides setters and getters it offers three text forms: a short human-readable line, a
 * product~revision name and an indented XML block. Subclasses reuse the getters to build their own
 * forms with extra version fields.
 */
package com.sun.patchpro.host;

import com.sun.patchpro.util.XMLFormatUtilities;

import java.io.Serializable;

/**
 * HardwareComponent defines the format of a single hardware component
 */

public class HardwareComponent
  implements Serializable {

    static final long serialVersionUID = 3526446828258362608L;

    /**
     * All fields keep their empty-string defaults.
     */
    public HardwareComponent() {
    }

    /**
     * Delegates with an empty locator.
     */
    public HardwareComponent(String vendor, String product, 
                             String revision, String serialNum) {
        this(vendor, product, revision, serialNum, "");
    }

    public HardwareComponent(String vendor, String product, 
                             String revision, String serialNum, String locator) {
        this.vendor = vendor;
        this.product = product;
        this.revision = revision;
        this.serialNo = serialNum;
        this.locator = locator;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public void setRevision(String revision) {
        this.revision = revision;
    }

    public void setSerialNo(String serialno) {
        this.serialNo = serialno;
    }

    public void setLocator(String newLocator) {
        this.locator = newLocator;
    }

    public String getVendor() {
        return(vendor);
    }

    public String getProduct() {
        return(product);
    }

    public String getRevision() {
        return(revision);
    }

    public String getSerialNo() {
        return(serialNo);
    }
    
    public String getLocator() {
    	return(locator);
    }

    /**
     * Joins product and revision with a tilde, so product X and revision 2 give X~2.
     */
    public String getFullName() {
        return (product + "~" + revision);
    }

    /**
     * Leaves out the locator, unlike toXML.
     */
    public String toString() {

        StringBuffer sb;
        sb = new StringBuffer();
        sb.append(vendor);
        sb.append(" ");
        sb.append(product);
        sb.append(" v. ");
        sb.append(revision);
        sb.append(" s/n: ");
        sb.append(serialNo);
        return (sb.toString());
    }

    /**
     * Returns an hwIdentifier element with one child per field, each child indented one level
     * deeper than the element and each line ending in a newline; values are inserted unchanged.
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
        sb.append(subIndent + "<serialNo>" + 
                  getSerialNo() + 
                  "</serialNo>\n");
        sb.append(subIndent + "<locator>" + 
                  getLocator() + 
                  "</locator>\n");
        sb.append(baseIndent + "</hwIdentifier>\n");

        return(sb.toString());
    }

    public void printXML(int indentationLevel) {
        // println adds one more line break after the trailing newline that toXML already ends
        // with.
        System.out.println(toXML(indentationLevel));
    }

    /**
     * Empty-string defaults keep the text forms free of null for objects made with the no-argument
     * constructor, until a setter stores null.
     */
    private String vendor = "";
    private String product = "";
    private String revision = "";
    private String serialNo = "";
    private String locator = "";
}
