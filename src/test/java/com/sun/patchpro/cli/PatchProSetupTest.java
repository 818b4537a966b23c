/*
 * Runs pprosetup in a child JVM through the Solaris host starter and captures its merged standard
 * output and error together with its exit code. Standard input can be fed to answer prompts.
 * Before each test the installed configuration file is saved as bytes, along with the crontab
 * text, or null when crontab -l fails; after each test both are written back, and the crontab is
 * removed if none existed. The checks read the configuration file directly through conf, and they
 * compare the file's bytes to prove that refused commands wrote nothing.
 */
package com.sun.patchpro.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs pprosetup (cli.PatchProSetup) as a command through the Solaris host starter, on the
 * installed configuration file, which each test restores afterwards together with the crontab.
 */
public class PatchProSetupTest {

    private static final Path CONF = Paths.get("/etc/opt/SUNWppro/etc/patchpro.conf");

    private byte[] savedConf;
    private String savedCrontab;

    /** Output (stdout and stderr) and exit code of one run. */
    static class Run {
        String out;
        int code;
    }

    @Before
    public void save() throws Exception {
        savedConf = Files.readAllBytes(CONF);
        Run r = exec(null, "crontab", "-l");
        // crontab -l exits nonzero when the user has no crontab, and null records that case, so
        // restore removes the crontab instead of installing an empty one.
        savedCrontab = r.code == 0 ? r.out : null;
    }

    @After
    public void restore() throws Exception {
        Files.write(CONF, savedConf);
        if (savedCrontab == null) {
            exec(null, "crontab", "-r");
        } else {
            // "crontab -" reads the new crontab from standard input, which is given the saved text
            // here.
            exec(savedCrontab, "crontab", "-");
        }
    }

    @Test
    public void listShowsTheSettingsOfTheConfigurationFile() throws Exception {
        Run r = pprosetup(null, "-L");
        assertEquals(r.out, 0, r.code);
        // The expected values are read from the file itself, so the test holds for any installed
        // configuration; the tabs follow the column layout of the -L listing.
        assertTrue(r.out, r.out.contains("Download directory:\t" + conf("patchpro.download.directory")));
        assertTrue(r.out, r.out.contains("Server URL:\t\t" + conf("patchpro.patch.source")));
    }

    @Test
    public void changesAreWrittenAndShown() throws Exception {
        assertEquals(0, pprosetup(null, "-d", "/var/tmp/ppdl", "-x", "proxy.example:3128").code);
        Run r = pprosetup(null, "-L");
        assertTrue(r.out, r.out.contains("Download directory:\t/var/tmp/ppdl"));
        assertTrue(r.out, r.out.contains("Proxy server name:\tproxy.example"));
        assertTrue(r.out, r.out.contains("Proxy server port:\t3128"));

        // -= sets key=value, and -@ prints one key's value, or every key and its value when given
        // "=". -! removes the key, which the last check confirms in the file itself.
        assertEquals(0, pprosetup(null, "-=", "patchpro.sun.user=alice").code);
        assertEquals("alice", pprosetup(null, "-@", "patchpro.sun.user").out.trim());
        assertTrue(pprosetup(null, "-@", "=").out.matches("(?s).*patchpro\\.sun\\.user\\s+alice.*"));
        pprosetup(null, "-!", "patchpro.sun.user");
        assertEquals(null, conf("patchpro.sun.user"));
    }

    @Test
    public void associateSettingLeavesTheGlobalOneAlone() throws Exception {
        String global = conf("patchpro.download.directory");
        // With -o the value is stored under a key that has the associate name inserted after
        // "patchpro.", so the global key keeps its old value.
        assertEquals(0, pprosetup(null, "-o", "t3host", "-d", "/var/tmp/t3dl").code);
        assertEquals("/var/tmp/t3dl", conf("patchpro.t3host.download.directory"));
        assertEquals(global, conf("patchpro.download.directory"));
    }

    @Test
    public void scheduleIsAddedToAndClearedFromTheCrontab() throws Exception {
        setConf("patchpro.debug", "false");
        Run r = pprosetup(null, "-W", "3", "-s", "04:05");
        assertEquals(r.out, 0, r.code);
        String crontab = exec(null, "crontab", "-l").out;
        // Cron fields are minute, hour, day of month, month and weekday, so -W 3 -s 04:05 gives "5
        // 4 * * 3".
        assertTrue(crontab, crontab.contains("5 4 * * 3 /usr/sbin/pprosvc -n -i"));

        assertEquals(0, pprosetup(null, "-C").code);
        Run after = exec(null, "crontab", "-l");
        assertFalse(after.out, after.out.contains("pprosvc"));
    }

