package com.sun.swup.client.common;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Keeps the paths of the freshly written analysis result and of its backup copy in the per-user
 * local cache. All state is static, so every caller shares one pair of paths.
 */
public class LocalCache {

  static String homeDirectory = null; // current user's home directory

  /**
   * Encoded file name shared by both paths; null until saveAnalysisResult(String...) or
   * refreshFQNewAnalysisFile() sets it.
   */
  static String newAnalysisFile = null;
  static String fqSaveAnalysisFile = null;
  static String fqNewAnalysisFile;

  static final String NEWANALYSISDIR = "/var/sadm/spool/cache/updatemanager/analysis.results/";

  // Read out the ASSET_ID
  static public void initInfo(boolean debugIt) {
    // homeDirectory must be set before refreshFQSaveAnalysisFile() can build a save path; while it
    // is null that method clears the path and returns false.
    homeDirectory = new String(NAUtils.getHomeDirectory(debugIt));
    if (UMData.getDebug()) {
      System.out.println("initInfo(): homeDir=" + homeDirectory);
    }
    // Clears the encoded name cached in UMData so the next getEncodedFileName() call asks smpatch
    // again instead of reusing a name built for an earlier patch source.
    UMData.setEncodedFileName(null);
    NAUtils.readAssetId(debugIt);

    // The backup path can only be built once a file name is known; otherwise saveAnalysisResult()
    // builds it lazily.
    if (newAnalysisFile != null) {
      fqSaveAnalysisFile = new String(NAUtils
          .getFullyQualifiedLocalCachePath(debugIt)
          + newAnalysisFile);
    }
  }

  /**
   * Just call saveAnalysisResult(), one thing: init newAnalysisFile;
   */
  static public int saveAnalysisResult(String saveAnalysis, boolean debugIt) {
    // Throws NullPointerException if saveAnalysis is null; trim() drops whitespace so the same
    // collection always encodes to the same name.
    newAnalysisFile = new String(UpdateMgrUtil.getInstance()
        .getEncodedFileName(saveAnalysis.trim()));
    // The new result is always read from the fixed spool directory, unlike
    // refreshFQNewAnalysisFile(), which uses the configured analysis-data directory.
    fqNewAnalysisFile = new String(NEWANALYSISDIR + newAnalysisFile);
    return saveAnalysisResult(debugIt);
  }

  static public int saveAnalysisResult(String saveAnalysis) {
    newAnalysisFile = new String(UpdateMgrUtil.getInstance()
        .getEncodedFileName(saveAnalysis.trim()));
    fqNewAnalysisFile = new String(NEWANALYSISDIR + newAnalysisFile);

    return saveAnalysisResult(false);
  }

  static public int saveAnalysisResult() {
    return saveAnalysisResult(false);
  }

  /**
   * Copies the new analysis file line by line into the backup file in the local cache. Returns 0
   * on success or when there is no new file to copy, and 1 on any open, copy or close failure.
   * Each line is written with a "\n" terminator, so a source without a final newline gains one.
   */
  static public int saveAnalysisResult(boolean debugIt) {
    BufferedReader newAnalysis = null;
    BufferedWriter saveAnalysis = null;
    String aLine = null;
    int rc = 0;

    // The new-file path is filled in lazily on the first call without a name; the save path is
    // rebuilt on every call. Without a collection name there is nothing to save; a null new path
    // is treated as a missing source, and the FileWriter fails on a null save path.
    if (newAnalysisFile == null) {
      refreshFQNewAnalysisFile(debugIt);
      if (newAnalysisFile == null) {
        return rc;
      }
    }
    refreshFQSaveAnalysisFile(debugIt);

    if (UMData.getDebug()) {
      System.out.println("saveAnalysisResult(): new="
          + getFullyQualifiedNewAnalysisFile(debugIt) + "|");
    }
    if (UMData.getDebug()) {
      System.out.println("saveAnalysisResult(): sav="
          + getFullyQualifiedSaveAnalysisFile(debugIt) + "|");
    }

    // If the dir doesn't exist, create it.
    testAndCreateSaveDir(debugIt);

    // Initialized objects
    try {
      // When the source is missing, newAnalysis stays null, the copy is skipped and rc stays 0.
      if (getFullyQualifiedNewAnalysisFile(debugIt) == null) {
        throw new FileNotFoundException();
      }
      newAnalysis = new BufferedReader(new FileReader(
          getFullyQualifiedNewAnalysisFile(debugIt)));
      if (UMData.getDebug()) {
        System.out
            .println("saveAnalysisResult(): success open newAnalysis file="
                + getFullyQualifiedNewAnalysisFile(debugIt)
                + "| for reading");
      }
    } catch (FileNotFoundException err) {
      if (debugIt) {
        System.out
            .println("saveAnalysisResult(): new analysis file does not exist.");
      }
      // There is nothing to save/cache, no need to fail
    } catch (IOException err) {
      System.out
          .println("saveAnalysisResult(): cannot open new analysis file.");
      err.printStackTrace();
      rc = 1;
    }

    try {
      // Opened only when there is something to copy, so an existing backup is otherwise kept.
      saveAnalysis = (newAnalysis == null) ? null : new BufferedWriter(new FileWriter(
          getFullyQualifiedSaveAnalysisFile(debugIt)));
      if (UMData.getDebug() && saveAnalysis != null) {
        System.out
            .println("saveAnalysisResult(): success open saveAnalysis file="
                + getFullyQualifiedSaveAnalysisFile(debugIt)
                + "| for backing up");
      }
    } catch (IOException err) {
      System.out
          .println("saveAnalysisResult(): cannot open save analysis file.");
      err.printStackTrace();
      rc = 1;
    }

    // Copy the new analysis into the save file
    if (true & (newAnalysis != null) & (saveAnalysis != null)) {
      try {
        while ((aLine = newAnalysis.readLine()) != null) {
          saveAnalysis.write(aLine, 0, aLine.length());
          saveAnalysis.write("\n");
        }
      } catch (IOException err) {// No major problem but exit here.
        System.out
            .println("saveAnalysisResult(): IO Exception occurs while read/write.");
        err.printStackTrace();
        rc = 1;
      }
    }

    // Clean up
    try {
      // Close in
      if (newAnalysis != null) {
        newAnalysis.close();
      }
      // Flush out
      if (saveAnalysis != null) {
        saveAnalysis.flush();
        saveAnalysis.close();
      }
      if (UMData.getDebug()) {
        System.out
            .println("saveAnalysisResult(): success copy analysis file to backup.");
      }
    } catch (Exception err) {
      System.out
          .println("saveAnalysisResult(): IO Exception occurs while read/write.");
      err.printStackTrace();
      rc = 1;
    }

    return rc;
  }

