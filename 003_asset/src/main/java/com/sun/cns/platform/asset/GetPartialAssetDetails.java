/*
 * Holds one string, string_1, which GetPartialAssetDetails_LiteralSerializer carries as the
 * String_1 element.
 */
package com.sun.cns.platform.asset;

/**
 * Request wrapper of getPartialAssetDetails: the asset id.
 */
public class GetPartialAssetDetails {
    protected java.lang.String string_1;
    
    /**
     * Leaves string_1 null until setString_1 runs, as the serializer does right after
     * construction.
     */
    public GetPartialAssetDetails() {
    }
    
    public GetPartialAssetDetails(java.lang.String string_1) {
        this.string_1 = string_1;
    }
    
    public java.lang.String getString_1() {
        return string_1;
    }
    
    public void setString_1(java.lang.String string_1) {
        this.string_1 = string_1;
    }
}
