/*
 * Client proxy that turns each of four remote asset operations into a SOAP request and reply
 * through the JAX-RPC streaming client base class. Each public operation starts a sender state,
 * tags its request with an opcode, wraps the string arguments in a request struct with its
 * serializer, and sends it to the address held in the endpoint property. When the reply is read,
 * _readFirstBodyElement uses the same opcode to pick the matching response deserializer, which
 * stores the decoded object back on the state for the operation to unwrap. _initialize must run
 * before any operation, because it is the only place the serializer fields are assigned.
 */
package com.sun.cns.platform.asset;

/**
 * Implements the service interface by leaving transport, handler chains and envelope handling to
 * StubBase and overriding the protected hooks below with the per-operation encoding and decoding.
 */
public class AssetMgmtServiceIF_Stub extends com.sun.xml.rpc.client.StubBase implements AssetMgmtServiceIF {
    private static final javax.xml.namespace.QName _portName = new javax.xml.namespace.QName("http://wff.sun.com/wsdl", "AssetMgmtServiceIFPort");
    /**
     * Each operation stores its opcode on the outgoing request, and _readFirstBodyElement reads it
     * back, so the four values must stay distinct and each must match a case there, or the reply
     * fails as an unrecognized operation.
     */
    private static final int getUserAssets_OPCODE = 0;
    private static final int getPartialAssetDetails_OPCODE = 1;
    private static final int registerAsset_OPCODE = 2;
    private static final int getAssetDetails_OPCODE = 3;
    /**
     * Each operation has a request element name and a request type name. The element QName labels
     * the outgoing body block, while the type QName keys the serializer lookup in _initialize.
     * They share a local part, but changing one does not change the other.
     */
    private static final javax.xml.namespace.QName getUserAssetsQName = new javax.xml.namespace.QName("http://wff.sun.com/types", "getUserAssets");
    private static final javax.xml.namespace.QName getUserAssetsTypeQName = new javax.xml.namespace.QName("http://wff.sun.com/types", "getUserAssets");
    /**
     * Stays null until _initialize assigns it, so an operation called before then would attach a
     * null serializer to its body block.
     */
    private com.sun.xml.rpc.encoding.CombinedSerializer getUserAssetsSerializer;
    /**
     * Response element name, used both as the name the response serializer reads and as the label
     * of the body block stored on the reply.
     */
    private static final javax.xml.namespace.QName getUserAssetsGetUserAssetsResponseQName = new javax.xml.namespace.QName("http://wff.sun.com/types", "getUserAssetsResponse");
    private static final javax.xml.namespace.QName getUserAssetsResponseTypeQName = new javax.xml.namespace.QName("http://wff.sun.com/types", "getUserAssetsResponse");
    private com.sun.xml.rpc.encoding.CombinedSerializer getUserAssetsResponseSerializer;
    private static final javax.xml.namespace.QName getPartialAssetDetailsQName = new javax.xml.namespace.QName("http://wff.sun.com/types", "getPartialAssetDetails");
    private static final javax.xml.namespace.QName getPartialAssetDetailsTypeQName = new javax.xml.namespace.QName("http://wff.sun.com/types", "getPartialAssetDetails");
    private com.sun.xml.rpc.encoding.CombinedSerializer getPartialAssetDetailsSerializer;
    private static final javax.xml.namespace.QName getPartialAssetDetailsGetPartialAssetDetailsResponseQName = new javax.xml.namespace.QName("http://wff.sun.com/types", "getPartialAssetDetailsResponse");
    private static final javax.xml.namespace.QName getPartialAssetDetailsResponseTypeQName = new javax.xml.namespace.QName("http://wff.sun.com/types", "getPartialAssetDetailsResponse");
    private com.sun.xml.rpc.encoding.CombinedSerializer getPartialAssetDetailsResponseSerializer;
    private static final javax.xml.namespace.QName registerAssetQName = new javax.xml.namespace.QName("http://wff.sun.com/types", "registerAsset");
    private static final javax.xml.namespace.QName registerAssetTypeQName = new javax.xml.namespace.QName("http://wff.sun.com/types", "registerAsset");
    private com.sun.xml.rpc.encoding.CombinedSerializer registerAssetSerializer;
    private static final javax.xml.namespace.QName registerAssetRegisterAssetResponseQName = new javax.xml.namespace.QName("http://wff.sun.com/types", "registerAssetResponse");
    private static final javax.xml.namespace.QName registerAssetResponseTypeQName = new javax.xml.namespace.QName("http://wff.sun.com/types", "registerAssetResponse");
    private com.sun.xml.rpc.encoding.CombinedSerializer registerAssetResponseSerializer;
    private static final javax.xml.namespace.QName getAssetDetailsQName = new javax.xml.namespace.QName("http://wff.sun.com/types", "getAssetDetails");
    private static final javax.xml.namespace.QName getAssetDetailsTypeQName = new javax.xml.namespace.QName("http://wff.sun.com/types", "getAssetDetails");
    private com.sun.xml.rpc.encoding.CombinedSerializer getAssetDetailsSerializer;
    private static final javax.xml.namespace.QName getAssetDetailsGetAssetDetailsResponseQName = new javax.xml.namespace.QName("http://wff.sun.com/types", "getAssetDetailsResponse");
    private static final javax.xml.namespace.QName getAssetDetailsResponseTypeQName = new javax.xml.namespace.QName("http://wff.sun.com/types", "getAssetDetailsResponse");
    private com.sun.xml.rpc.encoding.CombinedSerializer getAssetDetailsResponseSerializer;
    /**
     * Returned as is by _getNamespaceDeclarations, kept as a prefix followed by its namespace URI.
     */
    private static final String[] namespaceDeclarations = new String[] { "ns0", "http://wff.sun.com/types" };
    /**
     * Empty, so _getUnderstoodHeaders reports no SOAP header names for this stub.
     */
    private static final javax.xml.namespace.QName[] understoodHeaderNames = new javax.xml.namespace.QName[] {
    };
    
