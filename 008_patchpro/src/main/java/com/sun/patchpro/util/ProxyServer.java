package com.sun.patchpro.util;

import com.sun.patchpro.model.PatchProProperties;

/**
 * Singleton class to set the proxy server if it is set in the PatchPro
 * properties.
 *
 */
public class ProxyServer
{
    //---------------------------------------------------------------------
    // Static Class Access and Methods
    //---------------------------------------------------------------------

    private static ProxyServer proxyServer; // Point to the Proxy Server

    /**
     * Access for External Classes
     */
    public static synchronized ProxyServer getInstance()
    {
        // Synchronized, so concurrent first callers still share one instance.
        if (proxyServer == null)
        {
            proxyServer = new ProxyServer();
        }
        return proxyServer;
    }

    //---------------------------------------------------------------------
    // Member Properties
    //---------------------------------------------------------------------

    protected PatchProProperties properties;

    //**********************************************************************
    // Constructor
    //**********************************************************************

    /**
     * Construct a ProxyServer.
     */
    public ProxyServer()
    {
        // Get the Properties
        properties = PatchProProperties.getInstance();

        // Get the Proxy Settings
        String host = properties.getProperty("patchpro.proxy.host");
        // Both values must be non-empty strings; an empty host or port leaves the proxy settings
        // unchanged.
        String port = properties.getProperty("patchpro.proxy.port");

        // If Both Host and Port are Set, Set System Variables
        if (host.compareTo("") != 0 &&
            port.compareTo("") != 0)
        {
            // Set the Properties to Read in Proxy Server
            System.getProperties().put("proxySet", "true");
            // These are JVM-wide system properties, so every later URL connection in the process
            // uses this proxy.
            System.getProperties().put("proxyHost", host);
            System.getProperties().put("proxyPort", port);
        }
    }
}
