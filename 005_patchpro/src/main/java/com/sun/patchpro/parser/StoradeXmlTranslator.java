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
 * This class is used to parse storade xml files, and extract host information from it.
 */
public class StoradeXmlTranslator extends DefaultHandler
{
    PatchProProperties properties;
    PatchProLog log;
    LocalizedMessages msgcat;
    Host host;

    StringBuffer textBuffer;
    String value;
    String deviceType;      //SVE,sp,T3,T3PP
    String componentType;
    String attributeId;
    String ipAddress;   //parsed from the xml.
    String attributeValue;
    boolean isController;//set when the current component has a <ctlrVersion>.
    boolean isLoopCard;//set when the current component has a <loopVersion>.

    int numComponents;//the size of each vector below.
    Vector fruIdValueVector;
    Vector fruModelValueVector;
    Vector fruRevisionValueVector;
    Vector level2VersionValueVector;
    Vector loopCardVersionValueVector;
    Vector fruSerialNoValueVector;
    Vector fruVendorValueVector;
    Vector associatedHostsVector; //not used.
    boolean componentExists;
	
	/**
	 * This is the default constructor for the StoradeXMLTranslator.
	 */
	public StoradeXmlTranslator() {
		// Passing a null file makes the main constructor fail inside the parse step, where the
		// Throwable handler only logs the error.
		this(null,null);
	}

	/**
	 * The main constructor for StoradeXMLTranslator.
	 * @param file is of type String.
	 * @param primaryHost is of type Host
	 */
	public StoradeXmlTranslator(String file, Host primaryHost) 
	{
        value = "";
        deviceType = "";
        componentType = "";
        attributeId = "";
        attributeValue = "";
        isController = false;
        isLoopCard = false;
        numComponents = 0;
        // The seven FRU vectors are parallel: index i in each describes the same component, and
        // createHost reads them by that index.
        fruIdValueVector = new Vector();
        fruModelValueVector = new Vector();
        fruRevisionValueVector = new Vector();
        level2VersionValueVector = new Vector();
        loopCardVersionValueVector = new Vector();
        fruSerialNoValueVector = new Vector();
        fruVendorValueVector = new Vector();
        associatedHostsVector = new Vector();
        componentExists = false;
        
        // Parsing runs in the constructor, so properties, msgcat and log must be set before the
        // parse below calls back into this handler.
        properties = PatchProProperties.getInstance();
        msgcat = new LocalizedMessages(properties.getLocale());
	    log = PatchProLog.getInstance();

    	log.println(this,7,"Entered StoradeXmlTranslator() with arguments.");
		host = primaryHost;
		
        log.println(this,7,"The file is: " + file);
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Validation is on, and error() rethrows, so a document that breaks its DTD stops parsing.
        // Hosts already added by createHost stay added.
        factory.setValidating(true);
        try
        {
            //external general entities are not expanded; the DTD is still loaded for validation.
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        }
        catch (Exception fe)
        {
            //the parser does not support the feature; keep its default.
        }
        
        try
        {
            SAXParser parser = factory.newSAXParser();
			// All parse failures are caught and logged here. The caller gets a constructed object
			// whatever happened, and any associates added before the failure are kept.
			parser.parse(new File(file), this);
        }
        catch (SAXParseException spe)
        {
            log.println(this,3,"SAX Parser Exception");
            log.println(this,3,"Parsing error" +", line " + spe.getLineNumber()+ ", uri " + spe.getSystemId() + spe.getMessage());
            log.printStackTrace(this,3,spe);
            Exception e = spe;
            if (spe.getException() != null)
                e = spe.getException();
            log.printStackTrace(this,3,e);
        }
        catch (SAXException sxe)
        {
            log.println(this,3,"SAX Exception");
            log.println(this,3,"Parser-initialization error" + sxe.getMessage());
            log.printStackTrace(this,3,sxe);
            Exception e = sxe;
            if (sxe.getException() != null)
                e = sxe.getException();
            log.printStackTrace(this,3,e);
        }
        catch (ParserConfigurationException pce)
        {
            log.println(this,3,"Parser ConfigurationException");
            log.println(this,3,pce.getMessage());
            log.printStackTrace(this, 3, pce);
        }
        catch (Throwable t)
        {
            log.println(this,3, t.getMessage());
            log.printStackTrace(this, 3, t);
        }
	}
	
	/**
	 * This method is to log the start of the document parsing..
	 * @throws SAXException
	 */
	public void startDocument()
		throws SAXException
	{
		log.println(this,7,"Start of document." );
	}
	
