package com.sun.patchpro.manipulators;

import com.sun.patchpro.database.AuditRecord;
import com.sun.patchpro.database.DspFirmwareImageAuditRecord;
import com.sun.patchpro.database.FirmwareImageAuditRecord;
import com.sun.patchpro.host.HardwareComponent;
import com.sun.patchpro.model.InstallPatchEvent;
import com.sun.patchpro.model.InstallPatchListener;
import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.patch.MalformedPatchException;
import com.sun.patchpro.patch.Patch;
import com.sun.patchpro.patch.PatchID;
import com.sun.patchpro.patch.PatchImpl;
import com.sun.patchpro.patch.PatchInfo;
import com.sun.patchpro.patch.PatchInfoImpl;
import com.sun.patchpro.util.AuditManager;

import java.io.File;
import java.util.Vector;

/** The Sun OS Remover.
 * Removes a firmware patch by installing the patch it replaced. */

public abstract class SunOSRemover extends Remover
			  implements ManipulatorListener  {
    /**
     * Set by the callbacks on the installer thread and polled by installPatch once a second;
     * installPatch resets it to false at the start of each run.
     */
    private boolean thisPatchInstallDone = false;
    /**
     * True only after a failure callback; installPatch reads it after the join to decide whether
     * to throw.
     */
    private boolean thisPatchInstallFailed = false;

    private Manipulator manipulator;
    private AuditManager auditManager;

    /**
     * Every add, remove and dispatch synchronizes on this list itself.
     */
    Vector listeners;	


    /**
     * Constructor
     */
    public SunOSRemover (Manipulator m, PatchProProperties p) 
                          throws RemoveFailedException {
	super(m, p);
	this.listeners = new Vector();
	this.manipulator = m;
	this.auditManager = AuditManager.getInstance();
	
    }

    /**
     * Hook for subclasses that want to do some cleanup after removal.
     */
    protected void postRemove () {
    }    

    public void addListener(InstallPatchListener o) {
      synchronized (listeners) {
	listeners.addElement(o);
      }
    }
    
    public void removeListener(InstallPatchListener o) {
      synchronized (listeners) {
	listeners.removeElement(o);
      }
    }


    /**
     * Called on progress of a manipulator; dispatches an
     * installPatchProgress event to all interested listeners.
     */
    public void manipulatorProgress (ManipulatorEvent e) {
      dispatchProgressEvent();
      return;
    }

    /**
     * Builds a new event for each listener while holding the list lock, so adds or removes from
     * other threads wait until the whole dispatch has finished.
     */
    private void dispatchProgressEvent() {
      InstallPatchListener l = null;
      synchronized (listeners) {
	for(int i = 0; i < listeners.size(); i++) {
	  l = (InstallPatchListener) listeners.elementAt(i);
	  l.installPatchProgress(new InstallPatchEvent(this));
	}
      }
    }

    private void dispatchFailedEvent(String s) {
      InstallPatchListener l = null;
      synchronized (listeners) {
	for(int i = 0; i < listeners.size(); i++) {
	  l = (InstallPatchListener) listeners.elementAt(i);
	  l.installPatchFailed(new InstallPatchEvent(this, s));
	}
      }
    }    

    public void manipulatorDone (ManipulatorEvent e) {
	thisPatchInstallDone = true;
	return;
    }


    /**
     * Each failure overload sets both flags so the polling loop in installPatch exits and then
     * throws. Installer and remover failures pass on the source's exception message, while
     * verifier and generic failures pass a fixed text.
     */
    public void manipulatorFailed (InstallerEvent e) {
	Installable in = (Installable) e.getSource();
	Exception ei = in.getFailure();
	thisPatchInstallDone = true;	
	thisPatchInstallFailed = true;
	dispatchFailedEvent(ei.getMessage());
    }

    public void manipulatorFailed (RemoverEvent e) {
	Removable r = (Removable) e.getSource();
	Exception ei = r.getFailure();
	thisPatchInstallDone = true;
	thisPatchInstallFailed = true;
	dispatchFailedEvent(ei.getMessage());
    }

    public void manipulatorFailed (VerifierEvent e) {
	thisPatchInstallDone = true;
	thisPatchInstallFailed = true;
	dispatchFailedEvent("Received a Verifier event.");
    }

    public void manipulatorFailed (ManipulatorEvent e) {
	thisPatchInstallDone = true;
	thisPatchInstallFailed = true;
	dispatchFailedEvent("Received a Manipulable event.");
    }

    /**
     * Runs the installer of the given manipulable and waits until it is done.
     */
    public void installPatch(Manipulable inObj) throws InstallFailedException {        

	Installable installer = null;
	inObj.getPatch();
	// Clears flags left by an earlier run; a stale true done flag would end the wait loop at once.
	thisPatchInstallDone = false;
	thisPatchInstallFailed = false;

	try {
	    
	    installer = inObj.getInstaller();
	    Thread installThread = new Thread(installer);
	    // Registered before start so that no callback from the installer thread is missed.
	    installer.addListener(this);
	    installThread.start();
	    
	    // The only exit is a done or failed callback; an interrupt is swallowed and polling goes
	    // on.
	    while (true) {
		if (!thisPatchInstallDone)
		    try {
			Thread.sleep(1000);
		    } catch (InterruptedException e1) { }
		else
		    break;
	    }
	    installer.removeListener(this);
	    if (installThread != null)
		try {
		    // Waits for the installer thread to finish completely before its failure is read.
		    installThread.join();
		} catch (InterruptedException e1) { }

	    // The thrown message comes from the installer's own failure, not from the text that was
	    // dispatched to listeners.
	    if (thisPatchInstallFailed)
		throw new InstallFailedException(installer.
						 getFailure().getMessage());


	} catch (InstallFailedException installFailedException) {
	    // Rethrown as a new exception that keeps only the message.
	    throw new InstallFailedException(installFailedException.getMessage());
	} finally {
	    // Covers exits where an exception escapes before the removal made after the loop.
	    if ( installer != null)
		installer.removeListener(this);
	}
    }

    /** This method constructs a patch with the given PatchID whose info is
     * copied from the given patch and which is obsolesced by that patch.
     */
    public PatchImpl constructPatch(PatchID oldPatch, Patch inObj) 
	throws MalformedPatchException {

	// Copies the source patch's info into a new record, marks it obsolesced by the source's ID,
	// and pairs it with oldPatch's ID. For example, if installed patch B replaced A, the result is
	// patch A with obsolescedBy set to B.
	PatchInfoImpl targetPI = new PatchInfoImpl();
	PatchInfo sourcePI = (PatchInfo)inObj.getPatchInfo();

	targetPI.setObsolesces(sourcePI.getObsolesces());
	targetPI.setArchitecture(sourcePI.getArchitecture());
	targetPI.setOS(sourcePI.getOS());
	targetPI.setRelease(sourcePI.getRelease());
	targetPI.setType(sourcePI.getType());
	targetPI.setObsolesces(sourcePI.getObsolesces());
	targetPI.setRequires(sourcePI.getRequires());
	targetPI.setConstraint(sourcePI.getConstraint());
	targetPI.setIncompat(sourcePI.getIncompat());
	targetPI.setPrefers(sourcePI.getPrefers());
	targetPI.setProperties(sourcePI.getProperties());
	PatchID pp = new PatchID(inObj.getPatchID().getPatchID());
	targetPI.setObsolescedBy(pp);
	return (new PatchImpl(targetPI, oldPatch));
    }
    

    /** This method sets manipulator to have a patch (the old version of
     *  the patch with obsoletesBy == Patch's patchID) 
     */	 
    public void setPatchToUndo() throws Exception {
	
	try {	
	    AuditRecord ar = null;
	    FirmwareImageAuditRecord	fiar = null;
	    Vector oldComps = new Vector();
	    
	    String p0    = manipulator.getPatch().getPatchID().getPatchID();
	    PatchID pid0 = new PatchID(p0);
	    
	    // The audit record of the installed patch supplies both the old patch ID and the hardware
	    // components.
	    ar = auditManager.getInstalledPatchAuditRecord(pid0);

	    // A null or non-firmware record fails both tests, so the method throws here before any
	    // cast.
	    if (!(ar instanceof FirmwareImageAuditRecord)
		    && !(ar instanceof DspFirmwareImageAuditRecord)) {
		throw new Exception("Cannot undo patch \""
				    + p0 + "\" because its firmware audit record is missing.");
	    }
	    fiar = ((FirmwareImageAuditRecord)ar);

	    // Extract component(s) from the firmware audit record

	    HardwareComponent[] compArr = fiar.getHardwareComponents();
	    // Copied into a Vector so the manipulator can be given an Enumeration of them.
	    for (int i=0; i < compArr.length; i++) {
		oldComps.addElement(compArr[i]);
	    }
	    
	    // OK. Let's populate the Manipulator.

	    manipulator.setPatch(constructPatch(fiar.getOldPatchID(),
						manipulator.getPatch()));
	    
	    // Order matters: the patch and the targets are set before constructCurrent builds from the
	    // download directory.
	    manipulator.setTargetHardware(oldComps.elements());

	    File p = new File(properties.getProperty("patchpro.download.directory"));

	    manipulator.constructCurrent(p);

	    if (debug) {
	      System.out.print("Firmware patch \"");
	      System.out.print( p0);
	      System.out.print("\" is to be removed by installing patch \"");
	      System.out.print(manipulator.getPatch().
			       getPatchID().getPatchID());
	      System.out.println("\"");
	      if (oldComps.size() > 0) {
		System.out.println("\n ... Hardware components associated with firmware patch");
		for (int i=0; i < oldComps.size(); i++) {
		  HardwareComponent c = ((HardwareComponent)oldComps.elementAt(i));
		  System.out.println(" ... ... "+c.getLocator());
		}
	      }
	    }

	} catch (Exception e) {
	    // Any failure, including the missing-record case, is logged and rethrown as a plain
	    // Exception that carries only the message.
	    log.printStackTrace(this, 2, e);
	    throw new Exception(e.getMessage());
	}
    }
    
    
    
}
