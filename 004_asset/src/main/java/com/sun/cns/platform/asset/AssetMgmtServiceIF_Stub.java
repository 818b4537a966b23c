/*
 * Client-side proxy that carries four asset operations as SOAP request and response exchanges
 * through the JAX-RPC runtime inherited from StubBase. Each public operation wraps its arguments
 * in a request bean and attaches it as the body block with its literal serializer. It tags the
 * request with an operation code and sends it to the endpoint address property. The response
 * reader _readFirstBodyElement switches on that same code to choose a deserializer and stores the
 * response bean as the response body, from which the operation returns getResult(). The serializer
 * fields stay null until _initialize assigns them, so it must run before any operation is invoked.
 */
package com.sun.cns.platform.asset;

import com.sun.xml.rpc.client.SenderException;
import com.sun.xml.rpc.client.StreamingSenderState;
import com.sun.xml.rpc.client.StubBase;
import com.sun.xml.rpc.encoding.CombinedSerializer;
import com.sun.xml.rpc.encoding.InternalTypeMappingRegistry;
import com.sun.xml.rpc.encoding.SOAPDeserializationContext;
import com.sun.xml.rpc.encoding.SOAPDeserializationState;
import com.sun.xml.rpc.soap.message.InternalSOAPMessage;
import com.sun.xml.rpc.soap.message.SOAPBlockInfo;
import com.sun.xml.rpc.streaming.XMLReader;

import java.rmi.RemoteException;

import javax.xml.namespace.QName;
import javax.xml.rpc.JAXRPCException;
import javax.xml.rpc.handler.HandlerChain;

/**
 * Per-call data lives only in the StreamingSenderState local to each operation. The instance
 * itself holds just the serializer fields and the properties kept by StubBase.
 */
public class AssetMgmtServiceIF_Stub extends StubBase implements com.sun.cns.platform.asset.AssetMgmtServiceIF {
    