	/**
	 * This method is to log the end of the document parsing..
	 * @throws SAXException
	 */
	public void endDocument()
		throws SAXException
	{
		log.println(this,7,"End of document." );
	}
	
	/**
	 * This method parses each element's attributes and stores the parsed values in data structures.
	 * @param namespaceURI is of type String.
	 * @param sName is of type String.
	 * @param qName is of type String.
	 * @param attrs is of type Attributes.
	 * @throws SAXException
	 */
	public void startElement(String namespaceURI, String sName, String qName, Attributes attrs)
		throws SAXException
	{
        String eName = sName;
        // This local hides the attributeValue field, so the sysRevision value stored in endElement
        // is not overwritten here.
        String attributeValue = "";

    	log.println(this,7,"Entered StoradeXmlTranslator.startElement().");
        if ("".equals(eName))
            eName = qName;
        // Only elements with exactly one attribute are read. Elements with zero or several
        // attributes leave deviceType, componentType and attributeId as they were.
        if ((attrs!= null) && attrs.getLength() == 1)
        {
            //getValue() method returns null when the specified index is out of range;
            //The index is 0-based.
            attributeValue = attrs.getValue(0);
            log.println(this,7,"The current attribute value: " + attributeValue);
            
            // attributeId is cleared at each one-attribute element, so a later sysRevision text
            // only counts if its own element carried that attribute.
            attributeId ="";
            if(("attribute".equals(eName)) && ("sysRevision".equals(attributeValue)))
            	attributeId = attributeValue;
            
            if ("device".equals(eName))
            {
                deviceType = attributeValue;
                // Empty and "sp" device types are kept as they are. Any other type is mapped
                // through the property patchpro.storade.translate.<type>, falling back to the type
                // itself.
                if(!("".equals(deviceType)||("sp".equals(deviceType))))
                    deviceType = properties.getProperty("patchpro.storade.translate."+deviceType, deviceType);
            }
            if ("component".equals(eName))
            {
                componentType = attributeValue;
                // The flags are reset for each component, so endElement can tell whether this
                // component supplied a ctlrVersion or a loopVersion.
                isController = false;
                isLoopCard = false;
            }
        }   	
	}
	
	/**
	 * This method parses each element's values and stores them in data structures.
	 * @param namespaceURI is of type String.
	 * @param sName is of type String.
	 * @param qName is of type String.
	 * @throws SAXException
	 */
	public void endElement(String namespaceURI, String sName, String qName)
		throws SAXException
	{
        String eName = sName;

    	log.println(this,7,"Entered StoradeXmlTranslator.endElement().");
		// Nothing is recorded for an empty or "sp" device, and their buffered text is discarded.
		if (("".equals(deviceType)||("sp".equals(deviceType))))
		{
			//no information from the storadeXML file is stored.
			textBuffer = null;
			return ;
		}
        // value is "" when textBuffer is null. An element with no character data
        // therefore has no value.
        assignValue();
        
        if ("".equals(eName))
            eName = qName;
        log.println(this,7,"The parsed value is: " + value );       
        log.println(this,7,"StoradeXmlTranslator.endElement(): eName= " + eName);

		// An empty fru element still adds an empty entry, so every vector keeps one entry per
		// component.
		if(!value.equals("") || eName.startsWith("fru"))
		{
		    if ("ip".equals(eName))
		        ipAddress = value;
			if(("attribute".equals(eName)) && ("sysRevision".equals(attributeId)))
					attributeValue = value;		
			else if ("fruId".equals(eName))
			    fruIdValueVector.addElement(value);
			else if("fruModel".equals(eName))
				fruModelValueVector.addElement(value);
			else if("fruRevision".equals(eName))
			    fruRevisionValueVector.addElement(value);
			else if("ctlrVersion".equals(eName))
			{
			    level2VersionValueVector.addElement(value); 
		        log.println(this,7,"StoradeXmlTranslator.endElement(): added ctlrVersion.");
			    isController = true;
			}
		    else if ("loopVersion".equals(eName))
		    {
		        loopCardVersionValueVector.addElement(value); 
		        log.println(this,7,"StoradeXmlTranslator.endElement(): added loopCardVersion");
		        isLoopCard = true;
		    }
		    else if ("fruSerialNo".equals(eName))
			    fruSerialNoValueVector.addElement(value);
		  	else if("fruVendor".equals(eName))
			    fruVendorValueVector.addElement(value);
		}
		// Every component increments numComponents, but the vectors only grow for the FRU elements
		// it actually contains. createHost indexes all vectors up to numComponents, so each
		// component needs one of each FRU element.
		if("component".equals(eName))
		{
		    if (!componentExists)
		        componentExists = true;
		    numComponents++;
		    // Padding with "" keeps the version vectors aligned with the other vectors when a
		    // component, of any type, has no controller or loop version.
			    if (!isController)
			    {
			        level2VersionValueVector.addElement("");
			        log.println(this,7,"StoradeXmlTranslator.endElement(): added empty ctlrVersion");
			    }
			    if (!isLoopCard)
			    {
			        loopCardVersionValueVector.addElement("");
			        log.println(this,7,"StoradeXmlTranslator.endElement(): added empty loopCardVersion");
			    }
		}
		if ("device".equals(eName))
		{
		    // createHost clears the vectors and count but not componentExists, so after the first
		    // device with components it stays true for later devices.
		    createHost(componentExists);
		}
	}
		
