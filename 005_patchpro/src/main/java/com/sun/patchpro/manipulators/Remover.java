/*
 * Remover holds the patch, the read-only host and the hardware enumeration that a removal works
 * on, set by the constructor in that order. Subclasses supply remove and run, and they inherit
 * from ManipulableEventManager.
 */
package com.sun.patchpro.manipulators;

import com.sun.patchpro.host.ReadOnlyHost;
import com.sun.patchpro.patch.Patch;

import java.util.Enumeration;

public abstract class Remover extends ManipulableEventManager implements Removable  {
	protected Patch activePatch = null;
	protected ReadOnlyHost targetHost = null;	
	protected Enumeration targetHardware = null;


	public Remover(Patch thePatch, ReadOnlyHost aHost, Enumeration hardware) throws RemoveFailedException {
		setPatch(thePatch);
		setHost(aHost);
		setTargetHardware(hardware);
	}
	public void setPatch(Patch aPatch) {
		this.activePatch = aPatch;
	}

	public void setHost(ReadOnlyHost aHost) {
		this.targetHost = aHost;
	}

	public void setTargetHardware(Enumeration hardware) {
		this.targetHardware = hardware ;
	}
	public abstract void remove();
	public abstract void run();

}
