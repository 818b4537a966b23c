package com.sun.patchpro.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.patchpro.cli.SMPatchServices;
import com.sun.patchpro.model.PatchProProperties;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * "smpatch analyze" and "smpatch download" on the installed sample host with the patch server
 * (Jetty, the shipped web.xml, the sample repository behind it) as patch source: the database
 * and the detectors come through the servlet into the client's cache, the patches into the
 * download directory (-d). Cache and download directory are temporary ones, so the installed host
 * is left as it was.
 */
public class SMPatchThroughPatchServerTest {

    static JettyPatchServer server;

    private Path cache;
    private Path downloads;

    @BeforeClass
    public static void start() throws Exception {
        server = new JettyPatchServer();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    @Before
    public void makeDirectories() throws Exception {
        cache = Files.createTempDirectory("ppcache");
        downloads = Files.createTempDirectory("ppdownload");
    }

    @After
    public void removeDirectories() throws Exception {
        for (Path dir : new Path[] { cache, downloads }) {
            try (Stream<Path> files = Files.walk(dir)) {
                files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
    }

    /**
     * smpatch with the installed configuration but for the patch source (args[0]) and the cache
     * directory (args[1]); the rest are smpatch's arguments.
     */
    public static void main(String[] args) {
        PatchProProperties properties = PatchProProperties.getInstance();
        // Both properties are set before SMPatchServices.main runs, which then reads the patch
        // source and cache from them.
        properties.setProperty("patchpro.patch.source", args[0]);
        properties.setProperty("patchpro.cache.directory", args[1]);
        SMPatchServices.main(Arrays.copyOfRange(args, 2, args.length));
    }

    /** Output (stdout and stderr) and exit code of one smpatch run. */
    private String[] smpatch(String... args) throws Exception {
        // smpatch runs in its own JVM. solaris.SolarisHost gets this class name, then the server
        // URL and cache directory, so this class's main receives them as args[0] and args[1].
        List<String> cmd = new ArrayList<>(Arrays.asList(
            System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
            "solaris.SolarisHost", SMPatchThroughPatchServerTest.class.getName(),
            server.url(), cache.toString()));
        cmd.addAll(Arrays.asList(args));
        File out = File.createTempFile("smpatch", ".out");
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start();
        // Fails after 120 s; exitValue is only read once the process has ended.
        assertTrue("smpatch did not end within 120 s", p.waitFor(120, TimeUnit.SECONDS));
        String text = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        out.delete();
        return new String[] { text, String.valueOf(p.exitValue()) };
    }

    /** The client's cache file for a name fetched from the server (ServerPatchServiceProvider.getCacheFile). */
    private Path cacheFile(String name) throws Exception {
        return cache.resolve(URLEncoder.encode(server.url() + "/" + name, "UTF-8"));
    }

    @Test
    public void analyzeThroughThePatchServer() throws Exception {
        String[] r = smpatch("analyze");
        assertEquals(r[0], "0", r[1]);
        // Ids are matched at line start with a trailing space; 900101-01 must be listed before
        // 900102-03.
        int core = r[0].indexOf("\n900101-01 ");
        int tags = r[0].indexOf("\n900102-03 ");
        assertTrue(r[0], core >= 0 && tags > core);
        assertTrue(r[0], r[0].contains("\n900201-02 "));
        assertTrue(r[0], !r[0].contains("Problem detected"));
        // The cached database and detectors must match the repository byte for byte.
        assertArrayEquals(Files.readAllBytes(Paths.get("/var/patchrepo/Misc/current.zip")),
                          Files.readAllBytes(cacheFile("current")));
        assertArrayEquals(Files.readAllBytes(Paths.get("/var/patchrepo/Misc/detectors.jar")),
                          Files.readAllBytes(cacheFile("detectors.jar")));
    }

    @Test
    public void downloadThroughThePatchServer() throws Exception {
        String[] r = smpatch("download", "-d", downloads.toString());
        assertEquals(r[0], "0", r[1]);
        // Each patch must be reported as validated and saved unchanged in the -d directory.
        for (String id : new String[] { "900101-01", "900102-03", "900201-02" }) {
            assertTrue(r[0], r[0].contains(id + " has been validated."));
            assertArrayEquals(id, Files.readAllBytes(Paths.get("/var/patchrepo", id + ".jar")),
                              Files.readAllBytes(downloads.resolve(id + ".jar")));
        }
        // download also fetches the database into the cache.
        assertTrue(Files.exists(cacheFile("current")));
    }
}