    /**
     * Hands the handler chain to StubBase, which keeps it as _handlerChain and passes it to _start
     * on every call.
     */
    public AssetMgmtServiceIF_Stub(javax.xml.rpc.handler.HandlerChain handlerChain) {
        super(handlerChain);
        
        // The address is stored as a property, not a field, and each operation reads it back
        // through _getProperty just before sending. Setting ENDPOINT_ADDRESS_PROPERTY again after
        // construction therefore redirects every later call.
        _setProperty(ENDPOINT_ADDRESS_PROPERTY, "https://cns-services.example/AssetManagementService/assetmanagement");
    }

    /**
     * Sends the single string argument and returns the result unwrapped from the response struct.
     * The reply object comes from _deserialize_getUserAssets, which stores it as the response body
     * on the same sender state this method reads after _send.
     */
    public com.sun.cns.platform.asset.UserAssetsResponse getUserAssets(java.lang.String string_1) throws java.rmi.RemoteException {

        try {
            // A fresh sender state for each call holds both the request and the response, so calls
            // never share message objects.
            com.sun.xml.rpc.client.StreamingSenderState _state = _start(_handlerChain);
            com.sun.xml.rpc.soap.message.InternalSOAPMessage _request = _state.getRequest();
            // The opcode is the only link between this request and the reply parsing; without it
            // _readFirstBodyElement cannot choose the GetUserAssetsResponse deserializer.
            _request.setOperationCode(getUserAssets_OPCODE);
            // The argument travels as a struct field, not a bare parameter, so the serializer
            // attached below writes the whole struct under the getUserAssets element.
            com.sun.cns.platform.asset.GetUserAssets getUserAssets_RequestStruct = new com.sun.cns.platform.asset.GetUserAssets();
            getUserAssets_RequestStruct.setString_1(string_1);
            com.sun.xml.rpc.soap.message.SOAPBlockInfo getUserAssets_bodyBlock = new com.sun.xml.rpc.soap.message.SOAPBlockInfo(getUserAssetsQName);
            getUserAssets_bodyBlock.setValue(getUserAssets_RequestStruct);
            getUserAssets_bodyBlock.setSerializer(getUserAssetsSerializer);
            _request.setBody(getUserAssets_bodyBlock);
            // The SOAPAction header is set to an empty value for every operation, so the server
            // has to tell operations apart by the body element.
            _state.getMessageContext().setProperty("http.soap.action", "");
            _send((String)_getProperty(ENDPOINT_ADDRESS_PROPERTY), _state);
            Object getUserAssets_result = null;
            // Reads the body block that the matching _deserialize method stored. Its value is
            // either the response struct or a deserialization state.
            getUserAssets_result = _state.getResponse().getBody().getValue();
            com.sun.cns.platform.asset.GetUserAssetsResponse getUserAssets_Resp;
            // When the serializer returns a SOAPDeserializationState instead of the object, the
            // finished instance is taken from it. Any other value is cast directly, and a value of
            // the wrong type fails with a ClassCastException, which propagates unwrapped.
            if (getUserAssets_result instanceof com.sun.xml.rpc.encoding.SOAPDeserializationState) {
                getUserAssets_Resp = (com.sun.cns.platform.asset.GetUserAssetsResponse) ((com.sun.xml.rpc.encoding.SOAPDeserializationState) getUserAssets_result).getInstance();
            } else {
                getUserAssets_Resp = (com.sun.cns.platform.asset.GetUserAssetsResponse) getUserAssets_result;
            }
            // A null response value would make this call throw a NullPointerException, which the
            // runtime branch below rethrows unchanged.
            return getUserAssets_Resp.getResult();
        } catch (java.rmi.RemoteException e) {
            // A RemoteException raised by the transport passes through unchanged, so it is not
            // wrapped a second time.
            throw e;
        } catch (javax.xml.rpc.JAXRPCException e) {
            // JAXRPCException is a RuntimeException, so it has to be caught before the generic
            // branch. Otherwise it would be rethrown unwrapped instead of becoming the
            // RemoteException the interface declares.
            throw new java.rmi.RemoteException(e.getMessage(), e);
        } catch (Exception e) {
            // Any other unchecked exception propagates as is. Only checked exceptions reach the
            // wrapping below. For example, an exception thrown by a handler during _send arrives
            // here wrapped in a RemoteException that keeps its message and cause.
            if (e instanceof java.lang.RuntimeException) {
                throw (java.lang.RuntimeException) e;
            }
            throw new java.rmi.RemoteException(e.getMessage(), e);
        }
    }

