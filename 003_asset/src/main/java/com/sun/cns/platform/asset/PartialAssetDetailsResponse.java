/*
 * Holds three values, assetId, errorMessage and hostName, which
 * PartialAssetDetailsResponse_LiteralSerializer reads and writes as child elements in that order.
 */
package com.sun.cns.platform.asset;

/**
 * Result of getPartialAssetDetails: the asset's id and host name without its owner, or an error.
 */
public class PartialAssetDetailsResponse {
    protected java.lang.String assetId;
    /**
     * Handled by its own ErrorMessage serializer; the two string fields share the xsd:string
     * serializer.
     */
    protected com.sun.cns.platform.asset.ErrorMessage errorMessage;
    protected java.lang.String hostName;
    
    /**
     * Leaves every field null; the serializer calls the three setters in element order after
     * building it.
     */
    public PartialAssetDetailsResponse() {
    }
    
    /**
     * The argument order matches the element order the serializer uses: assetId, errorMessage,
     * hostName.
     */
    public PartialAssetDetailsResponse(java.lang.String assetId, com.sun.cns.platform.asset.ErrorMessage errorMessage, java.lang.String hostName) {
        this.assetId = assetId;
        this.errorMessage = errorMessage;
        this.hostName = hostName;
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
    
    public java.lang.String getHostName() {
        return hostName;
    }
    
    public void setHostName(java.lang.String hostName) {
        this.hostName = hostName;
    }
}
