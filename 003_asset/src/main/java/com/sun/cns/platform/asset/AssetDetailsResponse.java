/*
 * Pairs the asset returned by getAssetDetails with an error message, and
 * AssetDetailsResponse_LiteralSerializer creates it empty and then sets its two members in order,
 * asset first.
 */
package com.sun.cns.platform.asset;

/**
 * Result of getAssetDetails: the whole asset, or an error.
 */
public class AssetDetailsResponse {
    protected com.sun.cns.platform.asset.Asset asset;
    protected com.sun.cns.platform.asset.ErrorMessage errorMessage;
    
    /**
     * Both members stay null until the serializer or a caller sets them.
     */
    public AssetDetailsResponse() {
    }
    
    /**
     * Either argument may be null; nothing here requires that only one of the two is set.
     */
    public AssetDetailsResponse(com.sun.cns.platform.asset.Asset asset, com.sun.cns.platform.asset.ErrorMessage errorMessage) {
        this.asset = asset;
        this.errorMessage = errorMessage;
    }
    
    public com.sun.cns.platform.asset.Asset getAsset() {
        return asset;
    }
    
    public void setAsset(com.sun.cns.platform.asset.Asset asset) {
        this.asset = asset;
    }
    
    public com.sun.cns.platform.asset.ErrorMessage getErrorMessage() {
        return errorMessage;
    }
    
    public void setErrorMessage(com.sun.cns.platform.asset.ErrorMessage errorMessage) {
        this.errorMessage = errorMessage;
    }
}