    /**
     * Same exchange as getUserAssets with opcode 1: one string goes into a GetPartialAssetDetails
     * struct, and the reply is unwrapped from GetPartialAssetDetailsResponse.
     */
    public com.sun.cns.platform.asset.PartialAssetDetailsResponse getPartialAssetDetails(java.lang.String string_1) throws java.rmi.RemoteException {

        try {
            com.sun.xml.rpc.client.StreamingSenderState _state = _start(_handlerChain);
            com.sun.xml.rpc.soap.message.InternalSOAPMessage _request = _state.getRequest();
            _request.setOperationCode(getPartialAssetDetails_OPCODE);
            com.sun.cns.platform.asset.GetPartialAssetDetails getPartialAssetDetails_RequestStruct = new com.sun.cns.platform.asset.GetPartialAssetDetails();
            getPartialAssetDetails_RequestStruct.setString_1(string_1);
            com.sun.xml.rpc.soap.message.SOAPBlockInfo getPartialAssetDetails_bodyBlock = new com.sun.xml.rpc.soap.message.SOAPBlockInfo(getPartialAssetDetailsQName);
            getPartialAssetDetails_bodyBlock.setValue(getPartialAssetDetails_RequestStruct);
            getPartialAssetDetails_bodyBlock.setSerializer(getPartialAssetDetailsSerializer);
            _request.setBody(getPartialAssetDetails_bodyBlock);
            _state.getMessageContext().setProperty("http.soap.action", "");
            _send((String)_getProperty(ENDPOINT_ADDRESS_PROPERTY), _state);
            Object getPartialAssetDetails_result = null;
            getPartialAssetDetails_result = _state.getResponse().getBody().getValue();
            com.sun.cns.platform.asset.GetPartialAssetDetailsResponse getPartialAssetDetails_Resp;
            if (getPartialAssetDetails_result instanceof com.sun.xml.rpc.encoding.SOAPDeserializationState) {
                // The deserialization-state branch is handled as in getUserAssets; only the
                // response struct type differs.
                getPartialAssetDetails_Resp = (com.sun.cns.platform.asset.GetPartialAssetDetailsResponse) ((com.sun.xml.rpc.encoding.SOAPDeserializationState) getPartialAssetDetails_result).getInstance();
            } else {
                getPartialAssetDetails_Resp = (com.sun.cns.platform.asset.GetPartialAssetDetailsResponse) getPartialAssetDetails_result;
            }
            return getPartialAssetDetails_Resp.getResult();
        } catch (java.rmi.RemoteException e) {
            throw e;
        } catch (javax.xml.rpc.JAXRPCException e) {
            // The exception mapping matches getUserAssets: remote errors pass through, JAX-RPC
            // errors are wrapped, and other unchecked exceptions propagate.
            throw new java.rmi.RemoteException(e.getMessage(), e);
        } catch (Exception e) {
            if (e instanceof java.lang.RuntimeException) {
                throw (java.lang.RuntimeException) e;
            }
            throw new java.rmi.RemoteException(e.getMessage(), e);
        }
    }

