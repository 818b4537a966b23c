/*
 * Defines the operations a patch source must supply so that PatchServerProxy can forward downloads
 * of the patch database, realization detectors and patches to it, along with listener registration
 * and queries about downloaded bundles, the destination and certificate revocation.
 */
package com.sun.patchpro.server;

import com.sun.patchpro.host.SessionData;
import com.sun.patchpro.model.DownloadPatchListener;
import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.patch.PatchBundleInfo;
import com.sun.patchpro.patch.PatchList;

public interface PatchServiceProvider {
	/**
	 * Interface fields are implicitly public static final, so these name parts are shared
	 * constants for every implementing provider.
	 */
	public static final String DOWNLOAD_SUMMARY_FILE_PREFIX = "patchpro_dnld_";
	public static final String DOWNLOAD_SUMMARY_FILE_SUFFIX = "txt";
	public static final String DEFAULT_DOWNLOAD_SUMMARY_FILE_DIR = "/var/tmp/";
	
  public void configure(PatchProProperties properties);
  
	public void downloadPatchDB() throws DownloadPatchDBException, NotSupportedException;
  
  public void downloadRealizationDetectors() throws DownloadRealizationException, NotSupportedException;
  
	/**
	 * Both overloads send their results through the registered DownloadPatchListener callbacks;
	 * GroupPatchDownloader counts a host as finished only when downloadPatchDone arrives.
	 */
	public void downloadPatches(PatchList p, Object d) throws DownloadPatchException, NotSupportedException;
  
  public void downloadPatches(PatchList p, Object d, SessionData s) throws DownloadPatchException, NotSupportedException;
  
  public void addDownloadPatchListener(DownloadPatchListener l);
  
  public void removeDownloadPatchListener(DownloadPatchListener l);
  
  public PatchBundleInfo[] getDownloadedPatchBundlesInfo(PatchList patchNumber);

  public Object getDownloadDestination();
  
  public boolean isCertificateRevoked(String normalizedName) throws NotSupportedException;
}
