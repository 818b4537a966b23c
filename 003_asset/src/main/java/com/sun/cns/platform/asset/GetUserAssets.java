/*
 * Holds one string, string_1, which GetUserAssets_LiteralSerializer carries as the String_1
 * element.
 */
package com.sun.cns.platform.asset;

/**
 * Request wrapper of getUserAssets: the user name.
 */
public class GetUserAssets {
    protected java.lang.String string_1;
    
    /**
     * Leaves string_1 null; the serializer sets it after reading String_1.
     */
    public GetUserAssets() {
    }
    
    public GetUserAssets(java.lang.String string_1) {
        this.string_1 = string_1;
    }
    
    public java.lang.String getString_1() {
        return string_1;
    }
    
    public void setString_1(java.lang.String string_1) {
        this.string_1 = string_1;
    }
}
