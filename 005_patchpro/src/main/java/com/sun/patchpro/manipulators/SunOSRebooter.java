/*
 * A Rebooter whose boot method does nothing when called.
 */
package com.sun.patchpro.manipulators;

public class SunOSRebooter extends Rebooter {

	public SunOSRebooter() {
		super();
	}
	public void boot() {
	}
}
