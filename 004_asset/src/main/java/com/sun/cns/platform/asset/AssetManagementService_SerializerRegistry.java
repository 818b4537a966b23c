/*
 * Builds the JAX-RPC type mapping registry that lets the runtime convert fourteen asset-service
 * message and data classes to and from literal XML. getRegistry starts from the standard registry.
 * For each type it pairs an XML qualified name in one shared namespace with a matching literal
 * serializer and the Java class, and registers them through registerSerializer. Java classes are
 * resolved by name through loadClass and cached in static fields for later calls, while serializer
 * objects are constructed fresh on every call. A class that cannot be found surfaces as
 * NoClassDefFoundError and stops the build partway.
 */
package com.sun.cns.platform.asset;

import com.sun.xml.rpc.client.BasicService;
import com.sun.xml.rpc.encoding.SerializerConstants;
import com.sun.xml.rpc.encoding.SingletonDeserializerFactory;
import com.sun.xml.rpc.encoding.SingletonSerializerFactory;

import javax.xml.namespace.QName;
import javax.xml.rpc.encoding.Deserializer;
import javax.xml.rpc.encoding.Serializer;
import javax.xml.rpc.encoding.TypeMapping;
import javax.xml.rpc.encoding.TypeMappingRegistry;

/**
 * Holds no instance state; the cached Class fields below are static, so all instances and calls
 * share them.
 */
