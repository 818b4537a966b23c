/*
 * Holds an unordered pair of patch IDs and compares patch IDs by their strings.
 */
package com.sun.patchpro.patch;

public class IPair
{
	public PatchID pid1;
	public PatchID pid2;

	public IPair (PatchID pid1, PatchID pid2)
	{
		this.pid1 = pid1;
		this.pid2 = pid2;
	}

	/**
	 * Matches in either order: the pair (A,B) equals (B,A).
	 */
	public boolean isEqual(IPair p)
	{
		String pp1 = pid1.getPatchID();
		String pp2 = pid2.getPatchID();
		String pq1 = p.pid1.getPatchID();
		String pq2 = p.pid2.getPatchID();

		if ((pp1.compareTo(pq1) == 0) && (pp2.compareTo(pq2) == 0)) {
			return true;
		}
		if ((pp1.compareTo(pq2) == 0) && (pp2.compareTo(pq1) == 0)) {
			return true;
			}
		return false;
	}

	/**
	 * Returns the other member of the pair. For (A,B), passing B gives A. An ID that is in neither
	 * slot gives null.
	 */
	public PatchID getMatchingPatchID(PatchID pid)
	{
		String pp1 = pid1.getPatchID();
		String pp2 = pid2.getPatchID();
		String pq1 = pid.getPatchID();

		if (pp1.compareTo(pq1) == 0) return pid2;
		else if (pp2.compareTo(pq1) == 0) return pid1;
		else return null;
	}

	protected void show()
	{
		System.out.println(pid1.getPatchID() + " " + pid2.getPatchID());
	}
}
