/*
 * Keeps a history of patch installs and backouts as text files in the directory named by
 * patchpro.keep.history.directory, through one shared instance. Writes happen only when
 * patchpro.keep.history is "true": each install session appends to a new "a.<millis>" file, and
 * backouts go to a "b." file with the newest install file's suffix. Reads parse the newest "a."
 * and "b." files into AuditRecord objects, cached per file, and leave out installs whose patch ID
 * is in the newest backout file. After a backout, if bHasAllA returns true, both files get a "u"
 * prefix so prefix lookups skip them.
 */
package com.sun.patchpro.util;

import com.sun.patchpro.database.AuditRecord;
import com.sun.patchpro.database.AuditRecordParsingException;
import com.sun.patchpro.database.DspFirmwareImageAuditRecord;
import com.sun.patchpro.database.FirmwareImageAuditRecord;
import com.sun.patchpro.host.Host;
import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.patch.NoSuchPatchException;
import com.sun.patchpro.patch.Patch;
import com.sun.patchpro.patch.PatchID;
import com.sun.patchpro.patch.PatchList;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public final class AuditManager {
   private PatchProProperties properties;

   /**
    * The cached files record which file each record vector was last read from, and a null cached
    * value forces the next read to reparse. The current files are where writes go while a session
    * is open.
    */
   private File cachedLastInstallAuditFile, cachedLastBackoutAuditFile, currentInstallAuditFile, currentBackoutAuditFile;
   private boolean testMode, keepAudit;
   /**
    * True means no session is open, so the next write picks a new file; both start true so the
    * first write in a run does so.
    */
   private boolean installSessionCompleted, backoutSessionCompleted;

   /**
    * Cleared and refilled in place on each reread, and the same object is handed back to callers.
    */
   private Vector lastInstallSessionRecords, lastBackoutSessionRecords;

   private static AuditManager thisAuditManager;

   private AuditManager(){
      super();

      cachedLastInstallAuditFile = cachedLastBackoutAuditFile = null;
      currentInstallAuditFile = currentBackoutAuditFile = null;
      lastInstallSessionRecords = new Vector(0);
      lastBackoutSessionRecords = new Vector(0);

      properties = PatchProProperties.getInstance();
      // Only the exact string "true" turns either flag on; any other value or a missing property
      // leaves it off.
      testMode = (properties.getProperty("history.test", "false").compareTo("true") == 0) ? true : false;
      keepAudit = (properties.getProperty("patchpro.keep.history", "false").compareTo("true") == 0) ? true : false;
      installSessionCompleted = true;
      backoutSessionCompleted = true;
   }

   public static AuditManager getInstance(){
      if(thisAuditManager == null){
         thisAuditManager = new AuditManager();
      }

      return thisAuditManager;
   }

   /**
    * Wraps the patch and host in an AuditRecord; does nothing when history keeping is off.
    */
   public synchronized void installConfirm(Patch patch, Host host) throws AuditTransactionException {
      if(keepAudit){
         AuditRecord record = new AuditRecord(host, patch);
         installConfirm(record);
      }
   }

   public synchronized void installConfirm(AuditRecord record) throws AuditTransactionException {
      if(keepAudit){
         // Within an open install session this returns the same file on every call, so all
         // installs of the session land in one "a." file.
         File installAuditFile = getCurrentInstallAuditFile();

         // if no audit file to use, throw an exception
         if(installAuditFile == null){
            // Reached when patchpro.keep.history.directory is not set.
            throw new AuditTransactionException("Cannot find an appropriate install audit file.", null, AuditTransactionException.CANNOT_FIND_AUDIT_FILE);
         }

         record.recordInstall(installAuditFile, "");
      }
   }

   public synchronized void removeConfirm(Patch patch, Host host) throws AuditTransactionException {
      if(keepAudit){
         AuditRecord record = new AuditRecord(host, patch);
         removeConfirm(record);
      }
   }

   public synchronized void removeConfirm(AuditRecord record) throws AuditTransactionException {
      if(keepAudit){
         File backoutAuditFile = getCurrentBackoutAuditFile();

         // if no audit file to use, throw an exception
         if(backoutAuditFile == null){
            throw new AuditTransactionException("Cannot find an appropriate backout audit file.", null, AuditTransactionException.CANNOT_FIND_AUDIT_FILE);
         }

         record.recordBackout(backoutAuditFile);
         // Clearing the cache makes bHasAllA reread the install file, which also sets
         // cachedLastInstallAuditFile again so postprocessBackout has a file to rename.
         cachedLastInstallAuditFile = null;

         postprocessBackout();
      }
   }

   /**
    * When bHasAllA holds, renames the cached pair, for example dir/a.200 to dir/ua.200 and
    * dir/b.200 to dir/ub.200, and marks the backout session complete so the next backout picks its
    * file anew.
    */
   private void postprocessBackout(){
      if(bHasAllA()){
         if(cachedLastInstallAuditFile != null){
            cachedLastInstallAuditFile.renameTo(getReprefixedFile("ua", cachedLastInstallAuditFile));
         }

         if(cachedLastBackoutAuditFile != null){
            cachedLastBackoutAuditFile.renameTo(getReprefixedFile("ub", cachedLastBackoutAuditFile));
         }

         backoutSessionCompleted = true;
      }
   }

   /**
    * Replaces only the first character of the name, keeping the parent directory: prefix "b" turns
    * dir/a.200 into dir/b.200, and "ua" turns it into dir/ua.200.
    */
   private File getReprefixedFile(String prefixWithA, File file){
      String filename = file.getName();
      String path = file.getParentFile().getPath();

      filename = prefixWithA + filename.substring(1);

      return new File(path + File.separator + filename);
   }

   /**
    * Returns false at the first record of the last install session whose patch ID is not a key in
    * a freshly reread backout table, and true otherwise, including when that session is empty.
    */
   private boolean bHasAllA(){
      Hashtable lastBackout = getLastBackoutSessionHashtable();
      AuditRecord lastInstalls[] = getLastInstallSession();

      for(int i=0; i < lastInstalls.length; i++){
         if(lastBackout.get(lastInstalls[i].getPatch().getPatchID().getPatchID()) == null){
            return false;
         }
      }

      return true;
   }

   public synchronized void startInstallSession(){
   }

   /**
    * Lets the next installConfirm open a new "a." file and lets the cached install records be
    * reread once the newest file's path changes.
    */
   public synchronized void endInstallSession(){
      installSessionCompleted = true;
   }

   public synchronized void startBackoutSession(){
   }

   /**
    * Marks the session done before postprocessBackout, which sets the same flag when it renames
    * the files.
    */
   public synchronized void endBackoutSession(){
      backoutSessionCompleted = true;

      postprocessBackout();
   }

   public void setDeferredPatches(PatchList pl){
   }

   /**
    * Copies the cached install records, in file order, into a new array; a missing or unreadable
    * file gives an empty array.
    */
   public AuditRecord[] getLastCommittedUndoSession(){
      Vector installs = getLastInstallSessionRecords();

      if(installs == null){
         return (new AuditRecord[0]);
      }

      Object oArray[] = installs.toArray();
      AuditRecord array[] = new AuditRecord[oArray.length];

      for(int i=0; i < oArray.length; i++){
         array[i] = (AuditRecord) oArray[i];
      }

      return array;
   }

   /**
    * Same records in reverse file order: r1, r2, r3 read in that order come back as r3, r2, r1.
    */
   public AuditRecord[] getLastInstallSession(){
      AuditRecord lastCommitted[] = getLastCommittedUndoSession();
      AuditRecord reverse[] = new AuditRecord[lastCommitted.length];

      for(int i=0, j= lastCommitted.length - 1; j >= 0; i++, j--){
         reverse[i] = lastCommitted[j];
      }

      return reverse;
   }

   public AuditRecord[] getCurrentUndoSession(){
      return null;
   }

   public AuditRecord[] getLastBackoutSession(){
      return getLastBackoutSession(false);
   }

   public AuditRecord[] getLastBackoutSession(boolean bForce){
      Vector backouts = getLastBackoutSessionRecords(bForce);

      if(backouts == null){
         return (new AuditRecord[0]);
      }

      Object oArray[] = backouts.toArray();
      AuditRecord array[] = new AuditRecord[oArray.length];

      for(int i=0; i < oArray.length; i++){
         array[i] = (AuditRecord) oArray[i];
      }

      return array;
   }

   public long getLastInstallSessionTimestamp(){
      return (long)0;
   }

   public AuditRecord[] getLatestDeferredPatches(){
      return null;
   }

   /**
    * Linear search of the cached install records by patch ID string, returning the first match;
    * throws NoSuchPatchException when none matches, including when no install file can be read.
    */
   public AuditRecord getInstalledPatchAuditRecord(PatchID pid) throws NoSuchPatchException {
      String key = pid.getPatchID();

      Vector last = getLastInstallSessionRecords();
      AuditRecord rec = null;

      if(last != null){
         for(int i = 0; i < last.size(); i++){
            rec = (AuditRecord) last.elementAt(i);

            if(key.compareTo(rec.getPatch().getPatchID().getPatchID()) == 0){
               return rec;
            }
         }
      }

      throw new NoSuchPatchException("Cannot find patch: " + key);
   }

   /**
    * Maps each patch ID string in the newest backout file to its record, always rereading the
    * file; a later record with the same ID replaces an earlier one.
    */
   private Hashtable getLastBackoutSessionHashtable(){
      Hashtable backouts = new Hashtable();
      AuditRecord lastBackoutSession[] = getLastBackoutSession(true);

      for(int i=0; i < lastBackoutSession.length; i++){
         backouts.put(lastBackoutSession[i].getPatch().getPatchID().getPatchID(), lastBackoutSession[i]);
      }

      return backouts;
   }

   /**
    * The cached vector is reused until the newest "a." file changes path and the install session
    * has completed, or until a backout is recorded. While a session is open, reads keep returning
    * the previous file's records.
    * Returns null when there is no file or it cannot be read, and callers treat null as an empty
    * session.
    */
   private synchronized Vector getLastInstallSessionRecords(){
      // get last install file
      boolean recalculate = false;
      File currentLastInstallAuditFile = getLastInstallAuditFile();
      AuditRecord lastRecord = null;

      if(currentLastInstallAuditFile == null || cachedLastInstallAuditFile == null){
         recalculate = true;
      } else {
         if((cachedLastInstallAuditFile.getPath().compareTo(currentLastInstallAuditFile.getPath()) != 0) && installSessionCompleted){
            recalculate = true;
         }
      }

      if(recalculate){
         // re-calculate the vector
         if(lastInstallSessionRecords == null){
            lastInstallSessionRecords = new Vector();
         } else {
            lastInstallSessionRecords.clear();
         }

         if(currentLastInstallAuditFile == null){
            return null;
         }

         FileInputStream fis = null;

         try {
            fis = new FileInputStream(currentLastInstallAuditFile.getPath());
         } catch(FileNotFoundException e){
            return null;
         }

         BufferedReader buffreader = null;

         try {
            buffreader = new BufferedReader(new InputStreamReader(fis));
            String line = null;

            // Read before the loop so patches already backed out in the newest "b." file are left
            // out of the install list.
            Hashtable backouts = getLastBackoutSessionHashtable();

            while((line = buffreader.readLine()) != null){
               if(line.startsWith("#")){
                  continue;
               }

               lastRecord = parseAuditRecord(line);

               // Lines that fail to parse or have an unknown type are skipped rather than ending
               // the read.
               if(lastRecord == null || backouts.get(lastRecord.getPatch().getPatchID().getPatchID()) != null){
                  continue;
               }

               lastInstallSessionRecords.addElement(lastRecord);
            }
         } catch(IOException e){
            // read errors are ignored
            return null;
         } finally {
            try {
               fis.close();
            } catch(IOException e){
               // ignore close errors
            }
         }

         // Cached only after a full read, so a failed read is retried on the next call.
         cachedLastInstallAuditFile = currentLastInstallAuditFile;
      }

      return lastInstallSessionRecords;
   }

   /**
    * Same caching rule as getLastInstallSessionRecords, keyed on the newest "b." file and
    * backoutSessionCompleted, with bForce to always reread; returns null when no file exists or it
    * cannot be read. No records are filtered out here.
    */
   private synchronized Vector getLastBackoutSessionRecords(boolean bForce){
      // get last backout file
      boolean recalculate = false;
      File currentLastBackoutAuditFile = getLastBackoutAuditFile();
      AuditRecord lastRecord = null;

      if(bForce){
         recalculate = true;
      } else if(currentLastBackoutAuditFile == null || cachedLastBackoutAuditFile == null){
         recalculate = true;
      } else {
         if((cachedLastBackoutAuditFile.getPath().compareTo(currentLastBackoutAuditFile.getPath()) != 0) && backoutSessionCompleted){
            recalculate = true;
         }
      }

      if(recalculate){
         // re-calculate the vector
         if(lastBackoutSessionRecords == null){
            lastBackoutSessionRecords = new Vector();
         } else {
            lastBackoutSessionRecords.clear();
         }

         if(currentLastBackoutAuditFile == null){
            return null;
         }

         FileInputStream fis = null;

         try {
            fis = new FileInputStream(currentLastBackoutAuditFile.getPath());
         } catch(FileNotFoundException e){
            return null;
         }

         BufferedReader buffreader = null;

         try {
            buffreader = new BufferedReader(new InputStreamReader(fis));
            String line = null;

            while((line = buffreader.readLine()) != null){
               if(line.startsWith("#")){
                  continue;
               }

               lastRecord = parseAuditRecord(line);

               if(lastRecord == null){
                  continue;
               }

               lastBackoutSessionRecords.addElement(lastRecord);
            }
         } catch(IOException e){
            // read errors are ignored
            return null;
         } finally {
            try {
               fis.close();
            } catch(IOException e){
               // ignore close errors
            }
         }

         cachedLastBackoutAuditFile = currentLastBackoutAuditFile;
      }

      return lastBackoutSessionRecords;
   }

   /**
    * Reuses the newest "b." file if it pairs with the newest install file. Otherwise it derives
    * the name from the newest install file, so backout records pair with that install session,
    * and returns null when no install file exists.
    */
   private File getCurrentBackoutAuditFile(){
      // A new choice is made only when no backout session is open or none has been chosen yet;
      // otherwise the open session keeps its file.
      if(backoutSessionCompleted || currentBackoutAuditFile == null){
         String path = properties.getProperty("patchpro.keep.history.directory");

         if(path == null){
            return null;
         }

         File directoryfile = new File(path);

         if(!directoryfile.exists()){
            directoryfile.mkdirs();
         }

         File lastBackoutFile = getLastBackoutAuditFile();
         File newBackoutFile = getNewBackoutAuditFile();

         // Example: newest install file a.200 and newest backout file b.100 differ, so b.200 is
         // used and a backout session is opened; if the newest backout file is already b.200, it
         // is reused and the session flag is left unchanged.
         if(lastBackoutFile == null || (newBackoutFile != null && lastBackoutFile.getName().compareTo(newBackoutFile.getName()) != 0)){
            // grab the last install audit and reprefix it with a b.
            File lastInstallFile = getLastInstallAuditFile();

            if(lastInstallFile == null){
               return null;
            }

            currentBackoutAuditFile = getReprefixedFile("b", lastInstallFile);
            backoutSessionCompleted = false;
         } else {
            currentBackoutAuditFile = lastBackoutFile;
         }
      }

      return currentBackoutAuditFile;
   }

   private File getNewBackoutAuditFile(){
      File lastInstallFile = getLastInstallAuditFile();

      if(lastInstallFile != null){
         lastInstallFile = getReprefixedFile("b", lastInstallFile);
      }

      return lastInstallFile;
   }

   private File getCurrentInstallAuditFile(){
      // A new name is chosen only when the previous session is done; the directory is created if
      // missing, but the file itself is not created here.
      if(installSessionCompleted || currentInstallAuditFile == null){
         String path = properties.getProperty("patchpro.keep.history.directory");

         if(path == null){
            return null;
         }

         File directoryfile = new File(path);

         if(!directoryfile.exists()){
            directoryfile.mkdirs();
         }

         long now = (new Date()).getTime();

         // Names the file after the current time in milliseconds, e.g. dir/a.1000, and keeps it
         // until endInstallSession.
         currentInstallAuditFile = new File(path + File.separator + "a." + Long.toString(now));

         installSessionCompleted = false;
      }

      return currentInstallAuditFile;
   }

   private File getLastBackoutAuditFile(){
      return getLatestFile("b.", properties.getProperty("patchpro.keep.history.directory"));
   }

   private File getLastInstallAuditFile(){
      return getLatestFile("a.", properties.getProperty("patchpro.keep.history.directory"));
   }

   /**
    * Returns the last name in string order among entries that start with the prefix, as a File
    * under path. Renamed "ua."/"ub." entries do not match, because the prefix must start at
    * position 0. Example: entries a.100, a.200, b.150 and ua.50 with prefix "a." keep a.100 and
    * a.200, and dir/a.200 is returned.
    */
   private File getLatestFile(String prefix, String path){
      if(path == null){
         return null;
      }

      File directory = new File(path);

      if(!directory.exists()){
         return null;
      }

      String list[] = directory.list();

      Arrays.sort(list);

      Vector fileList = new Vector();

      for(int i=0; i < list.length; i++){
         if(list[i].indexOf(prefix) == 0){
            fileList.addElement(list[i]);
         }
      }

      Object oArray[] = fileList.toArray();
      String array[] = new String[oArray.length];

      for(int i=0; i < oArray.length; i++){
         array[i] = path + File.separator + (String) oArray[i];
      }

      Arrays.sort(array);

      if(array.length > 0){
         return new File(array[array.length - 1]);
      }

      return null;
   }

   /**
    * The first "|"-separated field picks the record class, "general", "firmware" or "dsp", and
    * each is given the whole line. An empty line, an unknown type or a parse error gives null. In
    * test mode the line and type are printed to standard output.
    */
   private AuditRecord parseAuditRecord(String src){
      AuditRecord record = null;

      if(testMode){
         System.out.println("AuditManager.parseAuditRecord - " + src);
      }

      StringTokenizer st = new StringTokenizer(src, "|");

      if(st.hasMoreTokens()){
         String recordType = st.nextToken();

         if(testMode){
            System.out.println("parseAuditRecord found record type: " + recordType);
         }

         if(recordType.compareTo("general") == 0){
            try {
               record = new AuditRecord(src);
            } catch(AuditRecordParsingException e){
               return null;
            }
         } else if(recordType.compareTo("firmware") == 0){
            try {
               record = new FirmwareImageAuditRecord(src);
            } catch(AuditRecordParsingException e){
               return null;
            }
         } else if(recordType.compareTo("dsp") == 0){
            try {
               record = new DspFirmwareImageAuditRecord(src);
            } catch(AuditRecordParsingException e){
               return null;
            }
         }
      }

      return record;
   }
}
