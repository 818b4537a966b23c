/*
 * Builds an in-memory database of fifteen SunOS 5.10 sparc patch records, each set up to exercise
 * one relation (requires, prefers, obsoletes, incompatibleWith or constraint). It also builds a
 * PatchSequencer whose interpreter works on a host made with null realization, package and patch
 * enumerations. Most tests fill an IPatchList with the latest database revision of each requested
 * ID and hand the sequencer a list of installed patches. They then check the order of the IDs it
 * returns and the error text placed on entries. The last test runs the whole analysis instead: the
 * host's realization picks patches from the realization record, and GroupPatchSequencer stores the
 * result in the host's session data.
 */
package com.sun.patchpro.patch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.database.simpleadapter.memory.MemoryAdapter;
import com.sun.database.simpledatabase.SimpleDatabase;
import com.sun.patchpro.database.MemoryPatchDB;
import com.sun.patchpro.database.PatchBaseRecord;
import com.sun.patchpro.database.RealizationRecord;
import com.sun.patchpro.host.Host;
import com.sun.patchpro.host.Realization;
import com.sun.patchpro.interpreter.HostSpecificInterpreter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;

/**
 * PatchSequencer, as the analysis runs it (GroupPatchSequencer), on a small in-memory patch
 * database: which patches it keeps and in what order, for requires, obsoletes and incompat.
 */
public class PatchSequencerTest {

    private MemoryPatchDB db;
    private PatchSequencer sequencer;

    @Before
    public void setUp() throws Exception {
        SimpleDatabase patches = new MemoryAdapter(PatchBaseRecord.class, new String[] { "patchBaseCode" });
        // Duplicates must be allowed because 100002-01 and 100002-03 share the base-code key.
        patches.allowDuplicates("patchBaseCode", true);
        SimpleDatabase realizations = new MemoryAdapter(RealizationRecord.class, new String[] { "realization" });
        add(patches, "100001-02", "requires=100002-01");
        add(patches, "100002-01");
        add(patches, "100002-03");
        // 100003-01 is marked obsolete and names its successor, and 100004-01 names it back
        // through obsolesces.
        add(patches, "100003-01", "obsolescedBy=100004-01", "properties=obsolete");
        add(patches, "100004-01", "obsolesces=100003-01");
        add(patches, "100005-01", "incompatibleWith=100001-02");
        // This constraint fails on both test hosts, since no SUNWnone package is given to either.
        add(patches, "100006-01", "constraint=hasPackage(SUNWnone 1.0)");
        // Together with the next record, this makes a requires loop of two patches.
        add(patches, "100007-01", "requires=100008-01");
        add(patches, "100008-01", "requires=100007-01");
        // 100099-01 has no record, so this requirement cannot be met.
        add(patches, "100009-01", "requires=100099-01");
        add(patches, "100010-01", "prefers=100004-01");
        // The unclosed parenthesis makes this field fail to parse; the next two records do the
        // same for prefers and incompatibleWith.
        add(patches, "100011-01", "requires=isOsName(");
        add(patches, "100012-01", "prefers=isOsName(");
        add(patches, "100013-01", "incompatibleWith=isOsName(");
        add(patches, "100014-01", "constraint=isArchitecture(sparc)");
        RealizationRecord corrected = new RealizationRecord();
        corrected.realization = "Sample.Product-1.0";
        // For the analysis test: 100003-01 gives way to 100004-01, 100005-01 is installed on that
        // host, and the constraint of 100006-01 fails, which leaves 100001-02, its requirement and
        // 100014-01.
        corrected.patchIDs = "100001-02 100002-03 100003-01 100005-01 100006-01 100014-01";
        realizations.addObject(corrected);
        db = new MemoryPatchDB("SunOS", "5.10", "sparc", patches, realizations);
        Host host = new Host("SunOS", "5.10", "SUNW,Sun-Fire-V240", null, null, null);
        host.setArchitecture("sparc");
        sequencer = new PatchSequencer(new HostSpecificInterpreter(host), db, Locale.ENGLISH);
    }

