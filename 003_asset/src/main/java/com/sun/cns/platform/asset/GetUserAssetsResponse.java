/*
 * Holds one UserAssetsResponse in result, which GetUserAssetsResponse_LiteralSerializer reads and
 * writes as the result element.
 */
package com.sun.cns.platform.asset;

/**
 * Response wrapper of getUserAssets.
 */
public class GetUserAssetsResponse {
    protected com.sun.cns.platform.asset.UserAssetsResponse result;
    
    /**
     * result stays null until setResult is called, which the serializer does once the child has
     * been read.
     */
    public GetUserAssetsResponse() {
    }
    
    public GetUserAssetsResponse(com.sun.cns.platform.asset.UserAssetsResponse result) {
        this.result = result;
    }
    
    public com.sun.cns.platform.asset.UserAssetsResponse getResult() {
        return result;
    }
    
    public void setResult(com.sun.cns.platform.asset.UserAssetsResponse result) {
        this.result = result;
    }
}
