package com.sun.cns.platform.asset;

public class AssetManagementService_SerializerRegistry implements com.sun.xml.rpc.encoding.SerializerConstants {
    
    public AssetManagementService_SerializerRegistry() {
    }
    
    /**
     * Each call builds a new registry and new serializer objects, so registries returned by
     * separate calls share no serializer instances; only the cached Class objects carry over
     * between calls.
     */
    public javax.xml.rpc.encoding.TypeMappingRegistry getRegistry() {
        javax.xml.rpc.encoding.TypeMapping tm;
        // The standard registry already holds the built-in mappings; the loop of registrations
        // below only adds the service's own types to it.
        javax.xml.rpc.encoding.TypeMappingRegistry reg = com.sun.xml.rpc.client.BasicService.createStandardTypeMappingRegistry();
        
        reg.getTypeMapping("http://www.w3.org/2002/06/soap-encoding");
        reg.getTypeMapping("http://schemas.xmlsoap.org/soap/encoding/");
        
        // Every registration below goes into this one mapping, which is held inside reg, so the
        // registrations are visible through the registry returned at the end. If the standard
        // registry had no mapping under this key, tm would be null and the first
        // registerSerializer call would throw a NullPointerException.
        tm = (javax.xml.rpc.encoding.TypeMapping) reg.getTypeMapping("");
        
        // The serializer is built with the same QName it is registered under just below, so the
        // serializer and its mapping entry agree on the XML type name; changing one without the
        // other would put them out of step.
        com.sun.cns.platform.asset.RegisterAsset_LiteralSerializer registerAsset_LiteralSerializer = new com.sun.cns.platform.asset.RegisterAsset_LiteralSerializer(
                new javax.xml.namespace.QName("http://wff.sun.com/types", "registerAsset"),
                "",
                false
                );
        
        // The class is resolved lazily: on the first call registerAssetClass is null, so
        // loadClass("com.sun.cns.platform.asset.RegisterAsset") runs and its result is stored in
        // the field; on a second call the field is non-null and the stored Class is passed
        // straight through.
        registerSerializer(tm,
                registerAssetClass != null ? registerAssetClass : (registerAssetClass = loadClass("com.sun.cns.platform.asset.RegisterAsset")),
                new javax.xml.namespace.QName("http://wff.sun.com/types", "registerAsset"),
                registerAsset_LiteralSerializer
                );
        
        // Each of the fourteen blocks repeats the same pattern, so adding a type takes a static
        // Class field, a serializer built with the type's QName, and a registerSerializer call
        // that uses that same QName and field.
        com.sun.cns.platform.asset.ErrorMessage_LiteralSerializer errorMessage_LiteralSerializer = new com.sun.cns.platform.asset.ErrorMessage_LiteralSerializer(
                new javax.xml.namespace.QName("http://wff.sun.com/types", "ErrorMessage"),
                "",
                false
                );
        
        registerSerializer(tm,
                errorMessageClass != null ? errorMessageClass : (errorMessageClass = loadClass("com.sun.cns.platform.asset.ErrorMessage")),
                new javax.xml.namespace.QName("http://wff.sun.com/types", "ErrorMessage"),
                errorMessage_LiteralSerializer
                );
        
        // QName local parts are case-sensitive and some differ only by a prefix or by case, for
        // example getPartialAssetDetailsResponse here versus PartialAssetDetailsResponse further
        // down, so each name must be copied exactly as written.
        com.sun.cns.platform.asset.GetPartialAssetDetailsResponse_LiteralSerializer getPartialAssetDetailsResponse_LiteralSerializer = new com.sun.cns.platform.asset.GetPartialAssetDetailsResponse_LiteralSerializer(
                new javax.xml.namespace.QName("http://wff.sun.com/types", "getPartialAssetDetailsResponse"),
                "",
                false
                );
        
        registerSerializer(tm,
                getPartialAssetDetailsResponseClass != null ? getPartialAssetDetailsResponseClass : (getPartialAssetDetailsResponseClass = loadClass("com.sun.cns.platform.asset.GetPartialAssetDetailsResponse")),
                new javax.xml.namespace.QName("http://wff.sun.com/types", "getPartialAssetDetailsResponse"),
                getPartialAssetDetailsResponse_LiteralSerializer
                );
        
        com.sun.cns.platform.asset.RegisterResponse_LiteralSerializer registerResponse_LiteralSerializer = new com.sun.cns.platform.asset.RegisterResponse_LiteralSerializer(
                new javax.xml.namespace.QName("http://wff.sun.com/types", "RegisterResponse"),
                "",
                false
                );
        
        registerSerializer(tm,
                registerResponseClass != null ? registerResponseClass : (registerResponseClass = loadClass("com.sun.cns.platform.asset.RegisterResponse")),
                new javax.xml.namespace.QName("http://wff.sun.com/types", "RegisterResponse"),
                registerResponse_LiteralSerializer
                );
        
        // AssetDetailsResponse is registered as its own type, separate from
        // getAssetDetailsResponse below; each class gets its own mapping entry even where the
        // names are close.
        com.sun.cns.platform.asset.AssetDetailsResponse_LiteralSerializer assetDetailsResponse_LiteralSerializer = new com.sun.cns.platform.asset.AssetDetailsResponse_LiteralSerializer(
                new javax.xml.namespace.QName("http://wff.sun.com/types", "AssetDetailsResponse"),
                "",
                false
                );
        
        registerSerializer(tm,
                assetDetailsResponseClass != null ? assetDetailsResponseClass : (assetDetailsResponseClass = loadClass("com.sun.cns.platform.asset.AssetDetailsResponse")),
                new javax.xml.namespace.QName("http://wff.sun.com/types", "AssetDetailsResponse"),
                assetDetailsResponse_LiteralSerializer
                );
        
        com.sun.cns.platform.asset.GetAssetDetails_LiteralSerializer getAssetDetails_LiteralSerializer = new com.sun.cns.platform.asset.GetAssetDetails_LiteralSerializer(
                new javax.xml.namespace.QName("http://wff.sun.com/types", "getAssetDetails"),
                "",
                false
                );
        
        registerSerializer(tm,
                getAssetDetailsClass != null ? getAssetDetailsClass : (getAssetDetailsClass = loadClass("com.sun.cns.platform.asset.GetAssetDetails")),
                new javax.xml.namespace.QName("http://wff.sun.com/types", "getAssetDetails"),
                getAssetDetails_LiteralSerializer
                );
        
        com.sun.cns.platform.asset.GetAssetDetailsResponse_LiteralSerializer getAssetDetailsResponse_LiteralSerializer = new com.sun.cns.platform.asset.GetAssetDetailsResponse_LiteralSerializer(
                new javax.xml.namespace.QName("http://wff.sun.com/types", "getAssetDetailsResponse"),
                "",
                false
                );
        
        registerSerializer(tm,
                getAssetDetailsResponseClass != null ? getAssetDetailsResponseClass : (getAssetDetailsResponseClass = loadClass("com.sun.cns.platform.asset.GetAssetDetailsResponse")),
                new javax.xml.namespace.QName("http://wff.sun.com/types", "getAssetDetailsResponse"),
                getAssetDetailsResponse_LiteralSerializer
                );
        
        com.sun.cns.platform.asset.GetPartialAssetDetails_LiteralSerializer getPartialAssetDetails_LiteralSerializer = new com.sun.cns.platform.asset.GetPartialAssetDetails_LiteralSerializer(
                new javax.xml.namespace.QName("http://wff.sun.com/types", "getPartialAssetDetails"),
                "",
                false
                );
        
        registerSerializer(tm,
                getPartialAssetDetailsClass != null ? getPartialAssetDetailsClass : (getPartialAssetDetailsClass = loadClass("com.sun.cns.platform.asset.GetPartialAssetDetails")),
                new javax.xml.namespace.QName("http://wff.sun.com/types", "getPartialAssetDetails"),
                getPartialAssetDetails_LiteralSerializer
                );
        
        com.sun.cns.platform.asset.RegisterAssetResponse_LiteralSerializer registerAssetResponse_LiteralSerializer = new com.sun.cns.platform.asset.RegisterAssetResponse_LiteralSerializer(
                new javax.xml.namespace.QName("http://wff.sun.com/types", "registerAssetResponse"),
                "",
                false
                );
        
        registerSerializer(tm,
                registerAssetResponseClass != null ? registerAssetResponseClass : (registerAssetResponseClass = loadClass("com.sun.cns.platform.asset.RegisterAssetResponse")),
                new javax.xml.namespace.QName("http://wff.sun.com/types", "registerAssetResponse"),
                registerAssetResponse_LiteralSerializer
                );
        
        com.sun.cns.platform.asset.PartialAssetDetailsResponse_LiteralSerializer partialAssetDetailsResponse_LiteralSerializer = new com.sun.cns.platform.asset.PartialAssetDetailsResponse_LiteralSerializer(
                new javax.xml.namespace.QName("http://wff.sun.com/types", "PartialAssetDetailsResponse"),
                "",
                false
                );
        
        registerSerializer(tm,
                partialAssetDetailsResponseClass != null ? partialAssetDetailsResponseClass : (partialAssetDetailsResponseClass = loadClass("com.sun.cns.platform.asset.PartialAssetDetailsResponse")),
                new javax.xml.namespace.QName("http://wff.sun.com/types", "PartialAssetDetailsResponse"),
                partialAssetDetailsResponse_LiteralSerializer
                );
        
        com.sun.cns.platform.asset.UserAssetsResponse_LiteralSerializer userAssetsResponse_LiteralSerializer = new com.sun.cns.platform.asset.UserAssetsResponse_LiteralSerializer(
                new javax.xml.namespace.QName("http://wff.sun.com/types", "UserAssetsResponse"),
                "",
                false
                );
        
        registerSerializer(tm,
                userAssetsResponseClass != null ? userAssetsResponseClass : (userAssetsResponseClass = loadClass("com.sun.cns.platform.asset.UserAssetsResponse")),
                new javax.xml.namespace.QName("http://wff.sun.com/types", "UserAssetsResponse"),
                userAssetsResponse_LiteralSerializer
                );
        
        com.sun.cns.platform.asset.GetUserAssets_LiteralSerializer getUserAssets_LiteralSerializer = new com.sun.cns.platform.asset.GetUserAssets_LiteralSerializer(
                new javax.xml.namespace.QName("http://wff.sun.com/types", "getUserAssets"),
                "",
                false
                );
        
        registerSerializer(tm,
                getUserAssetsClass != null ? getUserAssetsClass : (getUserAssetsClass = loadClass("com.sun.cns.platform.asset.GetUserAssets")),
                new javax.xml.namespace.QName("http://wff.sun.com/types", "getUserAssets"),
                getUserAssets_LiteralSerializer
                );
        
        // Asset is registered like the message wrappers, with its own serializer and QName, so it
        // can be read and written wherever that type name appears.
        com.sun.cns.platform.asset.Asset_LiteralSerializer asset_LiteralSerializer = new com.sun.cns.platform.asset.Asset_LiteralSerializer(
                new javax.xml.namespace.QName("http://wff.sun.com/types", "Asset"),
                "",
                false
                );
        
        registerSerializer(tm,
                assetClass != null ? assetClass : (assetClass = loadClass("com.sun.cns.platform.asset.Asset")),
                new javax.xml.namespace.QName("http://wff.sun.com/types", "Asset"),
                asset_LiteralSerializer
                );
        
        com.sun.cns.platform.asset.GetUserAssetsResponse_LiteralSerializer getUserAssetsResponse_LiteralSerializer = new com.sun.cns.platform.asset.GetUserAssetsResponse_LiteralSerializer(
                new javax.xml.namespace.QName("http://wff.sun.com/types", "getUserAssetsResponse"),
                "",
                false
                );
        
        registerSerializer(tm,
                getUserAssetsResponseClass != null ? getUserAssetsResponseClass : (getUserAssetsResponseClass = loadClass("com.sun.cns.platform.asset.GetUserAssetsResponse")),
                new javax.xml.namespace.QName("http://wff.sun.com/types", "getUserAssetsResponse"),
                getUserAssetsResponse_LiteralSerializer
                );
        
        // The registry is returned rather than tm; callers reach the fourteen registrations
        // through the mapping stored under the empty encoding-style key.
        return reg;
    }
    
