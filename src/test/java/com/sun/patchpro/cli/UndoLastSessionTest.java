/*
 * Acts as both a listener on the PatchPro model and a main program that SMPatchRun.java runs in a
 * child process. main sets history keeping in memory and asks for the undo session information. It
 * waits for patchproDone, then calls mayUndo and prints the outcome, and on "undo" it backs out
 * the last session. The tests read that printed text, the showrev -p list and the history
 * directory. After each test the directory is deleted and the host is reset.
 */
package com.sun.patchpro.cli;

import static com.sun.patchpro.cli.SMPatchRun.patchDirectory;
import static com.sun.patchpro.cli.SMPatchRun.showrev;
import static com.sun.patchpro.cli.SMPatchRun.smpatch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.patchpro.model.NoUndoElementsException;
import com.sun.patchpro.model.PatchPro;
import com.sun.patchpro.model.PatchProAccessor;
import com.sun.patchpro.model.PatchProEvent;
import com.sun.patchpro.model.PatchProListener;
import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.model.UndoNotPermittedException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/**
 * Backing out the last install session through the model's API (PatchPro.getUndoSessionInfo,
 * mayUndo, undoLastSession) on the installed sample host, with the install history kept in a
 * temporary directory. The sample host is laid out afresh when each test ends.
 */
public class UndoLastSessionTest implements PatchProListener {

    /**
     * Set by patchproDone and polled by await; volatile makes the write visible to the polling
     * loop whichever thread the model calls back on.
     */
    private volatile boolean done;
    private Path dir;

    public void patchproProgress(PatchProEvent event) {
    }

    /**
     * Only a done event sets the flag; progress and failure events leave it as it is.
     */
    public void patchproDone(PatchProEvent event) {
        done = true;
    }

    public void patchproFailed(PatchProEvent event) {
    }

    /**
     * Polls every 200 ms with no limit of its own; the child process is bounded by the 600 s wait
     * in SMPatchRun.run.
     */
    private void await() throws InterruptedException {
        while (!done) {
            Thread.sleep(200);
        }
        // Cleared so the next await waits for the next done event; without it the wait after
        // undoLastSession would return at once.
        done = false;
    }

    /**
     * Through the model: the undo session information, then mayUndo ("may undo" or "refused: "
     * and the reason), then with "undo" as args[1] undoLastSession. args[0] is the history
     * directory.
     */
    public static void main(String[] args) throws Exception {
        PatchProProperties properties = PatchProProperties.getInstance();
        properties.setProperty("patchpro.keep.history", "true");
        properties.setProperty("patchpro.keep.history.directory", args[0]);
        UndoLastSessionTest waiter = new UndoLastSessionTest();
        PatchPro model = PatchProAccessor.getPatchPro();
        model.addListener(waiter);
        model.getUndoSessionInfo();
        // mayUndo is asked only after the session information has been reported through
        // patchproDone.
        waiter.await();
        try {
            model.mayUndo();
            System.out.println("may undo");
        } catch (NoUndoElementsException | UndoNotPermittedException e) {
            System.out.println("refused: " + e.getLocalizedMessage());
            // Exits with 0 even when refused; the tests look only at the printed text, not the
            // exit code.
            System.exit(0);
        }
        // Any other second argument (the test uses "info") stops after the mayUndo answer.
        if (args[1].equals("undo")) {
            model.undoLastSession();
            waiter.await();
            System.out.println("undone");
        }
        System.exit(0);
    }

    @After
    public void restore() throws Exception {
        SMPatchRun.delete(dir);
        SMPatchRun.resetHost();
    }

    @Test
    public void undoIsRefusedWhenThereIsNothingToUndo() throws Exception {
        dir = Files.createTempDirectory("smpatchhist");
        // A new empty history directory, so there is no session to undo.
        SMPatchRun r = SMPatchRun.java(UndoLastSessionTest.class.getName(), dir.toString(), "undo");
        assertTrue(r.out, r.out.contains("refused: There is nothing to undo"));
        assertFalse(r.out, r.out.contains("undone"));
    }

    @Test
    public void undoBacksOutTheLastSessionInReverseOrder() throws Exception {
        dir = patchDirectory("900101-01", "900102-03");
        Path history = dir.resolve("history");
        // The history directory lies inside dir, so restore removes it together with the patch
        // jars.
        SMPatchRun r = smpatch(new String[] { "patchpro.keep.history=true", "patchpro.keep.history.directory=" + history },
                               "add", "-i", "900102-03", "-d", dir.toString());
        assertEquals(r.out, 0, r.code);

        r = SMPatchRun.java(UndoLastSessionTest.class.getName(), history.toString(), "undo");
        assertTrue(r.out, r.out.contains("may undo"));
        assertTrue(r.out, r.out.contains("undone"));
        int tags = r.out.indexOf("900102-03 has been backed out.");
        // Back-out runs in reverse install order: 900102-03, which needs 900101-01, comes out
        // before 900101-01.
        assertTrue(r.out, tags >= 0 && r.out.indexOf("900101-01 has been backed out.") > tags);
        String applied = showrev();
        assertFalse(applied, applied.contains("Patch: 900101-01 ") || applied.contains("Patch: 900102-03 "));
        String[] files = history.toFile().list();
        Arrays.sort(files);
        // Sorted, the history holds exactly two files, the first starting "ua." and the second
        // "ub.".
        assertTrue(Arrays.toString(files), files.length == 2 && files[0].startsWith("ua.") && files[1].startsWith("ub."));

        r = SMPatchRun.java(UndoLastSessionTest.class.getName(), history.toString(), "info");
        // Once the session is undone, a second request is refused, so the same session cannot be
        // backed out twice.
        assertTrue(r.out, r.out.contains("refused: There is nothing to undo"));
    }
}
