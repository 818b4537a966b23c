// Stand-in for the vendor's asset management web service (AssetManagementService, port
// AssetMgmtServiceIFPort), which AssetMgmtServiceIF_Stub calls. A small SOAP 1.1 document/literal
// server on 127.0.0.1 that keeps the registered assets in memory and answers registerAsset,
// getAssetDetails, getPartialAssetDetails and getUserAssets.
package com.sun.cns.platform.asset.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Serves the asset management operations at http://127.0.0.1:PORT/AssetManagementService/assetmanagement.
 * Usage: AssetManagementServer [port] (default 8095).
 */
public class AssetManagementServer {
    public static final String PATH = "/AssetManagementService/assetmanagement";
    static final String ENV_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    static final String XSI_NS = "http://www.w3.org/2001/XMLSchema-instance";
    static final String TYPES_NS = "http://wff.sun.com/types";

    /** Error codes carried in ErrorMessage.errorCode. */
    static final int ERR_MISSING_ARGUMENT = 1;
    static final int ERR_NO_SUCH_ASSET = 2;
    static final int ERR_NOT_OWNER = 3;

    /** One stored asset: id, host name and the user who registered it. */
    static class Asset {
        final String assetId, hostName, userName;
        Asset(String assetId, String hostName, String userName) {
            this.assetId = assetId;
            this.hostName = hostName;
            this.userName = userName;
        }
    }

    private final Map<String, Asset> assets = new LinkedHashMap<>();
    private int lastId = 0;
    private HttpServer server;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8095;
        AssetManagementServer s = new AssetManagementServer();
        s.start(port);
        System.out.println("asset management stand-in at http://127.0.0.1:" + s.getPort() + PATH);
    }

    /** Starts serving on 127.0.0.1:port (0 picks a free port). */
    public void start(int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws java.io.IOException {
        int status = 200;
        String reply;
        try {
            if (!"POST".equals(ex.getRequestMethod())) {
                throw new IllegalArgumentException("only POST is served");
            }
            reply = envelope(answer(readBodyElement(ex.getRequestBody())));
        } catch (Exception e) {
            status = 500;
            reply = envelope("<env:Fault><faultcode>env:Client</faultcode><faultstring>"
                    + esc(String.valueOf(e.getMessage())) + "</faultstring></env:Fault>");
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** Parses the SOAP envelope and returns the first element inside its Body. */
    static Element readBodyElement(InputStream in) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        f.setExpandEntityReferences(false);
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document doc = f.newDocumentBuilder().parse(in);
        Element body = child(doc.getDocumentElement(), ENV_NS, "Body");
        Element op = body == null ? null : firstElement(body);
        if (op == null) {
            throw new IllegalArgumentException("no SOAP Body element");
        }
        return op;
    }

    /** Runs the operation named by the request element and returns the response element. */
    String answer(Element op) {
        if (!TYPES_NS.equals(op.getNamespaceURI())) {
            throw new IllegalArgumentException("unknown namespace " + op.getNamespaceURI());
        }
        String name = op.getLocalName();
        String s1 = text(op, "String_1");
        String s2 = text(op, "String_2");
        String result;
        switch (name) {
            case "registerAsset":
                result = registerAsset(s1, s2);
                break;
            case "getAssetDetails":
                result = getAssetDetails(s1, s2);
                break;
            case "getPartialAssetDetails":
                result = getPartialAssetDetails(s1);
                break;
            case "getUserAssets":
                result = getUserAssets(s1);
                break;
            default:
                throw new IllegalArgumentException("unknown operation " + name);
        }
        return "<ns0:" + name + "Response xmlns:ns0=\"" + TYPES_NS + "\"><result>" + result
                + "</result></ns0:" + name + "Response>";
    }

    /** registerAsset(userName, hostName): stores a new asset and returns its id. */
    synchronized String registerAsset(String userName, String hostName) {
        if (isEmpty(userName) || isEmpty(hostName)) {
            return el("assetId", null) + error(ERR_MISSING_ARGUMENT, "user name and host name are required");
        }
        String id = Integer.toString(++lastId);
        assets.put(id, new Asset(id, hostName, userName));
        return el("assetId", id) + error(0, null);
    }

    /** getAssetDetails(userName, assetId): the whole asset, if that user registered it. */
    synchronized String getAssetDetails(String userName, String assetId) {
        Asset a = assets.get(assetId);
        if (a == null) {
            return nil("asset") + error(ERR_NO_SUCH_ASSET, "no asset " + assetId);
        }
        if (!a.userName.equals(userName)) {
            return nil("asset") + error(ERR_NOT_OWNER, "asset " + assetId + " is not registered to " + userName);
        }
        return asset("asset", a) + error(0, null);
    }

    /** getPartialAssetDetails(assetId): id and host name, without the owner. */
    synchronized String getPartialAssetDetails(String assetId) {
        Asset a = assets.get(assetId);
        if (a == null) {
            return el("assetId", null) + error(ERR_NO_SUCH_ASSET, "no asset " + assetId) + el("hostName", null);
        }
        return el("assetId", a.assetId) + error(0, null) + el("hostName", a.hostName);
    }

    /** getUserAssets(userName): every asset that user registered, in order of registration. */
    synchronized String getUserAssets(String userName) {
        if (isEmpty(userName)) {
            return error(ERR_MISSING_ARGUMENT, "user name is required");
        }
        StringBuilder sb = new StringBuilder();
        for (Asset a : assets.values()) {
            if (a.userName.equals(userName)) {
                sb.append(asset("assets", a));
            }
        }
        return sb.append(error(0, null)).toString();
    }

    private static String asset(String tag, Asset a) {
        return "<" + tag + ">" + el("assetId", a.assetId) + el("hostName", a.hostName)
                + el("userName", a.userName) + "</" + tag + ">";
    }

    /** An ErrorMessage element, or a nil one when code is 0. */
    private static String error(int code, String message) {
        if (code == 0) {
            return nil("errorMessage");
        }
        return "<errorMessage>" + el("errorCode", Integer.toString(code)) + el("message", message) + "</errorMessage>";
    }

    private static String el(String tag, String value) {
        return value == null ? nil(tag) : "<" + tag + ">" + esc(value) + "</" + tag + ">";
    }

    private static String nil(String tag) {
        return "<" + tag + " xsi:nil=\"1\"/>";
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><env:Envelope xmlns:env=\"" + ENV_NS
                + "\" xmlns:xsi=\"" + XSI_NS + "\"><env:Body>" + body + "</env:Body></env:Envelope>";
    }

    /** Text of the unqualified child element, or null when absent or xsi:nil. */
    private static String text(Element parent, String local) {
        Element e = child(parent, null, local);
        if (e == null) {
            return null;
        }
        String nil = e.getAttributeNS(XSI_NS, "nil");
        if ("true".equals(nil) || "1".equals(nil)) {
            return null;
        }
        return e.getTextContent();
    }

    private static Element child(Element parent, String ns, String local) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && local.equals(n.getLocalName())
                    && (ns == null ? n.getNamespaceURI() == null || n.getNamespaceURI().isEmpty() : ns.equals(n.getNamespaceURI()))) {
                return (Element) n;
            }
        }
        return null;
    }

    private static Element firstElement(Element parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        return null;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String esc(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
