/*
 * Abstract base that holds the patch, host and hardware targets a removal works on and runs the
 * removal in a fixed order. The Manipulator-based constructor copies those three from the
 * manipulator and reads the install debug property; the other constructor sets only the three,
 * leaving properties, log and manipulator null. run sets progress to 0 of 4, calls remove, then
 * the subclass's postRemove, then issueDone.
 */
package com.sun.patchpro.manipulators;

import com.sun.patchpro.host.ReadOnlyHost;
import com.sun.patchpro.log.PatchProLog;
import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.patch.Patch;

import java.io.File;
import java.util.Enumeration;

/**
 * Removes a Patch from a Host
 */

public abstract class Remover extends ManipulableEventManager
    implements Removable {

    protected File sourceImage = null;
    protected File sourceDirectory = null;
    protected Patch activePatch = null;
    protected ReadOnlyHost targetHost = null;
    protected Enumeration targetHardware = null;
    protected Manipulator manipulator = null;

    protected PatchProProperties properties;
    protected PatchProLog log;
    protected boolean debug;
    protected int imageType;

    public Remover (Patch workPatch,
	ReadOnlyHost workHost,
	Enumeration workTargets) throws RemoveFailedException {

	setPatch(workPatch);
	setHost(workHost);
	setTargetHardware(workTargets);
    }

    public Remover (Manipulator manipulator, PatchProProperties properties)
	throws RemoveFailedException {

	this.manipulator = manipulator;
	this.properties = properties;

	setPatch(manipulator.getPatch());
	setHost(manipulator.getHost());
	setTargetHardware(manipulator.getTargetHardware());

	debug =
	    (properties.getProperty("patchpro.patch.install.debug",
		"false")).equals("true");

	this.log = PatchProLog.getInstance();
    }

    public void setPatch (Patch workPatch) {

	activePatch = workPatch;
    }

    public void setHost (ReadOnlyHost workHost) {

	targetHost = workHost;
    }

    public void setTargetHardware (Enumeration workTargets) {

	targetHardware = workTargets;
    }

    public void run () {

	// The 0 to 4 range matches the Removable contract, where 0 is ready to begin and 4 is
	// complete.
	initializeProgress(0d, 4d);
	remove();
	postRemove();
	issueDone();
    }

    protected abstract void postRemove ();

    public void setImage (File image) throws RemoveFailedException {

	// Only an existing path is accepted; otherwise sourceImage keeps its earlier value and the
	// exception carries PATCH_SOURCE_NOT_EXIST (54).
	if (image.exists()) {
	    sourceImage = image;
	} else {
	    throw(new RemoveFailedException(
		RemoveFailedException.PATCH_SOURCE_NOT_EXIST,
		image.getPath() + " does not exist"));
	}
    }

    public void setImageType (int imageType){

	this.imageType = imageType;
    }
}
