/*
 * Installs one patch by running the platform patchadd command and turning its result into progress
 * steps and failure reports. install() extracts the patch and builds a command from the configured
 * program, an optional backout directory, the source directory and the patch ID. It then runs that
 * command, unless debug is set, in which case it only prints it. Two StreamReader threads drain
 * the process's output and error streams into buffers while install() waits for the exit. A
 * nonzero exit becomes a PatchInstallFailedException carrying the code and the collected text, and
 * for codes 4 and 18 removePatch() first runs patchrm.
 */
package com.sun.patchpro.manipulators;

import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.util.InteractiveSessionException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

public class SunOSSunPatchInstaller extends SunOSInstaller {

    Process	patchInstallProcess = null;

    public SunOSSunPatchInstaller(Manipulator manipulator, PatchProProperties props)
        throws InstallFailedException 
    {
        super(manipulator,props);
    }

    /**
     * Installs the Sun patch by invoking patchadd.
     */
    public void install() {
	// Progress spans four units, and every path that reaches the end adds exactly four: 1 after
	// extraction, then either 2 in debug or 1 plus 1 around the exec, then the final 1. The early
	// returns stop short of four.
	initializeProgress(0.0, 4.0);

        // Extract or make a directory containing the patch
        try {
            patchDirectoryFile = extractPatch();
        } catch (Exception ex){
            log.printStackTrace(this, 2, ex);
            issueFail(new PatchInstallFailedException(57));
            return;
        }

	incrementProgress(1.0);

	Runtime		runtime = Runtime.getRuntime();

	String		commandStr = 
	    properties.getProperty("SunOS.command.install.patch",
				   "/usr/sbin/patchadd");
	String backoutOptStr = "";

	// Optional backout directory
	if(backoutDirectory != null) {
	    backoutOptStr = "-B " + backoutDirectory.getPath();
	}
	// Default to the current directory for the patch source
	if(sourceDirectory == null) {
	    sourceDirectory = new File("."); 
	}
	String sourceOptStr = "-M " + sourceDirectory;

	String patchName = activePatch.getPatchID().getPatchID();

	// Using the optional arguments to construct the install command.
	// Produce the commandline patchadd.
	commandStr = commandStr + " " + backoutOptStr + " " + sourceOptStr +
	    " " + patchName;

	if (debug) {
	    System.out.println("Install command string: " + commandStr);
	    incrementProgress(2.0);
	} else {

	    // StringTokenizer splits on whitespace, so an empty backout option adds no argument. With
	    // no backout directory, the array is {command, "-M", source path, patch ID}.
	    StringTokenizer tokenizer = new StringTokenizer(commandStr);
	    String[] mycommandStr = new String[tokenizer.countTokens()];
	    for (int i=0; i < mycommandStr.length; i++) {
		mycommandStr[i] = tokenizer.nextToken();
	    }

	    try {
		patchInstallProcess = runtime.exec(mycommandStr);
		incrementProgress(1.0);
	    } catch (IOException ex) {
		log.println(this, 2,
			    "Recieved java.io.IOException while installing a patch");
		log.printStackTrace(this, 2, ex);
		issueFail(new PatchInstallFailedException(56));
		return;
	    }

	    try {
		incrementProgress(1.0);

		StringBuffer		outBuffer = new StringBuffer("");
		StringBuffer		errBuffer = new StringBuffer("");

		Object		out = null;
		Object		err = null;

		// Read the output and error streams in two threads, then
		// wait on the process and on both reader threads
		InputStream		in = patchInstallProcess.getInputStream();
		InputStream		er = patchInstallProcess.getErrorStream();

		// Both streams are read at once so the process cannot stall on a full pipe while waitFor()
		// blocks.
		StreamReader stdout = new StreamReader(this,in,outBuffer);
		StreamReader stderr = new StreamReader(this,er,errBuffer);

		stdout.start();
		stderr.start();

		int exitValue = patchInstallProcess.waitFor();
		// Each reader gets at most five seconds after the process exits, and text not read by then
		// is missing from the failure message.
		stdout.join(5000);
		stderr.join(5000);

		try {
		    if (in != null) {
			in.close();
		    }	
		    if (er != null) {
			er.close();
		    }
		} catch (Exception ex) {}

		// Collate output and error streams and retrieve exit status

		if (exitValue != 0) {
		    log.println(this, 7,
				"Patch install (patchadd) returned: " +
				exitValue);

		    // Listed codes map to themselves and unlisted codes pass through unchanged, so the
		    // switch matters only for the removePatch() calls on codes 4 and 18.
		    int patchProExitValue = exitValue;

		    /**
		     * Identify appropriate error condition for SunPatchPro based
		     * on patchadd exit code.  Full list of patchadd exit codes
		     * is detailed in patchadd Section 1.M man page.
		     */
		    switch(exitValue) {
		    case 0:
		    case 1:
			patchProExitValue=1;
			break;
		    case 2:
			patchProExitValue=2;
			break;
		    case 3:
			patchProExitValue=3;
			break;
		    case 4:
			patchProExitValue=4;
			removePatch();
			break;
		    case 5:
			patchProExitValue=5;
			break;
		    case 9:
			patchProExitValue=9;
			break;
		    case 18:
			patchProExitValue=18;
			removePatch();
			break;
		    }

		    // The message joins stdout and stderr with one space between them. The readers drop
		    // line breaks, so each buffer holds its lines run together.
		    issueFail(new PatchInstallFailedException(
		                patchProExitValue,
				outBuffer.toString() + " " + errBuffer.toString()));
		}
	    } catch (InterruptedException ex) {
		log.printStackTrace(this, 2, ex);
		issueFail(new PatchInstallFailedException(57));
	    }
	}

	incrementProgress(1.0);
    }

    /**
     * Appends every line of one stream to a shared StringBuffer without line terminators. A read
     * error is logged at level 7 and ends the thread.
     */
    static class StreamReader  extends Thread {
	BufferedReader		reader;
	StringBuffer		output;
	private final SunOSSunPatchInstaller installer;

	public StreamReader(SunOSSunPatchInstaller installer, InputStream str, StringBuffer buf) {
	    this.installer = installer;
	    reader = new BufferedReader(new InputStreamReader(str));
	    output = buf;
	}

	public void run() {
	    try {
		String	line;

		while ((line = reader.readLine()) != null) {
		    output.append(line);
		}
	    } catch (Throwable ex) {
		installer.log.printStackTrace(this, 7, ex);
	    }
	}
    }

    /**
     *  Remove a patch if patchadd fails.
     */
    private void removePatch() {
	// Remove failures are printed and not rethrown, including a remover that cannot be
	// constructed, so install() still reports the original patchadd code.
	try {
		SunOSSunPatchRemover remover =
	    new SunOSSunPatchRemover(manipulator,properties);

		if (debug) {
			System.out.println("Removing patch " +
					   activePatch.getPatchID().getPatchID());
		}

		remover.removeSunOSPatch();

		if (debug) {
			System.out.println("Done removing patch " +
					   activePatch.getPatchID().getPatchID());
		}
	}
	catch (InteractiveSessionException interactivex) {
		System.out.println("Attempt to remove patch failed to " +
				"prevent partial installation " +
				" of patch " + activePatch.getPatchID().getPatchID());
		System.out.println(interactivex.getMessage());
	}
	catch (RemoveFailedException rex) {
		System.out.println("Attempt to remove patch failed to " +
				"prevent partial installation " +
				" of patch " + activePatch.getPatchID().getPatchID());
		System.out.println(rex.getMessage());
	}
    }
}