    /**
     * Two-argument operation with opcode 2. The arguments fill string_1 and string_2 of the
     * RegisterAsset struct in order, so swapping them changes what the server receives. The
     * RegisterResponse returned comes from the result of the RegisterAssetResponse struct.
     */
    public com.sun.cns.platform.asset.RegisterResponse registerAsset(java.lang.String string_1, java.lang.String string_2) throws java.rmi.RemoteException {

        try {
            com.sun.xml.rpc.client.StreamingSenderState _state = _start(_handlerChain);
            com.sun.xml.rpc.soap.message.InternalSOAPMessage _request = _state.getRequest();
            _request.setOperationCode(registerAsset_OPCODE);
            com.sun.cns.platform.asset.RegisterAsset registerAsset_RequestStruct = new com.sun.cns.platform.asset.RegisterAsset();
            registerAsset_RequestStruct.setString_1(string_1);
            registerAsset_RequestStruct.setString_2(string_2);
            com.sun.xml.rpc.soap.message.SOAPBlockInfo registerAsset_bodyBlock = new com.sun.xml.rpc.soap.message.SOAPBlockInfo(registerAssetQName);
            registerAsset_bodyBlock.setValue(registerAsset_RequestStruct);
            registerAsset_bodyBlock.setSerializer(registerAssetSerializer);
            _request.setBody(registerAsset_bodyBlock);
            _state.getMessageContext().setProperty("http.soap.action", "");
            _send((String)_getProperty(ENDPOINT_ADDRESS_PROPERTY), _state);
            Object registerAsset_result = null;
            registerAsset_result = _state.getResponse().getBody().getValue();
            com.sun.cns.platform.asset.RegisterAssetResponse registerAsset_Resp;
            if (registerAsset_result instanceof com.sun.xml.rpc.encoding.SOAPDeserializationState) {
                // The response is typed as RegisterAssetResponse, the class _initialize registered
                // for registerAssetResponseTypeQName. Changing one without the other breaks this
                // cast.
                registerAsset_Resp = (com.sun.cns.platform.asset.RegisterAssetResponse) ((com.sun.xml.rpc.encoding.SOAPDeserializationState) registerAsset_result).getInstance();
            } else {
                registerAsset_Resp = (com.sun.cns.platform.asset.RegisterAssetResponse) registerAsset_result;
            }
            return registerAsset_Resp.getResult();
        } catch (java.rmi.RemoteException e) {
            throw e;
        } catch (javax.xml.rpc.JAXRPCException e) {
            throw new java.rmi.RemoteException(e.getMessage(), e);
        } catch (Exception e) {
            if (e instanceof java.lang.RuntimeException) {
                throw (java.lang.RuntimeException) e;
            }
            throw new java.rmi.RemoteException(e.getMessage(), e);
        }
    }

