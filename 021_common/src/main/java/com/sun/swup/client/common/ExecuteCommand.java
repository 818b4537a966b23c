package com.sun.swup.client.common;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Runs a command line, split at blanks, and waits for it to end. A command that cannot be
 * started ends with result 2, the system's code for a file that does not exist.
 */
public class ExecuteCommand {

    private String command;
    private boolean collectOutput = false;
    private int outputType = 0;
    private int result = -1;
    private String output = null;
    private String errorOutput = null;

    public ExecuteCommand(String command) {
        this.command = command;
    }

    /**
     * Keeps what the command prints when true; otherwise its output is thrown away.
     */
    public void setCollectOutput(boolean collectOutput) {
        this.collectOutput = collectOutput;
    }

    /**
     * Sets how getOutput() gives the standard output: 0 as printed, 1 without its last line
     * end, so that a one-line answer comes as the bare value.
     */
    public void setOutputType(int outputType) {
        this.outputType = outputType;
    }

    /**
     * Runs the command and waits for it.
     *
     * @exception InterruptedException the wait was interrupted; the command is stopped
     */
    public void execute() throws InterruptedException {
        List<String> words = new ArrayList<String>();
        // StringTokenizer splits at spaces, tabs and line ends and does not honor quotes, so no
        // argument can hold a blank: "pkginfo -l SUNWppro" gives three words.
        StringTokenizer st = new StringTokenizer(command);
        while (st.hasMoreTokens()) {
            words.add(st.nextToken());
        }
        ProcessBuilder pb = new ProcessBuilder(words);
        // Output that is not kept goes to the null device, so the command can never block on a
        // full pipe that nobody reads.
        if (!collectOutput) {
            pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
            pb.redirectError(ProcessBuilder.Redirect.DISCARD);
        }
        final Process process;
        try {
            process = pb.start();
        } catch (IOException e) {
            errorOutput = e.getMessage();
            // The start failure is recorded as result 2, with its reason kept in the error output.
            result = 2;
            return;
        }
        try {
            // Closing standard input at once gives the command end-of-file, so a command that
            // reads input does not wait for ever.
            process.getOutputStream().close();
            if (collectOutput) {
                final String[] errors = new String[1];
                // The error stream is read on its own thread while this thread reads standard
                // output; reading one after the other could stall when the command fills the
                // unread pipe.
                Thread errorReader = new Thread() {
                    public void run() {
                        errors[0] = readAll(process.getErrorStream());
                    }
                };
                errorReader.start();
                output = readAll(process.getInputStream());
                // join() waits until the error stream is drained and makes errors[0] visible to
                // this thread.
                errorReader.join();
                errorOutput = errors[0];
            }
            result = process.waitFor();
        } catch (IOException e) {
            // result keeps -1 here, as for a command that has not ended.
            errorOutput = e.getMessage();
        } catch (InterruptedException e) {
            // The command is stopped before the interruption is passed on, so no child process
            // keeps running.
            process.destroy();
            throw e;
        }
    }

    /**
     * The exit code of the command, 2 if it could not be started, or -1 before it ended.
     */
    public int getResult() {
        return result;
    }

    /**
     * The standard output of the command as the output type says, or null if none was kept.
     */
    public String getOutput() {
        // With type 1 only one trailing "\n" goes: "5.10\n" gives "5.10", "a\n\n" gives "a\n", and
        // a "\r\n" ending keeps its "\r".
        if (output != null && outputType == 1 && output.endsWith("\n")) {
            return output.substring(0, output.length() - 1);
        }
        return output;
    }

    /**
     * The standard output followed by the error output, as printed.
     */
    public String getAllOutput() {
        // Null parts count as empty, so before a run, or without kept output, this is "" or only
        // the start error.
        return (output == null ? "" : output) + (errorOutput == null ? "" : errorOutput);
    }

    /**
     * Reads to end of stream, decodes with the platform's default charset and closes the stream; a
     * read failure gives "" and drops any bytes already read.
     */
    private static String readAll(InputStream in) {
        try {
            try {
                return new String(in.readAllBytes());
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return "";
        }
    }
}
