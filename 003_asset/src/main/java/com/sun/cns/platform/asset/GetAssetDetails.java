/*
 * Plain holder of two strings, string_1 and string_2, which GetAssetDetails_LiteralSerializer
 * writes and reads as the String_1 and String_2 elements, in that order.
 */
package com.sun.cns.platform.asset;

/**
 * Request wrapper of getAssetDetails: the user name and the asset id.
 */
public class GetAssetDetails {
    protected java.lang.String string_1;
    protected java.lang.String string_2;
    
    /**
     * Leaves both fields null; the serializer builds instances this way and then fills them
     * through the setters.
     */
    public GetAssetDetails() {
    }
    
    public GetAssetDetails(java.lang.String string_1, java.lang.String string_2) {
        this.string_1 = string_1;
        this.string_2 = string_2;
    }
    
    public java.lang.String getString_1() {
        return string_1;
    }
    
    public void setString_1(java.lang.String string_1) {
        this.string_1 = string_1;
    }
    
    public java.lang.String getString_2() {
        return string_2;
    }
    
    public void setString_2(java.lang.String string_2) {
        this.string_2 = string_2;
    }
}
