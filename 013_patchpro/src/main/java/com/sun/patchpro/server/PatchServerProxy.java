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
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;

/**
 *  Proxy class to wrap the interface that PatchServer communicates with.
 */

public class PatchServerProxy implements Messagable
{
	/**
	 * Set once by the constructor, which throws rather than leave it null, so every delegating
	 * method assumes it is non-null.
	 */
	PatchServiceProvider provider;
	PatchProLog log;
	
	/**
	 * Picks the provider from the configured URL: "patchsvr.source.0.url" wins, and
	 * "patchpro.patch.source" is read only when the first is absent. An empty or missing URL,
	 * or a scheme other than file:, http: or https:, throws PatchServerProxyException.
	 */
	public PatchServerProxy (PatchProProperties properties)
					throws PatchServerProxyException
	{
        log = PatchProLog.getInstance();

		String url = properties.getProperty("patchsvr.source.0.url");
        String adaptorName = null;

		boolean source0 = true;

        // Only a null first URL falls back; an empty "patchsvr.source.0.url" is kept and then
        // rejected by the check below.
        if (url == null)
		{
			source0 = false;
			url = properties.getProperty("patchpro.patch.source");
		}
		
        if (url == null || url.length() == 0)
		{
            String msg = "patchpro.patch.source not specified.";
            log.println(this, 2, msg);
            throw new PatchServerProxyException(msg);
		}

        // The scheme must start the string, so " file:" with a leading space, or an upper-case
        // "FILE:", ends up as an unknown protocol.
        if (url.indexOf("file:") == 0)
		{
            adaptorName = "com.sun.patchpro.server.FileSystemPatchServiceProvider";
		}
        else if ((url.indexOf("https:") == 0) || (url.indexOf("http:") == 0)) {

			if (source0)
			{
				adaptorName = "com.sun.patchpro.server.ServerPatchServiceProvider";
			}
			else
			{
				adaptorName = "com.sun.patchpro.server.ServerPatchServiceProvider";
			}
		}
		else
		{
            String msg = "Unknown protocol: "+url;
            log.println(this, 2, msg);
            throw new PatchServerProxyException(msg);
		}

        log.println (this, 7, "Adaptor is: "+adaptorName);

		// The provider class is loaded by name and needs a public no-argument constructor; any
		// loading or creation failure is logged and rethrown wrapped.
		try {
			Class adaptorClass = Class.forName(adaptorName);
			provider = (PatchServiceProvider) adaptorClass.newInstance();
		}
		catch (java.lang.ClassNotFoundException e){
			log.printStackTrace (this, 2, e);
			throw new PatchServerProxyException (e);
		}
		catch (java.lang.InstantiationException e){
			log.printStackTrace (this, 2, e);
			throw new PatchServerProxyException (e);
		}
		catch (java.lang.IllegalAccessException e){
			log.printStackTrace (this, 2, e);
			throw new PatchServerProxyException (e);
		}
        catch (Exception e)
        {
            log.printStackTrace (this, 2, e);
            e.printStackTrace();
            throw new PatchServerProxyException (e);
        }

		
		// Only the file-system provider is configured here, so an http or https provider starts
		// without configure() being called from this constructor.
		if (adaptorName.compareTo("com.sun.patchpro.server.FileSystemPatchServiceProvider") == 0)		{
			this.configureServiceProvider(properties);
		}

	}
	
	
	/**
	 * Passes the whole property set to the current provider; a caller may use it to configure a
	 * provider the constructor did not configure.
	 */
	public void configureServiceProvider (PatchProProperties properties) {
		provider.configure(properties);
	}

    /**
     *  Download PatchDB to the destination directory or InputStream
     *
     *  throws DownloadPatchDBException   if download is unsuccessful
     *  throws NotSuppoortedException   if this method is not supported.
     */
  	public void downloadPatchDB(String url, Object dest)
                throws DownloadPatchDBException, NotSupportedException, PatchProException
	{
            try {
                copy(provider.downloadPatchDB(url), dest);
            } catch (IOException e) {
                throw new DownloadPatchDBException(e);
            }
	}

    /**
     *  Download Detectors Jar file to the destination directory or InputStream
     *
     *  throws DownloadRealizationException   if download is unsuccessful
     *  throws NotSuppoortedException   if this method is not supported.
     */
	public void downloadRealizationDetectors(String url, Object dest)
                throws DownloadRealizationException, NotSupportedException, PatchProException
	{
            try {
                copy(provider.downloadRealizationDetectors(url), dest);
            } catch (IOException e) {
                throw new DownloadRealizationException(e);
            }
	}

