/*
 * Loads a web application deployment descriptor into a DOM, reads and rewrites the text of its
 * init-param elements, and writes the document back out. The constructor parses the file with DTD
 * validation, and validation errors are fatal. modifyDOMnodeValue changes values in memory only,
 * and nothing reaches disk until writeXmlFile is called. Each init-param is expected to hold
 * param-name and param-value children, matched by the text of the first param-name.
 */
package com.sun.patchpro.server.cli;

import com.sun.patchpro.util.LocalizedMessages;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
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

public class XmlProcessor
    {
	    /**
	     * Shared by every method; it is null when parseXmlFile could not configure a parser.
	     */
	    public Document doc;
        
        public XmlProcessor(String fileName) 
		{
                doc = parseXmlFile(fileName, true);
		}
		
        /**
         * Serializes the whole DOM over the named file, setting the public and system DOCTYPE
         * identifiers explicitly. A TransformerException prints its message and exits the process
         * with status 1.
         */
        public void writeXmlFile(String fileName) 
		{
				try
				{
					DOMSource xmlSource = new DOMSource(doc);
                        
	                File xmlFile = new File(fileName);
	                StreamResult result = new StreamResult(xmlFile);
	                        
	                Transformer transformer = TransformerFactory.newInstance().newTransformer();
                    transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, "-//Sun Microsystems, Inc.//DTD Web Application 2.3//EN"); //put DTD
                    transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, "file:///usr/sadm/lib/patch/dtd/web-app_2_3.dtd");                   
					
					transformer.transform(xmlSource, result);
				}
				catch (TransformerException te)
				{
					System.err.println(te.getLocalizedMessage());
					System.exit(1);
				}
        }

      /**
       * The constructor passes true, so the file must satisfy its DTD. The error handler rethrows
       * errors and fatal errors so they land in the SAXException branch, which exits with status
       * 1; warnings are only printed. A ParserConfigurationException is printed and null is
       * returned without exiting.
       */
      public Document parseXmlFile(String fileName, boolean validating)
		{
			try
			{
	            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

	            // Set validation value
				dbf.setValidating(validating);
				File xmlFile = new File(fileName);
	            // Create DocumentBuilder with the configuration.
	            DocumentBuilder db = dbf.newDocumentBuilder();
	            db.setErrorHandler(new ErrorHandler()
	            {
	                public void warning(SAXParseException e) { System.err.println(e.getLocalizedMessage()); }
	                public void error(SAXParseException e) throws SAXException { throw e; }
	                public void fatalError(SAXParseException e) throws SAXException { throw e; }
	            });
	                
	            Document doc = db.parse(xmlFile);
	            
				return doc;
			}
			catch (SAXException sxe)
			{
				System.err.println(sxe.getLocalizedMessage());
				System.exit(1);
			}
			catch (ParserConfigurationException pce)
			{
				System.err.println(pce.getLocalizedMessage());
			}
			catch (IOException ioe)
			{
				System.err.println(ioe.getLocalizedMessage());
				System.exit(1);
			}
			
			return null;
		}
        
	    /**
	     * Service method: set the param-value of every init-param with the given param-name
	     **/
	    public void modifyDOMnodeValue(String paramName, String value) 
		{
			// get all init-param
			NodeList nodes = doc.getElementsByTagName("init-param");
			// Every matching init-param is updated, not just the first. The name is compared
			// against the first child of the first param-name element, which must be a text node.
			for (int i=0; i<nodes.getLength(); i++)
			{
				Element element = (Element)nodes.item(i);
				Element paramNameElement = (Element)element.getElementsByTagName("param-name").item(0);
				if(paramNameElement.getFirstChild().getNodeValue().equals(paramName))
				{
					 Element paramValueElement = (Element)element.getElementsByTagName("param-value").item(0);
					 Node valueNode = paramValueElement.getFirstChild();
					 // an empty param-value has no text node yet
					 if (valueNode == null)
					 {
						 paramValueElement.appendChild(doc.createTextNode(value));
					 }
					 else
					 {
						 valueNode.setNodeValue(value);
					 }
				}
			}
		}

        
		/**
		 * Service method: "list" all params defined
		 * Note that the param-name and param-value should be the enclosed elements of the
		 * init-param element.
		 **/
		 
        public void listParamValues()
		{
			// get all init-param
			NodeList nodes = doc.getElementsByTagName("init-param");
			// An empty param-value has no text child; it is listed as an empty value.
			for (int i=0; i<nodes.getLength(); i++)
			{
				Element element = (Element)nodes.item(i);
				Element paramNameElement = (Element)element.getElementsByTagName("param-name").item(0);
				Element paramValueElement = (Element)element.getElementsByTagName("param-value").item(0);
				// An init-param lacking either child element is skipped rather than printed.
				if (paramNameElement != null && paramValueElement != null)
				{
					System.out.println (
						paramNameElement.getFirstChild().getNodeValue()
						+"=" + (paramValueElement.getFirstChild() == null ? "" : paramValueElement.getFirstChild().getNodeValue()));
				}
			}
		}
		/**
		 * Service method: "list" the given params with localized names
		 * Note that the param-name and param-value should be the enclosed elements of the
		 * init-param element.
		 **/
		public void listParamValues(String[] displayParams, LocalizedMessages messages)
		{
			if (messages == null)
			{
				// A null catalogue is rejected before any output; PatchServerSetup.main catches
				// this exception and prints usage.
				throw new IllegalArgumentException ("LocalizedMessages to process with is not defined");
			}
			ArrayList displayList = new ArrayList();
			// A null displayParams leaves the list empty, so nothing is printed.
			for (int i=0; displayParams != null && i<displayParams.length; i++)
			{
				displayList.add (displayParams[i]);			
			}
			// get all init-param
			NodeList nodes = doc.getElementsByTagName("init-param");
			// Output follows the order of init-params in the document, not the order of
			// displayParams, and a name that appears twice in web.xml prints twice.
			for (int i=0; i<nodes.getLength(); i++)
			{
				Element element = (Element)nodes.item(i);
				Element paramNameElement = (Element)element.getElementsByTagName("param-name").item(0);
				String paramName = paramNameElement.getFirstChild().getNodeValue();
				if (!displayList.contains (paramName))
				{
					continue;
				}
				Element paramValueElement = (Element)element.getElementsByTagName("param-value").item(0);
				if (paramNameElement != null && paramValueElement != null)
				{
					Node valueNode = paramValueElement.getFirstChild();
					// The parameter name serves as both the catalogue key and the fallback label.
					// For example, patchsvr.use.cache with value true prints as its localized
					// label, or as "patchsvr.use.cache: true" when the catalogue has no entry.
					System.out.println (
						(String) messages.getMessage(paramName, paramName)
						+": " + (valueNode == null ? "" : valueNode.getNodeValue()));
				}
			}
		}
    }
