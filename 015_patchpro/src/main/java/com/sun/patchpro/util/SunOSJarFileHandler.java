package com.sun.patchpro.util;

import com.sun.patchpro.log.PatchProLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 *      The SunOSJarFileHandler class handles the unjarring of zip files.
 *      This class moves data from the adance image to the patch image.
 *      It uses the unzip utility when it is present (falling back to
 *      reading the jar file directly otherwise) and the chmod utility
 *      to set file permissions.
 * 
 */
public final class SunOSJarFileHandler {

    /**
     * Only entries at the top level of the archive whose name matches exactly get the executable
     * bit.
     */
    private static final String[] EXECUTABLES
            = { "prepatch", "prePatch", "postpatch", "prebackout", "postbackout",
                "installpatch", "backoutpatch", "download32", "download64",
                "download", "install", "install_patch",
                "t3.sh", "t4.sh" 
            };
    
    private static final String[] NONPRIV_READABLES
            = { "checkinstall", "request", "patch_checkinstall" };

    /**
     * Entries starting with these prefixes are metadata and are neither written nor given
     * permission changes.
     */
    private static final String[] NOT_CONTENT
            = { "META-INF/", ".file_attributes.SunOS", ".file_attributes.linux" }; 

    // Logging, configuration
    PatchProLog  log;
    
    // Handle to the operating system runtime.
    private Runtime runtime = Runtime.getRuntime();
    
    // Handle to a process (used for the unzip of the jar file).
    private Process process = null;
    
    /**
     *      Constructor
     */
    public SunOSJarFileHandler() {
        log  = PatchProLog.getInstance();
    }

