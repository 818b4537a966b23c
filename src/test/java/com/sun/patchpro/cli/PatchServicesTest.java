/*
 * Starts pprosvc in a child JVM through the Solaris host starter, with standard input from a
 * temporary file and with output, error and exit code captured separately. Most tests assert on
 * one run, and the shared helpers check the usage text and the entitlement refusal that every
 * analysis job reaches. The entitlement filter is called in-process through reflection on a fixed
 * list of five patches. Cases that end the JVM themselves run this class's main in a child process
 * instead.
 */
package com.sun.patchpro.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.patch.IPatch;
import com.sun.patchpro.patch.PatchID;
import com.sun.patchpro.patch.PatchImpl;
import com.sun.patchpro.patch.PatchInfoImpl;
import com.sun.patchpro.patch.PatchList;
import com.sun.patchpro.patch.PatchListImpl;
import com.sun.patchpro.server.NotSupportedException;
import com.sun.patchpro.server.PatchServerProxy;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * pprosvc (cli.PatchServices of 016_cli) on the installed sample host (stubs/solaris/install.sh)
 * and the file: patch repository of the installed configuration (stubs/make-repository.sh): the
 * option rules, the documents of -g, the analysis that ends at the entitlement refusal, and the
 * entitlement filter itself. No test changes the configuration file.
 */
public class PatchServicesTest {

    /**
     * This class name is passed to the starter both by pprosvc and by the tests that call run
     * directly to give standard input.
     */
    static final String MAIN = PatchServices.class.getName();

    /** Standard output, standard error and exit code of one run. */
    static class Run {
        String out;
        String err;
        int code;
    }

    /** Runs the main class with its arguments on the Solaris host starter, stdin from the given text. */
    static Run run(String stdin, String... mainAndArgs) throws Exception {
        // Only java.class.path is used here, so the child sees the same class path as the test
        // JVM.
        List<String> cmd = new ArrayList<>(Arrays.asList(
            System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
            "solaris.SolarisHost"));
        cmd.addAll(Arrays.asList(mainAndArgs));
        File in = File.createTempFile("pprosvc", ".in");
        File out = File.createTempFile("pprosvc", ".out");
        File err = File.createTempFile("pprosvc", ".err");
        // Standard input always comes from a file, even an empty one, so a read in the child meets
        // end of file instead of blocking.
        Files.write(in.toPath(), stdin.getBytes(StandardCharsets.UTF_8));
        Process p = new ProcessBuilder(cmd).redirectInput(in).redirectOutput(out).redirectError(err).start();
        // A run that has not ended within 120 seconds fails this assertion.
        assertTrue("pprosvc did not end within 120 s", p.waitFor(120, TimeUnit.SECONDS));
        Run r = new Run();
        r.out = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        r.err = new String(Files.readAllBytes(err.toPath()), StandardCharsets.UTF_8);
        // exitValue can be read safely here because waitFor has already reported that the process
        // ended.
        r.code = p.exitValue();
        in.delete();
        out.delete();
        err.delete();
        return r;
    }

    static Run pprosvc(String... args) throws Exception {
        List<String> a = new ArrayList<>();
        a.add(MAIN);
        a.addAll(Arrays.asList(args));
        return run("", a.toArray(new String[0]));
    }

    static void assertUsage(Run r, int code) {
        // Two separate lines of the usage text are checked; the exit code is compared with both
        // streams as the failure message.
        assertTrue(r.err, r.err.contains("usage:\tpprosvc [-d [-p patch-id[,patch-id,...]]] [-h]"));
        assertTrue(r.err, r.err.contains("\t-p\tSpecifies the particular patches on which to operate"));
        assertEquals(r.out + r.err, code, r.code);
    }

    /** The entitlement refusal of a file: patch source, after the analysis. */
    static void assertEntitlementRefused(Run r) {
        assertTrue(r.out, r.out.contains("Assessing patches needed for your system..."));
        assertTrue(r.err, r.err.contains("Error: Unable to download entitlement information using the update server proxy.\n"
            + "The file system patch source provides no entitlement information."));
        // The sample repository's patch ID must not appear, because no patch may be listed without
        // an entitlement.
        assertFalse("patches listed without entitlement: " + r.out, r.out.contains("900101-01"));
        assertFalse(r.out, r.out.contains("Downloading patches to"));
        assertEquals(r.out + r.err, 1, r.code);
    }

    // ---------------------------------------------------------------- option rules

    @Test
    public void noArgumentsAndHelpPrintTheUsageWithStatus0() throws Exception {
        assertUsage(pprosvc(), 0);
        assertUsage(pprosvc("-h"), 0);
        assertUsage(pprosvc("-h", "-l"), 0);
    }

