/*
 * Holds the three strings of an asset as a plain bean with a no-argument constructor and one
 * setter per field, so Asset_LiteralSerializer can create an empty instance and fill it one member
 * at a time while it reads a response.
 */
package com.sun.cns.platform.asset;

/**
 * One registered asset: its id, the host it stands for and the user who registered it.
 */
public class Asset {
    protected java.lang.String assetId;
    protected java.lang.String hostName;
    protected java.lang.String userName;
    
    /**
     * Leaves every field null until the setters run, which is the state Asset_LiteralSerializer
     * starts from.
     */
    public Asset() {
    }
    
    /**
     * Stores the values as given, null included; nothing here checks them.
     */
    public Asset(java.lang.String assetId, java.lang.String hostName, java.lang.String userName) {
        this.assetId = assetId;
        this.hostName = hostName;
        this.userName = userName;
    }
    
    public java.lang.String getAssetId() {
        return assetId;
    }
    
    public void setAssetId(java.lang.String assetId) {
        this.assetId = assetId;
    }
    
    public java.lang.String getHostName() {
        return hostName;
    }
    
    public void setHostName(java.lang.String hostName) {
        this.hostName = hostName;
    }
    
    public java.lang.String getUserName() {
        return userName;
    }
    
    public void setUserName(java.lang.String userName) {
        this.userName = userName;
    }
}