    /**
     *  Copies a file that the provider fetched to the destination: an OutputStream, which is
     *  left open, or the name of a file to write.
     */
	private void copy(File source, Object dest) throws IOException
	{
            OutputStream os = (dest instanceof OutputStream) ? (OutputStream) dest : new FileOutputStream((String) dest);
            InputStream is = new FileInputStream(source);
            try {
                byte[] buffer = new byte[100*1024];
                int n;
                while ((n = is.read(buffer)) != -1) {
                    os.write(buffer, 0, n);
                }
                os.flush();
            } finally {
                is.close();
                if (os != dest) {
                    os.close();
                }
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

    /**
     *  Download a patch README file ("ReadMe/README.<patch id>")
     *
     *	returns the file holding it
     */
	public File downloadReadMeFile(String readMeFileName)
			throws DownloadDocumentFileException, NotSupportedException, PatchProException
	{
		return provider.downloadReadMeFile(readMeFileName);
	}

    /**
     *  Download a category file ("category/<name>")
     *
     *	returns the file holding it
     */
	public File downloadCategoryFile(String categoryFileName)
			throws DownloadDocumentFileException, NotSupportedException, PatchProException
	{
		return provider.downloadCategoryFile(categoryFileName);
	}

    /**
     *  Download a collection file ("collection/<name>")
     *
     *	returns the file holding it
     */
	public File downloadCollectionFile(String collectionFileName)
			throws DownloadDocumentFileException, NotSupportedException, PatchProException
	{
		return provider.downloadCollectionFile(collectionFileName);
	}

    /**
     *  Download a database file ("Database/<name>")
     *
     *	returns the file holding it
     */
	public File downloadDatabaseFile(String databaseName)
			throws DownloadDocumentFileException, NotSupportedException, PatchProException
	{
		return provider.downloadDatabaseFile(databaseName);
	}

    /**
     *  Download the list of patches the account's contract entitles it to
     *
     *	param systemData data identifying the system; may be null
     *	returns the file holding the list
     */
	public File downloadEntitlementFile(String systemData)
			throws DownloadEntitlementFileException, NotSupportedException, PatchProException
	{
		return provider.downloadEntitlementFile(systemData);
	}


    /**
     *	Download patches to the destination directory or InputSteams
     *
     *	param patches PatchList of the patches to download
     *	param dest local location where to save the downloaded patches
     *	throws DownloadPatchException if download fails.
     */
  	public void downloadPatches(PatchList patches, Object dest)
			throws DownloadPatchException, NotSupportedException, PatchProException
    {
		provider.downloadPatches(patches, dest);
	}

    /**
     *	Download patches to the destination directory or InputSteams
     *
     *	param patches PatchList of the patches to download
     *	param dest local location where to save the downloaded patches
     *	param sessionData session data passed on to the service provider
     *	throws DownloadPatchException if download fails.
     */
  	public void downloadPatches(PatchList patches, Object dest, SessionData sessionData)
			throws DownloadPatchException, NotSupportedException, PatchProException
    {
		provider.downloadPatches(patches, dest, sessionData);
	}

    /**
     *	Returns information about the downloaded patch bundles
     *
     *	param patches PatchList of Patches for which bundles need to be fetched
     *	returns Array of PatchBundleInfo Objects
     */
	public PatchBundleInfo[]  getDownloadedPatchBundlesInfo(PatchList patches) throws PatchProException
	{
		return provider.getDownloadedPatchBundlesInfo(patches);
	}

    /**
     *	return the DownloadPatch InputStream List
     *
     */
	public Object getDownloadDestination()
	{
		return provider.getDownloadDestination();
	}

		/**
	 *  DownloadPatchListener allows the caller to receive messages from the downloadPatches() operation
	 *  observe which patch is currently being downloaded, the download progress for the current patch,
	 *  and any download error messages.
	 */

	public void addDownloadPatchListener(DownloadPatchListener dpl) {
		provider.addDownloadPatchListener(dpl);
	}

	public void removeDownloadPatchListener(DownloadPatchListener dpl) {
		provider.removeDownloadPatchListener(dpl);
	}
	
	public boolean isCertificateRevoked(String certAlias) throws NotSupportedException {
		return provider.isCertificateRevoked(certAlias);
	}

	/** Returns the service provider's collection of PatchProExceptions.
	 *  It returns null if the Service Provider doesn't implement Messagable.
	 */
	public Collection getPatchProExceptions() {
		if (provider instanceof Messagable) {
			return ((Messagable)provider).getPatchProExceptions();
		}
		return null;
	}
}
