package com.sun.cns.platform.asset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.sun.cns.platform.asset.standin.AssetManagementServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Registers a host through the JAX-RPC stub with the asset service stand-in and reads it back;
 * another user may not read it. Needs the JVM flag
 * --add-exports java.xml/com.sun.org.apache.xerces.internal.dom=ALL-UNNAMED (SAAJ 1.3).
 */
public class AssetRoundTripTest {

    private AssetManagementServer server;
    private AssetMgmtServiceIF_Stub stub;

    @Before
    public void startServer() throws Exception {
        server = new AssetManagementServer();
        // Port 0 lets the system pick a free port, and getPort gives the port actually bound,
        // which the endpoint URL uses.
        server.start(0);
        stub = new AssetMgmtServiceIF_Stub(new com.sun.xml.rpc.client.HandlerChainImpl(new java.util.ArrayList()));
        // The stub needs a type mapping registry built from the generated serializer registry
        // before any call, or the request and response types could not be encoded.
        stub._initialize(new com.sun.xml.rpc.encoding.InternalTypeMappingRegistryImpl(
            new AssetManagementService_SerializerRegistry().getRegistry()));
        stub._setProperty(javax.xml.rpc.Stub.ENDPOINT_ADDRESS_PROPERTY,
            "http://127.0.0.1:" + server.getPort() + AssetManagementServer.PATH);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void registerAndReadBack() throws Exception {
        RegisterResponse registered = stub.registerAsset("alice", "sparc1");
        assertNull(registered.getErrorMessage());
        String id = registered.getAssetId();
        assertNotNull(id);

        AssetDetailsResponse details = stub.getAssetDetails("alice", id);
        assertNull(details.getErrorMessage());
        assertEquals("sparc1", details.getAsset().getHostName());
        assertEquals("alice", details.getAsset().getUserName());

        // The partial lookup takes only the asset id, with no user, and still returns the host
        // name.
        assertEquals("sparc1", stub.getPartialAssetDetails(id).getHostName());

        Asset[] assets = stub.getUserAssets("alice").getAssets();
        assertEquals(1, assets.length);
        assertEquals(id, assets[0].getAssetId());

        // The lookup is made a second time so that the null asset is checked on a fresh response.
        ErrorMessage refused = stub.getAssetDetails("bob", id).getErrorMessage();
        assertNotNull(refused);
        assertNull(stub.getAssetDetails("bob", id).getAsset());
    }
}
