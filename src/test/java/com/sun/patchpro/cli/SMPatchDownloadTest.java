/*
 * Runs "smpatch download" in a child process through SMPatchRun.smpatch, with a new temporary
 * target directory made before each test and deleted after it. Each test checks the exit code and
 * the printed text. For each patch it names, it also checks that the jar in the directory matches
 * the repository's copy byte for byte and holds a signature file.
 */
package com.sun.patchpro.cli;

import static com.sun.patchpro.cli.SMPatchRun.REPOSITORY;
import static com.sun.patchpro.cli.SMPatchRun.smpatch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * "smpatch download" on the installed sample host from the sample file: repository (the
 * FileSystemPatchServiceProvider path, which uses no Downloader); the patches go to a temporary
 * directory (-d), so the host is left as it was.
 */
public class SMPatchDownloadTest {

    /**
     * Target directory for the test now running; it is set anew before each test and removed after
     * it.
     */
    private Path dir;

    @Before
    public void makeDirectory() throws Exception {
        dir = Files.createTempDirectory("smpatchdl");
    }

    @After
    public void removeDirectory() throws Exception {
        SMPatchRun.delete(dir);
    }

    private void assertSignedCopy(String id) throws Exception {
        Path jar = dir.resolve(id + ".jar");
        // A byte-for-byte match shows the jar was copied unchanged; the patch id is the message
        // shown when the check fails.
        assertArrayEquals(id, Files.readAllBytes(REPOSITORY.resolve(id + ".jar")), Files.readAllBytes(jar));
        try (JarFile f = new JarFile(jar.toFile())) {
            // Only the presence of the signature entry is checked here, not the signature itself.
            assertTrue(id + " not signed", f.getEntry("META-INF/PATCHSIG.SF") != null);
        }
    }

    @Test
    public void downloadPutsTheTwoSignedPatchesInTheDirectory() throws Exception {
        SMPatchRun r = smpatch("download", "-i", "900101-01", "-i", "900201-02", "-d", dir.toString());
        assertEquals(r.out, 0, r.code);
        assertTrue(r.out, r.out.contains("For downloaded patch(es) see " + dir));
        assertSignedCopy("900101-01");
        assertSignedCopy("900201-02");
        // A count of exactly 2 shows that no file beyond the two requested jars was written.
        assertEquals(2, dir.toFile().list().length);
    }

    @Test
    public void aRequiredPatchIsDownloadedWithThePatchThatNeedsIt() throws Exception {
        SMPatchRun r = smpatch("download", "-i", "900102-03", "-d", dir.toString());
        assertEquals(r.out, 0, r.code);
        // The message has 900101-01 on its own line, indented four spaces, under the dependency
        // heading, because 900102-03 needs it.
        assertTrue(r.out, r.out.contains("added due to patch dependencies:\n    900101-01"));
        assertSignedCopy("900101-01");
        assertSignedCopy("900102-03");
    }

    @Test
    public void anIdTheRepositoryLacksIsReported() throws Exception {
        SMPatchRun r = smpatch("download", "-i", "999999-01", "-d", dir.toString());
        assertTrue(r.out, r.out.contains("No patch matches the base code 999999."));
        assertEquals(r.out, 2, r.code);
        assertEquals(0, dir.toFile().list().length);
    }
}
