/*
 * Declares the operations a patch session offers: preparing host and database data, working out
 * needed patches, downloading and installing them, and reading the results back. Most result
 * getters declare NoResultException, and the two expression methods also declare ParseError, so
 * callers must handle both. Listeners are added and removed per event type. Interactive detectors
 * are walked forward and back through a cursor-style set of methods.
 */
package com.sun.patchpro.model;

import com.sun.patchpro.analysis.DetectorFailedException;
import com.sun.patchpro.analysis.NoMoreDetectorsException;
import com.sun.patchpro.host.ReadOnlyHost;
import com.sun.patchpro.interpreter.ParseError;
import com.sun.patchpro.patch.NoSuchPatchException;
import com.sun.patchpro.patch.Patch;
import com.sun.patchpro.patch.PatchAccumulator;
import com.sun.patchpro.patch.PatchID;
import com.sun.patchpro.patch.PatchList;
import com.sun.patchpro.util.InteractionSet;
import com.sun.patchpro.util.NoResultException;

import java.io.File;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Properties;

/**
 * PatchPro defines the externally visible actions that can be performed on a
 * patch list. Patches can be downloaded or installed. The patch list is built
 * by evaluating a patch-list expression, e.g., A & (B^C) - D.
 * 
 *  
 */
public interface PatchPro {

    public void initializeDatabase();

    public void generateAbbreviatedHost();

    public void analyzeHost();

    public void assessNeededPatches();

    /**
     * The overload with a patch list and directory takes both from the caller; the no-argument
     * form below receives neither.
     */
    public void downloadPatches(PatchList patches, File directory);

    public void downloadPatches();

    public void installPatches(PatchList patches, File directory);

    public void installPatches();

    public void setInteractive(boolean isInteractive);

    public boolean isInteractive();

    public Collection getPatchProExceptions();

    public Properties getSessionProperties();

    public Throwable getPatchProFailure();

    public PatchAccumulator getPatchAccumulator() throws NoResultException;

    public PatchList getNeededPatches() throws NoResultException;

    public PatchList getUnavailablePatches() throws NoResultException;

    public PatchList getUninstalledPatches() throws NoResultException;

    public void setHost(ReadOnlyHost host);

    public ReadOnlyHost getAbbreviatedHost() throws NoResultException;

    public ReadOnlyHost getHost() throws NoResultException;

    /**
     * Takes the raw expression text, so malformed input surfaces as ParseError rather than as an
     * empty result.
     */
    public Enumeration evaluatePatchListExpression(String patchList) throws NoResultException, ParseError;

    /**
     * Accepts the same expression string and declares the same two exceptions as
     * evaluatePatchListExpression.
     */
    public int getExitCode(String patchList) throws NoResultException, ParseError;

    /**
     * Each listener type has its own add overload with a matching remove overload below; Java
     * picks the overload from the argument's static type at compile time.
     */
    public void addListener(PatchProListener l);

    public void addListener(DownloadDetectorsListener l);

    public void addListener(DownloadPatchDBListener l);

    public void addListener(BaseDataDetectorListener l);

    public void addListener(RealizationDetectorListener l);

    public void addListener(SequencerListener l);

    public void addListener(DownloadPatchListener l);

    public void addListener(InstallPatchListener l);

    public void removeListener(PatchProListener l);

    public void removeListener(DownloadDetectorsListener l);

    public void removeListener(DownloadPatchDBListener l);

    public void removeListener(BaseDataDetectorListener l);

    public void removeListener(RealizationDetectorListener l);

    public void removeListener(SequencerListener l);

    public void removeListener(DownloadPatchListener l);

    public void removeListener(InstallPatchListener l);

    public void initializeInteractiveDetectors();

    /**
     * Use hasNextInteractiveDetector or hasPriorInteractiveDetector first to avoid
     * NoMoreDetectorsException when stepping past either end.
     */
    public InteractionSet nextInteractiveDetector() throws NoMoreDetectorsException, 
        DetectorFailedException;

    public InteractionSet priorInteractiveDetector() throws NoMoreDetectorsException,
        DetectorFailedException;

    /**
     * Declares DetectorFailedException, as stepping to the next or prior detector does.
     */
    public void setInteractionSet(InteractionSet set) throws DetectorFailedException;

    public boolean hasNextInteractiveDetector();

    public boolean hasPriorInteractiveDetector();
    
    public void finishedInteractiveDetectors();

    /**
     * Fails with NoSuchPatchException instead of returning null when the ID is unknown.
     */
    public Patch getPatch(PatchID patchId) throws NoSuchPatchException;
}
