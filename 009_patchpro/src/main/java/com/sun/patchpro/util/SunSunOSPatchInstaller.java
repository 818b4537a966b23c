package com.sun.patchpro.util;

import com.sun.patchpro.log.PatchProLog;
import com.sun.patchpro.model.Installable;
import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.patch.Patch;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

/**
 * Sun OS implementation of Installer interface.
 */
public class SunSunOSPatchInstaller implements Installer {

    Process patchInstallProcess = null;
    PatchProProperties properties;	// to obtain command strings
    boolean debug;
    PatchProLog log;

    public static final String INSTALL_PROCESS_EXIT_WITH_ERROR =
        "The installation process terminated with an error.";

    /**
     * Maximum number of chars taken from a stream per read call, and the size of every read buffer
     * in this class.
     */
    private final static int LINELENGTH = 256;	// size of the read buffer

    public SunSunOSPatchInstaller() {
        this.properties = PatchProProperties.getInstance();
        // Only the exact string "true" turns on debug mode. Any other value, including "TRUE",
        // leaves it off.
        this.debug = properties.getProperty("patchpro.patch.install.debug",
            "false").equals("true") ? true : false;
        this.log = PatchProLog.getInstance();
    }

    /**
     * Install this patch
     *
     * @param installable is object representing patch.
     * @param patchSrc directory containing the patch (a String).
     * @param destination optional argument passed to patchadd with -B
     *  (a String, may be null or empty).
     * @throws InstallFailedException if the patch could not be installed.
     * @throws PatchInstallFailedException if there is an exception when
     *  installing patch.
     */
    public void install(Installable installable, Object patchSrc,
        Object destination) throws InstallFailedException {

        // Convert these to strings so we can use them in command args
        String patchDirectory = null;
        String patchSource =
            this.properties.getProperty("patchpro.download.directory",
                "/var/spool/pkg");

        Patch installPatch;

        try {
            patchDirectory = (String)patchSrc;
            // The -B argument comes from the caller's destination, not from the property read
            // above. A null destination leaves patchSource null, which drops -B.
            patchSource = (String)destination;   // optional
            // Checked before anything runs, so a missing directory fails with
            // PATCH_SOURCE_NOT_EXIST instead of a patchadd exit code.
            if (!new File(patchDirectory).exists()) {
                throw new PatchInstallFailedException(
                    PatchInstallFailedException.PATCH_SOURCE_NOT_EXIST,
                    patchDirectory + " does not exist");
            }

            // A ClassCastException from any of these casts is reported as WRONG_CLASS.
            installPatch = (Patch)installable;
        } catch (ClassCastException e) {
            throw new PatchInstallFailedException(
                PatchInstallFailedException.WRONG_CLASS);
        }

        // set up command string for patchadd
        Runtime r = Runtime.getRuntime();
        String command = null;
        String installCommand = this.properties.getProperty(
            "SunOS.command.install.patch", "/usr/sbin/patchadd");
        // An empty or null patchSource gives an empty option. The extra space this leaves in the
        // command string disappears when it is tokenized below.
        final String baseOption =
                (patchSource == null || patchSource.compareTo("") == 0) ? 
		"" : 
		("-B " + patchSource).toString();
        final String patchOption = ("-M " + patchDirectory).toString();
        final String patchID = installPatch.getPatchID().getPatchID();
        // Example: "/usr/sbin/patchadd  -M /dir 123456-01" with no -B tokenizes into four
        // arguments: the command, "-M", "/dir" and the patch ID.
        command = installCommand + " " +
            baseOption + " " +
            patchOption + " " +
            patchID;


        // In debug mode only the command is printed, and the method returns as if it had
        // succeeded, without running patchadd.
        if (this.debug) {
            System.out.println("Install command string: " + command);
            return;
        }


        // tokenize command string into exec arguments
        StringTokenizer st = 
            new StringTokenizer(command);
        // The string is split on whitespace. Each word becomes one exec argument, and no shell is
        // involved.
        String[] tokens = new String[st.countTokens()];
          
        for (int i=0; i < tokens.length; i++) {
            tokens[i] = st.nextToken();
        }

        // exec command string
        try {
            // Any IOException from exec, such as a missing patchadd binary, becomes
            // FAILED_TO_INSTALL after being logged.
            this.patchInstallProcess = r.exec(tokens);
        } catch (IOException e) {
            this.log.println(this, 2,
                "Got java.io.IOException while installing a patch");
            this.log.printStackTrace(this, 2, e);
            throw new PatchInstallFailedException(
                PatchInstallFailedException.FAILED_TO_INSTALL);
        }


        /********************************************************************
         * Wait for return status; on failure read output and error streams
         ********************************************************************/

        BufferedReader patchOut = new BufferedReader(
                new InputStreamReader(
                this.patchInstallProcess.getInputStream()));
        BufferedReader patchErr = 
            new BufferedReader(new InputStreamReader(
            this.patchInstallProcess.getErrorStream()));

        // Both streams are drained while the process runs, so a full pipe cannot stall it.
        final StringBuffer outText = new StringBuffer();
        final StringBuffer errText = new StringBuffer();
        Thread outDrain = drainReader(patchOut, outText);
        Thread errDrain = drainReader(patchErr, errText);

        // next wait until patch install is finished
        int val = -1;
        try {
            // The collected output is used only when the exit value is nonzero.
            val = this.patchInstallProcess.waitFor();
            outDrain.join();
            errDrain.join();
            if (val != 0) {

                // didn't succeed
                // the val is converted into a PatchInstallFailedException
                // with mapped val code
                // get rest of error out

                this.log.println(this,
                    7,
                    "Patch install (patchadd) returned: " + String.valueOf(val));

                // Use StringBuffer for better performance
                StringBuffer patchError = new StringBuffer(8192);
                patchError.append(outText).append(errText);
                // Reused for both streams and blanked after each read, so each chunk appends at
                // most LINELENGTH chars.
                char[] textBuffer = new char[LINELENGTH];
                int charsRead;

                // These readers wrap the process streams again, separately from patchOut and
                // patchErr above. They only see what the drain threads left behind.
                InputStreamReader stdout = new InputStreamReader(
                    this.patchInstallProcess.getInputStream());
                InputStreamReader stderr = new InputStreamReader(
                    this.patchInstallProcess.getErrorStream());

                try {
                
                    // Read data into char[] buffer and append to StringBuffer,
                    // stdout first and stderr second

                    // Flag to stop the loop after one pass or a read failure.
                    boolean readDataFlag = false;
                    // Reads what is left on each stream in one pass, or stops when a read throws.
                    // Since the process has already exited, each inner read loop runs until end
                    // of stream.
                    do
                    {
                        try
                        {
                            clearArray(textBuffer, LINELENGTH);
                            // stdout is read in full before stderr, so in the message stdout text
                            // always comes before stderr text.
                            if (stdout.ready())
                            {
                                // read the data into text buffer
                                while ((charsRead = stdout.read(
                                    textBuffer, 0, LINELENGTH))
                                    != -1)
                                {
                                    // Set Flag to indicate data read
                                    readDataFlag = true;
                                    for (int i = 0; i < charsRead; i++)
                                    {
                                        patchError.append(textBuffer[i]);
                                    }
                                    clearArray(textBuffer, LINELENGTH);
                                } // while read
                            } 
                            if (stderr.ready())
                            {
                                // read the data into text buffer
                                while ((charsRead = stderr.read(
                                    textBuffer, 0, LINELENGTH))
                                    != -1)
                                {
                                    // Set Flag to indicate data read
                                    readDataFlag = true;
                                    for (int i = 0; i < charsRead; i++)
                                    {
                                        patchError.append(textBuffer[i]);
                                    }
                                    clearArray(textBuffer, LINELENGTH);
                                } // while read
                            }
                            // Both streams have been read to their end, so one pass suffices.
                            readDataFlag = true;
                        }
                        catch (IOException e)
                        {
                            // Set Flag to stop polling
                            readDataFlag = true;

                            // A read failure stops polling. Whatever was collected so far is still
                            // used as the exception message.
                            System.out.println(
                                "IOException " + e
                                + " thrown by out/err read.");
                        }

                        // Did anything read out/err stream?
                    } while (readDataFlag == false);

                    stdout.close();
                    stderr.close();
                }
                catch (Exception e)
                {
                    // Failures here are only printed. The exception below is still thrown with the
                    // partial text.
                    System.err.println(
                        "Sun OS Installer: " +
                        "Failed to read output in reader thread."
                        );
                    e.printStackTrace();
                } 
                
                // Now determine the reason this failed
                int reasonCode = val;
                // Known patchadd statuses keep their value. Any other nonzero status falls to
                // default and is passed through unchanged as the reason code.
                switch (val) {
                  case PatchInstallFailedException.NO_REASON_CODE:
                    // fall through
                  case PatchInstallFailedException.PATCHADD_USAGE_ERROR:
                    reasonCode = PatchInstallFailedException.PATCHADD_USAGE_ERROR;
                    break;
                  case PatchInstallFailedException.PATCHADD_PATCH_ALREADY_APPLIED:
                    reasonCode = PatchInstallFailedException.PATCHADD_PATCH_ALREADY_APPLIED;
                    break;
                  case PatchInstallFailedException.PATCHADD_NON_ROOT_UID:
                    reasonCode = PatchInstallFailedException.PATCHADD_NON_ROOT_UID;
                    break;
                  case PatchInstallFailedException.PATCHADD_SAVES_FILES_FAILED:
                    reasonCode = PatchInstallFailedException.PATCHADD_SAVES_FILES_FAILED;
                    break;
                  case PatchInstallFailedException.PATCHADD_PKGADD_FAILED:
                    reasonCode = PatchInstallFailedException.PATCHADD_PKGADD_FAILED;
                    break;
                  case PatchInstallFailedException.PATCHADD_PKGADD_NOT_FOUND:
                    reasonCode = PatchInstallFailedException.PATCHADD_PKGADD_NOT_FOUND;
                    break;
                  case PatchInstallFailedException.PATCHADD_NOT_ENOUGH_SPACE:
                    reasonCode = PatchInstallFailedException.PATCHADD_NOT_ENOUGH_SPACE;
                    break;
                  default:
                    break;
                }
                // The collected stdout and stderr text becomes the exception message.
                throw new PatchInstallFailedException(
                    reasonCode,
                    patchError.toString()
                    );
            } // if val

        } catch (InterruptedException e) {
            this.log.printStackTrace(this,
                2, e);
            // Interruption while waiting is reported as PATCH_INSTALL_INTERRUPTED. The patchadd
            // process itself is not stopped here.
            throw new PatchInstallFailedException(
                PatchInstallFailedException.PATCH_INSTALL_INTERRUPTED);
        }

        return;
    }

