package com.sun.patchpro.host;

import java.io.Serializable;

/**
 * A HardwareComponent represents a hardware device, described by
 * its vendor, product, revision level and serial number.
 */
public class HardwareComponent implements Serializable {

    /**
     * Class HardwareComponent is Serializable
     */
    static final long serialVersionUID = 3526446828258362608L;

    /**
     * Hardware device vendor name
     */
    private String vendor = "";

    /**
     * Hardware device product name
     */
    private String product = "";

    /**
     * Hardware device revision level
     */
    private String revision = "";

    /**
     * Hardware device serial number (if available)
     */
    private String serialNo = "";

    /**
     * HardwareComponent Default Constructor
     */
    public HardwareComponent() {
    }

    /**
     * Constructor for creating new Hardware Component
     * <p>
     * @param v The hardware vendor name
     * @param p The hardware product name
     * @param r The hardware product revision 
     *    level
     * @param s The serial number of the product
     *    if it can be found
     */
    public HardwareComponent(String v,
                             String p,
                             String r,
                             String s) {
	// Values are stored as passed, so a null argument replaces the empty string default.
	// getFullName and toString then print "null" for that field.
	vendor =  v;
	product = p;
	revision = r;
	serialNo = s;
    }

    /**
     * Set vendor
     *
     * @param v The name of the vendor to set in the
     *    vendor field of the component.
     *
     */
    public void setVendor(String v)
    {
	// Any setter can set a field to null, which then appears as "null" in the derived strings.
	vendor = v;
    }

    /**
     * Set the product name for this hardware component
     *
     * @param p The product name
     */
    public void setProduct(String p)
    {
	product = p;
    }

    /**
     * Set the revision level for this component
     *
     * @param r The revision to set
     */
    public void setRevision(String r)
    {
	revision = r;
    }

    /**
     * Set the serial number for this component
     *
     * @param s The serial number
     */
    public void setSerialNo(String s)
    {
	serialNo = s;
    }

    /**
     * get the vendor name of this component
     *
     * @return the vendor name
     * @see #setVendor
     */
    public String getVendor() 
    {
	return vendor;
    }
	
    /**
     * get the product name of this component
     *
     * @return the product name
     * @see #setProduct
     */
    public String getProduct() 
    {
	return product;
    }
	
    /**
     * get the revision level of this component
     *
     * @return the revision level
     * @see #setRevision
     */
    public String getRevision() 
    {
	return revision;
    }

    /**
     * get the serial number of this component
     *
     * @return the serial number
     * @see #setSerialNo
     */
    public String getSerialNo() 
    {
	return serialNo;
    }

    /**
     * Get the full name of this component
     *
     * @return the full name which is the product name
     *   and revision level separated by a tilde
     */
    public String getFullName() 
    {
	// The product and revision are joined by a tilde: product "X" with revision "2" gives "X~2".
	// The vendor and serial number are left out, so components that differ only in those fields
	// share the same full name.
	return product + '~' + revision;
    }

    /**
     * To String Method
     * 
     * @return A printable string containing the 
     *    hardware component values
     */
    public String toString() {
	// For example, vendor "V", product "P", revision "1" and serial "9" give "V P v. 1 s/n: 9". An
	// empty serial leaves the text ending in "s/n: ".
	return vendor + " " + product + " v. " + revision + " s/n: " + serialNo;
    }
}
