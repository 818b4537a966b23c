package com.sun.patchpro.util;

import com.sun.patchpro.log.PatchProLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Unpacks a zip archive in-process with java.util.zip, without running an external command.
 */
public final class SunOSZipFileHandler
{

  PatchProLog log = PatchProLog.getInstance();
  
  public SunOSZipFileHandler() 
  {
  }
   
  public void  extract(String sourceDir, 
                       String targetDir,
                       String zipName)
    throws ZipFileHandlerFailedException
  {

   // Check if source file exists.

    File sourceFileName = new File(sourceDir +  "/" + zipName);


    if (!sourceFileName.exists()) 
    {
      throw new ZipFileHandlerFailedException(
          "The specified zip file does not exist.");
    }



   // Make target directory if it doesn't exist
   File targetFileName = new File( targetDir );

   if ( !targetFileName.exists() )
   {
      // mkdir creates only the last path level. Missing parents surface later as an IOException
      // when files are written.
      targetFileName.mkdir();
   }



   log.println(this, 7,
               "Unzipping: " + sourceDir + "/" + zipName);

    // Read .zip file
    byte[] buffer = new byte[8192];
    
    ZipFile zf = null;

    try
    {
       zf = new ZipFile(sourceDir + "/" + zipName);
    }
    catch (FileNotFoundException fnfe)
    {
       log.printStackTrace(this, 3, fnfe);
       throw new ZipFileHandlerFailedException(
           "The specified zip file does not exist.");
    }
    catch (IOException ioe)
    {
       log.printStackTrace(this, 3, ioe);
       throw new ZipFileHandlerFailedException("The zip process terminated with an error");
    }


    Enumeration entries = zf.entries();
    ZipEntry  entry = null;

    try
    {
       // Canonical path with a trailing separator, so a sibling such as "/tmp/out2" does not pass
       // the prefix check for "/tmp/out".
       String targetPath = targetFileName.getCanonicalPath();

       if ( !targetPath.endsWith( File.separator ) )
       {
          targetPath = targetPath + File.separator;
       }

       // While there are entries, handle directories and files
       while ( entries.hasMoreElements() ) 
       {
          entry = (ZipEntry)entries.nextElement();

          // If an entry is a directory, do nothing.
          // Directory will be created when a plain-file is created.
          // Create all files within the directory if necessary
          if ( !entry.isDirectory() ) 
          {
             // Create file with full path to it.
             String fullPathFilename = targetDir + "/" + entry.getName();

             log.println(this, 7,
                         "Creating " + fullPathFilename + "...");

             File newFile = new File( fullPathFilename );

             // An entry that resolves outside the target, such as "../x", stops the whole
             // extraction. Files already written stay on disk.
             if ( !newFile.getCanonicalPath().startsWith( targetPath ) )
             {
                log.println(this, 3,
                            "Zip entry outside of target directory: " +
                            entry.getName());
                throw new ZipFileHandlerFailedException("The zip process terminated with an error");
             }

             File parentFile = newFile.getParentFile();

             if ( (parentFile != null) && !parentFile.exists() )
             {
                parentFile.mkdirs();
             }

             if ( !newFile.exists() )
             {
                newFile.createNewFile();
             }

             // Create FileOutputStream to write data to file from its zip entry.
             FileOutputStream o = new FileOutputStream( fullPathFilename );
             InputStream is     = zf.getInputStream( entry );
             int n;

             // Write bytes to file until we reach the end of the stream (-1).
             while (   (n = is.read(buffer, 0, buffer.length))
                    != -1)
             {
                // read may return fewer bytes than the buffer holds, so only n bytes are written.
                o.write(buffer, 0, n);
             }

             // Close output stream and drop the stream references.
             o.close();
             is = null;
             o = null;
          }
       }
    }
    catch (IOException ioe)
    {
       log.printStackTrace(this, 3, ioe); 
       throw new ZipFileHandlerFailedException("The zip process terminated with an error");
    }
    finally
    {
       try
       {
          // Runs on both success and failure. A failed close is only logged.
          zf.close();
       }
       catch (IOException cioe)
       {
          log.printStackTrace(this, 3, cioe);
       }
    }


  }

}
