/*
 * Installs the required patches on a primary host and then on each of its associates, one
 * PatchBundleInstaller per host. It listens to each installer and folds their progress into one
 * overall percentage for its own listeners. A static flag refuses a second install while one runs,
 * and an audit session is opened and closed around the whole run. The group done event fires once
 * every host has reported done or been skipped for its ignore status; failure events are passed on
 * unchanged.
 */
package com.sun.patchpro.util;

import com.sun.patchpro.host.Host;
import com.sun.patchpro.log.PatchProLog;
import com.sun.patchpro.manipulators.InstallFailedException;
import com.sun.patchpro.model.InstallPatchEvent;
import com.sun.patchpro.model.InstallPatchListener;
import com.sun.patchpro.model.PatchPro;
import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.patch.PatchList;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

/** Class representing the patch installation instruction for a group of host.
    This class will install one patch bundle for the primary host and another
    patch bundle for each associate host. Thi class acts a standard wrapper call
    arouund PatchBundleInstaller. This class basically hold the progress value
    and the Listener class for all the associate as well for primary host

    @see PatchBundleInstaller

    @see com.sun.patchpro.host.Host Host

    @see com.sun.patchpro.model.PatchPro PatchPro
    @see com.sun.patchpro.model.InstallPatchListener InstallPatchListener
    @see com.sun.patchpro.model.InstallPatchEvent InstallPatchEvent

 */
public class GroupPatchBundleInstaller implements InstallPatchListener {

    /**
     * Static, so it is shared by every instance; while it is set, install throws "Already
     * Running".
     */
    public static boolean nowInstalling = false;

    // private
    private int hostCount = 1;
    /**
     * Decremented by installPatchDone; reaching 0 sends the group done event.
     */
    private int hostsRemaining = 1;

    /**
     * Replaced, not changed, by installPatchProgress; percentComplete returns the current object.
     */
    private Percentage progress = new Percentage(0);
    private Vector listeners;

    private PatchProLog log;
    private PatchProProperties properties;
    private PatchProProperties associateProperties;

    private PatchBundleInstaller patchInstaller;
    private PatchList patchesToInstall;
    private File installDirectory;
    private File backoutDirectory;
    private Enumeration associateHosts;
    private Host primaryHost;
    private Host associateHost;
    private PatchPro model;
    private boolean debug = false;
    private AuditManager auditManager = null;

    public GroupPatchBundleInstaller(PatchPro model) {
	properties = PatchProProperties.getInstance();
	auditManager = AuditManager.getInstance();
	log = PatchProLog.getInstance();
	listeners = new Vector();
	this.model = model;

	// Debug logging only when the property is exactly "true".
	debug = properties.getProperty("patchpro.debug", "false").equals("true");
    }


