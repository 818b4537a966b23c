package com.sun.patchpro.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.patchpro.model.PatchProProperties;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Runs "smpatch analyze" (cli.SMPatchServices) through the Solaris host starter on the installed
 * sample host (stubs/solaris/install.sh) and the file: patch repository of the installed
 * configuration (stubs/make-repository.sh).
 */
public class SMPatchServicesAnalyzeTest {

    /** Standard output, standard error and exit code of one run. */
    static class Run {
        /**
         * Standard output and standard error are kept apart here, because the tests check standard
         * error on its own.
         */
        String out;
        String err;
        int code;
    }

    /** Runs the main class with its arguments in a Java process made to look like the Solaris host. */
    static Run run(String... mainAndArgs) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList(
            System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
            "solaris.SolarisHost"));
        cmd.addAll(Arrays.asList(mainAndArgs));
        File out = File.createTempFile("smpatch", ".out");
        File err = File.createTempFile("smpatch", ".err");
        Process p = new ProcessBuilder(cmd).redirectOutput(out).redirectError(err).start();
        // exitValue below needs an ended process, and this assertion stops the test first if it
        // has not ended.
        assertTrue("smpatch did not end within 60 s", p.waitFor(60, TimeUnit.SECONDS));
        Run r = new Run();
        r.out = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        r.err = new String(Files.readAllBytes(err.toPath()), StandardCharsets.UTF_8);
        r.code = p.exitValue();
        out.delete();
        err.delete();
        return r;
    }

    /** "smpatch analyze" with a patch source that does not exist, the rest of the configuration as installed. */
    public static void main(String[] args) {
        // Set in memory before SMPatchServices reads the configuration. This is the child entry
        // point for the missing-source test.
        PatchProProperties.getInstance().setProperty("patchpro.patch.source", "file:/nonexistent");
        SMPatchServices.main(new String[] { "analyze" });
    }

    @Test
    public void analyzeListsTheNeededPatchesRequiredOnesFirst() throws Exception {
        Run r = run(SMPatchServices.class.getName(), "analyze");
        assertEquals(r.err, 0, r.code);
        int core = r.out.indexOf("\n900101-01 ");
        int tags = r.out.indexOf("\n900102-03 ");
        // The required 900101-01 is listed before 900102-03, which needs it.
        assertTrue(r.out, core >= 0 && tags > core);
        assertTrue(r.out, r.out.contains("\n900201-02 "));
        // Obsoleted and already installed patches are left out of the list.
        assertFalse("obsoleted patch listed: " + r.out, r.out.contains("900150-04"));
        assertFalse("installed patch listed: " + r.out, r.out.contains("119254-50"));
    }

    @Test
    public void missingPatchSourceEndsInTheStateMachineProblem() throws Exception {
        Run r = run(SMPatchServicesAnalyzeTest.class.getName());
        // The failure is reported on standard error, yet analyze still prints "No patches needed."
        // and exits 0.
        assertTrue(r.err, r.err.contains("Error: PatchPro failed:\nProblem detected. Refer to the log"));
        assertTrue(r.out, r.out.contains("No patches needed."));
        assertEquals(0, r.code);
    }
}