    /**
     * Two-argument operation with opcode 3, built like registerAsset: string_1 and string_2 fill
     * the GetAssetDetails struct, and the AssetDetailsResponse is taken from
     * GetAssetDetailsResponse.
     */
    public com.sun.cns.platform.asset.AssetDetailsResponse getAssetDetails(java.lang.String string_1, java.lang.String string_2) throws java.rmi.RemoteException {

        try {
            com.sun.xml.rpc.client.StreamingSenderState _state = _start(_handlerChain);
            com.sun.xml.rpc.soap.message.InternalSOAPMessage _request = _state.getRequest();
            _request.setOperationCode(getAssetDetails_OPCODE);
            com.sun.cns.platform.asset.GetAssetDetails getAssetDetails_RequestStruct = new com.sun.cns.platform.asset.GetAssetDetails();
            getAssetDetails_RequestStruct.setString_1(string_1);
            getAssetDetails_RequestStruct.setString_2(string_2);
            com.sun.xml.rpc.soap.message.SOAPBlockInfo getAssetDetails_bodyBlock = new com.sun.xml.rpc.soap.message.SOAPBlockInfo(getAssetDetailsQName);
            getAssetDetails_bodyBlock.setValue(getAssetDetails_RequestStruct);
            getAssetDetails_bodyBlock.setSerializer(getAssetDetailsSerializer);
            _request.setBody(getAssetDetails_bodyBlock);
            _state.getMessageContext().setProperty("http.soap.action", "");
            _send((String)_getProperty(ENDPOINT_ADDRESS_PROPERTY), _state);
            Object getAssetDetails_result = null;
            getAssetDetails_result = _state.getResponse().getBody().getValue();
            com.sun.cns.platform.asset.GetAssetDetailsResponse getAssetDetails_Resp;
            if (getAssetDetails_result instanceof com.sun.xml.rpc.encoding.SOAPDeserializationState) {
                // The cast target must match the class bound to getAssetDetailsResponseTypeQName
                // in _initialize.
                getAssetDetails_Resp = (com.sun.cns.platform.asset.GetAssetDetailsResponse) ((com.sun.xml.rpc.encoding.SOAPDeserializationState) getAssetDetails_result).getInstance();
            } else {
                getAssetDetails_Resp = (com.sun.cns.platform.asset.GetAssetDetailsResponse) getAssetDetails_result;
            }
            return getAssetDetails_Resp.getResult();
        } catch (java.rmi.RemoteException e) {
            throw e;
        } catch (javax.xml.rpc.JAXRPCException e) {
            throw new java.rmi.RemoteException(e.getMessage(), e);
        } catch (Exception e) {
            if (e instanceof java.lang.RuntimeException) {
                throw (java.lang.RuntimeException) e;
            }
            throw new java.rmi.RemoteException(e.getMessage(), e);
        }
    }

    /**
     * Decodes the reply body by reading the opcode the calling operation stored on the request, so
     * the response is decoded by that operation's serializer. Adding an operation needs a new
     * opcode, a case here and a _deserialize method.
     */
    protected void _readFirstBodyElement(
        com.sun.xml.rpc.streaming.XMLReader _bodyReader,
        com.sun.xml.rpc.encoding.SOAPDeserializationContext _deszerializationContext,
        com.sun.xml.rpc.client.StreamingSenderState _state)
        throws Exception {
        // Read from the request, not the response, because the response carries no opcode of its
        // own.
        int _opcode = _state.getRequest().getOperationCode();
        switch (_opcode) {
            case getUserAssets_OPCODE:
                _deserialize_getUserAssets(_bodyReader, _deszerializationContext, _state);
                break;
            case getPartialAssetDetails_OPCODE:
                _deserialize_getPartialAssetDetails(_bodyReader, _deszerializationContext, _state);
                break;
            case registerAsset_OPCODE:
                _deserialize_registerAsset(_bodyReader, _deszerializationContext, _state);
                break;
            case getAssetDetails_OPCODE:
                _deserialize_getAssetDetails(_bodyReader, _deszerializationContext, _state);
                break;
            default:
                // Throws a SenderException whose message key is followed by the opcode as text;
                // for example, an opcode of 7 is reported as "7".
                throw new com.sun.xml.rpc.client.SenderException("sender.response.unrecognizedOperation", java.lang.Integer.toString(_opcode));
        }
        
    }
    
    /**
     * Reads the getUserAssetsResponse element with the serializer from _initialize and stores the
     * decoded value as the response body, where getUserAssets reads it back.
     */
    private void _deserialize_getUserAssets(
        com.sun.xml.rpc.streaming.XMLReader _bodyReader,
        com.sun.xml.rpc.encoding.SOAPDeserializationContext _deszerializationContext,
        com.sun.xml.rpc.client.StreamingSenderState _state)
        throws Exception {
        // The value returned may be the finished struct or a deserialization state; the calling
        // operation handles both cases.
        Object _responseObj = getUserAssetsResponseSerializer.deserialize(getUserAssetsGetUserAssetsResponseQName, _bodyReader, _deszerializationContext);
        com.sun.xml.rpc.soap.message.SOAPBlockInfo _body = new com.sun.xml.rpc.soap.message.SOAPBlockInfo(getUserAssetsGetUserAssetsResponseQName);
        _body.setValue(_responseObj);
        // Wraps the value in a new block under the response element name. Setting it on the
        // state's response is what lets the public method find it after _send.
        _state.getResponse().setBody(_body);
    }

