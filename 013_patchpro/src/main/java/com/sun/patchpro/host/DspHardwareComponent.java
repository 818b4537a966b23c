package com.sun.patchpro.host;

import com.sun.patchpro.util.XMLFormatUtilities;

public class DspHardwareComponent extends HardwareComponent 
{
    /**
     * These default to empty strings so toString and toXML never print "null" unless a null is set
     * explicitly.
     */
    private String version = "";
    private String dspClass = "";
    private String dspState = "";
    /**
     * This flag is only stored here; this class never reads it when printing.
     */
    private boolean ignore = false;
    /**
     * Constructor.
     *
     * @param vendor    the vendor of the hardware.
     * @param dspClass  the hardware class.
     * @param product   the product name of the hardware.
     * @param revision  the revision of the hardware.
     * @param serialNo  the serial number of the hardware.
     * @param dspState  the dsp state
     * @param locator   the locator note
     *
     */
    public DspHardwareComponent(
        String  vendor,
        String  dspClass,
        String  product,
        String  revision,
        String  serialNo,
        String  dspState,
        String  locator
    )
    {
        super( vendor, product, revision, serialNo, locator );
        // The DSP class and state are kept here rather than in HardwareComponent, which takes only
        // vendor, product, revision, serial number and locator.
        setDSPClass ( dspClass );
        setDSPState (dspState);
    }

    /**
     * Set and Get dsp version number of hardware
     */
    public void setDSPVersion(String value)
    {
        version = value;
    }

    public String getDSPVersion()
    {
        return version;
    }

    /**
     * Set and Get dsp class from hardware
     */
    public void setDSPClass(String value)
    {
        dspClass = value;
    }

    public String getDSPClass()
    {
        return dspClass;
    }

    /**
     * Set and Get dsp state from hardware
     */
    public void setDSPState(String value)
    {
        dspState = value;
    }

    public String getDSPState()
    {
        return dspState;
    }

    public void setIgnoreStatus(boolean status)
    {
        ignore = status;
    }

    public boolean getIgnoreStatus()
    {
        return ignore;
    }
    /**
     * Overridden from super class.
     *
     * @return a string representation of the DSP.
     */
    public String toString( )
    {
        // The version is appended last and is empty unless setDSPVersion was called after
        // construction.
        return getVendor() + " DSPClass: " + getDSPClass() 
            + " Product: " + getProduct() + " v. " + getRevision()
            + " s/n: " + getSerialNo() + " DSPState: " 
            + getDSPState() + " Locator: " + getLocator()
            + " DSPsysRevision: " + getDSPVersion();
    }
    /**
     * Get the XML string of the object.
     *
     * @param indentationLevel the indentation level of the outer element.
     */
    public String toXML( int indentationLevel )
    {
        // Child elements are indented one level deeper than the enclosing hwIdentifier element.
        String i1 = XMLFormatUtilities.indent( indentationLevel );
        String i2 = XMLFormatUtilities.indent( indentationLevel + 1 );
        StringBuffer buffer = new StringBuffer( );
        // Field values are appended as they are, with no escaping, so a value containing '<' or
        // '&' yields malformed XML.
        buffer.append( i1 + "<hwIdentifier>\n" );
        buffer.append( i2 + "<vendor>" + getVendor() + "</vendor>\n" );
        buffer.append( i2 + "<class>" + getDSPClass() + "</class>\n" );
        buffer.append( i2 + "<product>" + getProduct() + "</product>\n" );
        buffer.append( i2 + "<revision>" + getRevision() + "</revision>\n" );
        buffer.append( i2 + "<serialNo>" + getSerialNo() + "</serialNo>\n" );
        buffer.append( i2 + "<state>" + getDSPState() + "</state>\n" );
        buffer.append( i2 + "<locator>" + getLocator() + "</locator>\n" );
        buffer.append( i2 + "<sysRevision>" + getDSPVersion() + "</sysRevision>\n" );
        buffer.append( i1 + "</hwIdentifier>\n" );
        return buffer.toString( );
    }
}
