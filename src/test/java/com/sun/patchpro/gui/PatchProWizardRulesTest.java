/*
 * Checks two parts of the wizard. SelectConfigSetup.addHostToUrl is called directly in this JVM.
 * The effect of finishSetup is checked through main, which runs in a child process started by
 * wizard through PatchProWizardTest.java. Before every test, save snapshots the configuration file
 * bytes and the crontab listing; after it, restore puts both back, so the Finish tests can rewrite
 * them. The child's printed output and exit code come back in a PatchProWizardTest.Run, and are
 * checked along with conf lookups on the rewritten file.
 */
package com.sun.patchpro.gui;

import static com.sun.patchpro.gui.PatchProWizardTest.CONF;
import static com.sun.patchpro.gui.PatchProWizardTest.conf;
import static com.sun.patchpro.gui.PatchProWizardTest.exec;
import static com.sun.patchpro.gui.PatchProWizardTest.java;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.net.URL;
import java.nio.file.Files;

import javax.swing.JFrame;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

/**
 * The wizard's rules: how the configuration page takes a patch server name into the patch source
 * URL, and what Finish writes to the configuration file and the crontab. The Finish tests run the
 * wizard in a process started through the Solaris host starter and need a display; the
 * configuration file and the crontab are restored.
 */
public class PatchProWizardRulesTest {

    /**
     * Raw bytes of the configuration file before the test. restore writes them back byte for byte,
     * and the no-change test compares the file against them.
     */
    private byte[] savedConf;
    /**
     * The crontab listing before the test, or null when crontab -l exited nonzero.
     */
    private String savedCrontab;

    @Before
    public void save() throws Exception {
        savedConf = Files.readAllBytes(CONF);
        PatchProWizardTest.Run r = exec(null, "crontab", "-l");
        savedCrontab = r.code == 0 ? r.out : null;
    }

    @After
    public void restore() throws Exception {
        Files.write(CONF, savedConf);
        // A null snapshot means there was no crontab, so any crontab a test installed is removed;
        // otherwise the saved text is fed to crontab - on stdin.
        if (savedCrontab == null) {
            exec(null, "crontab", "-r");
        } else {
            exec(savedCrontab, "crontab", "-");
        }
    }

    @Test
    public void patchServerNameReplacesTheHostOfThePatchSource() throws Exception {
        SelectConfigSetup page = new SelectConfigSetup(null, null, null);
        // The expected result keeps the scheme, path and query, drops the #top fragment, and takes
        // both host and port from the given name: old.example:8080 becomes new.example:3128.
        URL source = new URL("http://old.example:8080/solaris/patches?set=current#top");
        assertEquals("http://new.example:3128/solaris/patches?set=current",
                page.addHostToUrl("new.example:3128", source).toExternalForm());
        assertEquals("file://repo.example/var/patchrepo",
                page.addHostToUrl("repo.example", new URL("file:/var/patchrepo")).toExternalForm());
    }

    @Test
    public void malformedPatchServerKeepsThePatchSourceInEffect() throws Exception {
        SelectConfigSetup page = new SelectConfigSetup(null, null, null);
        URL source = new URL("file:/var/patchrepo");
        // a port that is no number makes the URL malformed: it is logged and the old one kept
        assertSame(source, page.addHostToUrl("repo:abc", source));
        // A null server name also returns the very same URL instance, and a null source yields
        // null.
        assertSame(source, page.addHostToUrl(null, source));
        assertNull(page.addHostToUrl("repo.example", null));
    }