public class AssetManagementService_SerializerRegistry
implements SerializerConstants {
    
    /**
     * Registers the types one after another in a fixed sequence; if loading any class fails, the
     * error propagates and no registry is returned.
     */
    public javax.xml.rpc.encoding.TypeMappingRegistry getRegistry() {
        TypeMappingRegistry registry =
                BasicService.createStandardTypeMappingRegistry();
        
        TypeMapping mapping12 =
                registry.getTypeMapping("http://www.w3.org/2002/06/soap-encoding");
        TypeMapping mapping11 =
                registry.getTypeMapping("http://schemas.xmlsoap.org/soap/encoding/");
        // All fourteen registrations below go into this one mapping, fetched by the empty key,
        // rather than into the SOAP 1.1 or 1.2 encoded mappings fetched above.
        TypeMapping mapping = registry.getTypeMapping("");
        // The local part must match the schema name exactly, including case. This one starts
        // uppercase, but several below do not: the XML type getUserAssets, for example, is bound
        // to the Java class GetUserAssets.
        QName qname = new QName("http://wff.sun.com/types",
                "PartialAssetDetailsResponse");
        // The serializer receives the same QName it is registered under, so the element name it
        // handles and the mapping key agree.
        PartialAssetDetailsResponse_LiteralSerializer partialAssetDetailsResponseSerializer =
                new PartialAssetDetailsResponse_LiteralSerializer ( qname, "",
                false );
        // Lazy cache: on the first call partialAssetDetailsResponseClass is null, so loadClass
        // runs and the assignment inside the conditional stores its result. On later calls the
        // stored Class is passed straight through. Every type below repeats this pattern.
        registerSerializer(mapping, partialAssetDetailsResponseClass ==
                null ?
                    partialAssetDetailsResponseClass =
                        loadClass("com.sun.cns.platform.asset.PartialAssetDetailsResponse")
                    :
                        partialAssetDetailsResponseClass,
                qname,
                partialAssetDetailsResponseSerializer );
        
        // qname is reassigned before each serializer is built; building the serializer ahead of
        // this line would hand it the previous type's name.
        qname = new QName("http://wff.sun.com/types", "UserAssetsResponse");
        UserAssetsResponse_LiteralSerializer userAssetsResponseSerializer =
                new UserAssetsResponse_LiteralSerializer ( qname, "", false );
        registerSerializer(mapping, userAssetsResponseClass == null ?
            userAssetsResponseClass =
                   loadClass("com.sun.cns.platform.asset.UserAssetsResponse")
                                      :
                   userAssetsResponseClass,
                qname,
                userAssetsResponseSerializer );
  
        qname = new QName("http://wff.sun.com/types", "AssetDetailsResponse");
        AssetDetailsResponse_LiteralSerializer assetDetailsResponseSerializer =
                new AssetDetailsResponse_LiteralSerializer ( qname, "", false );
        registerSerializer(mapping, assetDetailsResponseClass == null ?
            assetDetailsResponseClass =
                   loadClass("com.sun.cns.platform.asset.AssetDetailsResponse")
                                      :
                   assetDetailsResponseClass,
                qname,
                assetDetailsResponseSerializer );

        qname = new QName("http://wff.sun.com/types", "getUserAssetsResponse");
        GetUserAssetsResponse_LiteralSerializer getUserAssetsResponseSerializer =
                new GetUserAssetsResponse_LiteralSerializer ( qname, "", false );
        registerSerializer(mapping, getUserAssetsResponseClass == null ?
            getUserAssetsResponseClass =
                   loadClass("com.sun.cns.platform.asset.GetUserAssetsResponse")
                                      :
                   getUserAssetsResponseClass,
                qname,
                getUserAssetsResponseSerializer );
        
        
        qname = new QName("http://wff.sun.com/types", "registerAssetResponse");
        RegisterAssetResponse_LiteralSerializer registerAssetResponseSerializer =
                new RegisterAssetResponse_LiteralSerializer ( qname, "", false );
        registerSerializer(mapping, registerAssetResponseClass == null ?
            registerAssetResponseClass =
                   loadClass("com.sun.cns.platform.asset.RegisterAssetResponse")
                                      :
                   registerAssetResponseClass,
                qname,
                registerAssetResponseSerializer );

        // Request wrappers are registered alongside their response wrappers, for example
        // registerAsset here and registerAssetResponse above.
        qname = new QName("http://wff.sun.com/types", "registerAsset");
        RegisterAsset_LiteralSerializer registerAssetSerializer =
                new RegisterAsset_LiteralSerializer ( qname, "", false );
        registerSerializer(mapping, registerAssetClass == null ?
            registerAssetClass =
                   loadClass("com.sun.cns.platform.asset.RegisterAsset")
                                      :
                   registerAssetClass,
                qname,
                registerAssetSerializer );

        qname = new QName("http://wff.sun.com/types", "RegisterResponse");
        RegisterResponse_LiteralSerializer registerResponseSerializer =
                new RegisterResponse_LiteralSerializer ( qname, "", false );
        registerSerializer(mapping, registerResponseClass == null ?
            registerResponseClass =
                   loadClass("com.sun.cns.platform.asset.RegisterResponse")
                                      :
                   registerResponseClass,
                qname,
                registerResponseSerializer );

        qname = new QName("http://wff.sun.com/types", "getAssetDetailsResponse");
        GetAssetDetailsResponse_LiteralSerializer getAssetDetailsResponseSerializer =
                new GetAssetDetailsResponse_LiteralSerializer ( qname, "", false );
        registerSerializer(mapping, getAssetDetailsResponseClass == null ?
            getAssetDetailsResponseClass =
                   loadClass("com.sun.cns.platform.asset.GetAssetDetailsResponse")
                                      :
                   getAssetDetailsResponseClass,
                qname,
                getAssetDetailsResponseSerializer );

        qname = new QName("http://wff.sun.com/types", "ErrorMessage");
        ErrorMessage_LiteralSerializer errorMessageSerializer =
                new ErrorMessage_LiteralSerializer ( qname, "", false );
        registerSerializer(mapping, errorMessageClass == null ?
            errorMessageClass =
                   loadClass("com.sun.cns.platform.asset.ErrorMessage")
                                      :
                   errorMessageClass,
                qname,
                errorMessageSerializer );

        qname = new QName("http://wff.sun.com/types", "getUserAssets");
        GetUserAssets_LiteralSerializer getUserAssetsSerializer =
                new GetUserAssets_LiteralSerializer ( qname, "", false );
        registerSerializer(mapping, getUserAssetsClass == null ?
            getUserAssetsClass =
                   loadClass("com.sun.cns.platform.asset.GetUserAssets")
                                      :
                   getUserAssetsClass,
                qname,
                getUserAssetsSerializer );

        qname = new QName("http://wff.sun.com/types", "getPartialAssetDetailsResponse");
        GetPartialAssetDetailsResponse_LiteralSerializer getPartialAssetDetailsResponseSerializer =
                new GetPartialAssetDetailsResponse_LiteralSerializer ( qname, "", false );
        registerSerializer(mapping, getPartialAssetDetailsResponseClass == null ?
            getPartialAssetDetailsResponseClass =
                   loadClass("com.sun.cns.platform.asset.GetPartialAssetDetailsResponse")
                                      :
                   getPartialAssetDetailsResponseClass,
                qname,
                getPartialAssetDetailsResponseSerializer );

        qname = new QName("http://wff.sun.com/types", "Asset");
        Asset_LiteralSerializer assetSerializer =
                new Asset_LiteralSerializer ( qname, "", false );
        registerSerializer(mapping, assetClass == null ?
            assetClass =
                   loadClass("com.sun.cns.platform.asset.Asset")
                                      :
                   assetClass,
                qname,
                assetSerializer );

        qname = new QName("http://wff.sun.com/types", "getAssetDetails");
        GetAssetDetails_LiteralSerializer getAssetDetailsSerializer =
                new GetAssetDetails_LiteralSerializer ( qname, "", false );
        registerSerializer(mapping, getAssetDetailsClass == null ?
            getAssetDetailsClass =
                   loadClass("com.sun.cns.platform.asset.GetAssetDetails")
                                      :
                   getAssetDetailsClass,
                qname,
                getAssetDetailsSerializer );

        qname = new QName("http://wff.sun.com/types", "getPartialAssetDetails");
        GetPartialAssetDetails_LiteralSerializer getPartialAssetDetailsSerializer =
                new GetPartialAssetDetails_LiteralSerializer ( qname, "", false );
        registerSerializer(mapping, getPartialAssetDetailsClass == null ?
            getPartialAssetDetailsClass =
                   loadClass("com.sun.cns.platform.asset.GetPartialAssetDetails")
                                      :
                   getPartialAssetDetailsClass,
                qname,
                getPartialAssetDetailsSerializer );

        // Returns the same registry object obtained at the start, now carrying the fourteen
        // literal bindings in its empty-key mapping.
        return registry;
    }

    /**
     * Binds one Java class and XML type pair to a single object used for both writing and reading.
     * The cast requires every serializer passed in to also implement Deserializer; one that does
     * not fails with ClassCastException here, while the registry is being built.
     */
    private static void registerSerializer(
        TypeMapping mapping,
        Class javaType,
        QName xmlType,
        Serializer serializer) {
        
        // Each singleton factory hands back the one wrapped instance, so every conversion through
        // this mapping entry shares that serializer object.
        mapping.register(
            javaType,
            xmlType,
            new SingletonSerializerFactory(serializer),
            new SingletonDeserializerFactory((Deserializer)serializer));
    }
    
    /**
     * Static cache of resolved classes, one per registered type. Each starts null, is filled by
     * the first getRegistry call and is only read on later calls.
     */
    static Class partialAssetDetailsResponseClass;
    static Class userAssetsResponseClass;
    static Class assetDetailsResponseClass;
    static Class getUserAssetsResponseClass;
    static Class registerAssetResponseClass;
    static Class registerAssetClass;
    static Class registerResponseClass;
    static Class getAssetDetailsResponseClass;
    static Class errorMessageClass;
    static Class getUserAssetsClass;
    static Class getPartialAssetDetailsResponseClass;
    static Class assetClass;
    static Class getAssetDetailsClass;
    static Class getPartialAssetDetailsClass;
   
     /**
      * Resolves a class by fully qualified name and turns the checked ClassNotFoundException into
      * an error, so getRegistry needs no throws clause.
      */
     static Class loadClass( String className ) {
        
        try { 
            
            // Single-argument Class.forName uses the loader that defined this class, so the asset
            // classes must be visible to that loader.
            return Class.forName(className);
            
        } catch ( ClassNotFoundException e ) {
            
            // NoClassDefFoundError is unchecked and passes up through getRegistry to its caller;
            // it carries only the caught exception's message, not the exception as a cause.
            throw new NoClassDefFoundError(
                        e.getMessage() );
        }
    }

}
