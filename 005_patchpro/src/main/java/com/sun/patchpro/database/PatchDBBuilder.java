/*
 * Declares how patch databases are built: from a read-only host with no return value, or from a
 * database name, optionally narrowed by patch level, platform and project type, returning a
 * PatchDB; progress is exposed through percentComplete and download listeners.
 */
package com.sun.patchpro.database;

import com.sun.patchpro.host.ReadOnlyHost;
import com.sun.patchpro.model.DownloadPatchDBListener;
import com.sun.patchpro.model.PatchProException;
import com.sun.patchpro.util.Percentage;

public interface PatchDBBuilder {

  public void buildDB(ReadOnlyHost host) throws DBBuilderFailedException, PatchProException;

  public PatchDB buildDB(String dbName) throws DBBuilderFailedException, PatchProException;

  public PatchDB buildDB(String dbName, String patchLevel, String platform, String projectType) throws DBBuilderFailedException, PatchProException;

  public Percentage percentComplete();

  public void addListener(DownloadPatchDBListener l);

  public void removeListener(DownloadPatchDBListener l);

}