	/**
	 * This method adds the parsed character data into the StringBuffer.
	 * @param buf is of char array.
	 * @param offset is of type int.
	 * @param len is of type int.
	 * @throws SAXException
	 */
	public void characters(char buf[], int offset, int len)
		throws SAXException
	{
        String s = new String(buf, offset, len);
        // SAX may deliver one text node in several chunks, so the text is accumulated here until
        // assignValue consumes it.
        if (textBuffer == null)
            textBuffer = new StringBuffer(s);
        else
            textBuffer.append(s);
	}
	
	/**
	 * This method ignores whitespace.
	 * @param ch is of char array.
	 * @param start is of type int.
	 * @param length is of type int.
	 * @throws SAXException
	 */
	public void ignorableWhitespace(char ch[], int start, int length)
    	throws SAXException
	{
	}
	
	/**
	 * This method rethrows the exception when a parser error occurs.
	 * @param exception is of type SAXParseException
	 * @throws SAXParseException
	 */
	public void error(SAXParseException exception )
    	throws SAXParseException
	{
		// Rethrowing turns recoverable validation errors into a failed parse. That ends parsing
		// and reaches the constructor's SAXParseException handler.
		throw(exception);
	}
	
	/**
	 * This method logs a warning when a parser warning occurs.
	 * @param exception is of type SAXParseException
	 * @throws SAXParseException
	 */
	public void warning(SAXParseException exception)
    	throws SAXParseException
	{
	    log.println(this, 4, "StoradeXMLTranslator: warning()"
				+ ", line " + exception.getLineNumber()
				+ ", uri " + exception.getSystemId()
				+ exception.getMessage() );
        
	}