    /** install patch to a a host
     * @param host - host for the patch to be installed.
     */
    public void install(Host host) throws InstallFailedException {

	if (nowInstalling) {
	    throw new InstallFailedException("Already Running");
	}
	nowInstalling = true;
	// Paired with endInstallSession in the finally block, so the session closes on success and on
	// failure.
	auditManager.startInstallSession();

	// The count covers the primary host plus every associate; a host skipped for ignore status
	// counts as done at once.
	hostsRemaining = host.getAssociateCount() + 1;
	// hostCount stays fixed as the divisor for overall progress.
	hostCount = hostsRemaining;

	try {
	    if (!host.getSessionData().getIgnoreStatus()) {
		try {
		    patchesToInstall = host.getSessionData().getPatchesRequired();
		} catch (Exception nre) {
		    patchesToInstall = null;
		}
		// The primary host uses the global properties; associates read host-specific ones below.
		installDirectory = new File(properties.getProperty("patchpro.download.directory"));
		backoutDirectory = new File(properties.getProperty("patchpro.backout.directory"));
		
		if (debug) {
		    log.println(this, 7, "# of patches to Install is " + patchesToInstall.size());
		    log.println(this, 7, "installDirectory is " + installDirectory);
		    log.println(this, 7, "backoutDirectory is " + backoutDirectory);		    
		}

		patchInstaller = new PatchBundleInstaller();
		// Registered before initialize, so progress events sent during initialization, including
		// null ones, reach this instance.
		patchInstaller.addListener(this);
		patchInstaller.initialize(host);
		patchInstaller.install(host, patchesToInstall, installDirectory, backoutDirectory, model);
		// Unregistered after each host so the finished installer no longer reports here.
		patchInstaller.removeListener(this);
	    } else {
		// A skipped host counts as done at once, keeping hostsRemaining in step.
		installPatchDone(null);
	    }
	    associateHosts = host.getAssociates();
	    while (associateHosts.hasMoreElements() ) {
		associateHost = (Host)associateHosts.nextElement();
		// Reset so a failed lookup does not reuse the previous host's patch list.
		patchesToInstall = null;
		if ( !associateHost.getSessionData().getIgnoreStatus() ) {
		    try {
			patchesToInstall = associateHost.getSessionData().getPatchesRequired();
		    } catch (Exception nre) {
		    }
		    associateProperties = properties.getHostSpecificProperties(associateHost);
		    // Falls back to the given spool directory when the host has no download directory set.
		    installDirectory = new File(associateProperties.getProperty("patchpro.download.directory", "/var/spool/pkg/patchpro"));
		    backoutDirectory = new File(associateProperties.getProperty("patchpro.backout.directory"));
		
		    patchInstaller = new PatchBundleInstaller();
		    patchInstaller.addListener(this);
		    patchInstaller.initialize(associateHost);
		    patchInstaller.install(host, associateHost, patchesToInstall, installDirectory, backoutDirectory, model);
		    patchInstaller.removeListener(this);
		} else {
		    installPatchDone(null);
		}
	    }
	} catch (Exception e) {
	    log.println(this, 2, "GroupPatchBundleInstaller: Internal error. Unknown Error");
	    log.printStackTrace(this, 2, e);
	    // Cleared here because the normal reset after the try block is skipped when the exception
	    // is rethrown.
	    nowInstalling = false;
	    throw new InstallFailedException( e.getMessage());
	}finally {
	    // Ensures this listener is removed from the last installer even after an exception.
	    if (patchInstaller != null) {
		patchInstaller.removeListener(this);
	    }
	    auditManager.endInstallSession();	    	    
	}

	nowInstalling = false;
    }

    public Percentage percentComplete() {
	return progress;
    }

    public void addListener(InstallPatchListener l) {
	synchronized (listeners) {
	    listeners.addElement(l);
	}
    }

    public void removeListener(InstallPatchListener l) {
	synchronized (listeners) {
	    listeners.removeElement(l);
	}
    }

    public void installPatchProgress(InstallPatchEvent event) {
	int localEventProgress  =0;

	//  InstallPatchEvent can be null. this happens when patchbundleinstaller initializes.
	if(event == null ) {
	    localEventProgress = 100;
	} else {
	    // Progress of the current host's installer, 0 to 100.
	    localEventProgress = (int) ((PatchBundleInstaller)event.getSource()).installProgress().getPercentage();
	}

	synchronized (progress) {
	    // Finished hosts count 100 each. With 3 hosts, 1 remaining and local 50: (200+50)/3 = 83.
	    // During the first host at 50: 50/3 = 16.
	    progress = new Percentage( (int) ( ( (100 * (hostCount - hostsRemaining) + localEventProgress) + 0.0 ) / hostCount));
	}

	dispatchProgressEvent(new InstallPatchEvent(this));
    }

    public void installPatchDone(InstallPatchEvent event) {
	// Counts done events from each per-host installer and from skipped hosts alike.
	hostsRemaining--;
	if (hostsRemaining == 0) {
	    dispatchDoneEvent(new InstallPatchEvent(this));
	}
    }

    public void installPatchFailed(InstallPatchEvent event) {
	// Forwards the original event, so its source stays the per-host installer, not this group.
	dispatchFailedEvent(event);
    }

    private void dispatchProgressEvent(InstallPatchEvent event) {
	Enumeration enumeration = listeners.elements();

	while (enumeration.hasMoreElements() ) {
	    ((InstallPatchListener)enumeration.nextElement()).installPatchProgress(event);
	}
    }

    private void dispatchDoneEvent(InstallPatchEvent event) {
	Enumeration enumeration = listeners.elements();

	while (enumeration.hasMoreElements() ) {
	    ((InstallPatchListener)enumeration.nextElement()).installPatchDone(event);
	}
    }

    private void dispatchFailedEvent(InstallPatchEvent event) {
	Enumeration enumeration = listeners.elements();

	while (enumeration.hasMoreElements() ) {
	    ((InstallPatchListener)enumeration.nextElement()).installPatchFailed(event);
	}
    }

}
