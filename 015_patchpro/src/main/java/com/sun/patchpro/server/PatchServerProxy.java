package com.sun.patchpro.server;

import com.sun.patchpro.host.SessionData;
import com.sun.patchpro.log.PatchProLog;
import com.sun.patchpro.model.DownloadPatchListener;
import com.sun.patchpro.model.Messagable;
import com.sun.patchpro.model.PatchProException;
import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.patch.PatchBundleInfo;
import com.sun.patchpro.patch.PatchList;
import com.sun.patchpro.util.ConfigException;

import java.io.File;
import java.util.Collection;

/**
* <code>PatchServerProxy</code> is a helper class for the PatchServerServlet.
* It is responsible for proxying requests to the correct <code>PatchServiceProvider</code>.
*/
public class PatchServerProxy implements Messagable {
	/**
	* The current PatchServiceProvider. 
	*/				
	PatchServiceProvider provider;
	/** 
	* Instance of the PatchPro log.
	*/
    PatchProLog log = PatchProLog.getInstance();    

	/**
	* Constructs a new <code>PatchServerProxy</code> object
	*
	*/
	public PatchServerProxy(PatchProProperties properties) 
		throws PatchServerProxyException, PatchProException {

		// Both stay null until the branches below pick a property name and a provider class; every
		// path that leaves either unset throws.
		String patch_source = null;
		String adaptor = null;
		// 
		// Take different properties in different use cases:
		// PatchServerProxy doesn't know whether it runs in a PatchServer or PatchPro;
		// the ispatchserver property tells us.
		//
		boolean isPatchServer = properties.getProperty("patchpro.ispatchserver").equals("true");

		// A PatchServer reads its source from the patchsvr.* key, a PatchPro client from the
		// patchpro.* key.
		if (isPatchServer) {
			patch_source = "patchsvr.source.0.url";
		} else {
			patch_source = "patchpro.patch.source";
		}

		String source = properties.getProperty(patch_source);

		//if patchpro.patch.source or patchsvr.source.0.url not found
		if ( (source == null) || source.length() == 0 ) {
			// The message names patchpro.patch.source even when the key looked up was
			// patchsvr.source.0.url.
			String message = "patchpro.patch.source not specified.";
			log.println(this, 2, message);
    		throw new PatchServerProxyException(message);
		}

		// The prefix test is case-sensitive, so "FILE:/x" falls through to the unknown-protocol
		// branch.
		if (source.indexOf("file:") == 0) {
			adaptor = "com.sun.patchpro.server.FileSystemPatchServiceProvider";
		} else if (source.indexOf("https:") == 0 || source.indexOf("http:") == 0) {
			// Both branches pick the same class, so the PatchServer flag changes nothing for http
			// and https sources.
			if ( isPatchServer ) {
				adaptor = "com.sun.patchpro.server.ServerPatchServiceProvider";
			} else {
				adaptor = "com.sun.patchpro.server.ServerPatchServiceProvider"; 
			}
		} else {
			String message = "Unknown protocol: " + source;
			log.println(this, 2, message);
    		throw new PatchServerProxyException(message);
		}

		// Level 7 is DEBUG in ServletLog's level table.
		log.println(this, 7,  "Adaptor is: " + adaptor);

		// The provider is loaded by name at run time, so the class must have a public no-argument
		// constructor.
		try {
			provider = (PatchServiceProvider) 
					   (Class.forName(adaptor).newInstance());
		} catch (ClassNotFoundException e) {
			log.printStackTrace(this, 2, e);
    		throw new PatchServerProxyException(e);
		} catch (InstantiationException e) {
			log.printStackTrace(this, 2, e);
    		throw new PatchServerProxyException(e);
		} catch (IllegalAccessException e) {
			log.printStackTrace(this, 2, e);
    		throw new PatchServerProxyException(e);
		} catch (Exception e) {
			log.printStackTrace(this, 2, e);
    		throw new PatchServerProxyException(e);
		}
	}

    /**
     * Download the patch db associated with a given filename. 
     * <P>
     *
     * @param 	destination The name of the file to download the patch db to. 
     *
     * @return 	File instance pointing to the patch db downloaded.
     * 		
     */
	public File downloadPatchDB(String destination)
		       	throws DownloadPatchDBException, NotSupportedException, PatchProException {

		// Every public method below forwards straight to the provider chosen in the constructor
		// and adds no checks of its own.
		return provider.downloadPatchDB(destination);
	}


    /**
     * Download patch realization detectors associated with a given filename 
     *
     * @param  	destination The name of the file to download the realization database to. 
     *
     * @return 	File instance pointing to the detectors downloaded.
     */
	public File downloadRealizationDetectors(String destination)
		throws DownloadRealizationException, NotSupportedException, PatchProException {

		return provider.downloadRealizationDetectors(destination);
	}

    /**
     * Gets the patch detector file in the cache for the given patch database.
     *
     * @param	patchdbId The id of the patch database.
     *
     * @return	The detector cache file, as supplied by the provider.
     */
	public File getDetectorCacheFile( String patchdbId )
		       	throws ConfigException {

		return provider.getDetectorCacheFile( patchdbId );
	}
	
    public void downloadPatches(PatchList patchList, Object destination) 
		throws DownloadPatchException, NotSupportedException, PatchProException {

		provider.downloadPatches(patchList, destination);
	}
    public void downloadPatches(PatchList patchList, Object destination, SessionData sessionData) 
		throws DownloadPatchException, NotSupportedException, PatchProException {

		provider.downloadPatches(patchList, destination, sessionData);
	}

    public PatchBundleInfo[] getDownloadedPatchBundlesInfo(PatchList patchList) throws PatchProException {

		return provider.getDownloadedPatchBundlesInfo(patchList);
	}

    public Object getDownloadDestination() {
		return provider.getDownloadDestination();
	}
	
	public void addDownloadPatchListener(DownloadPatchListener listener) {
		provider.addDownloadPatchListener(listener);
	}
	
	public void removeDownloadPatchListener(DownloadPatchListener listener) {
		provider.removeDownloadPatchListener(listener);
	}

	public boolean isCertificateRevoked(String cerfile) 
		throws NotSupportedException {

		return provider.isCertificateRevoked(cerfile);
	}
	
	/**
    * Gets the PatchPro Exceptions produced by the current provider.
    *  
    * @return A <code>Collection</code> containing the PatchPro Exceptions,
    *         or null if the provider is not <code>Messagable</code>
    *
    */

	public Collection getPatchProExceptions() {
		// Providers need not implement Messagable; callers must handle a null result.
		if (provider instanceof Messagable) {
			return ((Messagable) provider).getPatchProExceptions();
		}
		return null;
	}
}
