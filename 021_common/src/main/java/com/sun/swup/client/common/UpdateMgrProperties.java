package com.sun.swup.client.common;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The Update Manager client settings, read once from
 * com/sun/swup/client/common/resources/updatemanager.properties: "analysis-data-directory",
 * where the analysis results are kept, and "WebClient", the command that shows a URL ({0}).
 */
public class UpdateMgrProperties {

    /**
     * A relative name, resolved against this class's package by Class.getResourceAsStream.
     */
    private static final String RESOURCE = "resources/updatemanager.properties";
    private static UpdateMgrProperties instance = null;
    private Properties properties = new Properties();

    private UpdateMgrProperties() throws IOException {
        InputStream in = UpdateMgrProperties.class.getResourceAsStream(RESOURCE);
        // getResourceAsStream gives null for a missing resource rather than throwing, so it
        // becomes an IOException here.
        if (in == null) {
            throw new IOException("missing " + RESOURCE);
        }
        try {
            properties.load(in);
        } finally {
            in.close();
        }
    }

    /**
     * @exception IOException the settings cannot be read
     */
    public static synchronized UpdateMgrProperties getInstance() throws IOException {
        // Created on first use; if reading fails, instance stays null and the next call tries
        // again.
        if (instance == null) {
            instance = new UpdateMgrProperties();
        }
        return instance;
    }

    public String getProperty(String key) {
        // null for a key that is not set.
        return properties.getProperty(key);
    }
}