    @Test
    public void forbiddenCombinationsPrintTheUsageAndExit1() throws Exception {
        // -g counts as an action, so pairing it with -l or -d gives the same message as any two of
        // l, d and i.
        for (String[] args : new String[][] { { "-l", "-d" }, { "-d", "-i" }, { "-l", "-i", "-n" },
                { "-g", "ReadMe/README.900101-01", "-l" }, { "-g", "category/", "-d" } }) {
            Run r = pprosvc(args);
            // The message must come first on standard error, before the usage text.
            assertTrue(Arrays.toString(args) + r.err, r.err.startsWith("Options l, d and i are mutually exclusive\n"));
            assertUsage(r, 1);
        }
        // -n only with -i; -p only with an action; with -o, -p only with -d or -i.
        assertUsage(pprosvc("-n", "-l"), 1);
        assertUsage(pprosvc("-p", "900101-01"), 1);
        assertUsage(pprosvc("-o", "127.0.0.1", "-p", "900101-01", "-l"), 1);
        // An unknown option.
        Run r = pprosvc("-x");
        // The unknown option's letter is echoed after "--", and the usage text follows.
        assertTrue(r.err, r.err.startsWith("Illegal Option -- x\n"));
        assertUsage(r, 1);
    }

    @Test
    public void duplicateOptionsEndTheRunWithStatus1OrPrintItWithZ() throws Exception {
        Run r = pprosvc("-l", "-l");
        // Exact equality: a duplicate option prints only this one line and no usage text.
        assertEquals("Error: One or more duplicate options were detected.\n", r.err);
        assertEquals(1, r.code);
        // With -z true the exit is printed as a line on standard output, and the process ends with
        // status 0 instead.
        r = pprosvc("-z", "true", "-l", "-l");
        assertEquals("System.exit(1)\n", r.out);
        assertEquals(0, r.code);
    }

    @Test
    public void badArgumentsOfROAndCEndWithStatus1() throws Exception {
        Run r = pprosvc("-R", "bogus", "-l");
        // These messages go to standard output for -R, -o and -c, but to standard error for -C.
        assertEquals("Poorly formed realization.\n", r.out);
        assertEquals(1, r.code);
        r = pprosvc("-o", "not-an-address", "-l");
        assertEquals("An invalid IP address is specified.\n", r.out);
        assertEquals(1, r.code);
        r = pprosvc("-C", "no.such.property", "-l");
        assertEquals("Unknown property: no.such.property\n", r.err);
        assertEquals(1, r.code);
        r = pprosvc("-c", "/nonexistent/patchpro.conf", "-l");
        assertEquals("The specified configuration file could not be found.\n", r.out);
        assertEquals(1, r.code);
    }

    // ---------------------------------------------------------------- documents (-g)

    @Test
    public void getPrintsTheReadmeAndTheCategoryAndCollectionDocuments() throws Exception {
        Run r = pprosvc("-g", "ReadMe/README.900102-03");
        assertEquals(r.err, 0, r.code);
        // The README begins with its Patch-ID line, and 900102-03 lists 900101-01 as a required
        // patch.
        assertTrue(r.out, r.out.startsWith("Patch-ID# 900102-03\n"));
        assertTrue(r.out, r.out.contains("Patches required with this patch: 900101-01\n"));
        r = pprosvc("-g", "category/");
        assertEquals(r.err, 0, r.code);
        assertTrue(r.out, r.out.startsWith("Category default:"));
        assertTrue(r.out, r.out.contains("\n900101-01 SunOS 5.10: Java Web Console 2.2 core patch\n"));
        // -z also applies to a successful run, so the document ends with the printed
        // System.exit(0) line.
        r = pprosvc("-z", "true", "-g", "collection/default");
        assertTrue(r.out, r.out.startsWith("Collection default:"));
        assertTrue(r.out, r.out.endsWith("System.exit(0)\n"));
    }

    @Test
    public void getRefusesUnknownDocumentsWithStatus1() throws Exception {
        Run r = pprosvc("-g", "ReadMe/README.999999-01");
        assertTrue(r.err, r.err.startsWith("Error: Unable to download document : \"ReadMe/README.999999-01\"\n"));
        assertEquals(1, r.code);
        r = pprosvc("-g", "ReadMe/README.notapatch");
        // The part after "README." must parse as a patch ID, so it is refused before any download.
        assertTrue(r.err, r.err.startsWith("Error: Invalid patch ID \"notapatch\""));
        assertEquals(1, r.code);
        r = pprosvc("-g", "other/x");
        // A prefix other than ReadMe/, category/ or collection/ is refused with the whole request
        // echoed back.
        assertEquals("Invalid get documentation request detected : \"other/x\"\n", r.err);
        assertEquals(1, r.code);
    }