    @Test
    public void finishWritesTheChangedSettingsUnderPprosetupNames() throws Exception {
        // The child runs main with "finish"; r.out is the assertion message, so a failure shows
        // what the wizard printed.
        PatchProWizardTest.Run r = wizard("finish");
        assertEquals(r.out, 0, r.code);
        assertTrue(r.out, r.out.contains("patch server: patches.example:8080"));
        assertEquals("/var/tmp/gui-rules-dl", conf("patchpro.download.directory"));
        assertEquals("/var/tmp/gui-rules-dl", conf("patchpro.patch.install.directory"));
        assertEquals("standard", conf("patchpro.patch.install.patchtype"));
        assertEquals("/var/tmp/gui-rules-seq", conf("patchpro.patch.sequester.directory"));
        assertEquals("http://patches.example:8080/solaris/", conf("patchpro.patch.source"));
        assertEquals("proxy.example", conf("patchpro.proxy.host"));
        // The single address given to setAdminEmailAddress is expected under all three email keys.
        for (String key : new String[] { "error", "download", "install" }) {
            assertEquals("admin@example.com", conf("patchpro." + key + ".email"));
        }
        assertEquals("alice", conf("patchpro.sun.user"));
        // set for this run only: not written
        assertEquals(confOf(savedConf, "patchpro.proxy.port"), conf("patchpro.proxy.port"));

        String crontab = exec(null, "crontab", "-l").out;
        // The daily run at 01:30 is expected as minute 30, hour 1, every day of the month, every
        // month and every weekday.
        assertTrue(crontab, crontab.contains("30 1 * * * /usr/sbin/pprosvc -n -i"));
        // PatchProSetup -L runs in its own process and must read back the URL that was given to
        // setPatchServerUrl.
        PatchProWizardTest.Run list = java(null, "com.sun.patchpro.cli.PatchProSetup", "-L");
        assertTrue(list.out, list.out.contains("Server URL:\t\thttp://patches.example:8080/solaris/"));
    }

    @Test
    public void finishWithoutChangesWritesNothingAndNoScheduleClearsIt() throws Exception {
        // A schedule is installed first, so the test can see that Finish with the none frequency
        // removes the pprosvc line.
        exec("0 2 * * * /usr/sbin/pprosvc -n -i\n", "crontab", "-");
        PatchProWizardTest.Run r = wizard("none");
        assertEquals(r.out, 0, r.code);
        // Byte equality with the snapshot shows that a setting passed with false, here the
        // download directory, is not written.
        assertArrayEquals(savedConf, Files.readAllBytes(CONF));
        assertFalse(exec(null, "crontab", "-l").out.contains("pprosvc"));
    }

    /**
     * Run through solaris.SolarisHost: sets the wizard's values as its pages do and finishes;
     * "finish" changes every setting and schedules a daily run, "none" changes nothing and
     * schedules none.
     */
    public static void main(String[] args) throws Exception {
        ConstantsBase.getInstance();
        // The wizard is built on the event thread through onEdt, with a new JFrame as its owner;
        // the setters below are then called from the main thread.
        PatchProWizard wiz = PatchProWizardTest.onEdt(() -> new PatchProWizard(new JFrame()));
        if (args[0].equals("finish")) {
            wiz.setDownloadDirectory("/var/tmp/gui-rules-dl", true);
            // The type is passed as "Standard" with index 1; the finish test expects it in the
            // file as standard.
            wiz.setPatchType("Standard", 1, true);
            wiz.setSequesterDirectory("/var/tmp/gui-rules-seq", true);
            wiz.setPatchServerUrl(new URL("http://patches.example:8080/solaris/"), true);
            wiz.setProxyServerName("proxy.example", true);
            // The port is passed with false, and the finish test expects it left out of the file.
            wiz.setProxyServerPortNo("3128", false);
            wiz.setAdminEmailAddress("admin@example.com", true);
            wiz.setSunsolveUserId("alice", true);
            wiz.setInstallFrequency(ConstantsBase.scheduleDailyLabel, 2);
            wiz.setInstallTime("01:30");
            System.out.println("patch server: " + wiz.getPatchServer());
        } else {
            wiz.setDownloadDirectory("/var/tmp/gui-rules-dl", false);
            wiz.setInstallFrequency(ConstantsBase.scheduleNoneLabel, 0);
        }
        // System.exit ends the process even with the wizard's frame open, and the parent expects
        // exit code 0.
        System.out.println("finish: " + wiz.finishSetup());
        System.exit(0);
    }

    private static PatchProWizardTest.Run wizard(String mode) throws Exception {
        // Only the Finish tests are skipped without a display; the addHostToUrl tests run
        // headless.
        Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless());
        return java(null, PatchProWizardRulesTest.class.getName(), mode);
    }

    private static String confOf(byte[] file, String key) {
        // Scans the saved bytes rather than the current file, so it returns the value from before
        // the test, or null if the key is absent. It splits on newline only and decodes with the
        // platform charset.
        for (String line : new String(file).split("\n")) {
            if (line.startsWith(key + "=")) {
                return line.substring(key.length() + 1);
            }
        }
        return null;
    }
}
