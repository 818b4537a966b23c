package com.sun.patchpro.cli;

import static com.sun.patchpro.cli.SMPatchRun.showrev;
import static com.sun.patchpro.cli.SMPatchRun.smpatch;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;

import devices.DeviceServer;

/**
 * "smpatch update" on the installed sample host: analysis, download into a temporary directory
 * (-d) and install, and the install status mail (model.StatusEMail through mail.SunOSMailer) in
 * /var/mail/&lt;user&gt;, where the mailx stand-in writes it and where Debian's mailx and exim4
 * deliver it, in the background, to a user of the host (build-and-test.sh adds the user). The
 * recipient (patchpro.error.email) is set in memory only. Each test lays the sample host out
 * afresh and removes the mailbox when it ends.
 */
public class SMPatchUpdateTest {

    private static final String USER = "smpatchtest";
    private static final Path MAILBOX = Paths.get("/var/mail", USER);

    private static final File DEVICES = new File(DeviceServer.DEFAULT_STATE);

    private Path dir;
    private DeviceServer devices;
    private byte[] savedDevices;

    /**
     * savedDevices is set whenever devices is. The state file is written back only after the
     * server has stopped.
     */
    @After
    public void restore() throws Exception {
        if (devices != null) {
            devices.stop();
            Files.write(DEVICES.toPath(), savedDevices);
        }
        SMPatchRun.delete(dir);
        Files.deleteIfExists(MAILBOX);
        SMPatchRun.resetHost();
    }

    @Test
    public void updateInstallsWhatTheHostNeedsAndMailsTheStatus() throws Exception {
        // An older message must not satisfy the wait for delivery below.
        Files.deleteIfExists(MAILBOX);
        dir = Files.createTempDirectory("smpatchup");
        // the storage devices of the sample host, played by the device stand-in, take theirs
        if (DEVICES.isFile()) {
            savedDevices = Files.readAllBytes(DEVICES.toPath());
            devices = new DeviceServer(DEVICES);
            devices.start();
        }
        // The recipient is set in memory only, through SMPatchRun.main.
        SMPatchRun r = smpatch(new String[] { "patchpro.error.email=" + USER + "@localhost" },
                               "update", "-d", dir.toString());
        // The storage devices of the sample host get their firmware patches too; only the Solaris
        // patches are checked here.
        int core = r.out.indexOf("900101-01 has been applied.");
        assertTrue(r.out, core >= 0 && r.out.indexOf("900102-03 has been applied.") > core);
        assertTrue(r.out, r.out.contains("900201-02 has been applied."));
        String applied = showrev();
        for (String id : new String[] { "900101-01", "900102-03", "900201-02" }) {
            assertTrue(applied, applied.contains("Patch: " + id + " "));
        }
        SMPatchRun analyze = smpatch("analyze");
        // After the update, analyze no longer lists the installed patches.
        assertFalse(analyze.out, analyze.out.contains("\n900101-01 ") || analyze.out.contains("\n900201-02 "));

        String mail = "";
        // a delivered mbox message ends with an empty line
        for (int i = 0; i < 300 && !mail.endsWith("\n\n"); i++) {
            Thread.sleep(100);
            mail = Files.exists(MAILBOX) ? new String(Files.readAllBytes(MAILBOX), StandardCharsets.UTF_8) : "";
        }
        assertTrue(mail, mail.contains("To: " + USER + "@localhost\n"));
        assertTrue(mail, mail.contains("Subject: PatchPro Notice\n"));
        int installed = mail.indexOf("Number of patches installed:");
        assertTrue(mail, installed > 0);
        // The id list is searched only after the count line.
        assertTrue(mail, mail.indexOf("900101-01 900102-03 900201-02", installed) > 0);
    }
}
