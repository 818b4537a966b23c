package com.sun.patchpro.server;

import com.sun.patchpro.host.SessionData;
import com.sun.patchpro.model.DownloadPatchListener;
import com.sun.patchpro.model.PatchProException;
import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.patch.PatchBundleInfo;
import com.sun.patchpro.patch.PatchList;
import com.sun.patchpro.util.ConfigException;

import java.io.File;

/**
* <code>PatchServiceProvider</code> is the interface to implement different ways
* to get patch related information and data. It is independent of accessing 
* machnism, eg., a web server, file system, ftp database, etc.. 
*/
public interface PatchServiceProvider {
       /**
        * the filename prefix for patch download status summary file
        */  
        public static final String DOWNLOAD_SUMMARY_FILE_PREFIX = "patchpro_dnld_"; 
       /**
        * the filename suffix for patch download status summary file
        */  
        public static final String DOWNLOAD_SUMMARY_FILE_SUFFIX = "txt"; 
       /**
        * the default directory for patch download status summary file
        */  
        public static final String DEFAULT_DOWNLOAD_SUMMARY_FILE_DIR = "/var/tmp/"; 

    /**
     * Download the patch db associated with a given filename.
     * 
     * @param destination the name of the file to download the patch db to.
     * 
     * @return a file pointing to the patch db downloaded.
     */
	public File downloadPatchDB(String destination) 
		throws DownloadPatchDBException, NotSupportedException, PatchProException;

    /**
     * Download patch realization detectors associated with a given filename.
     * 
     * @param destination the name of the file to download the realization 
     *                 database to.
     *
     * @return a file pointing to the detectors downloaded.
     */
	public File downloadRealizationDetectors(String destination)
		throws DownloadRealizationException, NotSupportedException,
			       	PatchProException;

    /**
     * Configures the PatchServiceProvider.
     * 
     * @param properties a reference to a complete PatchProProperties 
     *          object.
     */
	public void configure(PatchProProperties properties);

    /**
     * Gets the patch detector file in the cache, to be used by a mechanism that
	 * identifies patches required on a machine.
     * 
     * @param pldbId The patch database that has been downloaded to get the 
	 *               appropriate patch detector file.
     * 
     * @return      The appropriate File (patch detector file) if it exist
	 *              in the cache; it returns null if it is not found/does not 
	 *              exist.
     */
	public File getDetectorCacheFile(String pldbId)
		       	throws ConfigException;

    /**
     * Download a patch README file, named by its path below the patch source
     * ("ReadMe/README.123456-01").
     *
     * @return a file holding the README.
     */
	public File downloadReadMeFile(String readMeFileName)
		throws DownloadDocumentFileException, NotSupportedException, PatchProException;

    /**
     * Download a category file ("category/name").
     *
     * @return a file holding the category.
     */
	public File downloadCategoryFile(String categoryFileName)
		throws DownloadDocumentFileException, NotSupportedException, PatchProException;

    /**
     * Download a collection file ("collection/name").
     *
     * @return a file holding the collection.
     */
	public File downloadCollectionFile(String collectionFileName)
		throws DownloadDocumentFileException, NotSupportedException, PatchProException;

    /**
     * Download a database file ("Database/name").
     *
     * @return a file holding the database.
     */
	public File downloadDatabaseFile(String databaseName)
		throws DownloadDocumentFileException, NotSupportedException, PatchProException;

    /**
     * Download the list of patches that the account's contract entitles it to.
     *
     * @param systemData data identifying the system to the entitlement service; may be null.
     * @return a file holding the entitlement list.
     */
	public File downloadEntitlementFile(String systemData)
		throws DownloadEntitlementFileException, NotSupportedException, PatchProException;


    /**
     * Given a PatchList object that 
     * contains a list of patches to be 
     * downloaded, this method will download 
     * the patches into the destination 
     * supplied (either a local directory or 
     * a session id).
     * 
     * @param patchList   An Object that contains the list of patches to be 
     *                    downloaded.
     * @param destination Either a session id or a local directory.
     */
    public void downloadPatches(PatchList patchList, 
								Object destination) 
		throws DownloadPatchException, NotSupportedException, PatchProException;

    /**
     * Given a PatchList object that 
     * contains a list of patches to be 
     * downloaded, this method will download 
     * the patches into the destination 
     * supplied (either a local directory or 
     * a session id).
     * 
     * @param patchList   An Object that contains the list of patches to be 
     *                    downloaded.
     * @param destination Either a session id or a local directory.
     * @param sessionData The session data of the request.
     */
    public void downloadPatches(PatchList patchList, 
								Object destination, 
								SessionData sessionData) 
		throws DownloadPatchException, NotSupportedException, PatchProException;

	/**
	 * Registers a listener for download progress events from this provider.
	 */
	public void addDownloadPatchListener(DownloadPatchListener listener);
	
	/**
	 * Removes a listener added with addDownloadPatchListener.
	 */
	public void removeDownloadPatchListener(DownloadPatchListener listener);

    /**
     * Returns an array of the downloaded patch bundles in a given patch list.
     *
     * @param patchList the patch list
     * @return PatchBundleInfo[] the array of patch bundles info
     */
    public PatchBundleInfo[] getDownloadedPatchBundlesInfo(PatchList patchList)
		          throws PatchProException;

	/**
	 * Returns the directory where patches are downloaded
	 *
	 * @return the directory where the patches are downloaded
	 */
	public Object getDownloadDestination();
	
    /**
     * Returns the true if the certificate is listed in the CRL.
     *
     * @param cerfile String; The name of the certificate.
     * @return boolean True if certificate is revoked
     */
	public boolean isCertificateRevoked(String cerfile) 
		throws NotSupportedException;
}
