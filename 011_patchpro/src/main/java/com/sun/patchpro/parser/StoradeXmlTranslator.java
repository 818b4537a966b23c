package com.sun.patchpro.parser;

import com.sun.patchpro.host.ControllerHardwareComponent;
import com.sun.patchpro.host.DSP;
import com.sun.patchpro.host.DspHardwareComponent;
import com.sun.patchpro.host.HardwareComponent;
import com.sun.patchpro.host.Host;
import com.sun.patchpro.host.LoopCardHardwareComponent;
import com.sun.patchpro.host.T3PartnerPair;
import com.sun.patchpro.host.T4PartnerPair;
import com.sun.patchpro.log.PatchProLog;
import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.util.LocalizedMessages;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Translates a StorADE device XML file into hosts and hardware components.
 */

public class StoradeXmlTranslator extends DefaultHandler {

    /** The log. */
    PatchProLog log;

    /** The host. */
    Host host;

    /** The text buffer. */
    StringBuffer textBuffer;

    /** The value. */
    String value;

    /** The device type. */
    String deviceType;

    /** The device name. */
    String deviceName;

    /** The component type. */
    String componentType;

    /** The attribute id. */
    String attributeId;

    /** The ip address. */
    String ipAddress;

    /** The attribute value. */
    String attributeValue;

    /** The is controller. */
    boolean isController;

    /** The is loop card. */
    boolean isLoopCard;

    /** The is fru class. */
    boolean isFruClass;

    /** The is fru state. */
    boolean isFruState;

    /** The num components. */
    int numComponents;

    /** The fru id value vector. */
    Vector fruIdValueVector;

    /** The fru class value vector. */
    Vector fruClassValueVector;

    /** The fru model value vector. */
    Vector fruModelValueVector;

    /** The fru revision value vector. */
    Vector fruRevisionValueVector;

    /** The level2 version value vector. */
    Vector level2VersionValueVector;

    /** The loop card version value vector. */
    Vector loopCardVersionValueVector;

    /** The fru serial no value vector. */
    Vector fruSerialNoValueVector;

    /** The fru state value vector. */
    Vector fruStateValueVector;

    /** The fru vendor value vector. */
    Vector fruVendorValueVector;

    /** The associated hosts vector. */
    Vector associatedHostsVector;

    /** The component exists. */
    boolean componentExists;

    /** The properties. */
    PatchProProperties properties;

    /** The msgcat. */
    LocalizedMessages msgcat;

    /**
     * Constructor without a file or host.
     */
    public StoradeXmlTranslator() {
	// With a null file name, new File throws. The catch-all in the other constructor logs this, so
	// this form parses nothing.
	this(null, null);
    }

    /**
     * Parses the given StorADE xml file for the given host.
     *
     * @param fileName the file name
     * @param host the host
     */
    public StoradeXmlTranslator(String fileName, Host host) {
	value = "";
	deviceType = "";
	deviceName = "";
	componentType = "";
	attributeId = "";
	attributeValue = "";
	isController = false;
	isLoopCard = false;
	isFruClass = false;
	isFruState = false;
	numComponents = 0;
	fruIdValueVector = new Vector();
	fruClassValueVector = new Vector();
	fruModelValueVector = new Vector();
	fruRevisionValueVector = new Vector();
	level2VersionValueVector = new Vector();
	loopCardVersionValueVector = new Vector();
	fruSerialNoValueVector = new Vector();
	fruStateValueVector = new Vector();
	fruVendorValueVector = new Vector();
	associatedHostsVector = new Vector();
	componentExists = false;
	properties = PatchProProperties.getInstance();
	msgcat = new LocalizedMessages(properties.getLocale());
	log = PatchProLog.getInstance();
	log.println(this, 7, "Entered StoradeXmlTranslator() with arguments.");
	this.host = host;
	log.println(this, 7, "The file is: " + fileName);
	SAXParserFactory factory = SAXParserFactory.newInstance();
	// With validation on, recoverable errors reach error() above and stop the parse.
	factory.setValidating(true);
	try {
	    // External general and parameter entities are turned off, so the parser does not fetch
	    // outside content referenced by the file.
	    factory.setFeature(
		    "http://xml.org/sax/features/external-general-entities", false);
	    factory.setFeature(
		    "http://xml.org/sax/features/external-parameter-entities", false);
	    SAXParser saxParser = factory.newSAXParser();
	    // Parsing runs every callback, including the host updates, before the constructor returns.
	    // Exceptions are only logged, so a failed parse leaves host partly updated.
	    saxParser.parse(new File(fileName), this);
	} catch (SAXParseException spe) {
	    log.println(this, 3, "SAX Parser Exception");
	    log.println(this, 3, "Parsing error" + ", line "
		    + spe.getLineNumber() + ", uri " + spe.getSystemId()
		    + spe.getMessage());
	    log.printStackTrace(this, 3, spe);
	    Exception sourceException = spe;
	    if (spe.getException() != null)
		sourceException = spe.getException();
	    log.printStackTrace(this, 3, sourceException);
	} catch (SAXException sxe) {
	    log.println(this, 3, "SAX Exception");
	    log.println(this, 3, "Parser-initialization error" + sxe.getMessage());
	    log.printStackTrace(this, 3, sxe);
	    Exception sourceException = sxe;
	    if (sxe.getException() != null)
		sourceException = sxe.getException();
	    log.printStackTrace(this, 3, sourceException);
	} catch (ParserConfigurationException pce) {
	    log.println(this, 3, "Parser ConfigurationException");
	    log.println(this, 3, pce.getMessage());
	    log.printStackTrace(this, 3, pce);
	} catch (Throwable t) {
	    log.println(this, 3, t.getMessage());
	    log.printStackTrace(this, 3, t);
	}

    }

