package com.sun.patchpro.host;

import com.sun.patchpro.patch.NoSuchPatchException;
import com.sun.patchpro.patch.PatchID;

/**
 * The queries that both views of a host, ReadOnlyHost and RestrictedHost, answer: whether the
 * host runs an operating system and holds a given package, patch or realization. None of them
 * changes the host.
 */
public interface ReluctantHost {

	/**
	 * True if the host runs the named operating system, e.g. "SunOS".
	 */
	public boolean isOperatingSystem(String operatingSystem);

	/**
	 * True if a package with the same name and version is installed.
	 */
	public boolean hasExactSoftwarePackage(SoftwarePackage softwarePackage);

	/**
	 * True if this exact patch ID is installed.
	 */
	public boolean hasExactPatchID(PatchID patchID);

	/**
	 * True if the patch's base code is installed at this revision or a later one. Throws
	 * NoSuchPatchException when a revision is not a number.
	 */
	public boolean hasPatch(PatchID patchID) throws NoSuchPatchException;

	/**
	 * True if this exact realization is installed; throws UnknownRealizationException when the
	 * host has not tested it.
	 */
	public boolean hasExactRealization(Realization realization) throws UnknownRealizationException;

	/**
	 * True if this realization or a later version of it is installed; throws
	 * UnknownRealizationException when no realization with its basename is known.
	 */
	public boolean hasRealization(Realization realization) throws UnknownRealizationException;
}