    /**
     * get percentage
     */
    public Percentage installProgress() {
        // Always report that the patch install is complete because we do not
        // currently have a way to report on installation progress
        return new Percentage(100);
    }


    /**
     * Read stdout of the install process in a separate thread.
     */
    private void readStdout() {
        // Drains stdout on its own thread. When nothing is ready, it sleeps 10 seconds between
        // polls. Collected text stays local to the thread.
        Thread out = new Thread(
            new Runnable () {
                public void run() {
                    // Use StringBuffer for better performance
                    StringBuffer appendBuffer = new StringBuffer();
                    char[] textBuffer = new char[LINELENGTH];
                    int charsRead;

                    InputStreamReader out = new InputStreamReader( 
                        patchInstallProcess.getInputStream());

                    // Flag for data received. Keep polling until some
                    // data has been read.

                    boolean readDataFlag = false;
                    do {
                        try {
                            clearArray(textBuffer, LINELENGTH); 

                            // read() is entered only when ready() is true. After that it loops
                            // until end of stream, blocking for as long as the process keeps
                            // stdout open.
                            if (out.ready()) {
                                // read the data into text buffer
                                while((charsRead =
                                    out.read(textBuffer, 0, LINELENGTH)) !=-1) {
    
                                    // Set Flag to indicate data read
                                    readDataFlag = true;
                                    for (int i = 0; i < charsRead; i++) {
                                        // write the data to appendBuffer
                                        appendBuffer.append(textBuffer[i]);
                                    }
                                    clearArray(textBuffer, LINELENGTH);
                                }
                            }
                            else {
                                // An interrupt during this sleep is swallowed and polling
                                // continues.
                                Thread.sleep(10000);
                            }
                        }
                        catch (IOException e) {
                            // Set Flag to stop polling
                            readDataFlag = true;
                        }
                        catch (InterruptedException e) {
                            // ignored
                        }
                        // Did anything read out/err stream?
                    } while (readDataFlag == false);

                    //initialize instance again so garbage collector can
                    //reclaim memory.

                    try {
                        // Close failures are ignored, because the thread is ending either way.
                        out.close();
                    } catch (IOException e) {
                        // do nothing
                    }
                    out = null; 
                    appendBuffer = null;
                    textBuffer = null;
                }  // run
            }  // Runnable
        ); //new thread
        out.start();
    
    }

