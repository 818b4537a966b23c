package com.sun.cns.platform.asset;

/**
 * Port of the asset management service: register a host as an asset of a user and read the
 * assets back. AssetMgmtServiceIF_Stub calls it over SOAP.
 */
public interface AssetMgmtServiceIF extends java.rmi.Remote {
    /**
     * A failed call itself comes back as RemoteException. Errors of the service come back inside
     * the response, as the ErrorMessage of AssetDetailsResponse shows.
     */
    public com.sun.cns.platform.asset.UserAssetsResponse getUserAssets(java.lang.String string_1) throws 
         java.rmi.RemoteException;
    public com.sun.cns.platform.asset.PartialAssetDetailsResponse getPartialAssetDetails(java.lang.String string_1) throws 
         java.rmi.RemoteException;
    public com.sun.cns.platform.asset.RegisterResponse registerAsset(java.lang.String string_1, java.lang.String string_2) throws 
         java.rmi.RemoteException;
    public com.sun.cns.platform.asset.AssetDetailsResponse getAssetDetails(java.lang.String string_1, java.lang.String string_2) throws 
         java.rmi.RemoteException;
}
