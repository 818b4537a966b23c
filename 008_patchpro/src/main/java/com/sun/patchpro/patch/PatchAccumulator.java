package com.sun.patchpro.patch;

import com.sun.patchpro.database.PatchDB;
import com.sun.patchpro.interpreter.HostSpecificInterpreter;

import java.util.Locale;

/**
 * Builds the install list for one root patch together with its required patches.
 */
public class PatchAccumulator 
{
    HostSpecificInterpreter interpreter;
    PatchDB db;
    // list of installed patches
    PatchListImpl existingPatches;
    PatchListImpl resultingPatchList;
    PatchSequencer sequencer;
    Locale locale;

    /**
     * The instantiation of the patch accumulator depends on 
     * the parameters listed below.
     * @param interpreter - (model level dependent) 
     * @param db - the Recipe database 
     * @param existing - the existing patches on the host
     * @param locale - the Locale for the session
     */
    public PatchAccumulator(HostSpecificInterpreter interpreter, PatchDB db, PatchListImpl existing, Locale locale)
    {
	this.interpreter = interpreter;
	this.db = db;
	existingPatches = existing;
	this.locale = locale;
	sequencer = new PatchSequencer(interpreter, db, locale);
	// The result list lives on the accumulator, so repeated getPatchClosure calls add to the same
	// list.
	resultingPatchList = new PatchListImpl();
    }

    /**
     * Returns a list of patches for a given patch installing 
     * its required patches
     * @param rootpatch - the patch for which the list is requested
     */
    public PatchList getPatchClosure(PatchID rootpatch) throws NoSuchPatchException
    {
        Patch p;
	// add the required patch to the result patch list
	p = db.getLatestPatch(rootpatch);
        // Flagged required so the sequencer treats the root as mandatory.
        IPatch ip = new IPatch(p, IPatch.IS_REQUIRED);
	resultingPatchList.addIPatch(ip);
	
	// let the sequencer build the resulting patch list
	resultingPatchList= sequencer.getPatchList(resultingPatchList, existingPatches);
	return resultingPatchList;
    }
    

}
