/*
 * Drives the smpatch command through SMPatchRun against the installed sample host. Each test
 * builds a patch directory from the named sample patches, runs add or remove, and checks the exit
 * code, the printed messages and what showrev then lists. The field dir keeps the running test's
 * directory so that restore can pass it to SMPatchRun.delete and then reset the host after every
 * test, whether it passed or failed. Failure cases are set up by editing a patch jar in place, or
 * by moving a package record away while add runs.
 */
package com.sun.patchpro.cli;

import static com.sun.patchpro.cli.SMPatchRun.patchDirectory;
import static com.sun.patchpro.cli.SMPatchRun.showrev;
import static com.sun.patchpro.cli.SMPatchRun.smpatch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * "smpatch add" and "smpatch remove" on the installed sample host, with patch jars of the sample
 * repository in a temporary directory (-d): the install goes through the manipulators, the
 * signature check and the patchadd stand-in, the removal through patchrm. Each test lays the
 * sample host out afresh when it ends.
 */
public class SMPatchAddRemoveTest {

    /**
     * Assigned at the start of each test; it is also the -d argument of every add.
     */
    private Path dir;

    @After
    public void restore() throws Exception {
        SMPatchRun.delete(dir);
        // JUnit runs this after failed tests too, so patches a test installed cannot show up in
        // the next test's showrev or analyze output.
        SMPatchRun.resetHost();
    }

    @Test
    public void addInstallsThroughPatchaddAndRemoveBacksOutThroughPatchrm() throws Exception {
        dir = patchDirectory("900101-01");
        SMPatchRun r = smpatch("add", "-i", "900101-01", "-d", dir.toString());
        assertEquals(r.out, 0, r.code);
        assertTrue(r.out, r.out.contains("900101-01 has been applied."));
        // showrev prints installed patches as "Patch: <id> ", and the trailing space stops the id
        // from matching a longer one that starts with it.
        assertTrue(showrev().contains("Patch: 900101-01 "));
        SMPatchRun analyze = smpatch("analyze");
        // The leading newline ties the id to the start of an analyze line: the installed patch is
        // no longer offered, but the patch built on it still is.
        assertFalse(analyze.out, analyze.out.contains("\n900101-01 "));
        assertTrue(analyze.out, analyze.out.contains("\n900102-03 "));

        r = smpatch("remove", "-i", "900101-01");
        assertEquals(r.out, 0, r.code);
        assertTrue(r.out, r.out.contains("Patch 900101-01 has been backed out."));
        assertFalse(showrev().contains("Patch: 900101-01 "));
    }

    @Test
    public void aRequiredPatchIsInstalledFirstAndCannotBeRemovedBeforeThePatchThatNeedsIt() throws Exception {
        dir = patchDirectory("900101-01", "900102-03");
        SMPatchRun r = smpatch("add", "-i", "900102-03", "-d", dir.toString());
        assertEquals(r.out, 0, r.code);
        // Asking only for the dependent patch pulls its required patch in from the same -d
        // directory, and the message names it on the next, indented line.
        assertTrue(r.out, r.out.contains("added due to patch dependencies:\n    900101-01"));
        int core = r.out.indexOf("900101-01 has been applied.");
        // core >= 0 is needed because if the first message were missing, core would be -1 and any
        // index of the second message would pass the ">" test.
        assertTrue(r.out, core >= 0 && r.out.indexOf("900102-03 has been applied.") > core);

        r = smpatch("remove", "-i", "900101-01");
        // Removal is refused with exit code 2 while the installed dependent patch still needs it,
        // and showrev keeps listing it.
        assertEquals(r.out, 2, r.code);
        assertTrue(r.out, r.out.contains("required by patch 900102-03"));
        assertTrue(showrev().contains("Patch: 900101-01 "));
    }

    @Test
    public void aPatchWhoseRequiredPatchIsMissingIsRefused() throws Exception {
        // Only the dependent patch is in the directory, so its requirement cannot be met and
        // nothing gets installed.
        dir = patchDirectory("900102-03");
        SMPatchRun r = smpatch("add", "-i", "900102-03", "-d", dir.toString());
        assertEquals(r.out, 2, r.code);
        assertTrue(r.out, r.out.contains("Patch not found: 900101-01"));
        assertTrue(r.out, r.out.contains("One or more patches could not be found."));
        assertFalse(showrev().contains("Patch: 900102-03 "));
    }

