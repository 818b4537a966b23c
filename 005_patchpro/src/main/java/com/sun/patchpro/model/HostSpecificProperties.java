package com.sun.patchpro.model;

import com.sun.patchpro.host.ReadOnlyHost;
import com.sun.patchpro.log.PatchProLog;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * An implementation of PatchProProperties that is created by passing in a
 * default Properties object as well as additional Host Specific Settings
 * 
 */

public class HostSpecificProperties extends PatchProProperties {
    static protected PatchProLog log;
    private static final String sccsID = "1.3";
    private ReadOnlyHost targetHost = null;
    private boolean associateProperties = false;

    protected HostSpecificProperties(String locale, ReadOnlyHost host,
            Properties props) {
        super(props);
        localeString = locale;
        setTargetHost(host);

        // Copies the two patch type settings from props into this object, so they are stored
        // directly here rather than only reached through props.
        String key = "patchpro.install.types";
        setProperty(key, props.getProperty(key));

        key = "patchpro.patch.install.patchtype";
        setProperty(key, props.getProperty(key));
    }

    /**
     * Looks the key up first under the host specific names, then as given.
     */
    public String getProperty(String key) {
        return getAssociateValue(key, targetHost);
    }

    /**
     * Looks the key up first under the host specific names, then as given,
     * falling back to the default when nothing is found.
     */
    public String getProperty(String key, String defaultString) {
        String value = getAssociateValue(key, targetHost);
        if (value == null)
            value = defaultString;

        return value;
    }

    /**
     * For "patchpro.x.y" on a host with address A and type T, tries "patchpro.A.x.y", then
     * "patchpro.T.x.y", then "patchpro.x.y" itself; keys without the prefix are looked up only as
     * given.
     */
    private String getAssociateValue(String key, ReadOnlyHost host) {
        String value = null;
        String keySegment = null;
        if (key.indexOf("patchpro.") == 0) // is there a prefix?
        {
            // keeps the dot that ends the prefix
            String suffix = key.substring(8);
            Enumeration names = getNameFragments(host);
            while (names.hasMoreElements()) {
                keySegment = (String) names.nextElement();
                String associatedKey = "patchpro." + keySegment + suffix;
                // Calls the parent lookup directly; calling this class's getProperty here would
                // recurse back into the host search.
                value = super.getProperty(associatedKey);
                if (value != null) {
                    break;
                }
            }
        }
        if (value == null) {
            value = super.getProperty(key);
        }
        return value;
    }

    /**
     * The address is added before the type, so an address-specific setting takes precedence over a
     * type-specific one; a null host or null parts give fewer or no fragments.
     */
    private static Enumeration getNameFragments(ReadOnlyHost host) {
        Vector fragments = null;
        String keySegment = null;

        if (fragments == null && host != null) {
            fragments = new Vector();
            if ((keySegment = host.getAddress()) != null)
                fragments.add(keySegment);
            if ((keySegment = host.getType()) != null)
                fragments.add(keySegment);
        }
        if (fragments == null)
            fragments = new Vector();
        return fragments.elements();
    }

    private void setTargetHost(ReadOnlyHost host) {
        targetHost = host;
    }
}
