/*
 * Tests PatchServerSetup by running it in a separate JVM under solaris.SolarisHost with this
 * test's class path, then reading its captured output, error and exit code. setup builds that
 * command, waits at most 60 seconds and returns a Run. Most tests call it twice: once to change
 * settings and once with -l to read them back. The web descriptor and the configuration are read
 * into memory before each test and written back after it, because every run rewrites those files
 * on disk.
 */
package com.sun.patchpro.server.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs PatchServerSetup as a command through the Solaris host starter on the installed patch
 * server (/var/patchsvr/solaris/WEB-INF/web.xml, validated against the installed web-app 2.3
 * DTD) and configuration; each test restores both files afterwards.
 */
public class PatchServerSetupTest {

    private static final Path WEB_XML = Paths.get("/var/patchsvr/solaris/WEB-INF/web.xml");
    private static final Path CONF = Paths.get("/etc/opt/SUNWppro/etc/patchpro.conf");

    /**
     * These hold whole-file copies made in save. restore writes them back even when a test fails,
     * so its changes do not reach the next test.
     */
    private byte[] savedWebXml;
    private byte[] savedConf;

    /** Standard output, standard error and exit code of one run. */
    static class Run {
        String out;
        String err;
        int code;
    }

    @Before
    public void save() throws Exception {
        savedWebXml = Files.readAllBytes(WEB_XML);
        savedConf = Files.readAllBytes(CONF);
    }

    @After
    public void restore() throws Exception {
        Files.write(WEB_XML, savedWebXml);
        Files.write(CONF, savedConf);
    }

