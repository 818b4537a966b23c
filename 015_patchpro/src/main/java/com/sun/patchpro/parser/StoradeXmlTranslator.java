package com.sun.patchpro.parser;

import com.sun.patchpro.host.ControllerHardwareComponent;
import com.sun.patchpro.host.HardwareComponent;
import com.sun.patchpro.host.Host;
import com.sun.patchpro.host.LoopCardHardwareComponent;
import com.sun.patchpro.host.T3PartnerPair;
import com.sun.patchpro.host.T4PartnerPair;
import com.sun.patchpro.log.PatchProLog;
import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.util.LocalizedMessages;

import java.io.File;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that turns each device element of a Storade XML file into an associated Host of the
 * primary host. Per-component values are collected in parallel vectors indexed by component, so
 * entry i of every vector must describe the same component.
 */
public class StoradeXmlTranslator extends DefaultHandler {

    PatchProLog log;
    /**
     * This Host is the primary host that an instance of this class populates
     * with its associates
     */
    Host host;
    /**
     * This is where the text of the current element is temporarily stored as parsing progresses.
     */
    StringBuffer textBuffer;
    /**
     * The last xml value read or correctly parsed.
     */
    String value = "";
    /**
     * The last device type read (e.g. T4).
     */
    String deviceType = "";
    /**
     * The last component type read (e.g controller)
     */
    String componentType = "";
    /**
     * The last attribute id we saw.
     */
    String attributeId = "";
    /**
     * The last attribute value we saw.
     */
    String attributeValue = "";
    /**
     * The last ip address that the code detected.
     */
    String ipAddress;
    /**
     * True if the device contains at least one component tag otherwise false
     */
    boolean componentExists = false;
    /**
     * True if the current component has a controller version.
     */
    boolean isController = false;
    /**
     * True if the current component has a loop card version.
     */
    boolean isLoopCard = false;
    /**
     * Count of component end tags seen for the current device. createHost reads this many entries
     * from every per-component vector, so each vector must hold at least this many elements.
     */
    int numComponents = 0;
    /**
     * The set of fruIds the parser read. Each element in fruIdValueVector is a
     * String.
     */
    Vector fruIdValueVector = new Vector();
    /**
     * The set of fruModels the parser read. Each element in fruModelValueVector
     * is a String.
     */
    Vector fruModelValueVector = new Vector();
    /**
     * The fruRevisions the parser read. Each element in fruRevisionValueVector
     * is a String.
     */
    Vector fruRevisionValueVector = new Vector();
    /**
     * The ctlrVersions the parser read. Each element in level2VersionValueVector
     * is a String.
     */
    Vector level2VersionValueVector = new Vector();
    /**
     * The loopCardVersions the parser read. Each element in
     * loopCardVersionValueVector is a String.
     */
    Vector loopCardVersionValueVector = new Vector();
    /**
     * The fruSerialNos the parser read. Each element in fruSerialNoValueVector
     * is a String.
     */
    Vector fruSerialNoValueVector = new Vector();
    /**
     * The fruVendors the parser read. Each element in fruVendorValueVector is a
     * String.
     */
    Vector fruVendorValueVector = new Vector();
    /**
     * Not read or written anywhere in this class.
     */
    Vector associatedHostsVector = new Vector();
    PatchProProperties properties = PatchProProperties.getInstance();

    LocalizedMessages msgcat = new LocalizedMessages(properties.getLocale());

    /**
     * Passes a null file name, so the parse fails inside the constructor and only log output
     * results.
     */
    public StoradeXmlTranslator() {
        this(null, null);
    }

