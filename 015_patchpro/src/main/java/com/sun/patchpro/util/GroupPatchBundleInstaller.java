/*
 * Installs patches on a host and then on each of its associates, one at a time, by creating a new
 * PatchBundleInstaller for each host that is not ignored. It registers itself as that installer's
 * listener and forwards events to its own listeners, turning each per-host percentage into one
 * overall figure. The static nowInstalling flag makes a second install call fail while one is
 * running. The done event goes out only after every host has been counted down.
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

public class GroupPatchBundleInstaller implements InstallPatchListener {
	/**
	 * nowInstalling is a flag to indicate that the Installer is Executing Valid
	 * values are true and false True indicates that the Installer is currently
	 * running False indicates it is not running
	 */
	static public boolean nowInstalling = false;
	private int hostCount = 1;
	private int hostsRemaining = 1;

	/**
	 * Starts at zero and is replaced with a new object on each progress event, so a caller that
	 * holds an earlier result keeps the old value.
	 */
	private Percentage progress = new Percentage(0);
	private Vector listeners;
	private PatchProProperties properties;

	private PatchProProperties associateProperties;
	private PatchBundleInstaller patchInstaller;
	private PatchProLog log;
	private File installDirectory;
	private File backoutDirectory;
	private Enumeration associateHosts;
	private Host primaryHost;
	private Host associateHost;
	private PatchPro model;

	// boolean flag to check if debug is on
	private boolean debug = false;
	public GroupPatchBundleInstaller(PatchPro m) {
		properties = PatchProProperties.getInstance();
		log = PatchProLog.getInstance();
		listeners = new Vector();
		model = m;
		debug = properties.getProperty("patchpro.debug", "false").equals("true");
	}

	/**
	 * Installs the required patches on the host and on each of its
	 * associates that is not ignored
	 */
	public void install(Host host) throws InstallFailedException {
		// The flag is static, so this check applies across every instance in the JVM, not just
		// this one.
		if (nowInstalling) {
			throw new InstallFailedException("Already Running");
		}
		nowInstalling = true;
		// The primary host counts as one of the hosts even if it is ignored; an ignored host
		// counts as done at once. The progress and done calculations depend on this count.
		hostCount = hostsRemaining = host.getAssociateCount() + 1;

		try {

			if (!host.getSessionData().getIgnoreStatus()) {
				PatchList patchesRequired = host.getSessionData().getPatchesRequired();
				installDirectory = new File(properties.getProperty("patchpro.download.directory"));
				backoutDirectory = new File(properties.getProperty("patchpro.backout.directory"));
				if (debug) {
					log.println(this, 7,"# of patches to Install is " + patchesRequired.size());
					log.println(this, 7,"installDirectory is " + installDirectory);
					log.println(this, 7,"backoutDirectory is " + backoutDirectory);
				}
				patchInstaller = new PatchBundleInstaller();
				patchInstaller.addListener(this);
				patchInstaller.initialize(host);
				patchInstaller.install(host, patchesRequired,installDirectory, backoutDirectory, model);
				patchInstaller.removeListener(this);
			} else {
				installPatchDone(null);
			}
			associateHosts = host.getAssociates();
			while (associateHosts.hasMoreElements()) {
				associateHost = (Host) associateHosts.nextElement();

				if (!associateHost.getSessionData().getIgnoreStatus()) {
					PatchList patchesRequired = associateHost.getSessionData().getPatchesRequired();
					associateProperties = properties.getHostSpecificProperties(associateHost);
					// Only associates fall back to a built-in download directory when their
					// host-specific properties lack one. The primary host uses the plain property
					// with no default.
					installDirectory = new File(associateProperties.getProperty("patchpro.download.directory","/var/sadm/spool"));
					backoutDirectory = new File(associateProperties.getProperty("patchpro.backout.directory"));
					patchInstaller = new PatchBundleInstaller();
					patchInstaller.addListener(this);
					patchInstaller.initialize(associateHost);
					// Unlike the primary call, this passes both the primary host and the associate
					// being patched.
					patchInstaller.install(host, associateHost,patchesRequired, installDirectory, backoutDirectory, model);
					patchInstaller.removeListener(this);
				} else {
					installPatchDone(null);
				}
			}

		}

		catch (Exception e) {
			log.println(this, 2,"GroupPatchBundleInstaller: Internal error. Unknown Error");
			log.printStackTrace(this, 2, e);
			// Cleared before rethrowing so that a failed run does not block later installs.
			nowInstalling = false;
			throw new InstallFailedException(e.getMessage());
		}
		finally {
			// Runs on both the normal and the failing path, so the last installer stops sending
			// events here. On the normal path the listener was already removed, and removing an
			// absent element from a Vector does nothing.
			if (patchInstaller != null) {
				patchInstaller.removeListener(this);
			}
		}
		nowInstalling = false;
		return;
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

	public void installPatchProgress(InstallPatchEvent e) {
		int percentage;

		if (e == null) {
			// A null event, as sent for an ignored host, counts that host as fully finished.
			percentage = 100;
		} else {
			percentage = ((PatchBundleInstaller) e.getSource())
					.installProgress().getPercentage();
		}
		synchronized (progress) {
			// Finished hosts each add 100 and the current host adds its own percentage, then the
			// total is averaged over all hosts. For example, hostCount 3, hostsRemaining 2 and
			// percentage 50 give (1*100 + 50) / 3 = 50.
			progress = new Percentage((int) (((hostCount - hostsRemaining)
					* 100.0 + percentage)
					/ hostCount));
		}
		dispatchProgressEvent(new InstallPatchEvent(this));
	}

	public void installPatchDone(InstallPatchEvent e) {
		// Each call counts one host as finished. The done event reaches listeners only on the call
		// that brings the count to zero.
		if (--hostsRemaining == 0) {
			dispatchDoneEvent(new InstallPatchEvent(this));
		}

	}

	public void installPatchFailed(InstallPatchEvent e) {
		// Failures are passed on unchanged, so listeners receive the original event and its source
		// rather than this installer.
		dispatchFailedEvent(e);
	}

	private void dispatchProgressEvent(InstallPatchEvent e) {
		Enumeration elements = listeners.elements();

		while (elements.hasMoreElements()) {
			InstallPatchListener l = (InstallPatchListener) elements
					.nextElement();
			l.installPatchProgress(e);
		}
	}

	private void dispatchDoneEvent(InstallPatchEvent e) {
		Enumeration elements = listeners.elements();

		while (elements.hasMoreElements()) {
			InstallPatchListener l = (InstallPatchListener) elements
					.nextElement();
			l.installPatchDone(e);
		}
	}

	private void dispatchFailedEvent(InstallPatchEvent e) {
		Enumeration elements = listeners.elements();

		while (elements.hasMoreElements()) {
			InstallPatchListener l = (InstallPatchListener) elements
					.nextElement();
			l.installPatchFailed(e);
		}
	}

}
