package com.sun.patchpro.host;

/**
 * A T4 (6120) partner pair: two arrays run as one, reached through the IP address of the master
 * controller.
 */
public class T4PartnerPair extends Host {

    public void setMasterControllerIP(String ipAddress) {
        masterControllerIP = ipAddress;
    }

    public String getMasterControllerIP() {
        return masterControllerIP;
    }

    /**
     * Stored as given, without checking its form; null until setMasterControllerIP is called.
     */
    private String masterControllerIP;
}