    /**
     * Handle start of document.
     *
     * @throws SAXException the SAX exception
     */
    public void startDocument() throws SAXException {
	log.println(this, 7, "Start of document.");
    }

    /**
     * Handle end of document.
     *
     * @throws SAXException the SAX exception
     */
    public void endDocument() throws SAXException {
	log.println(this, 7, "End of document.");
    }

    /**
     * Start element.
     *
     * @param uri the uri
     * @param localName the local name
     * @param qName the q name
     * @param attributes the attributes
     *
     * @throws SAXException the SAX exception
     */
    public void startElement(String uri, String localName, String qName,
	    Attributes attributes) throws SAXException {
	log.println(this, 7, "Entered StoradeXmlTranslator.startElement().");

	// Get the local name. If it is empty, use the qname.
	String eName = localName;
	if ("".equals(eName)) {
	    eName = qName;
	}

	// Retrieve and translate the attributes.
	if (attributes != null && attributes.getLength() == 1) {

	    // Get the attributes.
	    String currentAttributeValue = attributes.getValue(0);

	    // Store any of the expected attribute values.
	    log.println(this, 7, "The current attribute value: "
		    + currentAttributeValue);
	    // attributeId is cleared on every element that has one attribute. Only an "attribute"
	    // element whose value is "sysRevision" leaves it set, so only that element's text is
	    // stored as attributeValue.
	    attributeId = "";
	    if ("attribute".equals(eName)
		    && "sysRevision".equals(currentAttributeValue))
		attributeId = currentAttributeValue;

	    // Set the device type.
	    if ("device".equals(eName)) {
		deviceType = currentAttributeValue;
		if (!"".equals(deviceType)) {
		    // Raw StorADE type names are mapped to internal names, and each mapping can be
		    // overridden by a property. "6120" and "t4" both become T4. Any other type is looked
		    // up under its own name and defaults to itself.
		    if ("sp".equals(deviceType))
			deviceType = properties.getProperty(
				"patchpro.storade.translate.sp", "SP");
		    else if ("t3".equals(deviceType))
			deviceType = properties.getProperty(
				"patchpro.storade.translate.t3", "T3");
		    else if ("6120".equals(deviceType) || "t4".equals(deviceType))
			deviceType = properties.getProperty(
				"patchpro.storade.translate.t4", "T4");
		    else if ("dsp".equals(deviceType))
			deviceType = properties.getProperty(
				"patchpro.storade.translate.dsp", "DSP");
		    else
			deviceType = properties.getProperty(
				"patchpro.storade.translate." + deviceType, deviceType);
		}
	    }

	    // Set the Component Type
	    // Set the Booleans to false...
	    if ("component".equals(eName)) {
		// The flags are cleared at each component start so that endElement can tell which optional
		// fields this component supplied and pad the rest.
		componentType = currentAttributeValue;
		isController = false;
		isLoopCard = false;
		isFruClass = false;
		isFruState = false;
	    }

	}
    }

