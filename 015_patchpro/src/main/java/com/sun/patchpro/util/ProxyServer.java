package com.sun.patchpro.util;

import com.sun.patchpro.model.PatchProProperties;

/**
 * This singleton sets the proxy server if a proxy
 * server is named in the configuration parameter class
 *
 *
 */
public class ProxyServer {

	private static ProxyServer proxyServer;
	protected PatchProProperties properties = PatchProProperties.getInstance();

	public ProxyServer() {
		String host;
		String port;

		host = properties.getProperty("patchpro.proxy.host");
		port = properties.getProperty("patchpro.proxy.port");
		// Both properties must be non-empty; if either is null, compareTo throws
		// NullPointerException.
		if ((host.compareTo("") != 0) && (port.compareTo("") != 0)) {
			// These JVM-wide system properties affect every later connection in the process, not
			// only this object's.
			System.getProperties().put( "proxySet", "true" );
			System.getProperties().put( "proxyHost", host);
			System.getProperties().put( "proxyPort", port);
		}
	}

	/**
	 * This creates and returns a ProxyServer singleton.
	 * The singleton enables the proxy server if proxy server
	 * information exists in the configuration parameter class.
	 *
	 */
	public synchronized static ProxyServer getInstance() {
		// Guarded by the synchronized method, so at most one instance is made and the system
		// properties are set once.
		if (proxyServer==null) proxyServer = new ProxyServer();

		return (proxyServer);

	}

}