    // the same serializer instance also acts as the deserializer
    private static void registerSerializer(javax.xml.rpc.encoding.TypeMapping tm, Class class1, javax.xml.namespace.QName qName, javax.xml.rpc.encoding.Serializer serializer) {
        // The cast requires the object passed in to implement Deserializer as well; one that
        // doesn't fails here with a ClassCastException. Because the factories are singletons,
        // every serialization and deserialization through this mapping entry uses this one
        // instance.
        tm.register(class1, qName, new com.sun.xml.rpc.encoding.SingletonSerializerFactory(serializer), new com.sun.xml.rpc.encoding.SingletonDeserializerFactory((javax.xml.rpc.encoding.Deserializer) serializer));
    }
    
    /**
     * Class.forName loads and initialises the class through the loader that defined this registry
     * class. Turning the checked ClassNotFoundException into NoClassDefFoundError lets getRegistry
     * avoid a throws clause; only the exception message is carried over. A missing class therefore
     * stops getRegistry partway, and the types registered before it stay in tm.
     */
    static Class loadClass(String s) {
        try {
            return Class.forName(s);
        } catch (java.lang.ClassNotFoundException e) {
            throw new java.lang.NoClassDefFoundError(e.getMessage());
        }
    }
    
    /**
     * These fields are static caches for the resolved Class objects, one per registered type, and
     * are null until getRegistry first reaches the matching registration. They are shared by all
     * instances, and each field is written only by its own ternary in getRegistry.
     */
    static Class registerAssetClass;
    static Class errorMessageClass;
    static Class getPartialAssetDetailsResponseClass;
    static Class registerResponseClass;
    static Class assetDetailsResponseClass;
    static Class getAssetDetailsClass;
    static Class getAssetDetailsResponseClass;
    static Class getPartialAssetDetailsClass;
    static Class registerAssetResponseClass;
    static Class partialAssetDetailsResponseClass;
    static Class userAssetsResponseClass;
    static Class getUserAssetsClass;
    static Class assetClass;
    static Class getUserAssetsResponseClass;
    
}