    @Test
    public void hardwareAnswersAreSavedWhereTheConfigurationSays() throws Exception {
        File saved = File.createTempFile("hardware", ".txt");
        // createTempFile creates the file, so it is deleted at once; this way the check below
        // reads only a file that pprosetup itself wrote at the configured path.
        saved.delete();
        setConf("patchpro.hdw.save.path", saved.getPath());
        try {
            // disk arrays: a page break, then choice 1 (T3); firmware: two page breaks, then
            // choice 2; tape subsystems: a page break, then none; then save: yes
            Run r = pprosetup("\n1\n\n\n2\n\n\ny\n", "-H");
            assertEquals(r.out, 0, r.code);
            assertTrue(r.out, r.out.contains("  DiskArray.SunT300-1.0"));
            String text = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
            // The saved file begins with a version header and holds one line for each chosen
            // component, each line ending in a newline.
            assertEquals("#VERSION 1.0\nDiskArray.SunT300-1.0\nFirmware.DDRS39130-1.0\n", text);
        } finally {
            saved.delete();
        }
    }

    @Test
    public void conflictingScheduleAndUnknownPatchTypeAreRefused() throws Exception {
        String crontab = exec(null, "crontab", "-l").out;
        Run r = pprosetup(null, "-D", "-W", "3", "-s", "01:00");
        assertEquals(1, r.code);
        assertTrue(r.out, r.out.contains("Options D, W and M are mutually exclusive"));
        // The crontab must be the same before and after the refused run, so the conflicting
        // schedule changed nothing.
        assertEquals(crontab, exec(null, "crontab", "-l").out);

        r = pprosetup(null, "-p", "weekly");
        assertTrue(r.out, r.out.contains("Error - failed to change patch type."));
        // The file still equals the saved bytes, so the failed patch type change wrote nothing.
        assertTrue(Arrays.equals(savedConf, Files.readAllBytes(CONF)));
    }

    @Test
    public void invalidValuesAndUnknownPropertiesAreNotWritten() throws Exception {
        Run r = pprosetup(null, "-i", "none:standard");
        assertTrue(r.out, r.out.contains("\"none\" cannot be specified with other patch types."));
        r = pprosetup(null, "-x", "proxy.example:");
        assertTrue(r.out, r.out.contains("Proxy server format is incorrect."));
        r = pprosetup(null, "-=", "patchpro.no.such=1");
        assertEquals(1, r.code);
        assertTrue(r.out, r.out.contains("Unknown property: patchpro.no.such"));
        assertTrue(Arrays.equals(savedConf, Files.readAllBytes(CONF)));
    }

    /** Value of a key in the configuration file, or null. */
    private static String conf(String key) throws Exception {
        for (String line : Files.readAllLines(CONF)) {
            if (line.startsWith(key + "=")) {
                // The first line that starts with "key=" wins, and the value is the rest of that
                // line, untrimmed; a key with no such line gives null.
                return line.substring(key.length() + 1);
            }
        }
        return null;
    }

    private static void setConf(String key, String value) throws Exception {
        List<String> lines = new ArrayList<>(Files.readAllLines(CONF));
        // Earlier lines for the key are dropped before the new one is appended, so the file keeps
        // a single entry and conf reads the new value.
        lines.removeIf(line -> line.startsWith(key + "="));
        lines.add(key + "=" + value);
        Files.write(CONF, lines);
    }

    private static Run pprosetup(String input, String... args) throws Exception {
        // The Surefire test class path is used when that property is set; otherwise the JVM's own
        // class path is used.
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        List<String> cmd = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "-cp", cp,
                "solaris.SolarisHost", "com.sun.patchpro.cli.PatchProSetup"));
        cmd.addAll(Arrays.asList(args));
        return exec(input, cmd.toArray(new String[0]));
    }

    private static Run exec(String input, String... cmd) throws Exception {
        File out = File.createTempFile("pprosetup", ".out");
        try {
            // Output goes to a file, with standard error merged into it, so nothing has to drain a
            // pipe while the child runs.
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start();
            // Standard input is closed even when no input is given, so a prompt reads end of input
            // instead of waiting.
            try (OutputStream in = p.getOutputStream()) {
                if (input != null) {
                    in.write(input.getBytes(StandardCharsets.UTF_8));
                }
            }
            // A child that has not ended within 60 seconds is killed, and the test fails with the
            // command line.
            if (!p.waitFor(60, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                throw new AssertionError("timed out: " + String.join(" ", cmd));
            }
            Run r = new Run();
            r.code = p.exitValue();
            r.out = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
            return r;
        } finally {
            out.delete();
        }
    }
}
