/*
 * Converts UserAssetsResponse to and from a literal XML element that holds zero or more repeated
 * assets children followed by one errorMessage child, all unqualified. initialize looks up one
 * delegate for Asset and one for ErrorMessage, and both conversion methods depend on them, so it
 * must run first. doDeserialize gathers consecutive assets elements into a list and turns the list
 * into an Asset array. It then requires errorMessage and the wrapper's end tag.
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
 * Literal (de)serializer of UserAssetsResponse: writes and reads its members as unqualified child elements in
 * schema order.
 */
public class UserAssetsResponse_LiteralSerializer extends LiteralObjectSerializerBase implements Initializable  {
    /**
     * Every array entry uses this name: the array has no wrapper element, and each entry is a
     * sibling element named assets.
     */
    private static final javax.xml.namespace.QName ns1_assets_QNAME = new QName("", "assets");
    private static final javax.xml.namespace.QName ns3_Asset_TYPE_QNAME = new QName("http://wff.sun.com/types", "Asset");
    private CombinedSerializer ns3_myAsset_LiteralSerializer;
    private static final javax.xml.namespace.QName ns1_errorMessage_QNAME = new QName("", "errorMessage");
    private static final javax.xml.namespace.QName ns3_ErrorMessage_TYPE_QNAME = new QName("http://wff.sun.com/types", "ErrorMessage");
    private CombinedSerializer ns3_myErrorMessage_LiteralSerializer;
    
    public UserAssetsResponse_LiteralSerializer(javax.xml.namespace.QName type, java.lang.String encodingStyle) {
        this(type, encodingStyle, false);
    }
    
    public UserAssetsResponse_LiteralSerializer(javax.xml.namespace.QName type, java.lang.String encodingStyle, boolean encodeType) {
        super(type, true, encodingStyle, encodeType);
    }
    
    public void initialize(InternalTypeMappingRegistry registry) throws Exception {
        ns3_myAsset_LiteralSerializer = (CombinedSerializer)registry.getSerializer("", com.sun.cns.platform.asset.Asset.class, ns3_Asset_TYPE_QNAME);
        ns3_myErrorMessage_LiteralSerializer = (CombinedSerializer)registry.getSerializer("", com.sun.cns.platform.asset.ErrorMessage.class, ns3_ErrorMessage_TYPE_QNAME);
    }
    
    public java.lang.Object doDeserialize(XMLReader reader,
        SOAPDeserializationContext context) throws java.lang.Exception {
        com.sun.cns.platform.asset.UserAssetsResponse instance = new com.sun.cns.platform.asset.UserAssetsResponse();
        java.lang.Object member=null;
        javax.xml.namespace.QName elementName;
        java.util.List values;
        java.lang.Object value;
        
        reader.nextElementContent();
        elementName = reader.getName();
        // An absent or differently named first child is not an error here. It means an empty
        // array, and the same element is then checked as errorMessage below.
        if ((reader.getState() == XMLReader.START) && (elementName.equals(ns1_assets_QNAME))) {
            values = new ArrayList();
            // Loops while the current element is another assets start tag. The first mismatch,
            // such as errorMessage or the wrapper's end, ends the loop without consuming that
            // element.
            for(;;) {
                elementName = reader.getName();
                if ((reader.getState() == XMLReader.START) && (elementName.equals(ns1_assets_QNAME))) {
                    value = ns3_myAsset_LiteralSerializer.deserialize(ns1_assets_QNAME, reader, context);
                    values.add(value);
                    reader.nextElementContent();
                } else {
                    break;
                }
            }
            // Allocating an Asset array of the right size makes toArray fill and return that Asset
            // array, so the cast below holds; three assets elements give Asset[3].
            member = new com.sun.cns.platform.asset.Asset[values.size()];
            member = values.toArray((Object[]) member);
            instance.setAssets((com.sun.cns.platform.asset.Asset[])member);
        }
        else {
            // When there are no assets elements the result is an empty array, so callers get
            // length 0 instead of null.
            instance.setAssets(new com.sun.cns.platform.asset.Asset[0]);
        }
        // The reader already stands on the element after the last asset, since each pass of the
        // loop advanced past its entry.
        elementName = reader.getName();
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
            // A wrapper that has only assets elements and no errorMessage reaches END here and
            // fails.
            throw new DeserializationException("literal.expectedElementName", reader.getName().toString());
        }
        
        XMLReaderUtil.verifyReaderState(reader, XMLReader.END);
        return (java.lang.Object)instance;
    }
    
    public void doSerializeAttributes(java.lang.Object obj, XMLWriter writer, SOAPSerializationContext context) throws java.lang.Exception {
        com.sun.cns.platform.asset.UserAssetsResponse instance = (com.sun.cns.platform.asset.UserAssetsResponse)obj;
        
    }
    public void doSerialize(java.lang.Object obj, XMLWriter writer, SOAPSerializationContext context) throws java.lang.Exception {
        com.sun.cns.platform.asset.UserAssetsResponse instance = (com.sun.cns.platform.asset.UserAssetsResponse)obj;
        
        // A null array and an empty array both write no assets elements, and either one comes back
        // as an empty array.
        if (instance.getAssets() != null) {
            for (int i = 0; i < instance.getAssets().length; ++i) {
                ns3_myAsset_LiteralSerializer.serialize(instance.getAssets()[i], ns1_assets_QNAME, null, writer, context);
            }
        }
        // Written after all the assets, which matches the order doDeserialize reads.
        ns3_myErrorMessage_LiteralSerializer.serialize(instance.getErrorMessage(), ns1_errorMessage_QNAME, null, writer, context);
    }
}
