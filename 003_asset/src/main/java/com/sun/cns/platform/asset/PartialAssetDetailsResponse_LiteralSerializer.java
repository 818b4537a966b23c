/*
 * Maps PartialAssetDetailsResponse to and from literal XML as three required child elements in a
 * fixed order: assetId and hostName as xsd:string, and errorMessage as ErrorMessage. initialize
 * looks up the two delegate serializers, so it must run before either direction. doDeserialize
 * walks the children one by one, checking each name before handing the content to the matching
 * delegate. It fails if any child is missing, out of place or followed by extras, and doSerialize
 * writes the same three in the same order.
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
 * Literal (de)serializer of PartialAssetDetailsResponse: writes and reads its members as unqualified child elements in
 * schema order.
 */
public class PartialAssetDetailsResponse_LiteralSerializer extends LiteralObjectSerializerBase implements Initializable  {
    private static final javax.xml.namespace.QName ns1_assetId_QNAME = new QName("", "assetId");
    private static final javax.xml.namespace.QName ns2_string_TYPE_QNAME = SchemaConstants.QNAME_TYPE_STRING;
    /**
     * Used for both assetId and hostName; null until initialize runs.
     */
    private CombinedSerializer ns2_myns2_string__java_lang_String_String_Serializer;
    private static final javax.xml.namespace.QName ns1_errorMessage_QNAME = new QName("", "errorMessage");
    /**
     * Registry key for the ErrorMessage delegate resolved in initialize.
     */
    private static final javax.xml.namespace.QName ns3_ErrorMessage_TYPE_QNAME = new QName("http://wff.sun.com/types", "ErrorMessage");
    /**
     * Null until initialize runs, and both reading and writing errorMessage dereference it.
     */
    private CombinedSerializer ns3_myErrorMessage_LiteralSerializer;
    private static final javax.xml.namespace.QName ns1_hostName_QNAME = new QName("", "hostName");
    
    public PartialAssetDetailsResponse_LiteralSerializer(javax.xml.namespace.QName type, java.lang.String encodingStyle) {
        this(type, encodingStyle, false);
    }
    
    public PartialAssetDetailsResponse_LiteralSerializer(javax.xml.namespace.QName type, java.lang.String encodingStyle, boolean encodeType) {
        super(type, true, encodingStyle, encodeType);
    }
    
    public void initialize(InternalTypeMappingRegistry registry) throws Exception {
        ns2_myns2_string__java_lang_String_String_Serializer = (CombinedSerializer)registry.getSerializer("", java.lang.String.class, ns2_string_TYPE_QNAME);
        // Both lookups use the empty encoding style; if a member's type changes, its lookup here
        // must change with it.
        ns3_myErrorMessage_LiteralSerializer = (CombinedSerializer)registry.getSerializer("", com.sun.cns.platform.asset.ErrorMessage.class, ns3_ErrorMessage_TYPE_QNAME);
    }
    
    public java.lang.Object doDeserialize(XMLReader reader,
        SOAPDeserializationContext context) throws java.lang.Exception {
        com.sun.cns.platform.asset.PartialAssetDetailsResponse instance = new com.sun.cns.platform.asset.PartialAssetDetailsResponse();
        java.lang.Object member=null;
        javax.xml.namespace.QName elementName;
        java.util.List values;
        java.lang.Object value;
        
        // Moves to the first child, or to the wrapper's end tag when the wrapper is empty.
        reader.nextElementContent();
        elementName = reader.getName();
        // The valid order is assetId, errorMessage, hostName. If hostName comes first, this check
        // throws unexpectedElementName with assetId expected and hostName found.
        if (reader.getState() == XMLReader.START) {
            if (elementName.equals(ns1_assetId_QNAME)) {
                member = ns2_myns2_string__java_lang_String_String_Serializer.deserialize(ns1_assetId_QNAME, reader, context);
                instance.setAssetId((java.lang.String)member);
                // Each member step ends by advancing, so the next check sees the following sibling
                // or the wrapper's end.
                reader.nextElementContent();
            } else {
                throw new DeserializationException("literal.unexpectedElementName", new Object[] { ns1_assetId_QNAME, reader.getName() });
            }
        }
        else {
            throw new DeserializationException("literal.expectedElementName", reader.getName().toString());
        }
        elementName = reader.getName();
        // errorMessage is not optional: if the wrapper ends right after assetId, the state is END
        // and expectedElementName is thrown.
        if (reader.getState() == XMLReader.START) {
            if (elementName.equals(ns1_errorMessage_QNAME)) {
                member = ns3_myErrorMessage_LiteralSerializer.deserialize(ns1_errorMessage_QNAME, reader, context);
                instance.setErrorMessage((com.sun.cns.platform.asset.ErrorMessage)member);
                reader.nextElementContent();
            } else {
                throw new DeserializationException("literal.unexpectedElementName", new Object[] { ns1_errorMessage_QNAME, reader.getName() });
            }
        }
        else {
            throw new DeserializationException("literal.expectedElementName", reader.getName().toString());
        }
        elementName = reader.getName();
        if (reader.getState() == XMLReader.START) {
            // hostName is read with the same string delegate as assetId.
            if (elementName.equals(ns1_hostName_QNAME)) {
                member = ns2_myns2_string__java_lang_String_String_Serializer.deserialize(ns1_hostName_QNAME, reader, context);
                instance.setHostName((java.lang.String)member);
                reader.nextElementContent();
            } else {
                throw new DeserializationException("literal.unexpectedElementName", new Object[] { ns1_hostName_QNAME, reader.getName() });
            }
        }
        else {
            throw new DeserializationException("literal.expectedElementName", reader.getName().toString());
        }
        
        // Any fourth child leaves the reader at START, so this check fails.
        XMLReaderUtil.verifyReaderState(reader, XMLReader.END);
        return (java.lang.Object)instance;
    }
    
    /**
     * Writes no attributes; every member goes out as a child element in doSerialize.
     */
    public void doSerializeAttributes(java.lang.Object obj, XMLWriter writer, SOAPSerializationContext context) throws java.lang.Exception {
        com.sun.cns.platform.asset.PartialAssetDetailsResponse instance = (com.sun.cns.platform.asset.PartialAssetDetailsResponse)obj;
        
    }
    public void doSerialize(java.lang.Object obj, XMLWriter writer, SOAPSerializationContext context) throws java.lang.Exception {
        com.sun.cns.platform.asset.PartialAssetDetailsResponse instance = (com.sun.cns.platform.asset.PartialAssetDetailsResponse)obj;
        
        // The order here must stay assetId, errorMessage, hostName, or the output will fail the
        // name checks in doDeserialize.
        ns2_myns2_string__java_lang_String_String_Serializer.serialize(instance.getAssetId(), ns1_assetId_QNAME, null, writer, context);
        ns3_myErrorMessage_LiteralSerializer.serialize(instance.getErrorMessage(), ns1_errorMessage_QNAME, null, writer, context);
        ns2_myns2_string__java_lang_String_String_Serializer.serialize(instance.getHostName(), ns1_hostName_QNAME, null, writer, context);
    }
}
