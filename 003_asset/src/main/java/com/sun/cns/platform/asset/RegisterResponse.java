/*
 * Holds an asset id string and an ErrorMessage, which RegisterResponse_LiteralSerializer writes as
 * the assetId and errorMessage child elements, in that order.
 */
package com.sun.cns.platform.asset;

/**
 * Result of registerAsset: the id given to the new asset, or an error.
 */
public class RegisterResponse {
    protected java.lang.String assetId;
    /**
     * Read back through its own delegate serializer, not as a string.
     */
    protected com.sun.cns.platform.asset.ErrorMessage errorMessage;
    
    public RegisterResponse() {
    }
    
    /**
     * Takes both values as given; nothing stops both from being set or both from being null.
     */
    public RegisterResponse(java.lang.String assetId, com.sun.cns.platform.asset.ErrorMessage errorMessage) {
        this.assetId = assetId;
        this.errorMessage = errorMessage;
    }
    
    public java.lang.String getAssetId() {
        return assetId;
    }
    
    public void setAssetId(java.lang.String assetId) {
        this.assetId = assetId;
    }
    
    public com.sun.cns.platform.asset.ErrorMessage getErrorMessage() {
        return errorMessage;
    }
    
    public void setErrorMessage(com.sun.cns.platform.asset.ErrorMessage errorMessage) {
        this.errorMessage = errorMessage;
    }
}
