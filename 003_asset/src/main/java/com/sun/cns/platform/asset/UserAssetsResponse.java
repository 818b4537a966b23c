/*
 * Holds an array of Asset and an ErrorMessage. UserAssetsResponse_LiteralSerializer writes each
 * asset as its own assets element and then writes errorMessage.
 */
package com.sun.cns.platform.asset;

/**
 * Result of getUserAssets: every asset the user registered, or an error.
 */
public class UserAssetsResponse {
    /**
     * When no assets element arrived, deserialization leaves this as an empty array rather than
     * null; a null value set here is written as no elements at all.
     */
    protected com.sun.cns.platform.asset.Asset[] assets;
    protected com.sun.cns.platform.asset.ErrorMessage errorMessage;
    
    public UserAssetsResponse() {
    }
    
    public UserAssetsResponse(com.sun.cns.platform.asset.Asset[] assets, com.sun.cns.platform.asset.ErrorMessage errorMessage) {
        this.assets = assets;
        this.errorMessage = errorMessage;
    }
    
    public com.sun.cns.platform.asset.Asset[] getAssets() {
        return assets;
    }
    
    public void setAssets(com.sun.cns.platform.asset.Asset[] assets) {
        this.assets = assets;
    }
    
    public com.sun.cns.platform.asset.ErrorMessage getErrorMessage() {
        return errorMessage;
    }
    
    public void setErrorMessage(com.sun.cns.platform.asset.ErrorMessage errorMessage) {
        this.errorMessage = errorMessage;
    }
}
