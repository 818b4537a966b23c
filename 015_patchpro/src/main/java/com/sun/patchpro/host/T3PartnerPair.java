package com.sun.patchpro.host;

/**
 * A T3 partner pair: two T3 arrays run as one, reached through the IP address of the master
 * controller.
 */
public class T3PartnerPair extends Host {

    public void setMasterControllerIP(String ipAddress) {
        masterControllerIP = ipAddress;
    }

    public String getMasterControllerIP() {
        return masterControllerIP;
    }

    /**
     * Stored as given, without checking its form; null until set.
     */
    private String masterControllerIP;
}