    static Run setup(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList(
            System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
            "solaris.SolarisHost", PatchServerSetup.class.getName()));
        cmd.addAll(Arrays.asList(args));
        // Output goes to temporary files rather than pipes, so a child that prints a lot cannot
        // block on a full pipe buffer while waitFor is running.
        File out = File.createTempFile("psvrsetup", ".out");
        File err = File.createTempFile("psvrsetup", ".err");
        Process p = new ProcessBuilder(cmd).redirectOutput(out).redirectError(err).start();
        // The timeout check must come before exitValue, which throws if the process has not yet
        // ended.
        assertTrue("PatchServerSetup did not end within 60 s", p.waitFor(60, TimeUnit.SECONDS));
        Run r = new Run();
        r.out = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        r.err = new String(Files.readAllBytes(err.toPath()), StandardCharsets.UTF_8);
        r.code = p.exitValue();
        out.delete();
        err.delete();
        return r;
    }

    @Test
    public void listShowsTheInstalledSettings() throws Exception {
        Run r = setup("-l");
        assertEquals(r.err, 0, r.code);
        assertEquals("", r.err);
        // Each setting is listed as name=value on its own line, and the trailing newline stops the
        // value from matching a longer one.
        assertTrue(r.out, r.out.contains("patchsvr.source.0.url=file:/var/patchrepo\n"));
        assertTrue(r.out, r.out.contains("patchsvr.cache.location=/var/sadm/spool/patchsvr\n"));
        assertTrue(r.out, r.out.contains("patchsvr.security.kslocation=/var/patchrepo/security/cacerts\n"));
        assertTrue(r.out, r.out.contains("patchsvr.proxyserver.port=8080\n"));
    }

    @Test
    public void changesAreWrittenAndListed() throws Exception {
        File password = File.createTempFile("proxypw", "");
        // Only the first line of the password file is meant to be used; the second line checks
        // that the rest is ignored.
        Files.write(password.toPath(), "s3cret\nsecond line\n".getBytes(StandardCharsets.UTF_8));
        Run r = setup("-p", "http://upstream.example/solaris/", "-c", "/var/tmp/psvrcache",
                      "-x", "proxy.example:3128", "-u", "alice", "-s", password.getPath());
        password.delete();
        assertEquals(r.err, 0, r.code);
        assertEquals("", r.err);

        r = setup("-l");
        assertEquals(r.err, 0, r.code);
        assertEquals("", r.err);
        assertTrue(r.out, r.out.contains("patchsvr.source.0.url=http://upstream.example/solaris/\n"));
        assertTrue(r.out, r.out.contains("patchsvr.cache.location=/var/tmp/psvrcache\n"));
        assertTrue(r.out, r.out.contains("patchsvr.proxyserver.host=proxy.example\n"));
        assertTrue(r.out, r.out.contains("patchsvr.proxyserver.port=3128\n"));
        assertTrue(r.out, r.out.contains("patchsvr.proxy.user=alice\n"));
        // The untouched settings stay.
        assertTrue(r.out, r.out.contains("patchsvr.security.kslocation=/var/patchrepo/security/cacerts\n"));
        // The proxy password goes to the configuration, from the file's first line.
        String conf = new String(Files.readAllBytes(CONF), StandardCharsets.UTF_8);
        // The password is checked in the configuration file itself, not in the -l listing.
        assertTrue(conf, conf.contains("\npatchsvr.proxy.passwd=s3cret\n"));
        // The rewritten descriptor keeps its DOCTYPE, so the next validating parse finds the DTD.
        String xml = new String(Files.readAllBytes(WEB_XML), StandardCharsets.UTF_8);
        assertTrue(xml, xml.contains("<!DOCTYPE web-app PUBLIC \"-//Sun Microsystems, Inc.//DTD Web Application 2.3//EN\" "
                                     + "\"file:///usr/sadm/lib/patch/dtd/web-app_2_3.dtd\">"));

        // -u without a value clears the proxy user.
        r = setup("-u");
        assertEquals(r.err, 0, r.code);
        // A cleared user is listed with a single space as its value.
        assertTrue(setup("-l").out.contains("patchsvr.proxy.user= \n"));
    }

    @Test
    public void aChangeGivenWithTheListIsSaved() throws Exception {
        // Giving -l together with a change saves the change first and then lists the new value.
        // The second run checks that it was really saved.
        Run r = setup("-p", "http://other.example/solaris/", "-l");
        assertEquals(r.err, 0, r.code);
        assertTrue(r.out, r.out.contains("patchsvr.source.0.url=http://other.example/solaris/\n"));
        assertTrue(setup("-l").out.contains("patchsvr.source.0.url=http://other.example/solaris/\n"));
    }

    @Test
    public void defaultsAreSetWithD() throws Exception {
        Run r = setup("-d");
        assertEquals(r.err, 0, r.code);
        assertTrue(r.out, r.out.contains("All parameters have been set to their default values"));
        r = setup("-l");
        // -d also resets settings that the installed configuration held with other values, such as
        // the keystore location, which was under the repository before.
        assertTrue(r.out, r.out.contains("patchsvr.source.0.url=https://getupdates.sun.com/solaris/\n"));
        assertTrue(r.out, r.out.contains("patchsvr.cache.location=/var/sadm/spool/patchsvr\n"));
        assertTrue(r.out, r.out.contains("patchsvr.security.kslocation=/usr/lib/patch/cacerts\n"));
        assertTrue(r.out, r.out.contains("patchsvr.security.crl.source.url=file:/usr/patch/lib/crl.jar\n"));
        assertTrue(r.out, r.out.contains("patchsvr.proxyserver.port=8080\n"));
    }

    @Test
    public void aProxyWithoutPortIsRefused() throws Exception {
        Run r = setup("-x", "proxy.example");
        // A host given without ":port" is rejected on standard error; the exit code is not
        // checked.
        assertTrue(r.err, r.err.contains("Proxy server format is incorrect"));
        r = setup("-l");
        // After the refused value, the host stays a single space and the port stays at 8080.
        assertTrue(r.out, r.out.contains("patchsvr.proxyserver.host= \n"));
        assertTrue(r.out, r.out.contains("patchsvr.proxyserver.port=8080\n"));
        assertFalse(r.out, r.out.contains("proxy.example"));
    }

    @Test
    public void anEmptyProxyClearsHostAndPort() throws Exception {
        Run r = setup("-x", "");
        assertEquals(r.err, 0, r.code);
        r = setup("-l");
        assertEquals(r.err, 0, r.code);
        // An empty -x, unlike a cleared user, leaves both values empty with nothing after "=", and
        // the two lines must be next to each other in the listing.
        assertTrue(r.out, r.out.contains("\npatchsvr.proxyserver.host=\npatchsvr.proxyserver.port=\n"));
    }

    @Test
    public void noOptionsPrintsTheUsage() throws Exception {
        Run r = setup();
        // With no options, the usage goes to standard error and the exit code is still 0.
        assertEquals(0, r.code);
        assertTrue(r.err, r.err.contains("[-p patch-source-url] [-c cache-location]"));
    }
}
