package com.sun.patchpro.server.cli;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Holds one parsed DOM that callers change and then write back in full.
 */
public class XmlProcessor {
    public Document doc;

    /**
     *Constructor: Takes filePathAndName, parses that file
     *Remember: on parse or I/O failure the error is printed and the program exits
     */
    public XmlProcessor(String filePathAndName) {
        // Validates against the document's DTD, so the file's DOCTYPE must resolve or parsing
        // fails and the process exits.
        doc = parseXmlFile(filePathAndName, true);
    }

    /**
     *Takes filePathAndName, writes doc (variable in this class) to file
     */
    public void writeXmlFile(String filePathAndName) {
        try {
		    javax.xml.transform.Source source = new DOMSource(doc);
		    File file = new File(filePathAndName);
            javax.xml.transform.Result result = new StreamResult(file);
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();

            // The DOCTYPE is set explicitly so the rewritten file still declares the DTD it was
            // validated against.
            transformer.setOutputProperty("doctype-public", "-//Sun Microsystems, Inc.//DTD Web Application 2.3//EN");
            transformer.setOutputProperty("doctype-system", "file:///usr/lib/patch/dtd/web-app_2_3.dtd");

            transformer.transform(source, result);
        }
        catch (TransformerException  tcex) {
			  System.err.println(tcex.getLocalizedMessage());
			  // A failed write ends the whole process instead of returning an error to the caller.
			  System.exit(1);
        }
    }


	/**
	 *Parse an XML file.
	 *@param filePathAndName String with path/name of XML file.
	 *@param validate boolean Whether to validate against the DTD.
	 *@return Document containing the parsed XML file.
	 */
    public Document parseXmlFile(String filePathAndName, boolean validate) {
	    try {
	    	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    	factory.setValidating(validate);

	    	File infile = new File(filePathAndName);
  	    	DocumentBuilder builder = factory.newDocumentBuilder();
	    	builder.setErrorHandler(new ErrorHandler() {
	    	    public void warning(SAXParseException e) { System.err.println(e.getLocalizedMessage()); }
	    	    public void error(SAXParseException e) throws SAXException { throw e; }
	    	    public void fatalError(SAXParseException e) throws SAXException { throw e; }
	    	});
	    	// Returns only on success; SAX and I/O errors exit, and configuration errors become an
	    	// unchecked exception, so the final return null is reached only if System.exit
	    	// returns.
	    	return builder.parse(infile);

    	}
    	catch (SAXException sxe) {
        	// Error generated during parsing
			System.err.println(sxe.getLocalizedMessage());
			System.exit(1);
    	}
    	catch (ParserConfigurationException pce) {
        // Parser with specified options can't be built
			System.err.println(pce.getLocalizedMessage());
        	throw new RuntimeException(pce);
    	}
    	catch (IOException ioe) {
        // I/O error
			System.err.println(ioe.getLocalizedMessage());
			System.exit(1);
        }
		return null;
    }


    /**
     *Modifies node in doc (variable of class). paramName is name to be modified, newValue is value to put in.
     *Will not modify if the value tag is empty
     */
    public void modifyDOMnodeValue(String paramName, String newValue) {
        // Every init-param with a matching name is updated, not just the first.
        NodeList nodes = doc.getElementsByTagName("init-param");
        for (int i = 0; i < nodes.getLength() ; i++) {
            Element currElem = (Element)nodes.item(i);
            // Assumes each init-param has a param-name with a text child; otherwise a
            // NullPointerException is thrown.
            String name=((Element)currElem.getElementsByTagName("param-name").item(0)).getFirstChild().getNodeValue();
            if (name.equals(paramName)) {
                Element value = (Element)currElem.getElementsByTagName("param-value").item(0);
                // A param-value with no child node cannot be filled in, so params that start out
                // empty in the file stay empty.
                Node currNode=value.getFirstChild();
				// Empty param-value nodes are left unchanged
				if (currNode != null)
					currNode.setNodeValue(newValue);
            }
        }
    }

    /**
     *lists the XML file's settings and their values
     */
    public void listParamValues() {
        // Prints only the source URL, cache location, proxy host, proxy port and proxy user; other
        // params are not shown.
        NodeList nodes = doc.getElementsByTagName("init-param");
		for (int i = 0; i < nodes.getLength() ; i++) {
            Element currElem = (Element)nodes.item(i);
            Element nameElement = (Element)currElem.getElementsByTagName("param-name").item(0);
            Element valElement = (Element)currElem.getElementsByTagName("param-value").item(0);

			// Entries missing a name or value element are skipped instead of throwing.
			if (nameElement != null && valElement != null)
			{
				if ((getFirstChildString(nameElement)).equals("patchsvr.source.0.url")) {
					System.out.println("Patch source URL: " + getFirstChildString(valElement));
				}
				if ((getFirstChildString(nameElement)).equals("patchsvr.cache.location")) {
					System.out.println("Cache Location: " + getFirstChildString(valElement));
				}
				if ((getFirstChildString(nameElement)).equals("patchsvr.proxyserver.host")) {
					System.out.println("Web proxy host name: " + getFirstChildString(valElement));
				}
				if ((getFirstChildString(nameElement)).equals("patchsvr.proxyserver.port")) {
					System.out.println("Web proxy port number: " + getFirstChildString(valElement));
				}
				if ((getFirstChildString(nameElement)).equals("patchsvr.proxy.user")) {
					System.out.println("Web proxy user: " + getFirstChildString(valElement));
				}
			}
        }
    }

    /**
     * Returns the value of the element's first child, or an empty string.
     * @param element
     * @return String
     */
    private String getFirstChildString(Element element) {
		String retstr = "";
		if (element != null) {
			Node firstChild = element.getFirstChild();
			if (firstChild != null) {
				String tmpstr = firstChild.getNodeValue();
				if (tmpstr != null) {
					retstr = tmpstr;
				}
			}
		}
		return retstr;
	}
}
