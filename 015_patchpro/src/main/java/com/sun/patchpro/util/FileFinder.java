package com.sun.patchpro.util;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class FileFinder {
    
    /** These represent the file format returned by FileFinder. */
    public static int FORMAT_CLASSNAME = 1;
    public static int FORMAT_PATHNAME = 2;
    
    class FileNameFilter implements FilenameFilter {
        String fname;
        public FileNameFilter(String arg) {
            fname = arg;
        }
        /**
         * Directories are always accepted so the search can descend into them. Files must end with
         * fname, e.g. ".class".
         */
        public boolean accept(File dir, String name) {
            boolean retval = false;
            File child = new File(dir.getAbsolutePath() + File.separator + name);
            if (child.isDirectory()){
                retval = true;
            }
            else {
                retval = name.endsWith(fname);
            }
            return retval;
        }
    }    
    
    /**
     * Kept between calls: a null sourceRoot reuses the previous root, starting from the file
     * system root.
     */
    String rootDirectory = File.separator;

    /**
     * Takes the root directory as the base and searches in all the sub
     * directories for files whose names end with the specified
     * <code>fileSpec</code>.
     *
     * @param sourceRoot a <code>String</code> representing the root of the search.
     * @param fileSpec a <code>String</code> that specifies the match to look for.
     * @param fileFormat an <code>int</code> that can take the values FORMAT_CLASSNAME
     * or FORMAT_PATHNAME depending on how you want the returned file names to look.
     *
     * @return an <code>Enumeration</code> of all the files that match the specification.
     * The files will have names represented in the format indicated by
     * <code>fileFormat</code>.
     */
    public Enumeration findAllMatchingFiles(String sourceRoot, String fileSpec,
            int fileFormat){        
        
        Vector  matchingFiles = new Vector();
        if(sourceRoot != null) {
            rootDirectory = sourceRoot;
        }
        
        File    sourceDirectory = new File(rootDirectory);
        
        generateFileList(sourceDirectory, matchingFiles, new FileNameFilter(fileSpec), fileFormat);
        return matchingFiles.elements();
    }
 
    private void generateFileList(File d, Vector oFiles, FilenameFilter ff, int fileFormat ){
        
        if (d.isDirectory()) {
            File f = null;
            String[] files = d.list(ff);
            // Unreadable directories yield no listing.
            if (files == null) {
                return;
            }
            for(int x=0; x < files.length; x++){
                f = new File(d.getAbsolutePath() + File.separator + files[x]);
                
                if (f.isDirectory()) { // Directory add recurse
                    generateFileList(f, oFiles, ff, fileFormat);
                }       
                else {
                    if (fileFormat == FORMAT_PATHNAME){
                        oFiles.add(f.getAbsolutePath());
                    } else {
                        // Strips the root by the length of its absolute form. With root "/src",
                        // "/src/com/x/A.class" becomes "/com/x/A.class".
                        String temp = f.getAbsolutePath().substring(new File(rootDirectory).getAbsolutePath().length());
                        String val = "";
                        if(temp.endsWith(".class")){
                            // Six is the length of ".class".
                            temp = temp.substring(0,temp.length()-6);
                        }
                        
                        // Empty tokens are skipped, so "/com/x/A" becomes "com.x.A" with no
                        // leading dot, whether or not the root ended with a separator.
                        StringTokenizer tokenizer = new StringTokenizer(temp, File.separator);
                        while(tokenizer.hasMoreTokens()){
                            val = val + tokenizer.nextToken();
                            if (tokenizer.hasMoreTokens()) 
                                val = val + '.';
                        }
                        oFiles.add(val);
                    }
                }
            }

        }   
    }
}
