package com.sun.patchpro.log;

/**
 * Destination that PatchProLog writes its messages to.
 *@see PatchProLog
 */
public interface Log {

   /**
    * from is the caller; levels in use include 3 for errors and 7 for detail.
    */
   public void print(Object from, int level, String message);
}