    /**
     * Passes the chain to StubBase; every operation later hands the inherited _handlerChain to
     * _start. The endpoint property set here is read again on each send, so a later _setProperty
     * of ENDPOINT_ADDRESS_PROPERTY redirects all following calls.
     */
    public AssetMgmtServiceIF_Stub(HandlerChain handlerChain) {
        super(handlerChain);
        _setProperty(ENDPOINT_ADDRESS_PROPERTY, "https://cns-services.example/AssetManagementService/assetmanagement");
    }
    /**
     * Gets its result by sending a RegisterAsset bean and unwrapping
     * RegisterAssetResponse.getResult(). If the response body holds null, the NullPointerException
     * is a RuntimeException and reaches the caller unwrapped.
     */
    public com.sun.cns.platform.asset.RegisterResponse registerAsset(String string_1, String string_2) throws java.rmi.RemoteException {
        try {
            StreamingSenderState _state = _start(_handlerChain);
            InternalSOAPMessage _request = _state.getRequest();
            // Must be set before _send, because _readFirstBodyElement reads this code back from
            // the request to decide how to parse the reply; registerAsset uses 0.
            _request.setOperationCode(registerAsset_OPCODE);
            RegisterAsset _myRegisterAsset = new RegisterAsset();
            _myRegisterAsset.setString_1(string_1);
            _myRegisterAsset.setString_2(string_2);
            // The QName names the body element, and the serializer set next must be the one built
            // for RegisterAsset, or the bean cannot be written.
            SOAPBlockInfo _bi = new SOAPBlockInfo(ns1_registerAsset_registerAsset_QNAME);
            _bi.setValue(_myRegisterAsset);
            _bi.setSerializer(ns1_myRegisterAsset_LiteralSerializer);
            _request.setBody(_bi);
            // Every operation sends an empty SOAPAction value, so the server can only route on the
            // body element name.
            _state.getMessageContext().setProperty("http.soap.action", "");
            _send(((String)_getProperty(ENDPOINT_ADDRESS_PROPERTY)), _state);
            RegisterAssetResponse _result = null;
            // The body value was placed there by _deserialize_registerAsset. It is either the
            // response bean itself or a SOAPDeserializationState whose getInstance() yields the
            // bean, and both forms are handled before the cast.
            Object _responseObj = _state.getResponse().getBody().getValue();
            if (_responseObj instanceof SOAPDeserializationState) {
                _result = (RegisterAssetResponse)((SOAPDeserializationState)_responseObj).getInstance();
            } else {
                _result = (RegisterAssetResponse)_responseObj;
            }
            return _result.getResult();
        } catch (java.rmi.RemoteException e) {
            throw e;
        } catch (javax.xml.rpc.JAXRPCException e) {
            throw new java.rmi.RemoteException(e.getMessage(), e);
        } catch (java.lang.Exception e) {
            if (e instanceof java.lang.RuntimeException)
            {
                throw (java.lang.RuntimeException)e;
            }
            throw new java.rmi.RemoteException(e.getMessage(), e);
        }
    }
    /**
     * Same request, send and unwrap sequence as registerAsset, with two string arguments carried
     * in a GetAssetDetails bean under operation code 1. The exception mapping is also the same.
     */
    public com.sun.cns.platform.asset.AssetDetailsResponse getAssetDetails(String string_1, String string_2) throws java.rmi.RemoteException {
        try {
            StreamingSenderState _state = _start(_handlerChain);
            InternalSOAPMessage _request = _state.getRequest();
            _request.setOperationCode(getAssetDetails_OPCODE);
            GetAssetDetails _myGetAssetDetails = new GetAssetDetails();
            _myGetAssetDetails.setString_1(string_1);
            _myGetAssetDetails.setString_2(string_2);
            SOAPBlockInfo _bi = new SOAPBlockInfo(ns1_getAssetDetails_getAssetDetails_QNAME);
            _bi.setValue(_myGetAssetDetails);
            _bi.setSerializer(ns1_myGetAssetDetails_LiteralSerializer);
            _request.setBody(_bi);
            _state.getMessageContext().setProperty("http.soap.action", "");
            _send(((String)_getProperty(ENDPOINT_ADDRESS_PROPERTY)), _state);
            GetAssetDetailsResponse _result = null;
            Object _responseObj = _state.getResponse().getBody().getValue();
            if (_responseObj instanceof SOAPDeserializationState) {
                _result = (GetAssetDetailsResponse)((SOAPDeserializationState)_responseObj).getInstance();
            } else {
                _result = (GetAssetDetailsResponse)_responseObj;
            }
            return _result.getResult();
        } catch (java.rmi.RemoteException e) {
            throw e;
        } catch (javax.xml.rpc.JAXRPCException e) {
            throw new java.rmi.RemoteException(e.getMessage(), e);
        } catch (java.lang.Exception e) {
            if (e instanceof java.lang.RuntimeException)
            {
                throw (java.lang.RuntimeException)e;
            }
            throw new java.rmi.RemoteException(e.getMessage(), e);
        }
    }
    /**
     * Single-argument variant: one string goes into a GetUserAssets bean, tagged with operation
     * code 2, and GetUserAssetsResponse.getResult() is returned.
     */
    public com.sun.cns.platform.asset.UserAssetsResponse getUserAssets(String string_1) throws java.rmi.RemoteException {
        try {
            StreamingSenderState _state = _start(_handlerChain);
            InternalSOAPMessage _request = _state.getRequest();
            _request.setOperationCode(getUserAssets_OPCODE);
            GetUserAssets _myGetUserAssets = new GetUserAssets();
            _myGetUserAssets.setString_1(string_1);
            SOAPBlockInfo _bi = new SOAPBlockInfo(ns1_getUserAssets_getUserAssets_QNAME);
            _bi.setValue(_myGetUserAssets);
            _bi.setSerializer(ns1_myGetUserAssets_LiteralSerializer);
            _request.setBody(_bi);
            _state.getMessageContext().setProperty("http.soap.action", "");
            _send(((String)_getProperty(ENDPOINT_ADDRESS_PROPERTY)), _state);
            GetUserAssetsResponse _result = null;
            Object _responseObj = _state.getResponse().getBody().getValue();
            if (_responseObj instanceof SOAPDeserializationState) {
                _result = (GetUserAssetsResponse)((SOAPDeserializationState)_responseObj).getInstance();
            } else {
                _result = (GetUserAssetsResponse)_responseObj;
            }
            return _result.getResult();
        } catch (java.rmi.RemoteException e) {
            throw e;
        } catch (javax.xml.rpc.JAXRPCException e) {
            throw new java.rmi.RemoteException(e.getMessage(), e);
        } catch (java.lang.Exception e) {
            if (e instanceof java.lang.RuntimeException)
            {
                throw (java.lang.RuntimeException)e;
            }
            throw new java.rmi.RemoteException(e.getMessage(), e);
        }
    }
    /**
     * Single-argument variant using operation code 3; the reply is unwrapped from
     * GetPartialAssetDetailsResponse.
     */
    public com.sun.cns.platform.asset.PartialAssetDetailsResponse getPartialAssetDetails(String string_1) throws java.rmi.RemoteException {
        try {
            StreamingSenderState _state = _start(_handlerChain);
            InternalSOAPMessage _request = _state.getRequest();
            _request.setOperationCode(getPartialAssetDetails_OPCODE);
            GetPartialAssetDetails _myGetPartialAssetDetails = new GetPartialAssetDetails();
            _myGetPartialAssetDetails.setString_1(string_1);
            SOAPBlockInfo _bi = new SOAPBlockInfo(ns1_getPartialAssetDetails_getPartialAssetDetails_QNAME);
            _bi.setValue(_myGetPartialAssetDetails);
            _bi.setSerializer(ns1_myGetPartialAssetDetails_LiteralSerializer);
            _request.setBody(_bi);
            _state.getMessageContext().setProperty("http.soap.action", "");
            _send(((String)_getProperty(ENDPOINT_ADDRESS_PROPERTY)), _state);
            GetPartialAssetDetailsResponse _result = null;
            Object _responseObj = _state.getResponse().getBody().getValue();
            if (_responseObj instanceof SOAPDeserializationState) {
                _result = (GetPartialAssetDetailsResponse)((SOAPDeserializationState)_responseObj).getInstance();
            } else {
                _result = (GetPartialAssetDetailsResponse)_responseObj;
            }
            return _result.getResult();
        } catch (java.rmi.RemoteException e) {
            throw e;
        } catch (javax.xml.rpc.JAXRPCException e) {
            throw new java.rmi.RemoteException(e.getMessage(), e);
        } catch (java.lang.Exception e) {
            if (e instanceof java.lang.RuntimeException)
            {
                throw (java.lang.RuntimeException)e;
            }
            throw new java.rmi.RemoteException(e.getMessage(), e);
        }
    }
    /**
     * Reads the first body element of a reply by dispatching on the operation code the caller
     * stored in the request. For example, getUserAssets sets 2, so case 2 routes to
     * _deserialize_getUserAssets. Any other code, such as 7, raises a SenderException carrying
     * "7", so a new operation needs both a new constant and a case here.
     */
    protected void _readFirstBodyElement(XMLReader xmlReader, SOAPDeserializationContext deserializationContext, StreamingSenderState _state) throws java.lang.Exception {
        int _operationCode = _state.getRequest().getOperationCode();
        switch (_operationCode) {
            case registerAsset_OPCODE:
                _deserialize_registerAsset(xmlReader, deserializationContext, _state);
                return;
            case getAssetDetails_OPCODE:
                _deserialize_getAssetDetails(xmlReader, deserializationContext, _state);
                return;
            case getUserAssets_OPCODE:
                _deserialize_getUserAssets(xmlReader, deserializationContext, _state);
                return;
            case getPartialAssetDetails_OPCODE:
                _deserialize_getPartialAssetDetails(xmlReader, deserializationContext, _state);
                return;
            default:
                throw new SenderException("sender.response.unrecognizedOperation", java.lang.Integer.toString(_operationCode));
        }
    }
    /**
     * Parses the reply element with the response serializer and wraps the result in a block named
     * by the response element QName. That block becomes the response body that registerAsset reads
     * after _send returns. The value stored may be the bean or a SOAPDeserializationState, which
     * the caller unwraps.
     */
    private void _deserialize_registerAsset(XMLReader xmlReader, SOAPDeserializationContext deserializationContext, StreamingSenderState _state) throws java.lang.Exception {
        InternalSOAPMessage _response;
        Object _myRegisterAssetResponse = ns1_myRegisterAssetResponse_LiteralSerializer.deserialize(ns1_registerAsset_registerAssetResponse_QNAME, xmlReader, deserializationContext);
        SOAPBlockInfo _bi = new SOAPBlockInfo(ns1_registerAsset_registerAssetResponse_QNAME);
        _bi.setValue(_myRegisterAssetResponse);
        _response = _state.getResponse();
        _response.setBody(_bi);
    }
    /**
     * Same steps as _deserialize_registerAsset, using the getAssetDetails response serializer and
     * element name.
     */
    private void _deserialize_getAssetDetails(XMLReader xmlReader, SOAPDeserializationContext deserializationContext, StreamingSenderState _state) throws java.lang.Exception {
        InternalSOAPMessage _response;
        Object _myGetAssetDetailsResponse = ns1_myGetAssetDetailsResponse_LiteralSerializer.deserialize(ns1_getAssetDetails_getAssetDetailsResponse_QNAME, xmlReader, deserializationContext);
        SOAPBlockInfo _bi = new SOAPBlockInfo(ns1_getAssetDetails_getAssetDetailsResponse_QNAME);
        _bi.setValue(_myGetAssetDetailsResponse);
        _response = _state.getResponse();
        _response.setBody(_bi);
    }
    /**
     * Same steps, for the getUserAssets reply.
     */
    private void _deserialize_getUserAssets(XMLReader xmlReader, SOAPDeserializationContext deserializationContext, StreamingSenderState _state) throws java.lang.Exception {
        InternalSOAPMessage _response;
        Object _myGetUserAssetsResponse = ns1_myGetUserAssetsResponse_LiteralSerializer.deserialize(ns1_getUserAssets_getUserAssetsResponse_QNAME, xmlReader, deserializationContext);
        SOAPBlockInfo _bi = new SOAPBlockInfo(ns1_getUserAssets_getUserAssetsResponse_QNAME);
        _bi.setValue(_myGetUserAssetsResponse);
        _response = _state.getResponse();
        _response.setBody(_bi);
    }
    /**
     * Same steps, for the getPartialAssetDetails reply.
     */
    private void _deserialize_getPartialAssetDetails(XMLReader xmlReader, SOAPDeserializationContext deserializationContext, StreamingSenderState _state) throws java.lang.Exception {
        InternalSOAPMessage _response;
        Object _myGetPartialAssetDetailsResponse = ns1_myGetPartialAssetDetailsResponse_LiteralSerializer.deserialize(ns1_getPartialAssetDetails_getPartialAssetDetailsResponse_QNAME, xmlReader, deserializationContext);
        SOAPBlockInfo _bi = new SOAPBlockInfo(ns1_getPartialAssetDetails_getPartialAssetDetailsResponse_QNAME);
        _bi.setValue(_myGetPartialAssetDetailsResponse);
        _response = _state.getResponse();
        _response.setBody(_bi);
    }
    /**
     * Returning null supplies no default envelope encoding style.
     */
    protected java.lang.String _getDefaultEnvelopeEncodingStyle() {
        return null;
    }
    /**
     * The implicit envelope encoding style is the empty string.
     */
    public java.lang.String _getImplicitEnvelopeEncodingStyle() {
        return "";
    }
    /**
     * Returns a fixed SOAP encoding URI; because _setEncodingStyle always throws, this value
     * cannot change.
     */
    public java.lang.String _getEncodingStyle() {
        return "http://schemas.xmlsoap.org/soap/encoding/";
    }
    /**
     * Rejects every call, so the encoding style reported by _getEncodingStyle stays constant for
     * the life of the stub.
     */
    public void _setEncodingStyle(java.lang.String encodingStyle) {
        throw new java.lang.UnsupportedOperationException("cannot set encoding style");
    }
    /**
     * Returns the shared static array itself, a prefix followed by its namespace URI. Any change
     * made through the returned reference is seen by every instance.
     */
    protected java.lang.String[] _getNamespaceDeclarations() {
        return myNamespace_declarations;
    }
    /**
     * An empty array, so no SOAP header is reported as understood by this stub.
     */
    public javax.xml.namespace.QName[] _getUnderstoodHeaders() {
        return understoodHeaderNames;
    }
    /**
     * Runs the base initialization first, then fetches eight serializers, one request and one
     * response type per operation. Each is looked up by an empty encoding string, its Java class
     * and its schema type QName, and is cast to CombinedSerializer.
     */
    public void _initialize(InternalTypeMappingRegistry registry)
        throws java.lang.Exception
    {
        super._initialize(registry);
        // The conditional loads the class through classForName only while the static cache is null
        // and then stores it. Later initializations of any instance reuse the cached Class.
        ns1_myRegisterAssetResponse_LiteralSerializer = (CombinedSerializer) registry.getSerializer(
            "",
            ((registerAssetResponseClass == null) ?
            (registerAssetResponseClass = 
            classForName("com.sun.cns.platform.asset.RegisterAssetResponse"))
            : registerAssetResponseClass),
            ns1_registerAssetResponse_TYPE_QNAME);
        ns1_myGetUserAssets_LiteralSerializer = (CombinedSerializer) registry.getSerializer(
            "",
            ((getUserAssetsClass == null) ?
            (getUserAssetsClass = 
            classForName("com.sun.cns.platform.asset.GetUserAssets"))
            : getUserAssetsClass),
            ns1_getUserAssets_TYPE_QNAME);
        ns1_myGetUserAssetsResponse_LiteralSerializer = (CombinedSerializer) registry.getSerializer(
            "",
            ((getUserAssetsResponseClass == null) ?
            (getUserAssetsResponseClass = 
            classForName("com.sun.cns.platform.asset.GetUserAssetsResponse"))
            : getUserAssetsResponseClass),
            ns1_getUserAssetsResponse_TYPE_QNAME);
        ns1_myGetPartialAssetDetailsResponse_LiteralSerializer = (CombinedSerializer) registry.getSerializer(
            "",
            ((getPartialAssetDetailsResponseClass == null) ?
            (getPartialAssetDetailsResponseClass = 
            classForName("com.sun.cns.platform.asset.GetPartialAssetDetailsResponse"))
            : getPartialAssetDetailsResponseClass),
            ns1_getPartialAssetDetailsResponse_TYPE_QNAME);
        ns1_myRegisterAsset_LiteralSerializer = (CombinedSerializer) registry.getSerializer(
            "",
            ((registerAssetClass == null) ?
            (registerAssetClass = 
            classForName("com.sun.cns.platform.asset.RegisterAsset"))
            : registerAssetClass),
            ns1_registerAsset_TYPE_QNAME);
        ns1_myGetPartialAssetDetails_LiteralSerializer = (CombinedSerializer) registry.getSerializer(
            "",
            ((getPartialAssetDetailsClass == null) ?
            (getPartialAssetDetailsClass = 
            classForName("com.sun.cns.platform.asset.GetPartialAssetDetails"))
            : getPartialAssetDetailsClass),
            ns1_getPartialAssetDetails_TYPE_QNAME);
        ns1_myGetAssetDetailsResponse_LiteralSerializer = (CombinedSerializer) registry.getSerializer(
            "",
            ((getAssetDetailsResponseClass == null) ?
            (getAssetDetailsResponseClass = 
            classForName("com.sun.cns.platform.asset.GetAssetDetailsResponse"))
            : getAssetDetailsResponseClass),
            ns1_getAssetDetailsResponse_TYPE_QNAME);
        ns1_myGetAssetDetails_LiteralSerializer = (CombinedSerializer) registry.getSerializer(
            "",
            ((getAssetDetailsClass == null) ?
            (getAssetDetailsClass = 
            classForName("com.sun.cns.platform.asset.GetAssetDetails"))
            : getAssetDetailsClass),
            ns1_getAssetDetails_TYPE_QNAME);
    }
    private static final javax.xml.namespace.QName _portName = new javax.xml.namespace.QName("http://wff.sun.com/wsdl", "AssetMgmtServiceIFPort");
    /**
     * Operation codes are compile-time constants because they serve as the switch labels in
     * _readFirstBodyElement. They must remain distinct, or two operations would share one
     * deserializer.
     */
    private static final int registerAsset_OPCODE = 0;
    private static final int getAssetDetails_OPCODE = 1;
    private static final int getUserAssets_OPCODE = 2;
    private static final int getPartialAssetDetails_OPCODE = 3;
    /**
     * Each operation has two QName pairs. The element QNames name the body blocks written and
     * read. The TYPE QNames are passed only to registry.getSerializer, and here each shares its
     * local name with the matching element.
     */
    private static final QName ns1_registerAsset_registerAsset_QNAME = new QName("http://wff.sun.com/types", "registerAsset");
    private static final QName ns1_registerAsset_TYPE_QNAME = new QName("http://wff.sun.com/types", "registerAsset");
    /**
     * Serializer fields are per instance and null until _initialize fills them; request
     * serializers are used when sending and response serializers when reading.
     */
    private CombinedSerializer ns1_myRegisterAsset_LiteralSerializer;
    private static final QName ns1_registerAsset_registerAssetResponse_QNAME = new QName("http://wff.sun.com/types", "registerAssetResponse");
    private static final QName ns1_registerAssetResponse_TYPE_QNAME = new QName("http://wff.sun.com/types", "registerAssetResponse");
    private CombinedSerializer ns1_myRegisterAssetResponse_LiteralSerializer;
    private static final QName ns1_getAssetDetails_getAssetDetails_QNAME = new QName("http://wff.sun.com/types", "getAssetDetails");
    private static final QName ns1_getAssetDetails_TYPE_QNAME = new QName("http://wff.sun.com/types", "getAssetDetails");
    private CombinedSerializer ns1_myGetAssetDetails_LiteralSerializer;
    private static final QName ns1_getAssetDetails_getAssetDetailsResponse_QNAME = new QName("http://wff.sun.com/types", "getAssetDetailsResponse");
    private static final QName ns1_getAssetDetailsResponse_TYPE_QNAME = new QName("http://wff.sun.com/types", "getAssetDetailsResponse");
    private CombinedSerializer ns1_myGetAssetDetailsResponse_LiteralSerializer;
    private static final QName ns1_getUserAssets_getUserAssets_QNAME = new QName("http://wff.sun.com/types", "getUserAssets");
    private static final QName ns1_getUserAssets_TYPE_QNAME = new QName("http://wff.sun.com/types", "getUserAssets");
    private CombinedSerializer ns1_myGetUserAssets_LiteralSerializer;
    private static final QName ns1_getUserAssets_getUserAssetsResponse_QNAME = new QName("http://wff.sun.com/types", "getUserAssetsResponse");
    private static final QName ns1_getUserAssetsResponse_TYPE_QNAME = new QName("http://wff.sun.com/types", "getUserAssetsResponse");
    private CombinedSerializer ns1_myGetUserAssetsResponse_LiteralSerializer;
    private static final QName ns1_getPartialAssetDetails_getPartialAssetDetails_QNAME = new QName("http://wff.sun.com/types", "getPartialAssetDetails");
    private static final QName ns1_getPartialAssetDetails_TYPE_QNAME = new QName("http://wff.sun.com/types", "getPartialAssetDetails");
    private CombinedSerializer ns1_myGetPartialAssetDetails_LiteralSerializer;
    private static final QName ns1_getPartialAssetDetails_getPartialAssetDetailsResponse_QNAME = new QName("http://wff.sun.com/types", "getPartialAssetDetailsResponse");
    private static final QName ns1_getPartialAssetDetailsResponse_TYPE_QNAME = new QName("http://wff.sun.com/types", "getPartialAssetDetailsResponse");
    private CombinedSerializer ns1_myGetPartialAssetDetailsResponse_LiteralSerializer;
    /**
     * A prefix followed by its namespace URI, returned by _getNamespaceDeclarations.
     */
    private static final java.lang.String[] myNamespace_declarations = {"ns0", "http://wff.sun.com/types"};
    private static final javax.xml.namespace.QName[] understoodHeaderNames = new javax.xml.namespace.QName[0];
    /**
     * Static caches shared across all instances, each null until the first _initialize that needs
     * it. After that, the same Class is reused.
     */
    static Class registerAssetResponseClass;
    static Class getUserAssetsClass;
    static Class getUserAssetsResponseClass;
    static Class getPartialAssetDetailsResponseClass;
    static Class registerAssetClass;
    static Class getPartialAssetDetailsClass;
    static Class getAssetDetailsResponseClass;
    static Class getAssetDetailsClass;
    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError, so a missing bean class
     * surfaces from _initialize as an Error rather than an Exception. Only the message is kept,
     * not the original exception as cause.
     */
    static Class classForName(java.lang.String name) {
        try {
            return java.lang.Class.forName(name);
        } catch (java.lang.ClassNotFoundException e) {
            throw new java.lang.NoClassDefFoundError(e.getMessage());
        }
    }
}
