package com.sun.patchpro.manipulators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import devices.DeviceServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * One device firmware patch per device family, installed (and taken back where the code has a
 * remover) through the program on the sample host (stubs/solaris/install.sh) with the sample
 * repository (stubs/make-repository.sh), against the device stand-in (devices.DeviceServer) that
 * the test starts on the devices' addresses. The devices are found by the analysis, from the
 * StorADE inventory, and their patches by the 017 detectors. Each test restores the device state,
 * the packages the installers added and the audit records they wrote.
 */
public class DeviceFirmwareTest {
    private static final File STATE = new File(DeviceServer.DEFAULT_STATE);
    private static final File HISTORY = new File("/var/sadm/spool/patchpro/history");

    private DeviceServer server;
    private byte[] savedState;
    private List<String> savedHistory;

    @Before
    public void startDevices() throws Exception {
        // These assumptions skip rather than fail the test; server then stays null and restore
        // does nothing.
        assumeTrue("sample devices not installed (stubs/solaris/install.sh)", STATE.isFile());
        assumeTrue("curl is needed by the firmware upload scripts", new File("/usr/bin/curl").canExecute());
        savedState = Files.readAllBytes(STATE.toPath());
        savedHistory = history();
        server = new DeviceServer(STATE);
        server.start();
    }

    @After
    public void restore() throws Exception {
        if (server == null)
            return;
        server.stop();
        Files.write(STATE.toPath(), savedState);
        // Per-device directories kept next to the state file.
        for (String id : new String[] { "t4a", "dsp1", "fw1", "t3a", "ntc1" })
            delete(new File(STATE.getParentFile(), id));
        // Only the audit records this test added are removed.
        for (String name : history())
            if (!savedHistory.contains(name))
                new File(HISTORY, name).delete();
        // The exit code is not checked, so packages that were never installed do no harm.
        run("/usr/sbin/pkgrm", "-n", "SUNWfj003.2", "SUNWt3fw", "SUNWdspf1.2");
        for (String id : new String[] { "900301-01", "900303-01", "900304-01" })
            delete(new File("/var/sadm/swimages/" + id));
    }

    @Test
    public void t4DiskDriveFirmwareFoundByTheDetectorsIsInstalled() throws Exception {
        String out = driver("127.0.0.2", "900301-01");
        // driver prefixes "\n", so this match also holds when "installed" is the first line of
        // output.
        assertTrue(out, out.contains("\ninstalled\n"));
        assertEquals("1601", server.get("t4a.fru.u1d01.revision"));
        assertEquals("1601", server.get("t4a.fru.u1d02.revision"));
        // Exactly one new record.
        assertEquals("an audit record of the firmware install", savedHistory.size() + 1, history().size());
    }

    @Test
    public void t4ArrayThatRefusesThePasswordEndsInTheInstallerFailure() throws Exception {
        server.set("t4a.password", "changed");
        File log = new File("/var/tmp/patchpro.log");
        // ISO-8859-1 maps each byte to one char, so this byte length is also the char index where
        // this run's log output starts. The int cast assumes the log is under 2 GB.
        long logged = log.length();
        String out = driver("127.0.0.2", "900301-01");
        // The failure is not always on the session's failure lists when the install ends (a race
        // in how PatchBundleInstaller records it), so the installer's own log record is checked.
        String logTail = new String(Files.readAllBytes(log.toPath()), StandardCharsets.ISO_8859_1).substring((int) logged);
        assertTrue(logTail, logTail.contains("SunOSRmtT4FujitsuFirmwareInstaller")
                && logTail.contains("InteractiveSessionException: Firmware image uploading failed."));
        // The drives keep the revision they had before the install.
        assertEquals("1501", server.get("t4a.fru.u1d01.revision"));
        assertEquals("no audit record for a failed install", savedHistory, history());
    }

