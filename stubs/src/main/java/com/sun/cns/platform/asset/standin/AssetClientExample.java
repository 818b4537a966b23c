// Example only, not product code: calls the asset management service (or its stand-in,
// AssetManagementServer) through AssetMgmtServiceIF_Stub.
package com.sun.cns.platform.asset.standin;

import com.sun.cns.platform.asset.*;

/**
 * Usage: AssetClientExample ENDPOINT USER HOST. Registers HOST as an asset of USER and reads it
 * back with the other three operations.
 */
public class AssetClientExample {
    public static void main(String[] args) throws Exception {
        AssetMgmtServiceIF_Stub stub = new AssetMgmtServiceIF_Stub(new com.sun.xml.rpc.client.HandlerChainImpl(new java.util.ArrayList()));
        stub._initialize(new com.sun.xml.rpc.encoding.InternalTypeMappingRegistryImpl(new AssetManagementService_SerializerRegistry().getRegistry()));
        stub._setProperty(javax.xml.rpc.Stub.ENDPOINT_ADDRESS_PROPERTY, args[0]);

        RegisterResponse reg = stub.registerAsset(args[1], args[2]);
        check(reg.getErrorMessage());
        System.out.println("registered asset " + reg.getAssetId());

        AssetDetailsResponse details = stub.getAssetDetails(args[1], reg.getAssetId());
        check(details.getErrorMessage());
        Asset a = details.getAsset();
        System.out.println("details: id=" + a.getAssetId() + " host=" + a.getHostName() + " user=" + a.getUserName());

        PartialAssetDetailsResponse partial = stub.getPartialAssetDetails(reg.getAssetId());
        check(partial.getErrorMessage());
        System.out.println("partial: id=" + partial.getAssetId() + " host=" + partial.getHostName());

        UserAssetsResponse mine = stub.getUserAssets(args[1]);
        check(mine.getErrorMessage());
        for (Asset u : mine.getAssets()) {
            System.out.println("asset of " + args[1] + ": " + u.getAssetId() + " " + u.getHostName());
        }
    }

    private static void check(ErrorMessage e) {
        if (e != null) {
            throw new IllegalStateException("error " + e.getErrorCode() + ": " + e.getMessage());
        }
    }
}
