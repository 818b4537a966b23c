/*
 * Chooses a patch service provider class from the scheme of the patchpro.patch.server.url
 * property, creates it by reflection, and forwards every download, listener and query call to it.
 * The constructor does all of the setup: it throws PatchServerProxyException if the URL is missing
 * or empty, if its scheme is not recognised, or if the class cannot be instantiated. Because of
 * this, a proxy that exists always has a provider. Only the file system provider is given the
 * properties through configure.
 */
package com.sun.patchpro.server;

import com.sun.patchpro.host.SessionData;
import com.sun.patchpro.log.PatchProLog;
import com.sun.patchpro.model.DownloadPatchListener;
import com.sun.patchpro.model.Messagable;
import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.patch.PatchBundleInfo;
import com.sun.patchpro.patch.PatchList;

import java.util.Collection;

public class PatchServerProxy implements Messagable { 
  PatchServiceProvider  provider = null;
  PatchProLog			         log = PatchProLog.getInstance();

	public PatchServerProxy(PatchProProperties properties) throws PatchServerProxyException {
    String  serverURL = null;
    String  providerClassName = null;
    
    
    // A null or empty value is rejected at once, before any provider is chosen.
    serverURL = properties.getProperty("patchpro.patch.server.url");
    if ((serverURL == null) || (serverURL.length() == 0)) {
      String msg = "patchpro.patch.server.url not specified.";
      log.println(this, 2, msg);
      throw new PatchServerProxyException(msg);
    }
    
    // Instantiate the PatchServiceProvider associated with the
    // selected protocol.
    
    if (serverURL.indexOf("file:") == 0) {
      providerClassName = "com.sun.patchpro.server.FileSystemPatchServiceProvider";
    } else if ((serverURL.indexOf("https:") == 0) || (serverURL.indexOf("http:") == 0)) {
      providerClassName = "com.sun.patchpro.server.ServerPatchServiceProvider";
    } else {
      String msg = "Unknown protocol: " + serverURL;
      log.println(this, 2, msg);
      throw new PatchServerProxyException(msg);
    }
    
    log.println(this, 7, 
                "Adaptor is: " + providerClassName);
    // The provider class must have a public no-argument constructor; every failure, including the
    // catch-all Exception, is logged and wrapped in a PatchServerProxyException.
    try {
      provider = (PatchServiceProvider)
          Class.forName(providerClassName).newInstance();
    } catch (ClassNotFoundException ex) {
      log.printStackTrace(this, 2, ex);
      throw new PatchServerProxyException(ex);
    } catch (InstantiationException ex) {
      log.printStackTrace(this, 2, ex);
      throw new PatchServerProxyException(ex);
    } catch (IllegalAccessException ex) {
      log.printStackTrace(this, 2, ex);
      throw new PatchServerProxyException(ex);
    } catch (Exception ex) {
      log.printStackTrace(this, 2, ex);
      throw new PatchServerProxyException(ex);
    }
    // Only the FileSystemPatchServiceProvider is configured here.
    
    if (providerClassName.compareTo("com.sun.patchpro.server.FileSystemPatchServiceProvider") == 0) {
      // The server provider chosen for http and https URLs gets no configure call from this
      // constructor; a caller can still make one through configureServiceProvider.
      configureServiceProvider(properties);
    }
  }
  
  public void configureServiceProvider(PatchProProperties properties) {
    provider.configure(properties);  
  }

	public void downloadPatchDB() throws DownloadPatchDBException, NotSupportedException {
  	provider.downloadPatchDB();
  }
  
  public void downloadRealizationDetectors() throws DownloadRealizationException, NotSupportedException {
    provider.downloadRealizationDetectors();     
  }
    
	public void downloadPatches(PatchList p, Object d) throws DownloadPatchException, NotSupportedException {
  	provider.downloadPatches(p, d);
  }
  
  /**
   * This three-argument form is the one GroupPatchDownloader uses, passing the host's session data
   * along with the list and destination.
   */
  public void downloadPatches(PatchList p, Object d, SessionData s) throws DownloadPatchException, NotSupportedException {
    provider.downloadPatches(p, d, s);
  }

  public PatchBundleInfo[] getDownloadedPatchBundlesInfo(PatchList patchNumber) {
    return provider.getDownloadedPatchBundlesInfo(patchNumber);
  }
  
  /**
   * Returned as Object; GroupPatchDownloader casts it to String and wraps it in a File.
   */
  public Object getDownloadDestination() {
    return provider.getDownloadDestination();
  }

  public void addDownloadPatchListener(DownloadPatchListener l) {
    provider.addDownloadPatchListener(l);
  }
  
  public void removeDownloadPatchListener(DownloadPatchListener l) {
    provider.removeDownloadPatchListener(l);
  }

  public boolean isCertificateRevoked(String normalizedName) throws NotSupportedException {
    return provider.isCertificateRevoked(normalizedName);
  }

  public Collection getPatchProExceptions() {
  Collection result = null;

    // Returns null rather than an empty collection when the provider does not implement
    // Messagable, so callers must check for null.
    if (provider instanceof Messagable) {
      result = ((Messagable)(this.provider)).getPatchProExceptions();
    }

    return result;
  }

}