    /**
     * End element.
     *
     * @param uri the uri
     * @param localName the local name
     * @param qName the q name
     *
     * @throws SAXException the SAX exception
     */
    public void endElement(String uri, String localName, String qName)
    throws SAXException {
	log.println(this, 7, "Entered StoradeXmlTranslator.endElement().");
	// Nothing is collected until a device element with a non-empty type has been seen. Text that
	// ends before that point is still held in textBuffer and is consumed by the first assignValue
	// call.
	if (!"".equals(deviceType)) {
	    // assignValue clears textBuffer, so each element's text is taken once, at its end tag.
	    assignValue();
	    String eName = localName;
	    if ("".equals(eName)) {
		eName = qName;
	    }
	    log.println(this, 7, "The parsed value is: " + value);
	    log.println(this, 7,
		    "StoradeXmlTranslator.endElement(): eName= " + eName);
	    // An empty fru element still adds an empty entry, so every vector keeps one entry per
	    // component.
	    if (!value.equals("") || eName.startsWith("fru")) {
		if ("ip".equals(eName))
		    ipAddress = value;
		if ("name".equals(eName))
		    deviceName = value;

		if ("attribute".equals(eName) && "sysRevision".equals(attributeId))
		    attributeValue = value;
		else if ("fruId".equals(eName))
		    fruIdValueVector.addElement(value);
		else if ("fruClass".equals(eName)) {
		    fruClassValueVector.addElement(value);
		    log.println(this, 7, "StoradeXmlTranslator.endElement(): added dspFruClass.");
		    isFruClass = true;
		} else if ("fruModel".equals(eName))
		    fruModelValueVector.addElement(value);
		else if ("fruRevision".equals(eName))
		    fruRevisionValueVector.addElement(value);
		else if ("ctlrVersion".equals(eName)) {
		    level2VersionValueVector.addElement(value);
		    log.println(this, 7, "StoradeXmlTranslator.endElement(): added ctlrVersion.");
		    isController = true;
		} else if ("loopVersion".equals(eName)) {
		    loopCardVersionValueVector.addElement(value);
		    log.println(this, 7, "StoradeXmlTranslator.endElement(): added loopCardVersion");
		    isLoopCard = true;
		} else if ("fruSerialNo".equals(eName))
		    fruSerialNoValueVector.addElement(value);
		else if ("fruState".equals(eName)) {
		    fruStateValueVector.addElement(value);
		    log.println(this, 7, "StoradeXmlTranslator.endElement(): added dspFruState.");
		    isFruState = true;
		} else if ("fruVendor".equals(eName)) {
		    fruVendorValueVector.addElement(value);
		}

	    }
	    // numComponents is counted on every component end tag, even when componentType is empty,
	    // but padding happens only for typed components.
	    if ("component".equals(eName)) {
		if (!componentExists)
		    componentExists = true;
		numComponents++;
		if (!"".equals(componentType)) {
		    // The class, state, controller-version and loop-version vectors are padded with "" for
		    // every typed component that lacked them. This keeps index i pointing at the same
		    // component in every vector when createHost reads them together.
		    if (!isFruClass) {
			fruClassValueVector.addElement("");
			log.println(this, 7, "StoradeXmlTranslator.endElement(): added empty DSPfruClass");
		    }
		    if (!isFruState) {
			fruStateValueVector.addElement("");
			log.println(this, 7, "StoradeXmlTranslator.endElement(): added empty DSPfruState");
		    }
		    if (!isController) {
			level2VersionValueVector.addElement("");
			log.println(this, 7, "StoradeXmlTranslator.endElement(): added empty ctlrVersion");
		    }
		    if (!isLoopCard) {
			loopCardVersionValueVector.addElement("");
			log.println(this, 7, "StoradeXmlTranslator.endElement(): added empty loopCardVersion");
		    }
		}
	    }
	    // The whole device, including every component collected for it, is turned into a host when
	    // the device end tag is reached.
	    if ("device".equals(eName)) {
		createHost(componentExists);
	    }
	}
    }

    /**
     * Characters.
     *
     * @param ch the ch
     * @param start the start
     * @param length the length
     *
     * @throws SAXException the SAX exception
     */
    public void characters(char[] ch, int start, int length) throws SAXException {
	// The parser may deliver one element's text in several chunks, so they are appended until
	// assignValue consumes them.
	String tempString = new String(ch, start, length);

	if (textBuffer == null)
	    textBuffer = new StringBuffer(tempString);
	else
	    textBuffer.append(tempString);
    }

    /**
     * Ignorable whitespace.
     *
     * @param ch the ch
     * @param start the start
     * @param length the length
     *
     * @throws SAXException the SAX exception
     */
    public void ignorableWhitespace(char[] ch, int start, int length)
    throws SAXException {
    }