    /**
     * Parses the given Storade XML file and adds each device found in it as
     * an associate of the primary host.
     *
     * @param fileName The Storade XML File to parse
     * @param primaryHost The host that receives the associated hosts
     */
    public StoradeXmlTranslator(String fileName, Host primaryHost) {
        log = PatchProLog.getInstance();

        log.println(this, 7, "Entered StoradeXmlTranslator() with arguments.");

        host = primaryHost; // This Host is the primary host that this class populates with its associates.

        log.println(this, 7, "The file is: " + fileName);
        SAXParserFactory spf = SAXParserFactory.newInstance();
        // we always validate.
        spf.setValidating(true);
        try {
            // external entities are not resolved
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            // create our SAX parser instance
            SAXParser parser = spf.newSAXParser();
            // we set the handler for the parser to be ourselves.
            parser.parse(new File(fileName), this);

        } catch (SAXParseException spe) {
            log.println(this, 3, "SAX Parser Exception");
            log.println(this, 3, "Parsing error, line " + spe.getLineNumber() + ", uri " + spe.getSystemId() + spe.getMessage());
            log.printStackTrace(this, 3, spe);
            // Logs the wrapped cause as well when the parse exception carries one.
            Exception outerException = spe;
            if (spe.getException() != null) {
                outerException = spe.getException();
            }
            log.printStackTrace(this, 3, outerException);
        } catch (SAXException sxe) {
            // Error generated during parsing).
            log.println(this, 3, "SAX Exception");
            log.println(this, 3, "Parser-initialization error" + sxe.getMessage());
            log.printStackTrace(this, 3, sxe);
            Exception outerException = sxe;
            if (sxe.getException() != null) {
                outerException = sxe.getException();
            }
            log.printStackTrace(this, 3, outerException);
        } catch (ParserConfigurationException pce) {
            // Parser with specified options can't be built
            log.println(this, 3, "Parser ConfigurationException");
            log.println(this, 3, pce.getMessage());
            log.printStackTrace(this, 3, pce);
        } catch (Throwable t) {
            log.println(this, 3, t.getMessage());
            log.printStackTrace(this, 3, t);
        }

    }

    /**
     * Callback for documenting the start of parsing.
     *
     * @exception SAXException
     */
    public void startDocument() throws SAXException {
        log.println(this, 7, "Start of document.");
    }

    /**
     * Callback for documenting the end of parsing.
     *
     * @exception SAXException
     */
    public void endDocument() throws SAXException {
        log.println(this, 7, "End of document.");
    }

    /**
     * Callback for each new XML tag we find. This method is called when the XML
     * parser sees a new tag begin.
     *
     * @param namespaceURI Ignore, this has to do with namespaces, which we do
     * not use since this is our own XML parser.
     * @param localName This has to do with namespaces, which we do not use
     * since this is our own XML parser.
     * @param qName The name of the XML tag.
     * @param attrs the attributes corresponding to this xml tag.
     * @exception SAXException on parser exception occurance.
     */
    public void startElement(String namespaceURI, String localName, String qName, Attributes attrs) throws SAXException {

        log.println(this, 7, "Entered StoradeXmlTranslator.startElement().");

        String eName = localName; // element name
        if ("".equals(eName)) {
            eName = qName; // namespaceAware = false
        }
        // Only elements with exactly one attribute are looked at. An element with zero or several
        // attributes leaves deviceType, componentType and attributeId unchanged.
        if (attrs != null && attrs.getLength() == 1) {
                    // check for particular attribute for specific element
            String aValue = attrs.getValue(0);
            log.println(this, 7, "The current attribute value: " + aValue);
            // Cleared on every single-attribute element, so a later attribute element overwrites
            // attributeValue only when it is sysRevision.
            attributeId = "";
            if ("attribute".equals(eName) && ("sysRevision".equals(aValue))) {
                // This attribute will map to all the version attributes.
                attributeId = aValue;
            }
            if ("device".equals(eName)) {
                this.deviceType = aValue;
                // An empty or "sp" device type skips translation and makes endElement ignore the
                // whole device.
                if (!"".equals(this.deviceType) && !"sp".equals(this.deviceType)) {
                    // map the device name through the translation properties
                    this.deviceType = properties.getProperty("patchpro.storade.translate." + this.deviceType, this.deviceType);
                }
            }
            if ("component".equals(eName)) {
                this.componentType = aValue;
                // Reset at each component start so the version flags describe only this component.
                isController = false;
                isLoopCard = false;
            }

        }
    }