    // ---------------------------------------------------------------- the jobs

    @Test
    public void listAnalyzesAndEndsAtTheEntitlementRefusal() throws Exception {
        // -C name=value sets a property for this run only; statustags adds the STATUS lines that
        // are checked below.
        Run r = pprosvc("-C", "patchpro.internal.statustags=true", "-l");
        assertEntitlementRefused(r);
        assertTrue(r.out, r.out.contains("STATUS ANALYZE BEGIN\n"));
        assertTrue(r.out, r.out.contains("Retrieved patch list...\n"));
        // The end tag carries the code ANALYZE.2, the message template with its {0} placeholder,
        // and the patch source, each of the last two in quotes.
        assertTrue(r.out, r.out.contains("STATUS ANALYZE END ANALYZE.2 \"Unable to download entitlement information "
            + "using the update delivery server {0}.\" \"file:/var/patchrepo\"\n"));
    }

    @Test
    public void downloadAndInstallEndAtTheEntitlementRefusal() throws Exception {
        // Even with a download directory given, the run stops at the refusal, before any
        // "Downloading patches to" line.
        assertEntitlementRefused(pprosvc("-D", "/var/tmp/pprosvc-test-dl", "-d"));
        assertEntitlementRefused(pprosvc("-i", "-n"));
        assertEntitlementRefused(pprosvc("-p", "900101-01", "-d"));
    }

    @Test
    public void optionsBeforeTheListReachTheEntitlementRefusal() throws Exception {
        assertEntitlementRefused(pprosvc("-R", "Software.WebConsoleInfrastructure-2.2", "-l"));
        // The results directory for this session id must not exist afterwards, since the list
        // ended in the refusal.
        assertEntitlementRefused(pprosvc("-@", "-s", "svctest42", "-r", "list.xml", "-l"));
        assertFalse(new File("/var/tmp/pprosvc_svctest42").exists());
        // -c loads a further configuration file, here one that names a patch source that does
        // not exist, so the analysis fails before the entitlement check.
        File conf = File.createTempFile("pprosvc", ".conf");
        Files.write(conf.toPath(), "patchpro.patch.source=file:/nonexistent\n".getBytes(StandardCharsets.UTF_8));
        try {
            Run r = pprosvc("-c", conf.getPath(), "-l");
            assertTrue(r.err, r.err.startsWith("Unexpected Failure: com.sun.patchpro.util.FailedStateException: Problem detected."));
            assertEquals(1, r.code);
        } finally {
            conf.delete();
        }
        // -C with a name only reads the value from standard input.
        Run r = run("true\n", MAIN, "-C", "patchpro.internal.statustags", "-l");
        assertEntitlementRefused(r);
        assertTrue(r.out, r.out.contains("STATUS ANALYZE BEGIN\n"));
    }

    @Test
    public void cancelOnStandardInputEndsTheListAfterTheAssessment() throws Exception {
        // With cancel enabled, the "cancel" line on standard input stops the list once the
        // assessment is done. The exit status equals the number in the ANALYZE.253 tag.
        Run r = run("cancel\n", MAIN, "-C", "patchpro.cancel.enable=true", "-C", "patchpro.internal.statustags=true", "-l");
        assertTrue(r.out, r.out.endsWith("STATUS ANALYZE END ANALYZE.253 \"Analyze phase cancelled after patch assessment.\"\n"));
        assertEquals(r.err, 253, r.code);
    }

    /** -s writes its results file after a successful -l, -d or -i: here called as main would. */
    @Test
    public void sessionResultsGoToVarTmpPprosvcSessionid() throws Exception {
        File dir = new File("/var/tmp/pprosvc_svctest");
        File results = new File(dir, "list.xml");
        try {
            // This runs in a child JVM because main ends with System.exit.
            Run r = run("", PatchServicesTest.class.getName(), "session");
            assertEquals(r.out + r.err, 0, r.code);
            // A non-empty results file proves that setSessionID wrote the list under the session
            // directory.
            assertTrue(results.getPath(), results.length() > 0);
        } finally {
            results.delete();
            // The file is deleted first, because File.delete does not remove a directory that is
            // not empty.
            dir.delete();
        }
    }

    // ---------------------------------------------------------------- the entitlement filter

    /** A patch whose database record names the given entitlements and required patches. */
    static IPatch patch(String id, final String entitlements, String requires) throws Exception {
        // The anonymous subclass overrides getEntitlementList, so each patch carries the given
        // entitlement string without a database record.
        PatchInfoImpl info = new PatchInfoImpl() {
            public String getEntitlementList() {
                return entitlements;
            }
        };
        info.setSynopsis("patch " + id);
        info.setRequires(requires);
        return new IPatch(new PatchImpl(info, new PatchID(id)));
    }

