/*
 * SunOS rebooter whose boot() does nothing and whose construction is left to Rebooter.
 */
package com.sun.patchpro.manipulators;

public class SunOSRebooter
	extends Rebooter
{
	public SunOSRebooter() {
		super();
	}

	public void boot() {
	}
}
