package com.sun.patchpro.server;

import com.sun.patchpro.model.PatchProProperties;

import java.util.Vector;

import javax.servlet.ServletConfig;

/**
 * PatchServerServletProperties retrieves its settings from the 
 * ServletConfig object.
 */

public class PatchServerServletProperties extends PatchProProperties {

	/**
	 * Builds the properties only from servlet init parameters, not from a property file.
	 */
	public PatchServerServletProperties(ServletConfig config) {

		// Call PatchProProperties() with a null argument so that
		// it doesn't go looking for a property file.  We want
		// the properties from the ServletConfig object.
		super((String) null );

		// A missing required init parameter stops servlet setup with an Error, not a checked
		// exception.
		if ( ! getInitArgs(config) ) {
			throw new Error("A required property was not defined in the PatchPro Server's zone.properties file.");
		}
	}

	/**
	* Retrieves the needed property values from the ServletConfig object.
	* <br>
	* This list is simplified for the PatchServerServletProperties, as it doesn't try
	* to deal with non-PatchServer-specific properties.
	*/

	private boolean getInitArgs(ServletConfig config) {

		setProperty("patchsvr.source.0.url", config.getInitParameter("patchsvr.source.0.url"));
		setProperty("patchsvr.cache.location", config.getInitParameter("patchsvr.cache.location"));
		setProperty("patchsvr.database.cache.old.age", config.getInitParameter("patchsvr.database.cache.old.age"));
		setProperty("patchsvr.database.cache.dead.age", config.getInitParameter("patchsvr.database.cache.dead.age"));
		setProperty("patchsvr.detectors.cache.old.age", config.getInitParameter("patchsvr.detectors.cache.old.age"));
		setProperty("patchsvr.detectors.cache.dead.age", config.getInitParameter("patchsvr.detectors.cache.dead.age"));
		setProperty("patchsvr.use.cache", config.getInitParameter("patchsvr.use.cache"));
		// Several patchsvr.* init parameters are stored under patchpro.* keys, because the shared
		// provider code reads the patchpro.* names.
		setProperty("patchpro.patch.download.authenticate", config.getInitParameter("patchsvr.patch.download.authenticate"));
		setProperty("patchpro.security.patch.signingcert.alias", config.getInitParameter("patchsvr.security.patch.signingcert"));
		setProperty("patchpro.security.kslocation", config.getInitParameter("patchsvr.security.kslocation"));
		setProperty("patchpro.security.crl.source.url", config.getInitParameter("patchsvr.security.crl.source.url"));

		setProperty("patchpro.proxy.host", config.getInitParameter("patchsvr.proxyserver.host"));
		setProperty("patchpro.proxy.port", config.getInitParameter("patchsvr.proxyserver.port"));

		// let PatchPro code know that this is a PatchServer (patchsvr.*), not a PatchPro (patchpro.*)		
		setProperty("patchpro.ispatchserver", "true");
		// make sure we've got the minimal number of entries
		Vector missing = new Vector();

		// Each required key is checked after all the copying, so one run of the servlet reports
		// every missing parameter at once.
		if ( getProperty("patchsvr.source.0.url") == null) 
			missing.addElement("patchsvr.source.0.url");
		if ( getProperty("patchsvr.cache.location") == null) 
			missing.addElement("patchsvr.cache.location");
		if ( getProperty("patchsvr.database.cache.old.age") == null) 
			missing.addElement("patchsvr.database.cache.old.age");
		if ( getProperty("patchsvr.database.cache.dead.age") == null) 
			missing.addElement("patchsvr.database.cache.dead.age");
		if ( getProperty("patchsvr.detectors.cache.old.age") == null) 
			missing.addElement("patchsvr.detectors.cache.old.age");
		if ( getProperty("patchsvr.detectors.cache.dead.age") == null) 
			missing.addElement("patchsvr.detectors.cache.dead.age");
		if ( getProperty("patchsvr.use.cache") == null) 
			missing.addElement("patchsvr.use.cache");
		if ( getProperty("patchpro.patch.download.authenticate") == null) 
			missing.addElement("patchpro.patch.download.authenticate");
		// The name logged here is patchsvr.security.patch.signingcert without the ".alias" ending,
		// unlike the key that was checked.
		if ( getProperty("patchpro.security.patch.signingcert.alias") == null) 
			missing.addElement("patchpro.security.patch.signingcert");
		if ( getProperty("patchpro.security.kslocation") == null) 
			missing.addElement("patchpro.security.kslocation");
		if ( getProperty("patchpro.security.crl.source.url") == null) 
			missing.addElement("patchpro.security.crl.source.url");
		if ( getProperty("patchpro.proxy.host") == null) 
			missing.addElement("patchpro.proxy.host");
		if ( getProperty("patchpro.proxy.port") == null) 
			missing.addElement("patchpro.proxy.port");

		int length = missing.size();
		if ( 0 != length ) {
			// Level 3 is ERROR in ServletLog's level table.
			log.println(this, 3, "A required property was not defined in the PatchPro Server's configuration file.");
			log.println(this, 3, "There should be a property defined for: ");
			for ( int i = 0; i < length; i++ )  {
				log.println(this, 3, "\t" + (String) missing.elementAt(i));
			}
			// The full property set is dumped to help find which init parameter was misspelled.
			this.dump();// for debugging
			return false;
		}
		return true;
	}
}
