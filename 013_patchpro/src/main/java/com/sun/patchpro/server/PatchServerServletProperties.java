/*
 * Builds the patch server's properties from servlet init parameters instead of a file. The
 * constructor copies thirteen init parameters into properties. Six of them are stored under
 * client-side patchpro.* keys rather than their patchsvr.* names: authentication, signing
 * certificate (which gains an .alias suffix), keystore, CRL source, and proxy host and port. All
 * thirteen are required. If any is absent, the missing keys are logged, the properties are dumped,
 * and construction fails with an Error.
 */
package com.sun.patchpro.server;

import com.sun.patchpro.model.PatchProProperties;

import java.util.Vector;

import javax.servlet.ServletConfig;

/**
 *  Concrete class that extends PatchProProperties to retrieve the patch
 *  server configuration information from the ServletConfig object that was set 
 *  up with the Init Parameter information.
 */
 
public class PatchServerServletProperties extends PatchProProperties 
{
	/**
	 * Construction throws an Error, not a checked exception, when any required parameter is
	 * missing, so no partly filled instance reaches the caller.
	 */
	public PatchServerServletProperties (ServletConfig servletConf) 
	{
        super ("");
		if (!getInitArgs(servletConf)) {
			throw new Error ("A required property was not defined in the PatchPro Server's zone.properties file.");
		}
	}
	
	private boolean getInitArgs (ServletConfig servletConf) 
	{

		// PatchServerProxy reads patchsvr.source.0.url first when choosing its provider, so this
		// value decides between the file: and http(s): providers for the servlet.
		setProperty("patchsvr.source.0.url",
			servletConf.getInitParameter("patchsvr.source.0.url"));

		setProperty("patchsvr.cache.location",
			servletConf.getInitParameter("patchsvr.cache.location"));
		
		setProperty("patchsvr.database.cache.old.age",
			servletConf.getInitParameter("patchsvr.database.cache.old.age"));

		setProperty("patchsvr.database.cache.dead.age",
			servletConf.getInitParameter("patchsvr.database.cache.dead.age"));

		setProperty("patchsvr.detectors.cache.old.age",
			servletConf.getInitParameter("patchsvr.detectors.cache.old.age"));

		setProperty("patchsvr.detectors.cache.dead.age",
			servletConf.getInitParameter("patchsvr.detectors.cache.dead.age"));

		setProperty("patchsvr.use.cache",
			servletConf.getInitParameter("patchsvr.use.cache"));

		// From here on the init parameter name and the stored key differ, so the null checks below
		// must use the stored patchpro.* key, not the init parameter name.
		setProperty("patchpro.patch.download.authenticate",
			servletConf.getInitParameter("patchsvr.patch.download.authenticate"));

		setProperty("patchpro.security.patch.signingcert.alias",
			servletConf.getInitParameter("patchsvr.security.patch.signingcert"));

		setProperty("patchpro.security.kslocation",
			servletConf.getInitParameter("patchsvr.security.kslocation"));

		setProperty("patchpro.security.crl.source.url",
			servletConf.getInitParameter("patchsvr.security.crl.source.url"));

		setProperty("patchpro.proxyserver.host",
			servletConf.getInitParameter("patchsvr.proxyserver.host"));

		setProperty("patchpro.proxyserver.port",
			servletConf.getInitParameter("patchsvr.proxyserver.port"));

		// Every stored key whose value is still null after copying is gathered here, so a single
		// failure reports all missing parameters at once rather than only the first.
		Vector missing = new Vector ();

		if (getProperty("patchsvr.source.0.url") == null) {
			missing.addElement("patchsvr.source.0.url");
		}
		if (getProperty("patchsvr.cache.location") == null) {
			missing.addElement("patchsvr.cache.location");
		}
		if (getProperty("patchsvr.database.cache.old.age") == null) {
			missing.addElement("patchsvr.database.cache.old.age");
		}
		if (getProperty("patchsvr.database.cache.dead.age") == null) {
			missing.addElement("patchsvr.database.cache.dead.age");
		}
		if (getProperty("patchsvr.detectors.cache.old.age") == null) {
			missing.addElement("patchsvr.detectors.cache.old.age");
		}
		if (getProperty("patchsvr.detectors.cache.dead.age") == null) {
			missing.addElement("patchsvr.detectors.cache.dead.age");
		}
		if (getProperty("patchsvr.use.cache") == null) {
			missing.addElement("patchsvr.use.cache");
		}
		if (getProperty("patchpro.patch.download.authenticate") == null) {
			missing.addElement("patchpro.patch.download.authenticate");
		}
		if (getProperty("patchpro.security.patch.signingcert.alias") == null) {
			missing.addElement("patchpro.security.patch.signingcert.alias");
		}
		if (getProperty("patchpro.security.kslocation") == null) {
			missing.addElement("patchpro.security.kslocation");
		}
		if (getProperty("patchpro.security.crl.source.url") == null) {
			missing.addElement("patchpro.security.crl.source.url");
		}
		if (getProperty("patchpro.proxyserver.host") == null) {
			missing.addElement("patchpro.proxyserver.host");
		}
		if (getProperty("patchpro.proxyserver.port") == null) {
			missing.addElement("patchpro.proxyserver.port");
		}
		// Returning false makes the constructor throw. The log names each missing entry by its
		// stored key, which for the six renamed entries is the patchpro.* key, not the init
		// parameter name an operator sets.
		if (missing.size() != 0) {
			log.println (this, 3, "A required property was not defined in the PatchPro Server's configuration file.");
			log.println (this, 3, "There should be a property defined for: ");

			for (int x = 0; x < missing.size(); x++) {
				log.println(this, 3, "\t"+(String) missing.elementAt(x));
			}
				
			this.dump();
			return false;
		}
		return true;
	}

}
