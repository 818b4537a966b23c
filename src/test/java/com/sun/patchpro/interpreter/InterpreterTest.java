/*
 * Runs interpreter expressions against one fixed host and checks the exit codes of host tests, the
 * text printed by get commands and echo, shell-like control flow, exit, and the rejection of
 * malformed input. Expressions go through two entry points. The shared HostSpecificInterpreter
 * field answers exit codes and patch lists. The static Interpreter.interpret is given a freshly
 * built host on every call and answers output. Throughout, an exit code of 0 means the test held
 * and 1 means it did not.
 */
package com.sun.patchpro.interpreter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.patchpro.host.Host;
import com.sun.patchpro.host.Realization;
import com.sun.patchpro.host.SoftwarePackage;
import com.sun.patchpro.patch.PatchID;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/**
 * The patch-list expression language (PatchListExpressionTree.jjt) run against a host built here:
 * SunOS 5.10 on sparc, platform SUNW,Sun-Fire-V240, package SUNWcsu, patch 119254-50 and
 * realization StorEdge.PatchPro-2.3.1.
 */
public class InterpreterTest {

    /**
     * JUnit makes a new test instance for each test method, so each method gets its own
     * interpreter over its own host.
     */
    private final HostSpecificInterpreter interpreter = new HostSpecificInterpreter(host());