    /**
     * Handle a Parse Exception.
     *
     * @param e the e
     *
     * @throws SAXParseException the SAX parse exception
     */
    public void error(SAXParseException e) throws SAXParseException {
	// Rethrowing makes every validation error stop the parse. The constructor catches it and logs
	// it.
	throw e;
    }

    /**
     * Warning.
     *
     * @param e the e
     *
     * @throws SAXParseException the SAX parse exception
     */
    public void warning(SAXParseException e) throws SAXParseException {
	// this method allows the parser to try to continue
	// after encountering a non-fatal error
	log.println(this, 4, "StoradeXMLTranslator: warning()" +
		", line " + e.getLineNumber() +
		", uri " + e.getSystemId() +
		e.getMessage());
    }

    /**
     * Creates the host.
     *
     * @param hasComponents the has components
     *
     * @throws SAXException the SAX exception
     */
    private void createHost(boolean hasComponents) throws SAXException {
	log.println(this, 7, "Entered StoradeXmlTranslator.createHost()");

	Vector hardwareComponentsVector = new Vector();

	if (hasComponents) {
	    log.println(this, 7, "StoradeXmlTranslator.createHost(): Component exists");
	    int numControllers = 0;
	    // The vectors are read in parallel by index up to numComponents. fruId, model, revision,
	    // serial number and vendor are never padded, so each component must supply all of them. A
	    // missing one shifts or shortens a vector, and elementAt then throws, which ends the
	    // parse.
	    for (int i = 0; i < numComponents; i++) {
		String fruId =    (String) fruIdValueVector.elementAt(i);
		log.println(this, 7, "The fruId: " + fruId);

		// A fruId counts as a controller only when it is exactly five characters, starts with "u"
		// and ends with "ctr". More than one such controller in a device turns its type into a
		// partner pair, so "T3" becomes "T3PP".
		if (fruId.length() == 5 && fruId.startsWith("u") && fruId.endsWith("ctr"))
		    numControllers++;
		log.println(this, 7, "The number of controllers: " + numControllers);

		String fruModel =    (String) fruModelValueVector.elementAt(i);
		String fruRevision = (String) fruRevisionValueVector.elementAt(i);
		String fruCtlr =     (String) level2VersionValueVector.elementAt(i);
		String fruLoop =     (String) loopCardVersionValueVector.elementAt(i);
		String fruSerialNo = (String) fruSerialNoValueVector.elementAt(i);
		String fruVendor =   (String) fruVendorValueVector.elementAt(i);
		if ("DSP".equals(deviceType)) {
		    String fruClass  =   (String) fruClassValueVector.elementAt(i);
		    String fruState  =   (String) fruStateValueVector.elementAt(i);
		    // A DSP component is kept only when both its class and its state are non-empty. Padded
		    // entries are dropped here.
		    if (!"".equals(fruClass) && !"".equals(fruState)) {
			DspHardwareComponent dspComponentEntry = new DspHardwareComponent
			(fruVendor, fruClass, fruModel, fruRevision, fruSerialNo, fruState, fruId);
			dspComponentEntry.setDSPVersion(attributeValue);
			hardwareComponentsVector.addElement(dspComponentEntry);
		    }
		} else if ("".equals(fruCtlr) && "".equals(fruLoop)) {
		    HardwareComponent xmlComponentEntry = new HardwareComponent
		    (fruVendor, fruModel, fruRevision, fruSerialNo, fruId);
		    hardwareComponentsVector.addElement(xmlComponentEntry);
		} else if (!"".equals(fruCtlr) && "".equals(fruLoop)) {
		    ControllerHardwareComponent xmlControllerComponentEntry =
			new ControllerHardwareComponent(fruVendor, fruModel, fruRevision,
				fruSerialNo, fruCtlr, fruId);
		    xmlControllerComponentEntry.setLevel3Version(attributeValue);
		    hardwareComponentsVector.addElement(xmlControllerComponentEntry);
		} else if ("".equals(fruCtlr) && !"".equals(fruLoop)) {
		    LoopCardHardwareComponent xmlLoopCardComponentEntry =
			new LoopCardHardwareComponent(fruVendor, fruModel, fruRevision,
				fruSerialNo, fruLoop, fruId);
		    hardwareComponentsVector.addElement(xmlLoopCardComponentEntry);
		}
	    }
	    // This suffix must be added before the type checks below, because "T3PP" and "T4PP" choose
	    // the partner-pair host classes.
	    if (numControllers > 1)
		deviceType += "PP";
	}

	// An "SP" device describes the primary host itself, so its components and address go onto host
	// rather than onto a new associate.
	if ("SP".equals(deviceType)) {
	    log.println(this, 7,
	    "Creating enumeration of hardwareComponents and adding it to the primary Host.");
	    if (hardwareComponentsVector.size() != 0) {
		Enumeration hardwareComponents = hardwareComponentsVector.elements();
		host.addHardwareComponents(hardwareComponents);
	    }
	    host.setAddress(ipAddress);
	} else {
	    Host associatedHost;
	    if ("T3PP".equals(deviceType)) {
		associatedHost = new T3PartnerPair();
		((T3PartnerPair)associatedHost).setMasterControllerIP(ipAddress);
	    } else if ("T4PP".equals(deviceType)) {
		associatedHost = new T4PartnerPair();
		((T4PartnerPair)associatedHost).setMasterControllerIP(ipAddress);
	    } else if ("DSP".equals(deviceType)) {
		associatedHost = new DSP();
		((DSP)associatedHost).setSysLevelFirmware(attributeValue);
	    } else
		associatedHost = new Host();
	    associatedHost.markAsAssociate(true);
	    associatedHost.setType(deviceType);
	    associatedHost.setName(deviceName);
	    associatedHost.setAddress(ipAddress);
	    // Storage arrays get a fixed architecture, OS and release here, because the XML supplies
	    // none.
	    if ("SVE".equals(deviceType)) {    /* Remember--- We are dealing with a storage array */
		associatedHost.setArchitecture("sparc");
		associatedHost.setOperatingSystem("SunOS");
		associatedHost.setOSRelease("5.9");
	    }
	    if ("DSP".equals(deviceType)){    /* Remember--- We are dealing with a storage array */
		associatedHost.setArchitecture("ppc");
		associatedHost.setOperatingSystem("vxworks");
		associatedHost.setOSRelease("5.4.1");
	    }
	    if ("T3".equals(deviceType) || "T3PP".equals(deviceType)) {    /* Remember--- We are dealing with a storage array */
		associatedHost.setArchitecture("ppc");
		associatedHost.setOperatingSystem("pSOS");
		associatedHost.setOSRelease("2.5.1");
	    }
	    if ("T4".equals(deviceType) || "T4PP".equals(deviceType)) {    /* Remember--- We are dealing with a storage array */
		associatedHost.setArchitecture("ppc");
		associatedHost.setOperatingSystem("pSOS");
		associatedHost.setOSRelease("2.5.1");
	    }

	    // The associate links back to the primary host and is then registered on it.
	    associatedHost.setPrimaryHost(host);
	    log.println(this, 7,
		    "Creating enumeration of hardwareComponents and adding it to associated Host.");
	    if (hardwareComponentsVector.size() != 0)
		associatedHost.addHardwareComponents(hardwareComponentsVector.elements());
	    // If the primary host refuses the associate, the device is logged and dropped, and parsing
	    // continues.
	    try {
		host.addAssociate(associatedHost);
		log.println(this, 6, "The associated host added: " + associatedHost.getType());
	    } catch (IllegalAccessException e) {
		log.println(this, 4, "StoradeXmlTranslator.createHost(): " +
			e.getMessage());
		log.printStackTrace(this, 2, e);
	    }
	}

	// The per-device vectors and the count are cleared so the next device element starts from
	// index 0. ipAddress, deviceName and attributeValue are cleared too. componentExists and
	// deviceType are not cleared here and carry over to later devices.
	numComponents = 0;
	ipAddress = null;
	deviceName = "";
	attributeValue = "";
	fruIdValueVector.clear();
	fruClassValueVector.clear();
	fruModelValueVector.clear();
	fruRevisionValueVector.clear();
	level2VersionValueVector.clear();
	loopCardVersionValueVector.clear();
	fruSerialNoValueVector.clear();
	fruStateValueVector.clear();
	fruVendorValueVector.clear();
    }

    /**
     * Assign value.
     *
     * @throws SAXException the SAX exception
     */
    private void assignValue() throws SAXException {
	if (textBuffer == null ) {
	    value = "";
	    return;
	}
	// Surrounding whitespace from the XML layout is removed so that empty elements compare equal
	// to "".
	value = "" + textBuffer;
	value = value.trim();
	value = "" + value;
	log.println(this, 7, "StoradeXmlTranslator.getHosts(): The current parsed value= " + value);
	textBuffer = null;
    }
}
