/*
 * Tests the telnet and command sessions against real peers. A DeviceServer started once for the
 * class answers at a fixed loopback address. It is configured by a properties file written to a
 * temporary directory, which later also holds a shell script for CommandSession. Each telnet test
 * connects, sends commands with expectedResponse (text, pattern, time-out in ms) and disconnects
 * in finally. The whole class is skipped when /usr/bin/telnet is absent.
 */
package com.sun.patchpro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.junit.Assume.assumeTrue;

import devices.DeviceServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The session rules of TelnetSession and CommandSession (InteractiveSessionPrtl with its
 * console thread): prompt matching, expected responses, automatic answers, time-outs and the
 * failure paths. The telnet side talks to the device stand-in (a 6120 array on 127.0.0.9, the
 * port the telnet client uses, 23) through /usr/bin/telnet.
 */
public class InteractiveSessionTest {
    /**
     * Must match a.ip in the device file written in startArray.
     */
    private static final String ADDRESS = "127.0.0.9";
    private static DeviceServer server;
    private static File dir;

    @BeforeClass
    public static void startArray() throws Exception {
        // Without telnet the class is skipped, not failed.
        assumeTrue("/usr/bin/telnet is needed", new File("/usr/bin/telnet").canExecute());
        dir = Files.createTempDirectory("sessiontest").toFile();
        File state = new File(dir, "devices.properties");
        // Describes one t4 array named array9 at ADDRESS with login root/secret. Its FRUs are
        // u1ctr and u1d01, and disk u1d01 has revision 0100, which the prompt and version checks
        // below rely on.
        Files.write(state.toPath(), ("devices=a\na.type=t4\na.name=array9\na.ip=" + ADDRESS
                + "\na.user=root\na.password=secret\na.frus=u1ctr u1d01\na.fru.u1d01.model=M\n"
                + "a.fru.u1d01.revision=0100\n").getBytes());
        server = new DeviceServer(state);
        server.start();
    }

    @AfterClass
    public static void stopArray() {
        // server and dir stay null when startArray ended early, for example when the telnet check
        // skipped the class.
        if (server != null)
            server.stop();
        if (dir != null) {
            // The directory holds only plain files, so one level of deletes empties it before it
            // is removed.
            for (File f : dir.listFiles())
                f.delete();
            dir.delete();
        }
    }

    @Test
    public void promptsAreMatchedAfterEachCommand() throws Exception {
        TelnetSession s = new TelnetSession();
        s.connect(ADDRESS, "root", "secret");
        try {
            // After login the array prints its first prompt, numbered <1>.
            assertTrue(s.getAllSessionMessages(), s.getAllSessionMessages().indexOf("array9:/:<1>") != -1);
            // The prompt number goes up with each command, so cd / ends at <2>.
            assertTrue(s.expectedResponse("cd /\r", "<2>", 5000));
            // disk version u1d01 prints the 0100 revision from the device file.
            assertTrue(s.expectedResponse("disk version u1d01\r", "0100", 5000));
            // the buffer of one command holds that command's output only
            assertFalse(s.getSessionMessages(), s.getSessionMessages().indexOf("<2>") != -1);
            // The command's buffer ends with the next prompt, <3>.
            assertTrue(s.getSessionMessages().indexOf("<3>") != -1);
        } finally {
            s.disconnect();
        }
    }

    @Test
    public void aPatternThatDoesNotComeTimesOut() throws Exception {
        TelnetSession s = new TelnetSession();
        s.connect(ADDRESS, "root", "secret");
        try {
            long start = System.currentTimeMillis();
            // port list prints online but never offline, so the wait runs its full 3000 ms and
            // then returns false.
            assertFalse(s.expectedResponse("port list\r", "offline", 3000));
            long took = System.currentTimeMillis() - start;
            // The upper bound of 8000 ms gives slack for a slow host while still catching a wait
            // that ignores the time-out.
            assertTrue("waited " + took + " ms", took >= 3000 && took < 8000);
            // Output read while waiting stays in the session buffer after the time-out.
            assertTrue(s.getSessionMessages().indexOf("online") != -1);
        } finally {
            s.disconnect();
        }
    }

    @Test
    public void aRefusedPasswordLeavesTheSessionAtTheLoginPrompt() throws Exception {
        TelnetSession s = new TelnetSession();
        s.connect(ADDRESS, "root", "wrong");
        try {
            // After the wrong password the session is back at the login prompt, so cd / never
            // produces <2>.
            assertFalse(s.expectedResponse("cd /\r", "<2>", 3000));
            assertTrue(s.getAllSessionMessages().indexOf("Login incorrect") != -1);
        } finally {
            s.disconnect();
        }
    }

    @Test
    public void noDeviceAtTheAddressFailsTheConnection() {
        TelnetSession s = new TelnetSession();
        try {
            s.connect("127.0.0.10", "root", "secret");
            fail("connected to an address where nothing listens");
        } catch (InteractiveSessionException e) {
            assertTrue(e.getMessage(), e.getMessage().indexOf("Cannot establish connection to \"127.0.0.10\"") != -1);
        }
    }

    @Test
    public void aSecondDisconnectIsHarmless() throws Exception {
        TelnetSession s = new TelnetSession();
        s.connect(ADDRESS, "root", "secret");
        s.disconnect();
        // Calling disconnect again on an ended session must not throw.
        s.disconnect();
    }

    @Test
    public void commandSessionAnswersItsExpectedPromptsAndKeepsTheExitCode() throws Exception {
        // The script prints one prompt, reads two lines and exits with 3.
        File script = new File(dir, "ask.sh");
        Files.write(script.toPath(), ("#!/bin/sh\necho 'Do you want to continue [y,n,?,q]'\nread a\n"
                + "echo \"answer=$a\"\nread b\necho \"second=$b\"\nexit 3\n").getBytes());
        script.setExecutable(true);
        CommandSession c = new CommandSession();
        // The automatic answer is registered before start, so the script's first prompt is
        // answered with y as soon as it appears.
        c.expect("[y,n,?,q]", "y\n");
        c.start(script.getPath());
        assertTrue(c.getAllSessionMessages(), c.waitfor("answer=y", 5000));
        // The auto-answer is removed before the second read, so the test's own line "two" is what
        // the script reads.
        c.expectRemove("[y,n,?,q]");
        assertTrue(c.expectedResponse("two\n", "second=two", 5000));
        c.stop();
        // The script's exit code, 3, is still available after stop.
        assertEquals(3, c.getReturnValue());
        c.cleanup();
    }
}