  /**
   * Creates the local cache directory if it doesn't exist.
   * 
   * @return boolean is true unless creating the dir threw an exception.
   */
  static public boolean testAndCreateSaveDir(boolean debug) {
    String homeDir = new String(NAUtils
        .getFullyQualifiedLocalCachePath(debug));
    File tempDir = null;
    try {
      tempDir = new File(homeDir);
    } catch (Exception er) {
      System.out
          .println("testAndCreateSaveDir(): cannot open " + homeDir);
      er.printStackTrace();
      return false;
    }

    try {
      tempDir.mkdirs();// result is not checked
      return true;
    } catch (Exception err) {
      System.out
          .println("testAndCreateSaveDir(): cannot create directory "
              + homeDir);
      err.printStackTrace();
    }
    return false;
  }

  /**
   * Just test and create if if necessary the dir passed in
   * 
   * @return boolean is true unless creating the dir threw an exception.
   */
  static public boolean testAndCreateDir(String s, boolean debug) {
    File tempDir = null;
    try {
      tempDir = new File(s);
    } catch (Exception er) {
      System.out.println("testAndCreateDir(): cannot open " + s);
      er.printStackTrace();
      return false;
    }

    try {
      tempDir.mkdirs();// result is not checked
      return true;
    } catch (Exception err) {
      System.out
          .println("testAndCreateDir(): cannot create directory " + s);
      err.printStackTrace();
    }
    return false;
  }

  /**
   * refreshFQSaveAnalysisFile(boolean) builds the fully qualified path and
   * filename of the save analysis file.
   * 
   * @param debug
   *          unused.
   * @return Returns the success this function.
   * 
   */
  static public boolean refreshFQSaveAnalysisFile(boolean debug) {
    if (homeDirectory != null) {
      fqSaveAnalysisFile = new String(NAUtils
          .getFullyQualifiedLocalCachePath(debug)
          + newAnalysisFile);
      return true;
    } else {
      fqSaveAnalysisFile = null;
      return false;
    }
  }

  /**
   * getFullyQualifiedSaveAnalysisFile() returns the initialized value of the
   * fully qualified file name.
   * 
   * @return String of the fully qualified name.
   */
  static public String getFullyQualifiedSaveAnalysisFile(boolean debug) {
    return fqSaveAnalysisFile;
  }

  /**
   * Returns the fully qualified name of the new analysis file.
   */
  static public String getFullyQualifiedNewAnalysisFile(boolean debug) {
    return fqNewAnalysisFile;
  }

  /**
   * Get the name of the collection for the analysis results
   * 
   * @param debug
   *          unused.
   * @return boolean value will be true on success and false if there is an
   *         error.
   */
  static public boolean refreshFQNewAnalysisFile(boolean debug) {
    UpdateMgrUtil uMgrUtil = UpdateMgrUtil.getInstance();
    String file = uMgrUtil.getCollectionName();
    if (UMData.getDebug()) {
      System.out.println("refreshFQNewAnalysisFile(): file=" + file);
    }
    if (file != null) {
      file = file.trim();
    } else {// nothing from analysis
      newAnalysisFile = null;
      fqNewAnalysisFile = null;
      return false;
    }
    newAnalysisFile = uMgrUtil.getEncodedFileName(file);
    File storedDataFile = uMgrUtil.getStoredDataFile(file);
    // Create the fully qualifed file which is a fixed location for file.
    if (storedDataFile != null) {
      try {
        fqNewAnalysisFile = storedDataFile.getCanonicalPath();
      } catch (IOException ie) {
        fqNewAnalysisFile = null;
        return false;
      }
    }
    return true;
  }

}