    /** Stores a patch for SunOS 5.10 sparc with the given "field=value" record fields, the others empty. */
    private static void add(SimpleDatabase patches, String id, String... fields) throws Exception {
        PatchBaseRecord record = new PatchBaseRecord();
        for (java.lang.reflect.Field field : PatchBaseRecord.class.getFields()) {
            if (field.getType() == String.class) {
                // Every public String field starts empty, so fields that are not named are never
                // null.
                field.set(record, "");
            }
        }
        record.patchBaseCode = id.substring(0, 6);
        // The ID is split at fixed positions: "100002-03" gives base code "100002" and version
        // "03". This requires a six-digit base code followed by a dash.
        record.patchVersion = id.substring(7);
        record.synopsis = "patch " + id;
        record.targetArchitecture = "sparc";
        record.targetOS = "SunOS";
        record.targetRelease = "5.10";
        record.type = "SunPatch";
        for (String field : fields) {
            // The split is at the first '=' only, so "constraint=hasPackage(SUNWnone 1.0)" stores
            // the whole expression. A name that is not a public field throws NoSuchFieldException.
            int equals = field.indexOf('=');
            PatchBaseRecord.class.getField(field.substring(0, equals)).set(record, field.substring(equals + 1));
        }
        patches.addObject(record);
    }

    /** Sequences the latest revisions of the given patches on a host that has the installed ones. */
    private PatchListImpl sequence(String[] requested, String... installed) throws Exception {
        IPatchList initial = new IPatchList();
        for (String id : requested) {
            // Asking for a lower revision still sequences the latest one, and every entry is
            // marked IS_REQUIRED.
            initial.addIPatch(new IPatch(db.getLatestPatch(new PatchID(id)), IPatch.IS_REQUIRED));
        }
        return sequencer.getPatchList(initial, existing(installed));
    }

    private static PatchListImpl existing(String... installed) throws Exception {
        PatchListImpl existing = new PatchListImpl();
        for (String id : installed) {
            // Installed patches carry only an ID and no info, so they bring no obsoletes list.
            existing.addIPatch(new IPatch(new PatchImpl(new PatchID(id))));
        }
        return existing;
    }

