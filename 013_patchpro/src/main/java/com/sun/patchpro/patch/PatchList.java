/*
 * Declares a serializable list of patches reached by index or patch ID, which also holds per-entry
 * error text and a selection flag and can render a summary as XML.
 */
package com.sun.patchpro.patch;

import java.io.Serializable;

public interface PatchList extends Serializable {

	public boolean hasAnyErrors();


    public Patch getPatchAt(int index) throws NoSuchPatchException;
    public IPatch getIPatchAt(int index) throws NoSuchPatchException;
    public Patch getPatchByPatchID(PatchID patchid) throws NoSuchPatchException;

    /**
     * The copy comes back as the concrete PatchListImpl type, not as this interface.
     */
    public PatchListImpl getCopy();

	public boolean hasErrorAt(int index) throws NoSuchPatchException;

	/**
	 * Unlike the other indexed members, this setter declares no NoSuchPatchException.
	 */
	public void setErrorAt(int index, String error);

	public String getErrorAt(int index) throws NoSuchPatchException;

	public void setSelectionStatus(int index, boolean selflag) throws NoSuchPatchException;

	public boolean getSelectionStatus(int index) throws NoSuchPatchException;

	public String toSummaryXML(int indentedness, String patchproRoot, String patchListFile);


        /**
         * Returns the size of this patch list.
         *
         * @return  The number of patches in this list.
         */
	public int size();

    }