	/**
	 * This method instantiates the appropriate host type for the given device when the device level of the xml is parsed.
	 * Some of the device types parsed from the xml are represented differently in PatchPro.
	 * Then a hardware component list is created and associated to the host.
	 * @param componentExists is of type boolean.  It indicates if there are any hardware components associated with the device.
	 * @throws SAXException
	 */
	private void createHost(boolean componentExists)
    	throws SAXException
	{
	    log.println(this,7,"Entered StoradeXmlTranslator.createHost()");
	    Vector hardwareComponentsVector = new Vector();
	    HardwareComponent hardwareComponent;
	    if ( componentExists )
	    {
	        log.println(this,7,"StoradeXmlTranslator.createHost(): Component exists");
	        int counter = 0;
	        // The index i must exist in every vector, or elementAt throws an
	        // ArrayIndexOutOfBoundsException. That exception escapes parse and is only logged by
	        // the constructor.
	        for(int i=0; i < numComponents;i++)
		    {
		        String fruId = (String)fruIdValueVector.elementAt(i);
		        log.println(this,7,"The fruId: "+fruId);
		        //determine if it is a partner pair or single
		        if ( (fruId.length() == 5) && fruId.startsWith("u") && fruId.endsWith("ctr") )
		            counter ++;
		        log.println(this,7,"The number of controllers: "+counter);
		        String model= (String)fruModelValueVector.elementAt(i);
		        String revision = (String)fruRevisionValueVector.elementAt(i);
		        String level2Version = (String)level2VersionValueVector.elementAt(i);
		        String loopCardVersion = (String)loopCardVersionValueVector.elementAt(i);
		        String serialNo = (String)fruSerialNoValueVector.elementAt(i);
		        String vendor = (String)fruVendorValueVector.elementAt(i);
		        // A component with both a controller and a loop version matches none of the three
		        // branches, and no hardware component is made for it.
		        if(("".equals(level2Version)) && ("".equals(loopCardVersion)))
		        {
		            hardwareComponent = new HardwareComponent(vendor, model, revision, serialNo, fruId);
		            hardwareComponentsVector.addElement(hardwareComponent);
		        }
		        else if( !"".equals(level2Version) && "".equals(loopCardVersion))
		        {
		            ControllerHardwareComponent controllerHardwareComponent = new ControllerHardwareComponent(vendor, model, revision, serialNo, level2Version, fruId);
		            // attributeValue holds this device's sysRevision text. Every
		            // controller therefore gets the same level-3 version.
		            controllerHardwareComponent.setLevel3Version(attributeValue);
		            hardwareComponentsVector.addElement(controllerHardwareComponent);
		        }
		        else if ("".equals(level2Version)&&!"".equals(loopCardVersion))
		        {
		            LoopCardHardwareComponent loopCardHardwareComponent = new LoopCardHardwareComponent(vendor, model, revision, serialNo, loopCardVersion, fruId);
		            hardwareComponentsVector.addElement(loopCardHardwareComponent);
		        }
		    }
	        if (counter > 1)
	        {
	            // Appending "PP" to "T3" gives "T3PP", so the "T3pp" comparison only matches if
	            // the property mapping yields "T3p". The message lookup falls back to "T3PP" or
	            // "T4PP".
	            deviceType = deviceType + "PP";
	            if ("T3pp".equals(deviceType))
	                deviceType = msgcat.getMessage("patchpro.storade.translate.t3pp", "T3PP");
	            else if ("T4PP".equals(deviceType))
	                deviceType = msgcat.getMessage("patchpro.storade.translate.t4pp", "T4PP");
	        }
	    }
	    //create the device. store the component list in host.
	   	Host associatedHost;
	   	if("T3PP".equals(deviceType))
	   	{
	   		associatedHost = new T3PartnerPair();
	   		((T3PartnerPair)associatedHost).setMasterControllerIP(ipAddress);
	   	}
	   	else if("T4PP".equals(deviceType))
	   	{
	   		associatedHost = new T4PartnerPair();
	   		((T4PartnerPair)associatedHost).setMasterControllerIP(ipAddress);
	   	}
        else
	   		associatedHost = new Host();
	   	associatedHost.markAsAssociate(true);
        associatedHost.setType(deviceType);
        associatedHost.setAddress(ipAddress);
        if ("SVE".equals(deviceType))
        {
        	associatedHost.setArchitecture("sparc");
        	associatedHost.setOperatingSystem("SunOS");	
        	associatedHost.setOSRelease("5.9");

        }
        if( "T3".equals(deviceType) || "T3PP".equals(deviceType) || "T4".equals(deviceType) || "T4PP".equals(deviceType) )
        {
        	associatedHost.setArchitecture("ppc");
        	associatedHost.setOperatingSystem("pSOS");	
        	associatedHost.setOSRelease("2.5.1");
        	associatedHost.setPrimaryHost(host);
        }

        log.println(this,7,"Creating enumeration of hardwareComponents and adding it to associated Host.");
        if (hardwareComponentsVector.size() != 0)
            associatedHost.addHardwareComponents(hardwareComponentsVector.elements());
        try
        {
            // host is null when the no-argument constructor is used, so reaching this line throws
            // a NullPointerException. The constructor catches it as a Throwable and logs it.
            host.addAssociate(associatedHost);
			log.println(this,6,"The associated host added: " + associatedHost.getType());
		}
		catch (IllegalAccessException iae)
		{
			log.println(this,4,"StoradeXmlTranslator.createHost(): "+ iae.getMessage());
			log.printStackTrace(this,2,iae);
		}
        // The vectors are cleared so the next device's components start again at index 0.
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
	
	/**
	 * This method creates the StringBuffer and trims the value.
	 * @throws SAXException
	 */
	private void assignValue()
		throws SAXException
	{
        if (textBuffer == null)
        {
            value = "";
            return;
        }
        // Surrounding whitespace is trimmed. Text that is only whitespace becomes "", which
        // endElement treats as no value.
        value = (""+textBuffer).trim();
        log.println(this,7,"StoradeXmlTranslator.getHosts(): The current parsed value= "+value);
        // Clearing the buffer keeps this element's text out of the next element's value.
        textBuffer = null;
	}
}
