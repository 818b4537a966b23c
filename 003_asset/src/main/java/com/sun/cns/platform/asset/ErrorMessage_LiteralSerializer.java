/*
 * Converts an ErrorMessage to and from XML as two unqualified child elements, errorCode and then
 * message. errorCode is an int, so it passes through the registry's int serializer as a boxed
 * Integer, while message passes through the string serializer. initialize has to run first to look
 * up both serializers. Reading requires both elements in this order and rejects a null errorCode,
 * because the int field cannot hold one; a null message is stored as it is.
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
 * Literal (de)serializer of ErrorMessage: writes and reads its members as unqualified child elements in
 * schema order.
 */
public class ErrorMessage_LiteralSerializer extends LiteralObjectSerializerBase implements Initializable  {
    /**
     * Unqualified element names for the two members; the int and string TYPE names beside them
     * only select member serializers from the registry.
     */
    private static final javax.xml.namespace.QName ns1_errorCode_QNAME = new QName("", "errorCode");
    private static final javax.xml.namespace.QName ns2_int_TYPE_QNAME = SchemaConstants.QNAME_TYPE_INT;
    private CombinedSerializer ns2_myns2__int__int_Int_Serializer;
    private static final javax.xml.namespace.QName ns1_message_QNAME = new QName("", "message");
    private static final javax.xml.namespace.QName ns2_string_TYPE_QNAME = SchemaConstants.QNAME_TYPE_STRING;
    private CombinedSerializer ns2_myns2_string__java_lang_String_String_Serializer;
    
    public ErrorMessage_LiteralSerializer(javax.xml.namespace.QName type, java.lang.String encodingStyle) {
        this(type, encodingStyle, false);
    }
    
    public ErrorMessage_LiteralSerializer(javax.xml.namespace.QName type, java.lang.String encodingStyle, boolean encodeType) {
        super(type, true, encodingStyle, encodeType);
    }
    
    public void initialize(InternalTypeMappingRegistry registry) throws Exception {
        // Looks up the int serializer by the primitive int class and the string serializer by
        // String; both must be set before doSerialize or doDeserialize is called.
        ns2_myns2__int__int_Int_Serializer = (CombinedSerializer)registry.getSerializer("", int.class, ns2_int_TYPE_QNAME);
        ns2_myns2_string__java_lang_String_String_Serializer = (CombinedSerializer)registry.getSerializer("", java.lang.String.class, ns2_string_TYPE_QNAME);
    }
    
    public java.lang.Object doDeserialize(XMLReader reader,
        SOAPDeserializationContext context) throws java.lang.Exception {
        com.sun.cns.platform.asset.ErrorMessage instance = new com.sun.cns.platform.asset.ErrorMessage();
        java.lang.Object member=null;
        javax.xml.namespace.QName elementName;
        java.util.List values;
        java.lang.Object value;
        
        // Moves from the errorMessage element's start tag to its first child, which has to be
        // errorCode; an empty element throws expectedElementName.
        reader.nextElementContent();
        elementName = reader.getName();
        if (reader.getState() == XMLReader.START) {
            if (elementName.equals(ns1_errorCode_QNAME)) {
                member = ns2_myns2__int__int_Int_Serializer.deserialize(ns1_errorCode_QNAME, reader, context);
                // The int serializer returns null for an element that carries no value, and such a
                // value cannot be stored in an int field, so it is rejected here instead of
                // failing on the unboxing below.
                if (member == null) {
                    throw new DeserializationException("literal.unexpectedNull");
                }
                // For input whose first child is errorCode with the value 42, the serializer
                // returns the Integer 42, which is unboxed and stored as the int 42.
                instance.setErrorCode(((java.lang.Integer)member).intValue());
                reader.nextElementContent();
            } else {
                throw new DeserializationException("literal.unexpectedElementName", new Object[] { ns1_errorCode_QNAME, reader.getName() });
            }
        }
        else {
            throw new DeserializationException("literal.expectedElementName", reader.getName().toString());
        }
        // message must follow errorCode; if it is absent, the reader is already at END and
        // expectedElementName is thrown.
        elementName = reader.getName();
        if (reader.getState() == XMLReader.START) {
            if (elementName.equals(ns1_message_QNAME)) {
                member = ns2_myns2_string__java_lang_String_String_Serializer.deserialize(ns1_message_QNAME, reader, context);
                instance.setMessage((java.lang.String)member);
                reader.nextElementContent();
            } else {
                throw new DeserializationException("literal.unexpectedElementName", new Object[] { ns1_message_QNAME, reader.getName() });
            }
        }
        else {
            throw new DeserializationException("literal.expectedElementName", reader.getName().toString());
        }
        
        // The reader must end at the errorMessage end tag; an extra child after message causes
        // this check to throw.
        XMLReaderUtil.verifyReaderState(reader, XMLReader.END);
        return (java.lang.Object)instance;
    }
    
    public void doSerializeAttributes(java.lang.Object obj, XMLWriter writer, SOAPSerializationContext context) throws java.lang.Exception {
        com.sun.cns.platform.asset.ErrorMessage instance = (com.sun.cns.platform.asset.ErrorMessage)obj;
        
    }
    public void doSerialize(java.lang.Object obj, XMLWriter writer, SOAPSerializationContext context) throws java.lang.Exception {
        com.sun.cns.platform.asset.ErrorMessage instance = (com.sun.cns.platform.asset.ErrorMessage)obj;
        
        if (java.lang.Integer.valueOf(instance.getErrorCode()) == null) {
            throw new SerializationException("literal.unexpectedNull");
        }
        // Boxes the int so that the int serializer can write it; a never-set errorCode is written
        // as 0, since an int field defaults to 0.
        ns2_myns2__int__int_Int_Serializer.serialize(java.lang.Integer.valueOf(instance.getErrorCode()), ns1_errorCode_QNAME, null, writer, context);
        ns2_myns2_string__java_lang_String_String_Serializer.serialize(instance.getMessage(), ns1_message_QNAME, null, writer, context);
    }
}