    @Test
    public void t3OSImageIsInstalled() throws Exception {
        String out = driver("127.0.0.5", "900303-01");
        assertTrue(out, out.contains("\ninstalled\n"));
        assertEquals("0314", server.get("t3a.fru.u1ctr.revision"));
        assertEquals("0314", server.get("t3a.fru.u1ctr.ctlrVersion"));
        assertEquals("5.03", server.get("t3a.fru.u1l1.loopVersion"));
        assertEquals("5.03", server.get("t3a.fru.u1l2.loopVersion"));
    }

    @Test
    public void dspOSImageIsInstalledFollowingTheTrapsOfTheDsp() throws Exception {
        String out = driver("127.0.0.3", "900304-01");
        assertTrue(out, out.contains("\ninstalled\n"));
        // the MICs are rebooted only once the "Upgrade phase 1 + 2 completed" trap has come in
        // on the trap port (patchpro.DSP.snmp.port)
        assertTrue(out, out.contains("\nRebooting MICs.\n"));
        assertFalse(out, out.contains("DSP firmware update halted"));
        assertEquals("D02.01.01.0023", server.get("dsp1.sysRevision"));
        assertEquals("upgrade stop ran", "enabled", server.get("dsp1.autoFailback"));
        assertEquals("an audit record of the firmware install", savedHistory.size() + 1, history().size());
    }

    @Test
    public void netgearFirewallFirmwareIsUpgradedAndDowngraded() throws Exception {
        String out = driver("host", "900305-01", "remove");
        assertTrue(out, out.contains("\ninstalled\n"));
        assertTrue(out, out.contains("\nremoved\n"));
        // The removal took the firmware back to 3.25; the output shows 3.26 as read after the
        // install.
        assertEquals("3.25", server.get("fw1.sysRevision"));
        assertTrue(out, out.contains("\nfw1.sysRevision=3.26\n"));
        // After the removal showrev no longer lists the patch.
        assertFalse(run("/usr/bin/showrev", "-p").contains("900305-01"));
    }

    @Test
    public void lantronixConcentratorFirmwareIsUpgradedAndDowngraded() throws Exception {
        String out = driver("host", "900306-01", "remove");
        assertTrue(out, out.contains("\ninstalled\n"));
        assertTrue(out, out.contains("\nremoved\n"));
        assertTrue(out, out.contains("\nntc1.sysRevision=2.4.1\n"));
        assertEquals("2.4.0", server.get("ntc1.sysRevision"));
        assertFalse(run("/usr/bin/showrev", "-p").contains("900306-01"));
    }

    /** Runs DeviceFirmwareDriver in a Java process made to look like the Solaris host. */
    private static String driver(String... args) throws Exception {
        // A separate JVM with the same class path is needed because the driver ends with
        // System.exit. solaris.SolarisHost receives the driver's class name as its first argument.
        List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), "solaris.SolarisHost",
                DeviceFirmwareDriver.class.getName()));
        cmd.addAll(Arrays.asList(args));
        return "\n" + exec(cmd, 600);
    }

    private static String run(String... cmd) throws Exception {
        return exec(Arrays.asList(cmd), 120);
    }

    private static String exec(List<String> cmd, int seconds) throws Exception {
        File out = File.createTempFile("devicefw", ".out");
        try {
            // Output goes to a file rather than a pipe, so the child cannot block on a full pipe
            // while this side waits.
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start();
            assertTrue(cmd + " did not end within " + seconds + " s", p.waitFor(seconds, TimeUnit.SECONDS));
            // NUL characters are stripped from the captured output.
            return new String(Files.readAllBytes(out.toPath()), StandardCharsets.ISO_8859_1).replace("\0", "");
        } finally {
            out.delete();
        }
    }

    private static List<String> history() {
        String[] names = HISTORY.list();
        // list() gives null when the directory is missing; that counts as no records.
        return names == null ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(names));
    }

    /**
     * Deletes depth first, because a directory can only be deleted once empty. Failures are
     * ignored.
     */
    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null)
            for (File c : children)
                delete(c);
        f.delete();
    }
}
