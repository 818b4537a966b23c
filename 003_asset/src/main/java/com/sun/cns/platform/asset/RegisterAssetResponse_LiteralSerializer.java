/*
 * Converts RegisterAssetResponse to and from a literal XML element whose only child is result, and
 * passes the RegisterResponse content to a serializer looked up in the type mapping registry.
 * initialize must run before doSerialize or doDeserialize, because it fills the delegate field
 * that both of them use; until then that field is null. doDeserialize moves the reader through the
 * one child and requires the wrapper's end tag right after it. doSerialize writes the child from
 * the getter.
 */
package com.sun.cns.platform.asset;

import com.sun.xml.rpc.encoding.*;
import com.sun.xml.rpc.encoding.xsd.XSDConstants;
import com.sun.xml.rpc.encoding.literal.*;
import com.sun.xml.rpc.encoding.literal.DetailFragmentDeserializer;
import com.sun.xml.rpc.encoding.simpletype.*;
import com.sun.xml.rpc.encoding.soap.SOAPConstants;
import com.sun.xml.rpc.encoding.soap.SOAP12Constants;
import com.sun.xml.rpc.streaming.*;
import com.sun.xml.rpc.wsdl.document.schema.SchemaConstants;
import javax.xml.namespace.QName;
import java.util.List;
import java.util.ArrayList;

/**
 * Literal (de)serializer of RegisterAssetResponse: writes and reads its members as unqualified child elements in
 * schema order.
 */
public class RegisterAssetResponse_LiteralSerializer extends LiteralObjectSerializerBase implements Initializable  {
    /**
     * The element name has the empty namespace, so the child is written and matched unqualified.
     */
    private static final javax.xml.namespace.QName ns1_result_QNAME = new QName("", "result");
    private static final javax.xml.namespace.QName ns3_RegisterResponse_TYPE_QNAME = new QName("http://wff.sun.com/types", "RegisterResponse");
    /**
     * Delegate for the result element; initialize sets it.
     */
    private CombinedSerializer ns3_myRegisterResponse_LiteralSerializer;
    
    public RegisterAssetResponse_LiteralSerializer(javax.xml.namespace.QName type, java.lang.String encodingStyle) {
        this(type, encodingStyle, false);
    }
    
    public RegisterAssetResponse_LiteralSerializer(javax.xml.namespace.QName type, java.lang.String encodingStyle, boolean encodeType) {
        super(type, true, encodingStyle, encodeType);
    }
    
    public void initialize(InternalTypeMappingRegistry registry) throws Exception {
        // Looked up by Java class and schema type; the cast assumes the registry returns a
        // CombinedSerializer for that pair.
        ns3_myRegisterResponse_LiteralSerializer = (CombinedSerializer)registry.getSerializer("", com.sun.cns.platform.asset.RegisterResponse.class, ns3_RegisterResponse_TYPE_QNAME);
    }
    
    public java.lang.Object doDeserialize(XMLReader reader,
        SOAPDeserializationContext context) throws java.lang.Exception {
        com.sun.cns.platform.asset.RegisterAssetResponse instance = new com.sun.cns.platform.asset.RegisterAssetResponse();
        java.lang.Object member=null;
        javax.xml.namespace.QName elementName;
        java.util.List values;
        java.lang.Object value;
        
        // Moves from the wrapper's start tag to its first child. If the wrapper is empty, the
        // reader lands on the end tag and the else branch throws expectedElementName.
        reader.nextElementContent();
        elementName = reader.getName();
        if (reader.getState() == XMLReader.START) {
            if (elementName.equals(ns1_result_QNAME)) {
                member = ns3_myRegisterResponse_LiteralSerializer.deserialize(ns1_result_QNAME, reader, context);
                instance.setResult((com.sun.cns.platform.asset.RegisterResponse)member);
                // Steps past the child so that the end-tag check below sees what follows it: for a
                // result element followed by the closing wrapper tag, the state is END and the
                // instance is returned.
                reader.nextElementContent();
            } else {
                throw new DeserializationException("literal.unexpectedElementName", new Object[] { ns1_result_QNAME, reader.getName() });
            }
        }
        else {
            throw new DeserializationException("literal.expectedElementName", reader.getName().toString());
        }
        
        XMLReaderUtil.verifyReaderState(reader, XMLReader.END);
        return (java.lang.Object)instance;
    }
    
    public void doSerializeAttributes(java.lang.Object obj, XMLWriter writer, SOAPSerializationContext context) throws java.lang.Exception {
        com.sun.cns.platform.asset.RegisterAssetResponse instance = (com.sun.cns.platform.asset.RegisterAssetResponse)obj;
        
    }
    public void doSerialize(java.lang.Object obj, XMLWriter writer, SOAPSerializationContext context) throws java.lang.Exception {
        com.sun.cns.platform.asset.RegisterAssetResponse instance = (com.sun.cns.platform.asset.RegisterAssetResponse)obj;
        
        ns3_myRegisterResponse_LiteralSerializer.serialize(instance.getResult(), ns1_result_QNAME, null, writer, context);
    }
}