    /**
     * Callback for each ending XML tag we find. This method is called as the
     * XML parser's current tag ends. In particular we want to respond to the
     * arrival event of some important end tags that we use to "group" sets of
     * associated Hosts.
     *
     * @param namespaceURI Ignore, this has to do with namespaces, which we do
     * not use since this is our own XML parser.
     * @param localName This has to do with namespaces, which we do not use
     * since this is our own XML parser.
     * @param qName The name of the XML tag.
     * @exception SAXException if there was a parse failure detected.
     */
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        log.println(this, 7, "Entered StoradeXmlTranslator.endElement().");

        // Returns before assignValue for "sp" or untyped devices, discarding their text so it
        // cannot be merged into the next element read.
        if ("".equals(deviceType) || "sp".equals(deviceType)) {
            textBuffer = null;
            return;
        }
        // obtain the text content of this element
        assignValue();

        String eName = localName; // element name
        if ("".equals(eName)) {
            eName = qName; // namespaceAware = false
        }

        log.println(this, 7, "The parsed value is: " + value);
        log.println(this, 7, "StoradeXmlTranslator.endElement(): eName= " + eName);

        // An empty element text sets no field, but the fru elements still add an empty entry so
        // every vector keeps one entry per component.
        if (!value.equals("") || eName.startsWith("fru")) {
            if ("ip".equals(eName)) {
                ipAddress = value;
            }
            if ("attribute".equals(eName) && ("sysRevision".equals(attributeId))) {
                attributeValue = value;
            } else if ("fruId".equals(eName)) {
                // These text elements fill the vectors in document order. Each component must
                // supply every one of them so index i stays aligned across all vectors.
                fruIdValueVector.addElement(value);
            } else if ("fruModel".equals(eName)) {
                fruModelValueVector.addElement(value);
            } else if ("fruRevision".equals(eName)) {
                fruRevisionValueVector.addElement(value);
            } else if ("ctlrVersion".equals(eName)) {
                level2VersionValueVector.addElement(value);
                log.println(this, 7, "StoradeXmlTranslator.endElement(): added ctlrVersion.");
                isController = true;
            } else if ("loopVersion".equals(eName)) {
                loopCardVersionValueVector.addElement(value);
                log.println(this, 7, "StoradeXmlTranslator.endElement(): added loopCardVersion");
                isLoopCard = true;
            } else if ("fruSerialNo".equals(eName)) {
                fruSerialNoValueVector.addElement(value);
            } else if ("fruVendor".equals(eName)) {
                fruVendorValueVector.addElement(value);
            }
        }// end if

