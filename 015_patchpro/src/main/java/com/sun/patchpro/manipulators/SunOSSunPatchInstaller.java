/*
 * Installs a patch by extracting it and running the configured patch command as a child process,
 * with an optional backout directory. Two StreamReader threads drain the process's stdout and
 * stderr into buffers while the installer waits. A zero exit status counts as success and creates
 * the /reconfigure file when the owning SunOSSunPatchManipulator set its reconfigure flag in
 * getStrategy. A nonzero status records a failure carrying the captured output and clears
 * installSucceeded, which makes postInstall skip the base post-install step.
 */
package com.sun.patchpro.manipulators;

import com.sun.patchpro.model.PatchProProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

public class SunOSSunPatchInstaller extends SunOSInstaller 
{
    private static final String RECONFIGURE_FILE = "/reconfigure";
    Process	patchInstallProcess			= null;
    /**
     * Starts true and is cleared only by a nonzero exit status, so extraction, launch or
     * interruption failures leave it true and postInstall still runs.
     */
    private boolean installSucceeded = true;
    
    public SunOSSunPatchInstaller(Manipulator m, PatchProProperties pprops) throws InstallFailedException
    {
        super(m, pprops);
    }
    
    public void install()
    {
        File		factoryPatch			= null;
        Runtime		runtime				= null;
        Vector		command				= null;
        
        
        // Progress spans four units: extraction, process launch, output collection and the final
        // step each add one; debug adds two in place of the middle pair.
        initializeProgress(0.0, 4.0);
        
        try
        {
            // Extract
            factoryPatch = extractPatch();
        } catch (Exception e)
        {
            log.printStackTrace(this, 2, e);
            issueFail(new PatchInstallFailedException(57));
            return;
        }
        
        incrementProgress(1.0);
        // Manipulate
        
        runtime = Runtime.getRuntime();
        command = new Vector();
        
        // Build a command to do the install
        final String SUNOS_PATCH_INSTALL_COMMAND = "SunOS.command.install.patch";
        final String SUNOS_PATCH_INSTALL_DIR = "/usr/sbin/patchadd";
        
        // The property SunOS.command.install.patch overrides the command; when it is unset,
        // /usr/sbin/patchadd is used.
        command.add(properties.getProperty(SUNOS_PATCH_INSTALL_COMMAND, SUNOS_PATCH_INSTALL_DIR));
        
        // When a backout directory is set, -B and its path come before the patch path, so the
        // patch path is always the last argument.
        if (backoutDirectory != null)
        {
            command.add("-B");
            command.add(backoutDirectory.getPath());
        }
        
        // Put the right path: $extractDestination/patchID
        
        command.add(factoryPatch.getPath() + File.separator + activePatch.getPatchID().getPatchID());
        
        if (debug)
        {
            System.out.println("Install command string: " + command);
            incrementProgress(2.0);
        } else
        {
            // Execute
            String[]	command_array = (String[])command.toArray(new String[0]);
            
            try
            {
                // Each Vector element becomes one argument to exec, so a path with spaces is not
                // split by a shell.
                patchInstallProcess = runtime.exec(command_array);
                incrementProgress(1.0);
                // Clean up the input stream -- We have to do this because other wise the
                // little buffer on pipes fills up and the process blocks on writes
            } catch (IOException e)
            {
                log.println(this, 2, "Recieved java.io.IOException while installing a patch");
                log.printStackTrace(this, 2, e);
                // A launch failure returns before the final progress increment.
                issueFail(new PatchInstallFailedException(56));
                return;
            }
            
            try
            {
                incrementProgress(1.0);
                StringBuffer	stdout	= new StringBuffer("");
                StringBuffer	stderr	= new StringBuffer("");
                StreamReader    stdOutReader;
                StreamReader    stdErrReader;
                
                InputStream		stdoutToReadFrom = null;
                InputStream		stdErrorToReadFrom = null;
                
                
                stdoutToReadFrom	= patchInstallProcess.getInputStream();
                stdErrorToReadFrom	= patchInstallProcess.getErrorStream();
                
                // Both pipes are drained on separate threads while waitFor blocks; reading them
                // one after the other could stall if the unread pipe filled up.
                stdOutReader = new StreamReader(this, stdoutToReadFrom, stdout);
                stdErrReader = new StreamReader(this, stdErrorToReadFrom, stderr);
                
                stdOutReader.start();
                stdErrReader.start();
                
                // Blocks until the process exits; an interrupt lands in the InterruptedException
                // handler below, with installSucceeded left true.
                int completeResult = patchInstallProcess.waitFor();
                
                // Each reader gets at most five seconds after exit to reach end of stream. A
                // reader still running after that leaves its buffer possibly incomplete for the
                // failure message.
                stdOutReader.join(5*1000);
                stdErrReader.join(5*1000);
                
                
                // Closing errors are swallowed so that they cannot mask the exit status handled
                // next.
                try
                {
                    // press on
                    if (stdoutToReadFrom != null)
                    {
                        stdoutToReadFrom.close();
                    }
                    if (stdErrorToReadFrom != null)
                    {
                        stdErrorToReadFrom.close();
                    }
                } catch (Exception e)
                { /* press on */}
                
                if( completeResult == 0 ) {
                    // The cast requires the owning manipulator to be a SunOSSunPatchManipulator,
                    // otherwise a ClassCastException is raised; the flag it reads is set only by
                    // that class's getStrategy.
                    if( ((SunOSSunPatchManipulator)manipulator).isReconfigureRequired() ) {
                        // Touch reconfigure file.
                        File reconfigure = new File(RECONFIGURE_FILE);
                        try {
                            // createNewFile returns false without error if the file already
                            // exists, and an IOException is only logged, so the install still
                            // counts as successful.
                            reconfigure.createNewFile();
                        } catch (IOException e) {
                            log.println(this, 7, "Failed to create /reconfigure file.") ;
                        }
                    }
                }
                
                if (completeResult != 0)
                {
                    // Errors
                    
                    installSucceeded = false;
                    log.println(this, 7, "Patch install (patchadd) returned: " + completeResult);
                    
                    // Starts as the raw status, so a status not listed in the switch, such as 7,
                    // is passed on unchanged; each listed case assigns a constant equal to its
                    // case label.
                    int patchProExitReason = completeResult;
                    
                    int PATCHPRO_SUCCESS                                            = 0;
                    int PATCHPRO_APPLY_FAILED_PATCH_CRASHED                         = 1;
                    int PATCHPRO_APPLY_FAILED_PROBLEM_WITHOUT_CHANGES               = 2;
                    int PATCHPRO_APPLY_FAILED_PROBLEM_WITH_CHANGES                  = 3;
                    int PATCHPRO_APPLY_FAILED_PATCH_REJECTED                        = 4;
                    int PATCHPRO_APPLY_FAILED_INSTALLED_KILLED                      = 5;
                    int PATCHPRO_APPLY_FAILED_OUTSTANDING_INCOMPLETE                = 9;
                    int PATCHPRO_APPLY_FAILED_NFS_FILE_SYSTEM                       = 18;
                    
                    
                    switch (completeResult) {
                        case 0:
                            patchProExitReason = PATCHPRO_SUCCESS;
                            break;
                            
                        case 1:
                            patchProExitReason = PATCHPRO_APPLY_FAILED_PATCH_CRASHED;
                            break;
                            
                        case 2:
                            patchProExitReason = PATCHPRO_APPLY_FAILED_PROBLEM_WITHOUT_CHANGES;
                            break;
                            
                        case 3:
                            patchProExitReason = PATCHPRO_APPLY_FAILED_PROBLEM_WITH_CHANGES;
                            break;
                            
                        case 4:
                            patchProExitReason = PATCHPRO_APPLY_FAILED_PATCH_REJECTED;
                            break;
                            
                        case 5:
                            patchProExitReason = PATCHPRO_APPLY_FAILED_INSTALLED_KILLED;
                            break;
                            
                        case 9:
                            patchProExitReason = PATCHPRO_APPLY_FAILED_OUTSTANDING_INCOMPLETE;
                            break;
                            
                        case 18:
                            patchProExitReason = PATCHPRO_APPLY_FAILED_NFS_FILE_SYSTEM;
                            break;
                            
                        default:
                            break;
                    }
                    
                    // The readers append lines without line breaks, so each stream's lines run
                    // together, and stdout and stderr are joined by one space.
                    String extendedReason = stdout.toString() + " " + stderr.toString();
                    issueFail(new PatchInstallFailedException(patchProExitReason, extendedReason));
                }
            } catch (InterruptedException e)
            {
                log.printStackTrace(this, 2, e);
                issueFail(new PatchInstallFailedException(57));
            }
        }
        // Reached after a nonzero exit or an interruption too, but not after the two early
        // returns.
        incrementProgress(1.0);
    }
    
    public void postInstall(){
        if(installSucceeded){
            super.postInstall();
        }
    }
    
    /**
     * Copies one process stream into a shared StringBuffer on its own thread; the installer
     * reference is used only for logging.
     */
    static class StreamReader extends Thread {
        BufferedReader	reader;
        StringBuffer	output;
        private final SunOSSunPatchInstaller installer;
        
        public StreamReader(final SunOSSunPatchInstaller installer, InputStream inputStream, StringBuffer s)
        {
            this.installer = installer;
            reader = new BufferedReader(new InputStreamReader(inputStream));
            output = s;
        }
        
        public void run()
        {
            try 
            {
                String line;
                // Reads until end of stream, which comes once the process closes its side of the
                // pipe.
                while ((line = reader.readLine()) != null) {
                    output.append(line);
                }
            } catch (Throwable e)
            { // stop reading on any error
                installer.log.printStackTrace(this, 7, e);
            }
        }
    } // StreamReader
}
