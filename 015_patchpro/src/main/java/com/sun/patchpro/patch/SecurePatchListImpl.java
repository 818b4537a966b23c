package com.sun.patchpro.patch;

/**
 * A patch list that carries the user name and password of the download request it came with.
 */
public class SecurePatchListImpl extends PatchListImpl {

    /**
     * serial goes to PatchListImpl; user and password are kept here for getUser and getPassword.
     */
    public SecurePatchListImpl(String user, String password, String serial) {
        super(serial);
        this.user = user;
        this.password = password;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    private String user;
    private String password;
}
