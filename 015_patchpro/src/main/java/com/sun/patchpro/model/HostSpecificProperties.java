/*
 * Resolves property names for one target host: each lookup tries the name with the host address
 * after "@", then with the host type after "/", then the bare name, and returns the first non-null
 * value. The constructor copies two global install-type values into this set.
 */
package com.sun.patchpro.model;

import com.sun.patchpro.host.ReadOnlyHost;

import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

public class HostSpecificProperties extends PatchProProperties {

  private ReadOnlyHost targetHost = null;

  // clients should not create HostSpecificProperties directly
  protected HostSpecificProperties(String locale,
                                   ReadOnlyHost targetHost,
                                   Properties props) {
    super(props);
    this.localeString = locale;
    this.targetHost = targetHost;

    // publish global property values to host-specific property requests
    setProperty("patchpro.install.types",
                super.getProperty("patchpro.install.types"));
    // Both reads use super.getProperty, so the bare global value is copied rather than going
    // through the host-aware lookup.
    setProperty("patchpro.patch.install.patchtype",
                super.getProperty("patchpro.patch.install.patchtype"));

  }

  public String getProperty(String name) {
    String value = null;
    // The loop has no body; its condition fetches each candidate in turn and stops at the first
    // non-null value, so the result is null only if every candidate misses.
    for (Iterator nameFragments = getNameFragments(name)
         ; nameFragments.hasNext()
         && (value = super.getProperty((String)nameFragments.next())) == null;);
    return value;
  }

  private Iterator getNameFragments(String name) {
    Vector fragments = new Vector();

    // With no host, only the bare name is tried.
    if (targetHost != null) {
      // First, try for an address-specific request
      String address = null;
      if ((address = targetHost.getAddress()) != null)
        fragments.add(new StringBuffer().append(name)
                      .append("@")
                      .append(address).toString());

      // Lookup Host Type -
      // Try for OS type-specific request
      String type = null;
      if ((type = targetHost.getType()) != null)
        fragments.add(new StringBuffer().append(name)
                      .append("/")
                      .append(type).toString());
    }

    // Try for general request
    fragments.add(name);

    return fragments.iterator();
  }
}
