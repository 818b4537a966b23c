package com.sun.patchpro.manipulators;

import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.util.InstallationParameters;

import java.io.File;
import java.io.IOException;

/**
 * Base for SunOS installers; holds the shared installation parameters.
 */
public abstract class SunOSInstaller extends Installer {

    /** The parameters required to install a patch */
    protected InstallationParameters instParms = null;

	public SunOSInstaller(Manipulator m, PatchProProperties p)
		throws InstallFailedException {

		super(m, p);

		// Get an instance of the installation parameters.
		instParms = InstallationParameters.getInstance();
	}

	// Regardless of install success or failure, delete the patch
	// unless it is to be retained.
	protected void postInstall() {
		// Only the exact value "true" keeps the patch. A failed delete is ignored so that
		// super.postInstall() still runs.
		if(!(properties.getProperty("patchpro.retain.patch", "false").
			equals("true"))) {
	    		try {
    		  	    manipulator.delete();
			} catch (IOException e) {
			}
		}

		super.postInstall();
	}

    // Used to purge a temp directory recursively.
    protected boolean purgeFile(File file) {
        if (file == null) {
            return(false);
        }

        // Passed as an argument array rather than through a shell, so a path containing spaces
        // stays one argument.
        String[] remove = {"/usr/bin/rm", "-rf",
            file.getPath()};

        // Start a process to remove the temp directory.
        Runtime runtime = Runtime.getRuntime();
        Process child = null;
        try {
            child = runtime.exec(remove);
        } catch(IOException e) {
            log.printStackTrace(this, 4, e);
            return(false);
        }

        // Wait until the child process is done.
        int cc = 1;
        try {
            // Blocks until rm exits, with no timeout. Any non-zero exit, interruption or failure
            // to start returns false.
            cc = child.waitFor();
            // 0 means all is well; failure is any non-zero return code.
            if (cc == 0) {
                return (true);
            } else {
                if (debug) {
                    System.out.println("DEBUG: Remove failed - cc: " + cc);
                }
                return (false);
            }
        } catch (InterruptedException e) {
            log.printStackTrace(this, 4, e);
            return(false);
        }
    }
}