    /**
     * Checked exceptions are wrapped because this is called from a field initializer, which may
     * not throw them when the class's constructor declares none.
     */
    private static Host host() {
        try {
            Host host = new Host("SunOS", "5.10", "SUNW,Sun-Fire-V240",
                    Collections.enumeration(Arrays.asList(new Realization("StorEdge.PatchPro-2.3.1"))),
                    Collections.enumeration(Arrays.asList(new SoftwarePackage("SUNWcsu", "11.10.0"))),
                    Collections.enumeration(Arrays.asList(new PatchID("119254-50"))));
            // The architecture is not a constructor argument, so it is set here; isArchitecture
            // below depends on it.
            host.setArchitecture("sparc");
            return host;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private int exit(String expression) throws ParseError {
        return interpreter.getExitCode(expression);
    }

    private String output(String expression) throws ParseError {
        // Builds a second, separate host for every call, so no state is carried between output
        // checks.
        return Interpreter.interpret(expression, host()).getOutput();
    }

    @Test
    public void hostTestsGiveZeroWhenTheHostMatches() throws Exception {
        // hasPatch: that revision or a higher one installed
        assertEquals(0, exit("hasPatch 119254-45"));
        assertEquals(0, exit("hasPatch(119254-50)"));
        // Revision -51 is above the installed -50, so the test fails.
        assertEquals(1, exit("hasPatch 119254-51"));
        assertEquals(1, exit("hasPatch 119999-01"));
        assertEquals(0, exit("hasExactPatch 119254-50"));
        // hasExactPatch accepts only the installed revision, so the lower -45 that hasPatch
        // accepts gives 1 here.
        assertEquals(1, exit("hasExactPatch 119254-45"));
        assertEquals(0, exit("hasPatchBaseCode 119254"));
        assertEquals(1, exit("hasPatchBaseCode 119255"));
        assertEquals(0, exit("hasPackage(SUNWcsu 11.10.0)"));
        // Unlike hasPatch, asking for a lower version (11.9.0) than the installed 11.10.0 does not
        // match.
        assertEquals(1, exit("hasPackage SUNWcsu 11.9.0"));
        assertEquals(1, exit("hasPackage SUNWxyz 11.10.0"));
        // hasRealization: that version or a newer one
        assertEquals(0, exit("hasRealization StorEdge.PatchPro-2.3"));
        assertEquals(0, exit("hasRealization StorEdge.PatchPro-2.3.1"));
        assertEquals(1, exit("hasRealization StorEdge.PatchPro-2.4"));
        assertEquals(1, exit("hasRealization StorEdge.Other-1.0"));
        assertEquals(0, exit("hasExactRealization StorEdge.PatchPro-2.3.1"));
        // Version 2.3 fails even though the installed 2.3.1 is newer, because the version must be
        // equal.
        assertEquals(1, exit("hasExactRealization StorEdge.PatchPro-2.3"));
        // Only the part before the dash is compared, so any version matches.
        assertEquals(0, exit("hasRealizationName StorEdge.PatchPro"));
        assertEquals(1, exit("hasRealizationName StorEdge.Other"));
        // the is* tests ignore case
        assertEquals(0, exit("isOsName sunos"));
        assertEquals(1, exit("isOsName Linux"));
        assertEquals(0, exit("isOsVersion(5.10)"));
        assertEquals(1, exit("isOsVersion 5.9"));
        assertEquals(0, exit("isArchitecture SPARC"));
        assertEquals(1, exit("isArchitecture i386"));
        // The comma is part of the platform word and is not a separator.
        assertEquals(0, exit("isPlatform SUNW,Sun-Fire-V240"));
        assertEquals(1, exit("isPlatform SUNW,Sun-Fire-V440"));
    }

    @Test
    public void getCommandsPrintTheHostValues() throws Exception {
        assertEquals("SunOS", output("osName"));
        assertEquals("5.10", output("osVersion()"));
        assertEquals("SUNW,Sun-Fire-V240", output("platform"));
        assertEquals("11.10.0", output("getPackageVersion SUNWcsu"));
        // The argument is a base code, and the printed value is the installed revision, with no
        // base code or dash.
        assertEquals("50", output("getPatchVersion(119254)"));
        assertEquals("2.3.1", output("getRealizationVersion StorEdge.PatchPro"));
        // When a name is not found, the command prints nothing that is checked and exits with 1.
        assertEquals(1, exit("getPackageVersion SUNWxyz"));
        assertEquals(1, exit("getPatchVersion 119255"));
        assertEquals(1, exit("getRealizationVersion StorEdge.Other"));
    }

    @Test
    public void controlFlowFollowsTheExitCodes() throws Exception {
        assertEquals("a", output("if true; then echo a; else echo b; fi"));
        assertEquals("b", output("if false; then echo a; else echo b; fi"));
        // Newlines separate statements just as semicolons do, and the first elif whose test exits
        // 0 is the one that runs.
        assertEquals("b", output("if false; then echo a\nelif isOsVersion 5.10; then echo b\nelse echo c\nfi"));
        assertEquals("c", output("if false; then echo a; elif false; then echo b; else echo c; fi"));
        assertEquals("c", output("if false; then echo a; elif false; then echo b; elif true; then echo c; fi"));
        // an if whose condition fails and that has no else is true, as in the shell
        assertEquals(0, exit("if false; then echo a; fi"));
        // An if whose branches are not taken prints nothing.
        assertEquals("", output("if false; then echo a; fi"));
        assertEquals("a", output("true && echo a"));
        assertEquals("", output("false && echo a"));
        // The right side of && is skipped when the left fails, so the left side's exit code of 1
        // is kept.
        assertEquals(1, exit("false && true"));
        assertEquals("b", output("false || echo b"));
        assertEquals("", output("true || echo b"));
        // The right side of || is skipped when the left succeeds.
        assertEquals(0, exit("true || false"));
        assertEquals(1, exit("! true"));
        assertEquals(0, exit("! false"));
        assertEquals(0, exit("! hasPatch 119254-51"));
        // Parentheses group commands, and ! binds to the single test after it.
        assertEquals("x", output("(isArchitecture sparc && ! isOsVersion 5.9) && echo x"));
        // the exit code is that of the last command run
        assertEquals(1, exit("true; false"));
        assertEquals(0, exit("false\ntrue"));
    }

    @Test
    public void echoPrintsItsWordsAndExitStopsTheExpression() throws Exception {
        assertArrayEquals(new String[] { "123456-01", "123457-02" },
                interpreter.getPatchList("echo 123456-01 123457-02"));
        // With no output the result is an empty array, not null.
        assertArrayEquals(new String[0], interpreter.getPatchList("true"));
        // Single quotes keep the space in 'a b', the backslash keeps the inner double quote, and #
        // drops the rest of the line, so the three words are joined by single spaces.
        assertEquals("a b c\"d e", output("echo 'a b' \"c\\\"d\" e # comment"));
        // Inside parentheses, echo and if are ordinary words and are not treated as keywords.
        assertEquals("echo if", output("echo(echo if)"));
        // Exit stops evaluation, so "echo b" never runs, and its argument becomes the exit code.
        Evaluation stopped = Interpreter.interpret("echo a; exit 3; echo b", host());
        assertEquals("a", stopped.getOutput());
        assertEquals(3, stopped.getExitCode());
        // Exit inside an if branch ends the whole expression, so the trailing true does not reset
        // the code to 0.
        assertEquals(4, exit("if true; then exit 4; fi; true"));
        // A bare exit gives 0 even after a failing command.
        assertEquals(0, exit("false; exit"));
        // A non-numeric exit argument gives 1.
        assertEquals(1, exit("exit foo"));
    }

    @Test
    public void syntaxErrorsAreRejected() throws Exception {
        Interpreter.validate("if hasPatch 123456-01 && ! isArchitecture sparc ; then echo 1 ; fi");
        // The malformed inputs are an if without fi, a variable reference, a dangling &&,
        // hasPackage without a version, a stray fi, and a redirection.
        for (String bad : new String[] { "if true; then echo a", "echo $HOME", "true &&", "hasPackage SUNWcsu",
                "fi", "echo a > b" }) {
            try {
                // Validation reports ParseException, while interpretation reports ParseError, so
                // each path is checked for its own type.
                Interpreter.validate(bad);
                fail("validate accepted " + bad);
            } catch (ParseException expected) {
            }
            try {
                interpreter.getExitCode(bad);
                fail("interpret accepted " + bad);
            } catch (ParseError expected) {
            }
        }
    }
}
