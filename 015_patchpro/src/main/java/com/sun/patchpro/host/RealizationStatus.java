package com.sun.patchpro.host;

import java.io.Serializable;

/**
 * A realization known to a host together with whether it is installed there. Host keeps these in
 * its realization database and changes isInstalled in place.
 */
public class RealizationStatus implements Serializable {

	public Realization realization;
	/**
	 * Public and mutable: the host changes this flag in place, so every holder sees the change.
	 */
	public boolean isInstalled;

	public RealizationStatus(Realization realization, boolean isInstalled) {
		this.realization = realization;
		this.isInstalled = isInstalled;
	}
}
