/*
 * Holds one RegisterResponse as its result, which RegisterAssetResponse_LiteralSerializer writes
 * as the single child element result.
 */
package com.sun.cns.platform.asset;

/**
 * Response wrapper of registerAsset.
 */
public class RegisterAssetResponse {
    protected com.sun.cns.platform.asset.RegisterResponse result;
    
    public RegisterAssetResponse() {
    }
    
    /**
     * Keeps the reference it is given, null included.
     */
    public RegisterAssetResponse(com.sun.cns.platform.asset.RegisterResponse result) {
        this.result = result;
    }
    
    public com.sun.cns.platform.asset.RegisterResponse getResult() {
        return result;
    }
    
    public void setResult(com.sun.cns.platform.asset.RegisterResponse result) {
        this.result = result;
    }
}