    /**
     * Read stderr of the install process in a separate thread.
     */
    private void readStderr() {
        // Same polling scheme as readStdout, applied to the process's stderr.
        Thread err = new Thread (
            new Runnable () {
                public void run () {
                    // Use StringBuffer for better performance
                    StringBuffer appendBuffer = new StringBuffer();
                    char[] textBuffer = new char[LINELENGTH];
                    int charsRead;

                    InputStreamReader err =
                        new InputStreamReader(
                            patchInstallProcess.getErrorStream()
                        );

                    // Flag for data received. Keep polling until some
                    // data has been read.

                    boolean readDataFlag = false;
                    do {
                        try {
                            clearArray(textBuffer, LINELENGTH);
                            // Once ready, reads continue until end of stream. An IOException ends
                            // polling.
                            if (err.ready()) {
                                // read the data into text buffer
                                while ((charsRead = err.read(
                                    textBuffer, 0, LINELENGTH))
                                    != -1) {
                                    // Set Flag to indicate data read
                                    readDataFlag = true;
                                        for (int i = 0; i < charsRead; i++) {
                                            // write the data to appendBuffer
                                            appendBuffer.append(textBuffer[i]);
                                        }
                                        clearArray(textBuffer, LINELENGTH);
                                } // while read
                            }
                            else {
                                // Sleeps 10 seconds between polls while stderr has nothing ready.
                                Thread.sleep(10000);
                            }
                        }
                        catch (IOException e) {
                            // Set Flag to stop polling
                            readDataFlag = true;
                        }
                        catch (InterruptedException e) {
                            // ignored
                        }
                        // Did anything read out/err stream?
                    } while (readDataFlag == false);

                    //initialize instance again so garbage collector can
                    //reclaim memory.
                    try {
                        err.close();
                    } catch (IOException e) { 
                        // do nothing
                    }

                    err = null;
                    appendBuffer = null;
                    textBuffer = null;
                } // run
            } // Runnable
        ); // new thread
        err.start();
    }



    /**
     * Read a stream to its end on a separate thread, appending to text.
     */
    private Thread drainReader(final BufferedReader reader, final StringBuffer text) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                char[] buf = new char[LINELENGTH];
                int n;
                try {
                    while ((n = reader.read(buf, 0, LINELENGTH)) != -1) {
                        text.append(buf, 0, n);
                    }
                } catch (IOException e) {
                    // stop reading
                }
            }
        });
        t.start();
        return t;
    }

    /**
     * Fill a char array with NUL characters
     */
    private void clearArray(char[] text, int len) {

        // len must not exceed text.length, or this throws ArrayIndexOutOfBoundsException. Every
        // caller here passes LINELENGTH with a LINELENGTH-sized array.
        for (int i = 0; i < len; i++) {
            text[i] = '\0';
        }
    }
        
}