    /**
     * Same decoding as _deserialize_getUserAssets for the getPartialAssetDetailsResponse element
     * and its serializer.
     */
    private void _deserialize_getPartialAssetDetails(
        com.sun.xml.rpc.streaming.XMLReader _bodyReader,
        com.sun.xml.rpc.encoding.SOAPDeserializationContext _deszerializationContext,
        com.sun.xml.rpc.client.StreamingSenderState _state)
        throws Exception {
        Object _responseObj = getPartialAssetDetailsResponseSerializer.deserialize(getPartialAssetDetailsGetPartialAssetDetailsResponseQName, _bodyReader, _deszerializationContext);
        com.sun.xml.rpc.soap.message.SOAPBlockInfo _body = new com.sun.xml.rpc.soap.message.SOAPBlockInfo(getPartialAssetDetailsGetPartialAssetDetailsResponseQName);
        _body.setValue(_responseObj);
        _state.getResponse().setBody(_body);
    }

    /**
     * Same decoding for the registerAssetResponse element, producing the value registerAsset casts
     * to RegisterAssetResponse.
     */
    private void _deserialize_registerAsset(
        com.sun.xml.rpc.streaming.XMLReader _bodyReader,
        com.sun.xml.rpc.encoding.SOAPDeserializationContext _deszerializationContext,
        com.sun.xml.rpc.client.StreamingSenderState _state)
        throws Exception {
        Object _responseObj = registerAssetResponseSerializer.deserialize(registerAssetRegisterAssetResponseQName, _bodyReader, _deszerializationContext);
        com.sun.xml.rpc.soap.message.SOAPBlockInfo _body = new com.sun.xml.rpc.soap.message.SOAPBlockInfo(registerAssetRegisterAssetResponseQName);
        _body.setValue(_responseObj);
        _state.getResponse().setBody(_body);
    }

    /**
     * Same decoding for the getAssetDetailsResponse element, using the serializer assigned last in
     * _initialize.
     */
    private void _deserialize_getAssetDetails(
        com.sun.xml.rpc.streaming.XMLReader _bodyReader,
        com.sun.xml.rpc.encoding.SOAPDeserializationContext _deszerializationContext,
        com.sun.xml.rpc.client.StreamingSenderState _state)
        throws Exception {
        Object _responseObj = getAssetDetailsResponseSerializer.deserialize(getAssetDetailsGetAssetDetailsResponseQName, _bodyReader, _deszerializationContext);
        com.sun.xml.rpc.soap.message.SOAPBlockInfo _body = new com.sun.xml.rpc.soap.message.SOAPBlockInfo(getAssetDetailsGetAssetDetailsResponseQName);
        _body.setValue(_responseObj);
        _state.getResponse().setBody(_body);
    }

    /**
     * Returns null, so the stub supplies no default encoding style for the envelope.
     */
    protected String _getDefaultEnvelopeEncodingStyle() {
        return null;
    }
    
    /**
     * An empty string, not null, is returned as the implicit envelope encoding style.
     */
    public String _getImplicitEnvelopeEncodingStyle() {
        return "";
    }
    
    /**
     * The stub reports a fixed encoding style, the SOAP 1.1 encoding namespace URI.
     */
    public String _getEncodingStyle() {
        return "http://schemas.xmlsoap.org/soap/encoding/";
    }
    
    /**
     * Always throws, so the encoding style returned by _getEncodingStyle cannot be changed at
     * runtime.
     */
    public void _setEncodingStyle(String value) {
        throw new UnsupportedOperationException("cannot set encoding style");
    }
    
    /**
     * Returns the shared static array itself, so a caller that changes an element changes it for
     * every stub instance.
     */
    protected String[] _getNamespaceDeclarations() {
        return namespaceDeclarations;
    }
    
