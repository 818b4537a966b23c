/*
 * Writes two patch database archives into a temporary file: source and points the shared
 * PatchProProperties table at it by reflection. It builds one MemoryPatchDB for SunOS 5.10 sparc
 * in @BeforeClass, and every test queries that shared instance. The tests cover the parsing of
 * each list field, lookup by realization filtered by architecture, release and revision,
 * latest-revision lookup, and refusal of a list older than version 1. @AfterClass puts back the
 * three keys it changed and deletes the files.
 */
package com.sun.patchpro.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.patchpro.host.Realization;
import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.patch.NoSuchPatchException;
import com.sun.patchpro.patch.PatchID;
import com.sun.patchpro.patch.PatchImpl;
import com.sun.patchpro.patch.PatchInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * MemoryPatchDBBuilder loading a patch database archive of the form stubs/make-repository.sh
 * writes (patchlist.properties, then the "~"-delimited list) from a file: patch source, and the
 * lookups of the MemoryPatchDB it builds for SunOS 5.10 on sparc.
 */
public class MemoryPatchDBTest {

    /** code~version~synopsis~arch~os~releases~requires~obsoletes~incompat~prefers~obsoleted by~corrects~constraint~properties~type~ */
    private static final String LIST =
            "900101~01~Core patch~sparc~SunOS~5.10~~~~~~Sample.Core-1.0~~~SunPatch~\n"
            + "900101~03~Core patch, rev 3~sparc~SunOS~5.9 5.10~900102-01~900100-01~900103-01~900104-01~~"
            + "Sample.Core-1.0 Sample.Extra-2.0~isOsVersion(5.10)~rebootafter~SunPatch~\n"
            + "900102~01~x86 patch~i386~SunOS~5.10~~~~~~Sample.Core-1.0 Sample.X86-1.0~~~SunPatch~\n"
            + "900105~02~Solaris 9 patch~sparc~SunOS~5.9~~~~~~Sample.Core-1.0~~~SunPatch~\n"
            + "900100~01~Obsolete patch~sparc~SunOS~5.10~~~~~900101-03~Sample.Old-1.0~~obsolete~SunPatch~\n";

    /**
     * The keys buildDatabase overwrites or removes; their earlier values are kept in saved so that
     * restore can put them back.
     */
    private static final String[] KEYS = { "patchpro.database.download.method", "patchpro.patch.source",
            "patchsvr.source.0.url" };
    /**
     * A key absent before the build is stored as null, so restore removes it rather than setting
     * it.
     */
    private static final Map<String, String> saved = new HashMap<>();
    private static File source;
    private static MemoryPatchDB db;

    /**
     * Reads the private static field "props" by reflection (get(null) because it is static), so
     * changes go straight into the table that the builder's lookups read.
     */
    private static Properties shared() throws Exception {
        Field props = PatchProProperties.class.getDeclaredField("props");
        props.setAccessible(true);
        return (Properties) props.get(null);
    }

