/*
 * Holds one PartialAssetDetailsResponse in result, which
 * GetPartialAssetDetailsResponse_LiteralSerializer carries as the unqualified result element.
 */
package com.sun.cns.platform.asset;

/**
 * Response wrapper of getPartialAssetDetails.
 */
public class GetPartialAssetDetailsResponse {
    protected com.sun.cns.platform.asset.PartialAssetDetailsResponse result;
    
    /**
     * Leaves result null; the serializer fills it through setResult after reading the child
     * element.
     */
    public GetPartialAssetDetailsResponse() {
    }
    
    public GetPartialAssetDetailsResponse(com.sun.cns.platform.asset.PartialAssetDetailsResponse result) {
        this.result = result;
    }
    
    public com.sun.cns.platform.asset.PartialAssetDetailsResponse getResult() {
        return result;
    }
    
    public void setResult(com.sun.cns.platform.asset.PartialAssetDetailsResponse result) {
        this.result = result;
    }
}