    static PatchList filter(PatchList needed, String serverList) throws Exception {
        Method m = PatchServices.class.getDeclaredMethod("getEntitledPatchList", PatchList.class, String.class);
        m.setAccessible(true);
        // A new PatchServices is built for each call, and getDeclaredMethod together with
        // setAccessible reach the method whatever its access.
        return (PatchList) m.invoke(new PatchServices(), needed, serverList);
    }

    static String ids(PatchList list) throws Exception {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            // The IDs are joined by single spaces with no leading space, so a filter result
            // compares to a plain string.
            b.append(b.length() == 0 ? "" : " ").append(list.getPatchAt(i).getPatchID().getPatchID());
        }
        return b.toString();
    }

    static PatchListImpl needed() throws Exception {
        PatchListImpl needed = new PatchListImpl();
        needed.addIPatch(patch("900001-01", "GOLD", ""));
        needed.addIPatch(patch("900002-01", "SILVER", "900001-01"));
        needed.addIPatch(patch("900003-01", "", ""));
        // Several entitlements are separated by spaces; a patch qualifies when any one of them is
        // granted, as with PLATINUM here.
        needed.addIPatch(patch("900004-01", "BRONZE PLATINUM", ""));
        needed.addIPatch(patch("900005-01", "GOLD", ""));
        return needed;
    }

    @Test
    public void filterWithStarKeepsTheWholeList() throws Exception {
        PatchListImpl needed = needed();
        // assertSame: with "*" among the tokens the filter returns the very list it was given, not
        // a copy.
        assertSame(needed, filter(needed, "SILVER *"));
    }

    @Test
    public void filterWithTokensKeepsMatchingUnrestrictedAndRequiredPatches() throws Exception {
        // 900002-01 (SILVER) brings its requirement 900001-01 (GOLD); 900003-01 names no
        // entitlement; 900004-01 matches PLATINUM; 900005-01 (GOLD) is dropped.
        assertEquals("900001-01 900002-01 900003-01 900004-01", ids(filter(needed(), "SILVER PLATINUM")));
        // "NONE" grants nothing on this list, so only the patch that names no entitlement is kept.
        assertEquals("900003-01", ids(filter(needed(), "NONE")));
    }

    @Test
    public void filterWithAnEmptyListDeniesEverythingWithStatus1() throws Exception {
        // The empty server list makes the filter print the denial and end the JVM with status 1,
        // so this case runs in a child process.
        Run r = run("", PatchServicesTest.class.getName(), "emptyList");
        assertEquals("Error: Entitlement permissions to all patches are denied.\n", r.err);
        assertEquals(1, r.code);
    }

    /** Nothing grants: the file: source refuses the list and the patch database names no entitlement. */
    @Test
    public void theFilePatchSourceGivesNoEntitlementList() throws Exception {
        PatchServerProxy proxy = new PatchServerProxy(PatchProProperties.getInstance());
        try {
            // With a file: patch source, downloadEntitlementFile throws NotSupportedException;
            // reaching fail means the source supplied a list.
            proxy.downloadEntitlementFile(null);
            fail("entitlement list from " + PatchProProperties.getInstance().getProperty("patchpro.patch.source"));
        } catch (NotSupportedException e) {
            assertEquals("The file system patch source provides no entitlement information.", e.getMessage());
        }
        // A fresh PatchInfoImpl names no entitlement, so the entitlement list it gives is the
        // empty string.
        assertEquals("", new PatchInfoImpl().getEntitlementList());
    }

    /** "emptyList": the filter with an empty server list; "session": -s 42 -r list.xml after -l's analysis. */
    public static void main(String[] args) throws Exception {
        if (args[0].equals("emptyList")) {
            // The filter is expected to exit with status 1 on its own; if it returned, the
            // System.exit(0) below would make the test fail.
            filter(needed(), "");
        } else {
            PatchServices svc = new PatchServices();
            // The steps run in this order: the model is created, the install host is cleared, the
            // host is initialized, and then setSessionID writes list.xml for session svctest.
            invoke(svc, "instantiateModel");
            svc.setInstallHost(null);
            invoke(svc, "initializeHost");
            svc.setSessionID("svctest", "list.xml", 1);
        }
        System.exit(0);
    }

    static void invoke(PatchServices svc, String name) throws Exception {
        Method m = PatchServices.class.getDeclaredMethod(name);
        m.setAccessible(true);
        // Only methods without parameters can be called this way, since getDeclaredMethod and
        // invoke are given no arguments.
        m.invoke(svc);
    }
}