    /**
     * Returns the shared empty array; no header name is added anywhere in this class.
     */
    public javax.xml.namespace.QName[] _getUnderstoodHeaders() {
        return understoodHeaderNames;
    }
    
    /**
     * Looks up the eight request and response serializers, each by its Java class and XML type
     * QName, always with an empty encoding argument. This is the only place the serializer fields
     * are set, so every operation depends on it having run.
     */
    public void _initialize(com.sun.xml.rpc.encoding.InternalTypeMappingRegistry registry) throws Exception {
        // The base class is initialized first, before any serializer is taken from the registry.
        super._initialize(registry);
        // Each class reference is resolved through classForName only while its static field is
        // null, then cached. Later initializations of any stub instance reuse the cached Class.
        registerAssetResponseSerializer = (com.sun.xml.rpc.encoding.CombinedSerializer) registry.getSerializer("", (classRegisterAssetResponse == null) ? (classRegisterAssetResponse = classForName("com.sun.cns.platform.asset.RegisterAssetResponse")) : classRegisterAssetResponse, registerAssetResponseTypeQName);
        getUserAssetsSerializer = (com.sun.xml.rpc.encoding.CombinedSerializer) registry.getSerializer("", (classGetUserAssets == null) ? (classGetUserAssets = classForName("com.sun.cns.platform.asset.GetUserAssets")) : classGetUserAssets, getUserAssetsTypeQName);
        getUserAssetsResponseSerializer = (com.sun.xml.rpc.encoding.CombinedSerializer) registry.getSerializer("", (classGetUserAssetsResponse == null) ? (classGetUserAssetsResponse = classForName("com.sun.cns.platform.asset.GetUserAssetsResponse")) : classGetUserAssetsResponse, getUserAssetsResponseTypeQName);
        getPartialAssetDetailsResponseSerializer = (com.sun.xml.rpc.encoding.CombinedSerializer) registry.getSerializer("", (classGetPartialAssetDetailsResponse == null) ? (classGetPartialAssetDetailsResponse = classForName("com.sun.cns.platform.asset.GetPartialAssetDetailsResponse")) : classGetPartialAssetDetailsResponse, getPartialAssetDetailsResponseTypeQName);
        registerAssetSerializer = (com.sun.xml.rpc.encoding.CombinedSerializer) registry.getSerializer("", (classRegisterAsset == null) ? (classRegisterAsset = classForName("com.sun.cns.platform.asset.RegisterAsset")) : classRegisterAsset, registerAssetTypeQName);
        getPartialAssetDetailsSerializer = (com.sun.xml.rpc.encoding.CombinedSerializer) registry.getSerializer("", (classGetPartialAssetDetails == null) ? (classGetPartialAssetDetails = classForName("com.sun.cns.platform.asset.GetPartialAssetDetails")) : classGetPartialAssetDetails, getPartialAssetDetailsTypeQName);
        getAssetDetailsResponseSerializer = (com.sun.xml.rpc.encoding.CombinedSerializer) registry.getSerializer("", (classGetAssetDetailsResponse == null) ? (classGetAssetDetailsResponse = classForName("com.sun.cns.platform.asset.GetAssetDetailsResponse")) : classGetAssetDetailsResponse, getAssetDetailsResponseTypeQName);
        getAssetDetailsSerializer = (com.sun.xml.rpc.encoding.CombinedSerializer) registry.getSerializer("", (classGetAssetDetails == null) ? (classGetAssetDetails = classForName("com.sun.cns.platform.asset.GetAssetDetails")) : classGetAssetDetails, getAssetDetailsTypeQName);
    }
    
    // Lazily resolved class references for the serializer lookups above
    static Class classRegisterAssetResponse, classGetUserAssets, classGetUserAssetsResponse, classGetPartialAssetDetailsResponse, classRegisterAsset, classGetPartialAssetDetails, classGetAssetDetailsResponse, classGetAssetDetails;
    
    /**
     * Resolves a class name used by the serializer lookups, mapping a lookup failure to an Error
     * instead of a checked exception.
     */
    static Class classForName(String clsName) {
        try {
            return Class.forName(clsName);
        } catch (ClassNotFoundException e) {
            // NoClassDefFoundError is an Error, so it escapes _initialize's throws Exception
            // clause and is not caught by callers that handle Exception. Only the message of the
            // ClassNotFoundException is kept, not the exception itself as a cause.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