    @Test
    public void aChangedPatchFailsTheSignatureCheckAndIsNotInstalled() throws Exception {
        dir = patchDirectory("900101-01");
        // The jar is opened as a zip file system, and closing it at the end of the try writes the
        // changed entry back into the jar before smpatch reads it.
        try (FileSystem jar = FileSystems.newFileSystem(URI.create("jar:" + dir.resolve("900101-01.jar").toUri()),
                                                        Collections.emptyMap())) {
            // After the append, the entry no longer matches what was signed. The test expects add
            // to stop with exit code 2 and a problem summary.
            Files.write(jar.getPath("900101-01/README.900101-01"), "changed\n".getBytes(), StandardOpenOption.APPEND);
        }
        SMPatchRun r = smpatch("add", "-i", "900101-01", "-d", dir.toString());
        assertEquals(r.out, 2, r.code);
        assertTrue(r.out, r.out.contains("Problem Summary:"));
        assertFalse(r.out, r.out.contains("900101-01 has been applied."));
        assertFalse(showrev().contains("Patch: 900101-01 "));
    }

    @Test
    public void anUnsignedPatchIsNotInstalled() throws Exception {
        dir = patchDirectory("900101-01");
        Path jar = dir.resolve("900101-01.jar");
        try (FileSystem signed = FileSystems.newFileSystem(URI.create("jar:" + jar.toUri()), Collections.emptyMap())) {
            // Deleting the manifest and both signature files leaves a jar with no signature at
            // all, while the patch's own files stay as they were.
            for (String entry : new String[] { "MANIFEST.MF", "PATCHSIG.SF", "PATCHSIG.RSA" }) {
                Files.delete(signed.getPath("META-INF", entry));
            }
        }
        SMPatchRun r = smpatch("add", "-i", "900101-01", "-d", dir.toString());
        assertEquals(r.out, 2, r.code);
        assertFalse(r.out, r.out.contains("900101-01 has been applied."));
        assertFalse(showrev().contains("Patch: 900101-01 "));
    }

    @Test
    public void aFailedPatchaddIsReported() throws Exception {
        dir = patchDirectory("900101-01");
        SMPatchRun r = addWithoutSUNWmcon("900101-01");
        assertEquals(r.out, 2, r.code);
        assertTrue(r.out, r.out.contains("Fail to install a patch. 900101-01"));
        assertTrue(r.out, r.out.contains("A patch could not be installed."));
        // patchadd refused the patch without installing any of it, so no back-out is tried.
        assertFalse(r.out, r.out.contains("Attempt to remove patch failed"));
        assertFalse(showrev().contains("Patch: 900101-01 "));
    }

    @Test
    public void aPatchWhoseRequiredPatchFailedIsNotInstalled() throws Exception {
        dir = patchDirectory("900101-01", "900102-03");
        SMPatchRun r = addWithoutSUNWmcon("900102-03");
        assertEquals(r.out, 2, r.code);
        assertTrue(r.out, r.out.contains("Fail to install a patch. 900101-01"));
        // The required patch fails first, and the dependent one is then never attempted, so no
        // install failure names it.
        assertFalse(r.out, r.out.contains("Fail to install a patch. 900102-03"));
        assertFalse(showrev().contains("Patch: 900102-03 "));
    }

    /**
     * smpatch add of the patch in dir while SUNWmcon is hidden: patchadd then fails (exit 8), as
     * none of the patch's packages is installed.
     */
    private SMPatchRun addWithoutSUNWmcon(String patch) throws Exception {
        Path pkg = Paths.get("/var/sadm/pkg/SUNWmcon");
        Path hidden = Paths.get("/var/sadm/SUNWmcon.hidden");
        // The record is moved back in finally, so the host is whole again for restore even if the
        // smpatch run throws.
        Files.move(pkg, hidden);
        try {
            return smpatch("add", "-i", patch, "-d", dir.toString());
        } finally {
            Files.move(hidden, pkg);
        }
    }

    @Test
    public void theInstallSessionIsRecordedInTheHistory() throws Exception {
        dir = patchDirectory("900101-01", "900102-03");
        Path history = dir.resolve("history");
        // The first array holds settings for this run: it turns the history on and points it at a
        // directory under dir.
        SMPatchRun r = smpatch(new String[] { "patchpro.keep.history=true", "patchpro.keep.history.directory=" + history },
                               "add", "-i", "900102-03", "-d", dir.toString());
        assertEquals(r.out, 0, r.code);
        File[] sessions = history.toFile().listFiles();
        // A single add session writes one history file whose name starts with "a.", even when it
        // installs two patches.
        assertEquals(1, sessions.length);
        assertTrue(sessions[0].getName(), sessions[0].getName().startsWith("a."));
        List<String> records = Files.readAllLines(sessions[0].toPath());
        // There is one record per applied patch, in install order, with the required patch first.
        // Each record is pipe-separated, starts with "general", has a non-empty second field and
        // carries the patch id in a later field.
        assertEquals(records.toString(), 2, records.size());
        assertTrue(records.get(0), records.get(0).matches("general\\|[^|]+\\|.*\\|900101-01\\|.*"));
        assertTrue(records.get(1), records.get(1).matches("general\\|[^|]+\\|.*\\|900102-03\\|.*"));
    }
}