    /**
     * Writes Misc/<name>.zip with the header entry first and the list second; patch.count=5
     * matches the five lines of LIST. The header uses ISO-8859-1, the encoding
     * java.util.Properties loads.
     */
    private static void writeDatabase(String name, String listVersion) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(source, "Misc/" + name + ".zip")))) {
            zip.putNextEntry(new ZipEntry("patchlist.properties"));
            zip.write(("list.version=" + listVersion + "\npatch.count=5\npatch.delimiter=~\npatchlist.name=" + name + "\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
            zip.putNextEntry(new ZipEntry("patchlist"));
            zip.write(LIST.getBytes(StandardCharsets.UTF_8));
        }
    }

    @BeforeClass
    public static void buildDatabase() throws Exception {
        source = Files.createTempDirectory("patchdb").toFile();
        new File(source, "Misc").mkdir();
        writeDatabase("sample", "1.0");
        // The "old" archive has list version 0.9 and is used only by
        // aListBelowVersionOneIsRefused.
        writeDatabase("old", "0.9");
        PatchProProperties.getInstance();
        Properties props = shared();
        for (String key : KEYS) {
            saved.put(key, props.getProperty(key));
        }
        props.setProperty("patchpro.database.download.method", "post");
        props.setProperty("patchpro.patch.source", "file:" + source.getPath());
        // The server URL key is removed for the build; restore puts back any earlier value.
        props.remove("patchsvr.source.0.url");
        // "sample" selects Misc/sample.zip; the last three arguments are the target OS, release
        // and architecture that the lookups below filter by.
        db = (MemoryPatchDB) new MemoryPatchDBBuilder().buildDB("sample", "SunOS", "5.10", "sparc");
    }

    @AfterClass
    public static void restore() throws Exception {
        Properties props = shared();
        for (String key : KEYS) {
            if (saved.get(key) == null) {
                props.remove(key);
            } else {
                props.setProperty(key, saved.get(key));
            }
        }
        // The files are deleted before their directories because File.delete does not remove a
        // directory that still has entries.
        for (File zip : new File(source, "Misc").listFiles()) {
            zip.delete();
        }
        new File(source, "Misc").delete();
        source.delete();
    }

    /**
     * Sorting makes the comparison independent of the order in which the database enumerates its
     * patches.
     */
    private static List<String> ids(Enumeration patches) {
        List<String> ids = new ArrayList<>();
        while (patches.hasMoreElements()) {
            ids.add(((PatchImpl) patches.nextElement()).getPatchID().getPatchID());
        }
        Collections.sort(ids);
        return ids;
    }

    /**
     * Keeps the enumeration order, which the test expects to follow the order of the realization
     * field.
     */
    private static List<String> realizations(PatchInfo info) {
        List<String> names = new ArrayList<>();
        for (Enumeration e = info.getRealizations(); e.hasMoreElements();) {
            names.add(((Realization) e.nextElement()).getRealizationString());
        }
        return names;
    }

    @Test
    public void everyFieldOfAListedPatchIsKept() throws Exception {
        PatchInfo info = db.getPatch(new PatchID("900101-03")).getPatchInfo();
        assertEquals("Core patch, rev 3", info.getSynopsis());
        assertEquals("sparc", info.getArchitecture());
        assertEquals("SunOS", info.getOS());
        // The release field is kept as the raw space-separated string, while the realization field
        // is split into its two entries.
        assertEquals("5.9 5.10", info.getRelease());
        assertEquals("900102-01", info.getRequires());
        assertEquals("900100-01", info.getObsoletes());
        assertEquals("900103-01", info.getIncompat());
        assertEquals("900104-01", info.getPrefers());
        assertEquals(List.of("Sample.Core-1.0", "Sample.Extra-2.0"), realizations(info));
        assertEquals("isOsVersion(5.10)", info.getConstraint());
        // "rebootafter" in the properties field turns into the reboot-after flag.
        assertTrue(info.getProperties().isRebootafter());
        assertEquals("SunPatch", info.getType());
        PatchInfo obsolete = db.getPatch(new PatchID("900100-01")).getPatchInfo();
        // The obsoleted-by field of 900100-01 (900101-03) comes back as a PatchID, and "obsolete"
        // in its properties sets the obsolete flag.
        assertEquals("900101-03", obsolete.getObsolescedBy().getPatchID());
        assertTrue(obsolete.getProperties().isObsolete());
    }

    @Test
    public void aRealizationGivesTheLatestRevisionOfEachPatchForTheTarget() throws Exception {
        // Sample.Core-1.0 is in four lines, yet only 900101-03 is returned. 900102-01 is i386,
        // 900105-02 is for 5.9 only, and 900101-01 is an older revision of the same code.
        assertEquals(List.of("900101-03"), ids(db.getPatches(new Realization("Sample.Core-1.0"))));
        assertEquals(List.of("900101-03"), ids(db.getPatches(new Realization("Sample.Extra-2.0"))));
        // An obsolete patch is still returned by a realization lookup.
        assertEquals(List.of("900100-01"), ids(db.getPatches(new Realization("Sample.Old-1.0"))));
        // No match raises NoSuchPatchException rather than giving an empty enumeration.
        // Sample.X86-1.0 is only on the i386 patch, and Sample.Core-2.0 differs in version.
        for (String none : new String[] { "Sample.X86-1.0", "Sample.Core-2.0", "Sample.None-1.0" }) {
            try {
                db.getPatches(new Realization(none));
                fail("patches for " + none);
            } catch (NoSuchPatchException expected) {
            }
        }
    }

    @Test
    public void latestPatchIsTheHighestRevisionNotBelowTheOneAsked() throws Exception {
        assertEquals("900101-03", db.getLatestPatch(new PatchID("900101-01")).getPatchID().getPatchID());
        // 900101-02 is not listed, but the latest revision at or above it (03) is still found.
        assertEquals("900101-03", db.getLatestPatch(new PatchID("900101-02")).getPatchID().getPatchID());
        assertEquals("900101-03", db.getLatestPatch(new PatchID("900101-03")).getPatchID().getPatchID());
        // getPatch returns the exact revision asked for, not the latest one.
        assertEquals("900101-01", db.getPatch(new PatchID("900101-01")).getPatchID().getPatchID());
        // 04 is above the highest listed revision and 900199 is an unknown code, so both raise the
        // exception.
        for (String missing : new String[] { "900101-04", "900199-01" }) {
            try {
                db.getLatestPatch(new PatchID(missing));
                fail("a patch for " + missing);
            } catch (NoSuchPatchException expected) {
            }
        }
        try {
            // getPatch needs the exact revision, and 900101-02 is absent.
            db.getPatch(new PatchID("900101-02"));
            fail("900101-02 is not in the list");
        } catch (NoSuchPatchException expected) {
        }
    }

    @Test
    public void aListBelowVersionOneIsRefused() throws Exception {
        try {
            // Building from "old" (list.version 0.9) must fail with DBBuilderFailedException.
            new MemoryPatchDBBuilder().buildDB("old", "SunOS", "5.10", "sparc");
            fail("list version 0.9 accepted");
        } catch (DBBuilderFailedException expected) {
        }
    }
}