    private static List<String> ids(PatchListImpl list) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            ids.add(list.getIPatchAt(i).getPatchID().getPatchID());
        }
        return ids;
    }

    /**
     * The timeout makes a sequencing loop that never ends fail the test instead of hanging it.
     */
    @Test(timeout = 10000)
    public void requiredAndPreferredPatchesComeFirstAtTheirLatestRevision() throws Exception {
        // 100001-02 requires 100002-01, but the latest revision, 100002-03, is added and placed
        // before it.
        assertEquals(List.of("100002-03", "100001-02"), ids(sequence(new String[] { "100001-02" })));
        // A preferred patch is pulled in and ordered first, just as a required one is.
        assertEquals(List.of("100004-01", "100010-01"), ids(sequence(new String[] { "100010-01" })));
        // also when the required patch is itself in the list after the patch that needs it
        assertEquals(List.of("100002-03", "100001-02"), ids(sequence(new String[] { "100001-02", "100002-03" })));
        // a required patch installed at that or a later revision is not added again
        assertEquals(List.of("100001-02"), ids(sequence(new String[] { "100001-02" }, "100002-02")));
        PatchListImpl missing = sequence(new String[] { "100009-01" });
        assertEquals(List.of("100009-01"), ids(missing));
        // A requirement with no database record keeps the patch in the list but marks it with an
        // error.
        assertTrue(missing.getIPatchAt(0).hasError());
        assertFalse(sequence(new String[] { "100001-02" }).hasAnyErrors());
    }

    @Test(timeout = 10000)
    public void installedPatchesAreLeftOut() throws Exception {
        assertEquals(List.of(), ids(sequence(new String[] { "100001-02" }, "100001-02", "100002-01")));
        // Installed revision -02 is above the requested -01, so the request is dropped.
        assertEquals(List.of(), ids(sequence(new String[] { "100005-01" }, "100005-02")));
        // Installed revision -00 is below -01, so 100005-01 stays; the installed 100006-01 has no
        // relation to it.
        assertEquals(List.of("100005-01"), ids(sequence(new String[] { "100005-01" }, "100005-00", "100006-01")));
    }

    @Test(timeout = 10000)
    public void obsoletedPatchesGiveWayToTheirSuccessor() throws Exception {
        // The database marks 100003-01 obsolete, so its successor 100004-01 takes its place.
        assertEquals(List.of("100004-01"), ids(sequence(new String[] { "100003-01" })));
        assertEquals(List.of(), ids(sequence(new String[] { "100003-01" }, "100004-01")));
        // a patch that an installed patch obsoletes is not added
        PatchInfoImpl info = new PatchInfoImpl();
        info.setObsoletes("100003-01");
        PatchListImpl installed = new PatchListImpl();
        installed.addIPatch(new IPatch(new PatchImpl(info, new PatchID("100004-01"))));
        IPatchList initial = new IPatchList();
        // The requested patch has empty info, so the only obsoletes list in play is the installed
        // patch's.
        initial.addIPatch(new IPatch(new PatchImpl(new PatchInfoImpl(), new PatchID("100003-01"))));
        assertEquals(List.of(), ids(sequencer.getPatchList(initial, installed)));
    }

    @Test(timeout = 10000)
    public void incompatiblePatchesInTheListAreFlagged() throws Exception {
        PatchListImpl both = sequence(new String[] { "100001-02", "100005-01" });
        // The requirement of 100001-02 still comes first, and the incompatible pair both stay in
        // the list, only flagged.
        assertEquals(List.of("100002-03", "100001-02", "100005-01"), ids(both));
        assertFalse(both.getIPatchAt(0).hasError());
        // Each error names the other patch; the leading "-" and trailing space are part of the
        // expected text.
        assertEquals("-100001-02 is incompatible with patch(s) 100005-01 ", both.getIPatchAt(1).getError());
        assertEquals("-100005-01 is incompatible with patch(s) 100001-02 ", both.getIPatchAt(2).getError());
        assertFalse(sequence(new String[] { "100005-01" }).hasAnyErrors());
    }

    @Test(timeout = 10000)
    public void unparsableFieldsAreFlaggedWithTheirName() throws Exception {
        // Each message uses the user-facing field name (required, preferred, incompatible), not
        // the record field name.
        assertEquals("-Error when parsing the required field", sequence(new String[] { "100011-01" }).getErrorAt(0));
        assertEquals("-Error when parsing the preferred field", sequence(new String[] { "100012-01" }).getErrorAt(0));
        assertEquals("-Error when parsing the incompatible field", sequence(new String[] { "100013-01" }).getErrorAt(0));
    }

    @Test(timeout = 10000)
    public void requiresLoopIsFlagged() throws Exception {
        PatchListImpl loop = sequence(new String[] { "100007-01" });
        List<String> ids = ids(loop);
        // The IDs are sorted because only membership, not order, is asserted for a loop.
        Collections.sort(ids);
        assertEquals(List.of("100007-01", "100008-01"), ids);
        assertTrue(loop.getErrorAt(0).startsWith("-The required field loops back to this patch"));
        // Both patches in the loop are flagged, not just the one that was requested.
        assertTrue(loop.getErrorAt(1).startsWith("-The required field loops back to this patch"));
    }

    @Test(timeout = 10000)
    public void analysisListsThePatchesOfTheHostRealizationsWhoseConstraintHolds() throws Exception {
        Host host = new Host("SunOS", "5.10", "SUNW,Sun-Fire-V240",
                Collections.enumeration(List.of(new Realization("Sample.Product-1.0"))), null,
                Collections.enumeration(List.of(new PatchID("100005-01"))));
        host.setArchitecture("sparc");
        host.getSessionData().setPatchDB(db);
        // The session needs the database and then an interpreter before GroupPatchSequencer can
        // run.
        host.getSessionData().createInterpreter();
        new GroupPatchSequencer(host, Locale.ENGLISH).getPatchLists();
        PatchListImpl list = (PatchListImpl) host.getSessionData().getPatchesRequired();
        List<String> ids = ids(list);
        // Order is checked before the sort below, which would lose it.
        assertTrue(ids.indexOf("100002-03") < ids.indexOf("100001-02"));
        Collections.sort(ids);
        assertEquals(List.of("100001-02", "100002-03", "100004-01", "100014-01"), ids);
        for (int i = 0; i < list.size(); i++) {
            // Every patch the analysis lists is selected.
            assertTrue(list.getSelectionStatus(i));
        }
    }
}