    /**
     *      Extracts files from an adance jar file.
     *
     *  @param      jarDirName Directory that contains the adance zip file.
     *  @param      jarDirToCreate Directory to create where the files are to go.
     *  @param      jarFileName Name of zip file (which contains the files
     *                          to be installed).
     *  @exception  JarFileHandlerFailedException 
     */
    public void extract(String jarDirName, String jarDirToCreate, String jarFileName) 
            throws JarFileHandlerFailedException {

        JarFile jarFile = null;
        String cmd;
        String token;
        String[] array;

        File jarFileCheck = new File(jarDirName + "/" + jarFileName);
        if (jarFileCheck.exists() == false)
            throw new JarFileHandlerFailedException("The specified jar file " +
                "does not exist.");
        File fMake = new File(jarDirToCreate);
        if (fMake.exists() == false)
            fMake.mkdir();
        log.println(this, 7, "Unjar'ing: " + jarDirName + "/" +
                                    jarFileName);
        try {
            // Without the unzip binary, entries are copied directly from the jar; in both paths
            // chmod is applied afterwards by entry name.
            File unzipBinaryCheck = new File("/usr/bin/unzip");
            if (unzipBinaryCheck.exists() == false) {
                byte[] buffer = new byte[8192];
                FileOutputStream jos = null;
                InputStream jis = null;
                try {
                    jarFile = new JarFile(jarDirName + "/" + jarFileName, false);
                }
                catch (FileNotFoundException fnfe) {
                    log.printStackTrace(this, 3, fnfe);
                    throw new JarFileHandlerFailedException("The specified jar " +
                        "file does not exist.");
                }
                catch (IOException ioe) {
                    log.printStackTrace(this, 3, ioe);
                    throw new JarFileHandlerFailedException("The unjar process " +
                        "terminated with an error.");
                }
                for (Enumeration unjarEnum = jarFile.entries(); unjarEnum.hasMoreElements();) {
                    JarEntry jarEntry = (JarEntry) unjarEnum.nextElement();
                    String jarEntryName = jarEntry.getName();
                    if (isContent(jarEntryName)) {
                        String absoluteFileName = jarDirToCreate + "/" +
                            jarEntryName;
                        try {
                            File dirToCheck = new File(absoluteFileName);
                            // Each entry's canonical path must stay under the target directory; an
                            // entry such as "../x" that would land outside ends the whole
                            // extraction with an error.
                            if (!isWithinDir(jarDirToCreate, dirToCheck)) {
                                log.println(this, 3, "Jar entry " + jarEntryName +
                                    " is outside of " + jarDirToCreate);
                                throw new JarFileHandlerFailedException("The unjar process " +
                                    "terminated with an error.");
                            }
                            File dirToMake = dirToCheck.getParentFile();
                            if (dirToMake != null) {
                                if (dirToMake.exists() == false)
                                    mkUsableDirs(dirToMake);
                            }
                            // An existing directory entry is skipped, while an existing file is
                            // overwritten.
                            if (dirToCheck.exists() == false) {
                                if (jarEntry.isDirectory()) {
                                    mkUsableDirs(dirToCheck);
                                    continue;
                                }
                                else
                                    dirToCheck.createNewFile();
                            }
                            else if (jarEntry.isDirectory())
                                continue;
                            // The streams are closed only on success; when a read or write throws,
                            // they are left open and the exception ends the extraction.
                            jos = new FileOutputStream(absoluteFileName);
                            jis = jarFile.getInputStream(jarEntry);
                            int byteNum = 0;
                            while ((byteNum = jis.read(buffer, 0, buffer.length))!= -1) {
                                jos.write(buffer, 0, byteNum);
                            }
                            jis.close();
                            jos.close();
                            /*
                             *      If necessary, set file bits.
                             */
                            if (isExecutable(jarEntryName)) {
                                setExecutable(absoluteFileName);
                            }
                            if (isNonprivReadable(jarEntryName)) {
                                setReadable(absoluteFileName);
                            }
                        }
                        catch (IOException ioe) {
                            log.printStackTrace(this, 3, ioe);
                            throw new JarFileHandlerFailedException("The unjar process " +
                                "terminated with an error.");
                        }
                    }
                    jos = null;
                    jis = null;
                }
            }
            else {
            try {
                // The command is split on whitespace, so a directory or jar name containing a
                // space produces wrong arguments.
                cmd = "/usr/bin/unzip -qq -o -d " + jarDirToCreate + " " +
                    jarDirName + "/" + jarFileName;
                StringTokenizer st = new StringTokenizer (cmd);
                array = new String[st.countTokens()];
                for (int i=0;i<array.length;i++) {
                    token  = st.nextToken();
                    array[i] = token;
                }
                process = runtime.exec(array);
                // The child's output is not read before waitFor, so an unzip that fills its output
                // pipe could block; -qq keeps that output small.
                process.waitFor();
                InputStream in = process.getInputStream();
                InputStream err = process.getErrorStream();
                if (in != null)
                    in.close();
                if (err != null)
                    err.close();
                if (process.exitValue() != 0) {
                    log.println(this, 3, "Unable to unzip the " + 
                        jarDirName + "/" + jarFileName  + ". Completion code: " +
                        process.exitValue());
                    throw new JarFileHandlerFailedException("Unable to unzip the " + 
                        jarDirName + "/" + jarFileName  + ". Completion code: " +
                        process.exitValue());
                }
                // After unzip the jar is read only to list entries, so that the path check and
                // chmod rules match the direct-copy path.
                try {
                    jarFile = new JarFile(jarDirName + "/" + jarFileName, false);
                }
                catch (FileNotFoundException fnfe) {
                    log.printStackTrace(this, 3, fnfe);
                    throw new JarFileHandlerFailedException("The specified jar " +
                        "file does not exist.");
                }
                catch (IOException ioe) {
                    log.printStackTrace(this, 3, ioe);
                    throw new JarFileHandlerFailedException("The unjar process " +
                        "terminated with an error.");
                }
                for (Enumeration unjarEnum = jarFile.entries(); unjarEnum.hasMoreElements();) {
                    JarEntry jarEntry = (JarEntry) unjarEnum.nextElement();
                    String jarEntryName = jarEntry.getName();
                    if (isContent(jarEntryName)) {
                        String fileName = jarDirToCreate + "/" + jarEntryName;
                        try {
                            if (!isWithinDir(jarDirToCreate, new File(fileName))) {
                                log.println(this, 3, "Jar entry " + jarEntryName +
                                    " is outside of " + jarDirToCreate);
                                throw new JarFileHandlerFailedException("The unjar process " +
                                    "terminated with an error.");
                            }
                            if (isExecutable(jarEntryName)) {
                                setExecutable(fileName);
                            }
                            if (isNonprivReadable(jarEntryName)) {
                                setReadable(fileName);
                            }
                        }
                        catch (Exception e) {
                            log.printStackTrace(this, 3, e);
                            throw new JarFileHandlerFailedException("The unjar process " +
                                "terminated with an error.");
                        }
                    }
                }
            }
            catch (InterruptedException ie) {
                log.printStackTrace(this, 2, ie);
                throw new JarFileHandlerFailedException(ie.getMessage());
            }
            catch (Exception e) {
                log.printStackTrace(this, 2, e);
                throw new JarFileHandlerFailedException(e.getMessage());
            }
            finally {
                /*
                 *      Close the process.
                 */
                if (process != null) {
                    process.destroy();
                }
            }
            }
        }
        catch (Exception e) {
            log.printStackTrace(this, 3, e);
            throw new JarFileHandlerFailedException(e.getMessage());
        }
        finally {
            /*
             *      Release the runtime.
             */
            if (runtime != null) {
            // runtime is set to null after one call, so a second extract on the same handler fails
            // with a NullPointerException that is reported as JarFileHandlerFailedException.
            runtime.gc();
            runtime = null;
            }
        }
    }

    /**
     *      Check for list of executables.
     *
     *  @param      jarEntryName Path of list of executables.
     *  @return     Flag - true if the filename is contained in list.
     */
    private boolean isExecutable(String jarEntryName) {
        boolean executable = false;
        String nameOfEntry = getFileName(jarEntryName);
        // It can only be executable if it's on the first level.
        if (jarEntryName.indexOf("/") == jarEntryName.lastIndexOf("/")) {
            for (int i=0; i<EXECUTABLES.length; i++) {
                if (nameOfEntry.equals(EXECUTABLES[i])) {
                    executable = true;
                    break;
                }
            }
        }
        return executable;
    }

