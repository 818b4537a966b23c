package com.sun.patchpro.manipulators;

import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.util.InstallationParameters;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Installer construct for SunOS systems.
 */

public abstract class SunOSInstaller extends Installer {

    /**
     * Wraps the directory holding the files extracted from the patch.
     */
    protected File patchDirectoryFile = null;

    /**
     * Provides control of the executing patch installation process.
     */
    protected Process patchInstallProcess = null;

    /** The parameters required to install a patch */
    protected InstallationParameters instParms = null;

    public SunOSInstaller (Manipulator manipulator, PatchProProperties properties)
	throws InstallFailedException {

	super(manipulator, properties);

	// Get an instance of the installation parameters.
	instParms = InstallationParameters.getInstance();
    }

    /**
     * Drains the install process's stdout on its own thread so the child cannot stall on a full
     * pipe. patchInstallProcess must be set before this is called. Each line is echoed to stdout.
     */
    private void readStdout() {

        Thread thread1 = new Thread(new Runnable() {
            public void run() {
                BufferedReader pipeStdout = new BufferedReader(
                    new InputStreamReader(patchInstallProcess.getInputStream()));
                String lineRead = null;
                System.out.println("Start to read stdout...");
                try {
                    while ((lineRead = pipeStdout.readLine()) != null) {
                        System.out.println("On stdout, read: " + lineRead);
                    }
                    pipeStdout.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        thread1.start();

    }

    /**
     * Works like readStdout but for stderr; these lines also go to stdout, with a prefix that
     * tells them apart.
     */
    private void readStderr() {

        Thread thread2 = new Thread(new Runnable() {
            public void run() {
                BufferedReader pipeStderr = new BufferedReader(
                    new InputStreamReader(patchInstallProcess.getErrorStream()));
                String lineRead;
                try {
                    while ((lineRead = pipeStderr.readLine()) != null) {
                        System.out.println("On stderr, read: " + lineRead);
                    }
                    pipeStderr.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        thread2.start();

    }

    /**
     * Zeros the first length elements; a length beyond the array size throws
     * ArrayIndexOutOfBoundsException.
     */
    protected void clearArray (char array[], int length) {

	int toClear = 0;

	while (toClear < length) {
	    array[toClear++] = 0;
	}
    }

    /**
     *  Perform steps associated with completing an installation.  Purge the temporary working directory and delete
     *  the patch image if the parameter so declared.
     */
    protected void postInstall () {

		boolean retainPatch = false;

		// The working directory is purged before the image is deleted. The image is kept only when
		// patchpro.retain.patch is exactly "true".
		if (patchDirectoryFile != null)
		    purgeFile(patchDirectoryFile);

		if ((properties.getProperty("patchpro.retain.patch", "false")).compareTo("true") == 0)
		    retainPatch = true;

		if (!retainPatch) {
		    try {
			// Deletes the current image and makes the oldest queued copy current; a failure here
			// does not fail the install.
			manipulator.delete();
		    } catch (IOException dontCare) {	// don't care if deletion fails
		    }
		}
    }

}
