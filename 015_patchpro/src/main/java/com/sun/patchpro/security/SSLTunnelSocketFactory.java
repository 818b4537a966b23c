package com.sun.patchpro.security;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/**
 * An SSL socket factory for hosts behind a firewall: it reaches the server
 * through an HTTP proxy, asking the proxy with CONNECT for a tunnel to the
 * server's host and port, and runs SSL over that tunnel. When the proxy asks for
 * credentials (407), those of the default Authenticator are sent.
 * <p>
 * An HttpsURLConnection that knows the proxy (https.proxyHost) opens the tunnel
 * itself and hands the connected socket to {@link #createSocket(Socket, String, int, boolean)};
 * SSL is then layered on that socket as it is.
 * </p>
 */
public class SSLTunnelSocketFactory extends SSLSocketFactory {

    private String tunnelHost;
    private int tunnelPort;
    private SSLSocketFactory sslFactory;

    /**
     * @param proxyHost the HTTP proxy's host
     * @param proxyPort the HTTP proxy's port
     * @exception NumberFormatException if the port is not a number
     */
    public SSLTunnelSocketFactory(String proxyHost, String proxyPort) {
        tunnelHost = proxyHost;
        // trim accepts a padded value such as " 8080"; a non-numeric port throws here, at
        // construction.
        tunnelPort = Integer.parseInt(proxyPort.trim());
        // SSL itself comes from the default factory; this class supplies the socket it runs over.
        sslFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
    }

    public Socket createSocket(String host, int port) throws IOException {
        // A null socket makes the four-argument form open a fresh tunnel through the proxy.
        return createSocket(null, host, port, true);
    }

    public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
            throws IOException {
        // Connects to the proxy, not to host; host and port travel in the CONNECT request.
        Socket tunnel = new Socket(tunnelHost, tunnelPort, localHost, localPort);
        // autoClose is true, so closing the SSL socket also closes the tunnel.
        return sslFactory.createSocket(openTunnel(tunnel, host, port), host, port, true);
    }

    public Socket createSocket(InetAddress host, int port) throws IOException {
        return createSocket(host.getHostName(), port);
    }

    public Socket createSocket(InetAddress address, int port, InetAddress localAddress,
                               int localPort) throws IOException {
        return createSocket(address.getHostName(), port, localAddress, localPort);
    }

    /**
     * Returns an SSL socket to <code>host</code>:<code>port</code>. A connected
     * <code>socket</code> already leads there (through the proxy's tunnel or
     * straight) and is used as it is; otherwise a tunnel is opened through the
     * proxy.
     */
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
            throws IOException {
        // An unconnected socket cannot carry the tunnel, so it is closed and replaced.
        if (socket == null || !socket.isConnected()) {
            if (socket != null) {
                socket.close();
            }
            socket = openTunnel(new Socket(tunnelHost, tunnelPort), host, port);
            // The tunnel was opened here, so the SSL socket owns it and closes it.
            autoClose = true;
        }
        return sslFactory.createSocket(socket, host, port, autoClose);
    }

    public String[] getDefaultCipherSuites() {
        return sslFactory.getDefaultCipherSuites();
    }

    public String[] getSupportedCipherSuites() {
        return sslFactory.getSupportedCipherSuites();
    }

    /**
     * Asks the proxy, over <code>tunnel</code>, to connect it to host:port. On a
     * 407 answer the request is made once more, on a new connection, with the
     * credentials of the default Authenticator.
     *
     * @return the socket that now leads to host:port
     * @exception IOException if the proxy refuses
     */
    private Socket openTunnel(Socket tunnel, String host, int port) throws IOException {
        String reply = connect(tunnel, host, port, null);
        // 407 is Proxy Authentication Required.
        if (statusCode(reply) == 407) {
            PasswordAuthentication credentials = Authenticator.requestPasswordAuthentication(
                tunnelHost, tunnel.getInetAddress(), tunnelPort, "http",
                "Proxy authentication", "basic", null, Authenticator.RequestorType.PROXY);
            // Without credentials the 407 reply stands and the check below throws.
            if (credentials != null) {
                InetAddress localAddress = tunnel.getLocalAddress();
                // The request is HTTP/1.0, so the first connection is not reused; the retry keeps
                // the local address on any free port (0).
                tunnel.close();
                tunnel = new Socket(tunnelHost, tunnelPort, localAddress, 0);
                String userPass = credentials.getUserName() + ":"
                                  + new String(credentials.getPassword());
                // For example user "u" and password "p" give "u:p", sent as "dTpw".
                reply = connect(tunnel, host, port,
                                java.util.Base64.getEncoder().encodeToString(userPass.getBytes()));
            }
        }
        // Any other answer, a second 407 or an unparsable line (-1) included, closes the tunnel
        // and fails.
        if (statusCode(reply) != 200) {
            tunnel.close();
            throw new IOException("Unable to tunnel through " + tunnelHost + ":" + tunnelPort
                                  + ".  Proxy returns \"" + reply + "\"");
        }
        return tunnel;
    }

    /**
     * Sends the CONNECT request and reads the proxy's answer up to the blank line
     * that ends its headers, no further, so the tunnel starts clean.
     *
     * @return the status line of the answer
     */
    private String connect(Socket tunnel, String host, int port, String basicAuth)
            throws IOException {
        StringBuffer request = new StringBuffer();
        // For host h and port 443 this is "CONNECT h:443 HTTP/1.0".
        request.append("CONNECT ").append(host).append(':').append(port).append(" HTTP/1.0\r\n");
        request.append("Host: ").append(host).append(':').append(port).append("\r\n");
        request.append("User-Agent: ").append(System.getProperty("http.agent", "Java"))
               .append("\r\n");
        if (basicAuth != null) {
            request.append("Proxy-Authorization: Basic ").append(basicAuth).append("\r\n");
        }
        request.append("\r\n");
        OutputStream out = tunnel.getOutputStream();
        // ISO-8859-1 turns each char into one byte, as HTTP header text expects.
        out.write(request.toString().getBytes("ISO-8859-1"));
        out.flush();

        InputStream in = tunnel.getInputStream();
        StringBuffer answer = new StringBuffer();
        int newlines = 0;
        int c;
        // Reads a byte at a time, unbuffered; two newlines with only \r between them end the
        // headers, so no byte past them is taken from the tunnel.
        while (newlines < 2 && (c = in.read()) != -1) {
            if (c == '\n') {
                newlines++;
            } else if (c != '\r') {
                newlines = 0;
            }
            // Each byte is taken as one ISO-8859-1 char.
            answer.append((char) c);
        }
        // The stream ended before the blank line, so the proxy closed without a full answer.
        if (newlines < 2) {
            throw new IOException("Unexpected end of the answer of proxy " + tunnelHost + ":"
                                  + tunnelPort + " to CONNECT " + host + ":" + port);
        }
        String text = answer.toString();
        // Never -1, since the loop read at least two newlines to get here.
        int end = text.indexOf('\n');
        // trim drops the \r before the newline.
        return text.substring(0, end).trim();
    }

    /**
     * @return the code of an HTTP status line such as "HTTP/1.0 200 Connection
     *         established", or -1 if there is none
     */
    private static int statusCode(String statusLine) {
        String[] parts = statusLine.split("\\s+");
        // "HTTP/1.0 200 Connection established" gives 200; "" or "foo bar" gives -1.
        if (parts.length < 2 || !parts[0].startsWith("HTTP/")) {
            return -1;
        }
        try {
            return Integer.parseInt(parts[1]);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