    /**
     *      Check for list of non-privilaged readbles.
     *
     *  @param      jarEntryName Path of list of readbles.
     *  @return     Flag - true if the filename is contained in list.
     */
    private boolean isNonprivReadable(String jarEntryName) {
        boolean nonprivReadable = false;
        String nameOfEntry = getFileName(jarEntryName);
        for (int i=0; i<NONPRIV_READABLES.length; i++) {
            if (nameOfEntry.equals(NONPRIV_READABLES[i])) {
                nonprivReadable = true;
                break;
            }
        }
        return nonprivReadable;
    }

    /**
     *      Checks whether a jar entry is content rather than metadata
     *      (manifest or file attribute entries).
     *
     *  @param      jarEntryName Name of the jar entry.
     *  @return     Flag - true if the entry does not start with any of the
     *              metadata prefixes.
     */
    private boolean isContent(String jarEntryName) {
        boolean isContent = true;
        for (int i=0; i<NOT_CONTENT.length; i++) {
            if (jarEntryName.indexOf(NOT_CONTENT[i]) == 0) {
                isContent = false;
                break;
            }
        }
        return isContent;
    }

    /**
     *      Sets the permissions on a file to executable via the chmod 
     *      utility.
     *
     *      @param      fileName The name to set executable.
     */
    private void setExecutable(String fileName) {
        /*
         *      chmod a+x,ug+r <file>.
         */
        Process p = null;
        InputStream in = null;
        InputStream err = null;
        try {
            // The command is a single string tokenized by Runtime.exec, so a file name containing
            // spaces would be split into several arguments.
            p = runtime.exec("/usr/bin/chmod a+x,ug+r " + fileName);
            p.waitFor();
            in = p.getInputStream();
            err = p.getErrorStream();
            if (in != null)
                in.close();
            if (err != null)
                err.close();
        }
        catch (InterruptedException ie) {
            log.println(this, 3, "chmod of " + fileName + " interrupted.");
            return;
        }
        catch (IOException ioe) {
            log.println(this, 3, "Unable to chmod " + fileName);
            return;
        }
        finally {
            /*
             *      Close the process.
             */
            if (p != null) {
                p.destroy();
            }
        }
    }

    /**
     *      Sets the permissions on a file to readable via the chmod 
     *      utility.
     *
     *      @param      fileName The name to set readable.
     */
    private void setReadable(String fileName) {
        Process p = null;
        InputStream in = null;
        InputStream err = null;
        try {
            p = runtime.exec("/usr/bin/chmod a+r " + fileName);
            p.waitFor();
            in = p.getInputStream();
            err = p.getErrorStream();
            if (in != null)
                in.close();
            if (err != null)
                err.close();
        }
        catch (InterruptedException ie) {
            log.println(this, 3, "chmod of " + fileName + " interrupted.");
            return;
        }
        catch (IOException ioe) {
            log.println(this, 3, "Unable to chmod " + fileName);
            return;
        }
        finally {
            /*
             *      Close the process.
             */
            if (p != null) {
                p.destroy();
            }
        }
    }

    /**
     *      Extracts the last component of a path.
     *
     *  @param      fullName A full path name (no need for slashes).
     *  @return     The part of the path after the last slash. 
     */
    private String getFileName(String fullName) {
        return fullName.substring(fullName.lastIndexOf("/") + 1);
    }

    /**
     *      Checks whether a file lies inside the given directory.
     *
     *  @param      dirName The directory the file has to stay in.
     *  @param      file The file to check.
     *  @return     Flag - true if the file is inside the directory.
     */
    private boolean isWithinDir(String dirName, File file) throws IOException {
        // Canonical paths resolve ".." and symbolic links, so "/a/b/../../c" is compared as "/c".
        String base = new File(dirName + "/").getCanonicalPath();
        String path = file.getCanonicalPath();
        if (path.equals(base))
            return true;
        // The trailing separator keeps a sibling such as "/tmp/dirX" from matching the base
        // "/tmp/dir".
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.startsWith(prefix);
    }

    /**
     *      Makes directories, one by one, if they don't exist - only
     *      ones that make everyone in the group executable and readable
     *      are created.
     *
     *  @param      dirToMake The path to create.
     */
    private void mkUsableDirs(File dirToMake) {
        File dirToCheck = new File(dirToMake.getPath());
        Vector dirStack = new Vector();
        // Missing ancestors are collected from the deepest upward, then created from the outermost
        // down so each gets chmod a+x,ug+r before its child is made.
        while(!dirToCheck.exists()) {
            dirStack.add(dirToCheck);
            dirToCheck = dirToCheck.getParentFile(); 
        }
        for (int i = dirStack.size()-1; i >= 0; i--) {
            File thisDirToMake = (File)dirStack.elementAt(i);
            thisDirToMake.mkdir();
            setExecutable(thisDirToMake.getPath());
        }
    }
}
