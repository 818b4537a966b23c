/*
 * Declares the operations that user interfaces and other consumers call on the patch engine:
 * preparing the database and host data, analysing the host, assessing, downloading and installing
 * patches, and undoing a session. Results are read back through getters that declare
 * NoResultException, and progress is observed through listener registration for each listener
 * type. Interactive detectors are stepped through with paired next/prior calls and matching
 * has-next/has-prior checks.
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
 * PatchPro model API interface.  This class defines an interface to user
 * interfaces and other consumers of the PatchPro engine.
 *
 */
public interface PatchPro {

    public void initializeDatabase();

    public void generateAbbreviatedHost();

    public void getUndoSessionInfo();

    public void analyzeHost();

    public void assessNeededPatches();

    /**
     * Downloads the given list into the given directory; the no-argument overload below names
     * neither, so its choice of patches and location is left to the implementation.
     */
    public void downloadPatches(PatchList patches, File directory);

    /**
     * Reports through its two checked exceptions rather than a return value: one when an undo is
     * refused, one when there is nothing to undo; a normal return means neither was thrown.
     */
    public void mayUndo() throws UndoNotPermittedException, NoUndoElementsException;

    public void undoLastSession();

    public void downloadPatches();

    public void installPatches(PatchList patches, File sourceDir);

    public void installPatches();


    public void setInteractive(boolean value);

    public boolean isInteractive();


    public Collection getPatchProExceptions();

    public Properties getSessionProperties();

    public Throwable getPatchProFailure();

    /**
     * Like the other result getters here, signals through NoResultException when no result is
     * available to return.
     */
    public PatchAccumulator getPatchAccumulator() throws NoResultException;

    // accumulator for the given name
    public PatchAccumulator getPatchAccumulator(String name) throws NoResultException;

    public PatchList getNeededPatches() throws NoResultException;

    public PatchList getUnavailablePatches() throws NoResultException;

    public PatchList getUninstalledPatches() throws NoResultException;

    public void setHost(ReadOnlyHost host);

    public ReadOnlyHost getAbbreviatedHost()
            throws NoResultException;

    public ReadOnlyHost getHost()
            throws NoResultException;

    /**
     * Both expression methods can fail with ParseError on expression text that does not parse, as
     * well as with NoResultException.
     */
    public Enumeration evaluatePatchListExpression(String expression)
            throws NoResultException, ParseError;

    public int getExitCode(String expression)
            throws NoResultException, ParseError;

    /**
     * Each listener type has its own add and remove overload, so the argument's static type picks
     * which overload is called.
     */
    public void addListener(PatchProListener listener);

    public void addListener(DownloadDetectorsListener listener);

    public void addListener(DownloadPatchDBListener listener);

    public void addListener(BaseDataDetectorListener listener);

    public void addListener(RealizationDetectorListener listener);

    public void addListener(SequencerListener listener);

    public void addListener(DownloadPatchListener listener);

    public void addListener(InstallPatchListener listener);

    public void removeListener(PatchProListener listener);

    public void removeListener(DownloadDetectorsListener listener);

    public void removeListener(DownloadPatchDBListener listener);

    public void removeListener(BaseDataDetectorListener listener);

    public void removeListener(RealizationDetectorListener listener);

    public void removeListener(SequencerListener listener);

    public void removeListener(DownloadPatchListener listener);

    public void removeListener(InstallPatchListener listener);

    //interactive detector methods

    public void initializeInteractiveDetectors();

    public InteractionSet nextInteractiveDetector() throws NoMoreDetectorsException, DetectorFailedException;

    public InteractionSet priorInteractiveDetector() throws NoMoreDetectorsException, DetectorFailedException;

    public void setInteractionSet(InteractionSet set) throws DetectorFailedException;

    /**
     * Lets a caller test before stepping with nextInteractiveDetector, which otherwise signals the
     * end with NoMoreDetectorsException.
     */
    public boolean hasNextInteractiveDetector();

    public boolean hasPriorInteractiveDetector();

    public void finishedInteractiveDetectors();

    //additional APIs
    public Patch getPatch(PatchID id)
            throws NoSuchPatchException;
}
