/*
 * Declares the contract of a patch session. It has steps that initialize a database, build an
 * abbreviated host, analyze the host, assess needed patches, and download and install patches. It
 * also has getters for the host and patch lists, declared to throw NoResultException, and
 * expression evaluation over patch lists. There are add and remove pairs for eight listener types,
 * plus forward and backward stepping through interactive detectors.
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

public interface PatchPro {

	public void initializeDatabase();

	public void generateAbbreviatedHost();

	public void analyzeHost();

	public void assessNeededPatches();

	/**
	 * Takes the patch list and the File explicitly. The no-argument overload below takes neither,
	 * so its inputs come from state the implementation holds.
	 */
	public void downloadPatches(PatchList pl, File f);

	public void downloadPatches();

	public void installPatches(PatchList pl, File f);

	public void installPatches();

	public void setInteractive(boolean interactive);

	public boolean isInteractive();

	public Collection getPatchProExceptions();

	public Properties getSessionProperties();

	public Throwable getPatchProFailure();

	public PatchAccumulator getPatchAccumulator() throws NoResultException;

	/**
	 * Narrows by a patch-list expression string but, unlike evaluatePatchListExpression and
	 * getExitCode, does not declare ParseError.
	 */
	public PatchAccumulator getPatchAccumulator(String patchListExpr) throws NoResultException;

	public PatchList getNeededPatches() throws NoResultException;

	public PatchList getUnavailablePatches() throws NoResultException;

	public PatchList getUninstalledPatches() throws NoResultException;

	public void setHost(ReadOnlyHost host);

	public ReadOnlyHost getAbbreviatedHost() throws NoResultException;

	public ReadOnlyHost getHost() throws NoResultException;

	public Enumeration evaluatePatchListExpression(String expr)
			throws NoResultException, ParseError;

	public int getExitCode(String patchListExpr) throws NoResultException,
			ParseError;

	/**
	 * Registration is overloaded per listener type and chosen by the argument's compile-time type.
	 * An object implementing two of these interfaces needs a cast to pick one.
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
	 * Next and prior declare NoMoreDetectorsException, so callers can test
	 * hasNextInteractiveDetector or hasPriorInteractiveDetector first.
	 */
	public InteractionSet nextInteractiveDetector() throws NoMoreDetectorsException, DetectorFailedException;
    public InteractionSet priorInteractiveDetector() throws NoMoreDetectorsException, DetectorFailedException;
	public void setInteractionSet(InteractionSet interactionSet) throws DetectorFailedException;
    
	public boolean hasNextInteractiveDetector();
	public boolean hasPriorInteractiveDetector();
	public void finishedInteractiveDetectors();

	/**
	 * Although it has no modifier, this method is implicitly public and abstract, like the other
	 * interface methods.
	 */
	Patch getPatch(PatchID id) throws NoSuchPatchException; 
}
