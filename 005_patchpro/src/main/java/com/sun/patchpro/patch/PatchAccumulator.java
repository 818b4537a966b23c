/*
 * Collects patches into a result list that a PatchSequencer rebuilds against the patches already
 * applied to a host. Either constructor gathers the interpreter, patch database and existing
 * patches, then creates the sequencer and an empty result list. getPatchClosure adds the latest
 * version of a requested patch and replaces the result with the sequencer's output.
 */
package com.sun.patchpro.patch;

import com.sun.patchpro.database.PatchDB;
import com.sun.patchpro.host.ReadOnlyHost;
import com.sun.patchpro.host.SessionData;
import com.sun.patchpro.interpreter.HostSpecificInterpreter;

import java.util.Enumeration;
import java.util.Locale;

public class PatchAccumulator {

    SessionData sessionData = null;
    HostSpecificInterpreter interpreter;
    PatchDB db;
    PatchListImpl existingPatches;
    PatchListImpl resultingPatchList = null;
    PatchSequencer sequencer;
    Locale locale;
    
    public PatchAccumulator(ReadOnlyHost host, Locale locale) {
        // The local list shadows the field, and the field is set only after the loop has filled it
        // from the host's applied patches.
        PatchListImpl existingPatches = new PatchListImpl();
        sessionData = host.getSessionData();
        this.interpreter = sessionData.getInterpreter() ;
        this.db = sessionData.getPatchDB() ;
        this.locale = locale;
        
        for (Enumeration e = host.getAppliedPatches() ; e.hasMoreElements() ;) {
            PatchID appliedPatchID = (PatchID)e.nextElement();
            IPatch appliedPatch = new IPatch(new PatchImpl(appliedPatchID),2002);
            existingPatches.addIPatch(appliedPatch);
        } 

        this.existingPatches = existingPatches;
        
        this.sequencer = new PatchSequencer(interpreter, db, locale);
        
        this.resultingPatchList = new PatchListImpl();
    }
    
    public PatchAccumulator(HostSpecificInterpreter interpreter, PatchDB db, PatchListImpl existingPatches,  Locale locale) {
        this.interpreter = interpreter;
        this.db = db;
        this.existingPatches = existingPatches;
        this.locale = locale;

        this.sequencer = new PatchSequencer(interpreter, db, locale);

        this.resultingPatchList = new PatchListImpl();
        
    }
     
    public PatchList getPatchClosure(PatchID patchID) throws NoSuchPatchException {
        // Add the latest version of the requested patch to the patchlist.
        Patch patch = db.getLatestPatch(patchID);
        IPatch iPatch = new IPatch(patch,2002);
        resultingPatchList.addIPatch(iPatch);
        // The result list lives on across calls, so a later call passes the sequencer the earlier
        // output plus the new patch rather than starting afresh.
        resultingPatchList = sequencer.getPatchList(resultingPatchList, existingPatches);
        return resultingPatchList;
    }

}
