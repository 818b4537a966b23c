/*
 * Holds a single AssetDetailsResponse in result, which GetAssetDetailsResponse_LiteralSerializer
 * carries as the result element.
 */
package com.sun.cns.platform.asset;

/**
 * Response wrapper of getAssetDetails.
 */
public class GetAssetDetailsResponse {
    protected com.sun.cns.platform.asset.AssetDetailsResponse result;
    
    /**
     * Leaves result null until setResult runs, which is how the serializer fills it after reading
     * the child.
     */
    public GetAssetDetailsResponse() {
    }
    
    public GetAssetDetailsResponse(com.sun.cns.platform.asset.AssetDetailsResponse result) {
        this.result = result;
    }
    
    public com.sun.cns.platform.asset.AssetDetailsResponse getResult() {
        return result;
    }
    
    public void setResult(com.sun.cns.platform.asset.AssetDetailsResponse result) {
        this.result = result;
    }
}