        // Counted for every component, including "sp" and untyped ones, and every component gets
        // the empty version placeholders below when it lacks a version.
        if ("component".equals(eName)) {
            if (!componentExists) {
                componentExists = true;
            }
            numComponents++;

            // Placeholders keep the version vectors one entry per component. Example: two
            // components, only the second with a ctlrVersion, gives {"", "x"}.
                if (!isController) {
                    // insert an empty placeholder so the version vectors keep
                    // one entry per component, aligned with the other vectors
                    level2VersionValueVector.addElement("");
                    log.println(this, 7, "StoradeXmlTranslator.endElement(): added empty ctlrVersion");
                }// end if (!isController)
                if (!isLoopCard) {
                    loopCardVersionValueVector.addElement("");
                    log.println(this, 7, "StoradeXmlTranslator.endElement(): added empty loopCardVersion");
                }

        }
        // A device ends here, so the host is built from everything gathered since the last device.
        if ("device".equals(eName)) {
            createHost(componentExists);
        }

    }

    /**
     * Supports the document's parsing with character casting when parsing XML
     * member data values.
     *
     * @param buf The buffer of data to be cast as a String.
     * @param offset The offset into the character array to be defined
     * @param len The number of characters (integers) to be defined.
     * @exception SAXException An exception while attempting to cast the bytes
     * of data as String objects.
     */
    public void characters(char buf[], int offset, int len) throws SAXException {
        // SAX may split one text node across several calls, so chunks are appended until
        // assignValue uses them.
        String s = new String(buf, offset, len);
        if (textBuffer == null) {
            textBuffer = new StringBuffer(s);
        } else {
            textBuffer.append(s);
        }
    }

    /**
     * Blank on purpose, not supported for our xml document needs
     *
     * @param ch
     * @param start
     * @param length
     * @exception SAXException
     */
    public void ignorableWhitespace(char ch[], int start, int length) throws SAXException {
    }

    /**
     * Supports the document's parsing error policy. Exceptions will always stop
     * the parsing.
     *
     * @param exception The SAXParseException generated
     * @exception org.xml.sax.SAXParseException Allways thrown never gracefully
     * handled.
     */
    public void error(SAXParseException exception) throws org.xml.sax.SAXParseException {
        // Rethrowing turns every recoverable validation error into a fatal one and ends the parse.
        throw exception;
    }

    /**
     * Logs warning messages when encountered during the SAX parser errors.
     *
     * @param exception The SAXParseException generated
     * @exception org.xml.sax.SAXParseException
     */
    public void warning(SAXParseException exception) throws org.xml.sax.SAXParseException {
        log.println(this, 4, "StoradeXMLTranslator: warning(), line "
                + exception.getLineNumber() + ", uri " + exception.getSystemId() + exception.getMessage());

    }// end warning(SAXParseException)

    /**
     * Constructs a host based on the still in memory XML data we have parsed,
     * adds it as an associate of the primary host and resets that data so
     * this class can be reused for the next device. The deviceType member
     * determines the kind of host that is built.
     *
     * @param componentExists indicates if component exists or not in the XML
     * file.
     * @exception SAXException
     */
    private void createHost(boolean componentExists) throws SAXException {
        log.println(this, 7, "Entered StoradeXmlTranslator.createHost()");
        Vector hardwareComponentsVector = new Vector();

        if (componentExists) {
            log.println(this, 7, "StoradeXmlTranslator.createHost(): Component exists");
            int k = 0; // number of controllers
            // Reads index i from every vector. A vector shorter than numComponents throws
            // ArrayIndexOutOfBoundsException, which stops the parse and leaves this device without
            // a host.
            for (int i = 0; i < numComponents; i++) {

                String fruId = (String) fruIdValueVector.elementAt(i);
                log.println(this, 7, "The fruId: " + fruId);
                // A controller is counted when the fruId has 5 characters, starts with "u" and
                // ends with "ctr".
                if (fruId.length() == 5) {
                    if (fruId.startsWith("u") && fruId.endsWith("ctr")) {
                        k++;
                    }
                }

                log.println(this, 7, "The number of controllers: " + k);

                String fM = (String) fruModelValueVector.elementAt(i);
                String fR = (String) fruRevisionValueVector.elementAt(i);
                String cR = (String) level2VersionValueVector.elementAt(i);
                String lcR = (String) loopCardVersionValueVector.elementAt(i);

                String fS = (String) fruSerialNoValueVector.elementAt(i);
                String fV = (String) fruVendorValueVector.elementAt(i);
                // a component with both a controller and a loop card version is skipped
                if ("".equals(cR) && ("".equals(lcR))) {
                    HardwareComponent currentHardwareComponent
                            = new HardwareComponent(fV, fM, fR, fS, fruId);
                    hardwareComponentsVector.addElement(currentHardwareComponent);
                } else if (!"".equals(cR) && ("".equals(lcR))) {
                    ControllerHardwareComponent currentHardwareComponent
                            = new ControllerHardwareComponent(fV, fM, fR, fS, cR, fruId);
                    // Every controller in the device gets this device's sysRevision; attributeValue
                    // is reset after each device.
                    currentHardwareComponent.setLevel3Version(this.attributeValue);
                    hardwareComponentsVector.addElement(currentHardwareComponent);
                } else if ("".equals(cR) && !("".equals(lcR))) {
                    LoopCardHardwareComponent currentHardwareComponent
                            = new LoopCardHardwareComponent(fV, fM, fR, fS, lcR, fruId);
                    hardwareComponentsVector.addElement(currentHardwareComponent);
                }
            }
            // if we have more than one controller then we need to indicate that this is a partner pair host
            if (k > 1) {
                this.deviceType += "PP";
                // Case-sensitive match against "T3pp": a translated type of "T3" gives "T3PP",
                // which fails this test but still matches the T3PP branch below.
                if ("T3pp".equals(this.deviceType)) {
                    this.deviceType = msgcat.getMessage("patchpro.storade.translate.t3pp", "T3PP");
                } else if ("T4PP".equals(this.deviceType)) {
                    this.deviceType = msgcat.getMessage("patchpro.storade.translate.t4pp", "T4PP");
                }
            }
        }

        Host h;
        // construct a new Host based on parsed data.
        if ("T3PP".equals(deviceType)) {
            h = new T3PartnerPair();
            ((T3PartnerPair) h).setMasterControllerIP(ipAddress);
        } else if ("T4PP".equals(deviceType)) {
            h = new T4PartnerPair();
            ((T4PartnerPair) h).setMasterControllerIP(ipAddress);
        } else {
            h = new Host();
        }
        // associates should have knowledge of being associates
        h.markAsAssociate(true);
        h.setType(this.deviceType);
        // ipAddress is reset after each device, so a device with no ip element gets no
        // address.
        h.setAddress(ipAddress);
        // special cases
        if ("SVE".equals(deviceType)) {
            h.setArchitecture("sparc");
            h.setOperatingSystem("SunOS");
            h.setOSRelease("5.9");
        }

        // for all storade associated hosts
        if ("T3".equals(deviceType) || "T3PP".equals(deviceType) || "T4".equals(deviceType) || "T4PP".equals(deviceType)) {
            h.setArchitecture("ppc");
            h.setOperatingSystem("pSOS");
            h.setOSRelease("2.5.1");
            // set primary host
            h.setPrimaryHost(host);
        }

        log.println(this, 7, "Creating enumeration of hardwareComponents and adding it to associated Host.");
        if (hardwareComponentsVector.size() != 0) {
            h.addHardwareComponents(hardwareComponentsVector.elements());
        }

        try {
            // now add this new host as an associate to the host passed in.
            host.addAssociate(h);
            log.println(this, 6, "The associated host added: " + h.getType());
        } catch (IllegalAccessException iae) {
            log.println(this, 4, "StoradeXmlTranslator.createHost(): " + iae.getMessage());
            log.printStackTrace(this, 2, iae);
        }
        // here is the rest of the cleanup, reset the data so we are ready
        // for the next storage device
        numComponents = 0;
        ipAddress = null;
        attributeValue = "";
        fruIdValueVector.clear();
        fruModelValueVector.clear();
        fruRevisionValueVector.clear();
        level2VersionValueVector.clear();
        loopCardVersionValueVector.clear();
        fruSerialNoValueVector.clear();
        fruVendorValueVector.clear();
    }

    private void assignValue() throws SAXException {
        if (textBuffer == null) {
            value = "";
            return;
        }

        // Trimmed, so text made only of whitespace becomes "" and is treated as no value.
        value = ("" + textBuffer).trim();
        log.println(this, 7, "StoradeXmlTranslator.getHosts(): The current parsed value= " + value);
        // Cleared so the next element starts with fresh text.
        textBuffer = null;
    }

}
