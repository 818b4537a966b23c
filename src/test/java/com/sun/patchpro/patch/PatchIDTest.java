/*
 * Checks how PatchID parses and rejects IDs, and how two PatchImpl objects compare. The patch
 * helper builds a PatchImpl whose info holds only a synopsis and an obsoletes list. Equivalence
 * and equality therefore depend only on the ID and that list.
 */
package com.sun.patchpro.patch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/** Patch IDs: their form, the revision order between them and when two patches are the same. */
public class PatchIDTest {

    private static PatchImpl patch(String id, String obsoletes) throws Exception {
        PatchInfoImpl info = new PatchInfoImpl();
        // The synopsis comes from the base code, so patches that share a base code differ only in
        // revision and obsoletes.
        info.setSynopsis("synopsis of " + id.substring(0, 6));
        info.setObsoletes(obsoletes);
        return new PatchImpl(info, new PatchID(id));
    }

    @Test
    public void idsAreABaseCodeDashARevision() throws Exception {
        PatchID id = new PatchID("105181-11");
        assertEquals("105181", id.getBasecode());
        assertEquals("11", id.getRevision());
        // A leading T and a three-digit revision are both accepted and kept as given.
        assertEquals("T105181-123", new PatchID("T105181-123").getPatchID());
        // The rejected forms are blank input, a missing revision, a one- or four-digit revision, a
        // five- or seven-digit base code, stray dashes and a third part.
        for (String bad : new String[] { "", "  ", "105181", "105181-1", "105181-1234", "10518-11", "1051811-11",
                "-105181-11", "105181-11-", "105181--11", "105181-11-02" }) {
            try {
                new PatchID(bad);
                fail("accepted \"" + bad + "\"");
            } catch (MalformedPatchException expected) {
            }
        }
    }

    @Test
    public void aPatchIsReplaceableByTheSameBaseCodeAtAnEqualOrHigherRevision() throws Exception {
        PatchImpl rev09 = patch("105181-09", "");
        assertTrue(rev09.isEquivalentTo(patch("105181-10", "")));
        assertTrue(rev09.isEquivalentTo(patch("105181-09", "")));
        // A lower revision cannot stand in for a higher one, so equivalence is one-way.
        assertFalse(patch("105181-10", "").isEquivalentTo(rev09));
        // Revision 100 counts as above 99, so revisions are compared as numbers and not as text.
        assertTrue(patch("105181-99", "").isEquivalentTo(patch("105181-100", "")));
        assertFalse(rev09.isEquivalentTo(patch("105182-10", "")));
    }

    @Test
    public void patchesAreEqualWhenIdAndInfoMatch() throws Exception {
        assertTrue(new PatchID("105181-11").equals(new PatchID("105181-11")));
        assertFalse(new PatchID("105181-11").equals(new PatchID("105181-12")));
        // obsoletes lists are sets of IDs: order and "," or " " separators do not count
        PatchImpl patch = patch("105181-11", "105180-01 105179-02");
        assertTrue(patch.equals(patch("105181-11", "105179-02,105180-01")));
        assertFalse(patch.equals(patch("105181-12", "105180-01 105179-02")));
        assertFalse(patch.equals(patch("105181-11", "105180-01")));
        // The lists have the same length, but one ID's revision differs, so the patches are not
        // equal.
        assertFalse(patch.equals(patch("105181-11", "105180-02 105179-02")));
    }
}
