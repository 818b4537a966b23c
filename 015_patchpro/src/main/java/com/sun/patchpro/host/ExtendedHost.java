package com.sun.patchpro.host;

import java.util.Enumeration;
import java.util.Properties;

/**
 * An ExtendedHost is identical to Host in all respects except
 * that it also contains a set of name/value pairs.
 */

public class ExtendedHost 
    extends Host {


    /** 
     * Initialize an empty host.
     */
    public ExtendedHost() {
	super();
	extendedProperties = new Properties();
    }


    /**
     * Initialize a host with no extended properties.
     */
    public ExtendedHost(String hostname, 
                        String operatingSystem, 
                        String OSRevision,
                        Enumeration hardwareSet, 
                        Enumeration realizationSet,
                        Enumeration patchIDSet) {
        super(hostname, operatingSystem, OSRevision,
              hardwareSet, realizationSet, patchIDSet);
        extendedProperties = new Properties();
    }


    /**
     * Initialize a host with no extended properties.
     */
    public ExtendedHost(String hostname, 
                        String operatingSystem, 
                        String OSRevision,
                        String processor, 
                        String oe, 
                        String ipaddress, 
                        Enumeration hardwareSet, 
                        Enumeration realizationSet,
                        Enumeration patchIDSet) {
        // Passes processor, oe and ipaddress through to the Host constructor and starts with an
        // empty properties set.
        super(hostname, operatingSystem, OSRevision, processor,
	      oe, ipaddress, hardwareSet, realizationSet, patchIDSet);
        extendedProperties = new Properties();
    }


    /**
     * Initialize a host with the given extended properties.
     */
    public ExtendedHost(String hostname, 
                        String operatingSystem, 
                        String OSRevision, 
		        String processor,
		        String oe,
		        String ipaddress,
                        Enumeration hardwareSet, 
                        Enumeration realizationSet,
                        Enumeration patchIDSet,
			Properties extendedProperties) 
    {
        super(hostname, operatingSystem, OSRevision, processor, oe, ipaddress,
			hardwareSet, realizationSet, patchIDSet);
        // The given Properties object is stored as-is rather than copied, so later changes by the
        // caller show up in this host; passing null makes isIdentical throw.
        this.extendedProperties = extendedProperties;
    }

    /** 
     * Retrieve the extended properties. {@link ExtendedHost#extendedProperties extendedProperties}
     * @return a Properties collection.
     */
    public Properties getProperties() {
        return(extendedProperties);
    }

    /**
     * Compares this host with another: both must be identical as
     * Hosts, and the other must be an ExtendedHost with equal
     * extended properties.
     * 
     * @return true if the hosts are identical
     * @return false otherwise
     */
    public boolean isIdentical(Host host) {

        boolean result = true;

        result = super.isIdentical(host);

        if (result) {
            if (host instanceof ExtendedHost) {
                ExtendedHost exHost = (ExtendedHost)host;
                // Properties.equals compares the entries, so two hosts with separately built but
                // equal property sets are identical.
                result = extendedProperties.equals(exHost.getProperties());
            } else {
                result = false;
            }
        }

        return(result);
    }


    /**
     * Extended properties of the host machine.
     * Keys and values are client specific.
     */
    
    private Properties extendedProperties;
}
