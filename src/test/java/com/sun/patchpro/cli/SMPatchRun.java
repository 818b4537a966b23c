package com.sun.patchpro.cli;

import static org.junit.Assert.assertTrue;

import com.sun.patchpro.model.PatchProProperties;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * One run of smpatch (or of another main class) in a Java process made to look like the Solaris
 * sample host (solaris.SolarisHost), with its output (stdout and stderr) and exit code; and the
 * helpers the smpatch job tests share: showrev -p, patch jars copied from the sample repository,
 * and the reset of the sample host (stubs/solaris/install.sh --reset).
 */
public class SMPatchRun {

    /** The sample patch repository (stubs/make-repository.sh), the patch source of the configuration. */
    static final Path REPOSITORY = Paths.get("/var/patchrepo");

    /**
     * Standard output and standard error merged, in the order the process wrote them.
     */
    final String out;
    final int code;

    private SMPatchRun(String out, int code) {
        this.out = out;
        this.code = code;
    }

    /**
     * smpatch with some properties set in memory first: "key=value" arguments up to "--", then
     * smpatch's arguments. The installed configuration file is left as it is.
     */
    public static void main(String[] args) {
        PatchProProperties properties = PatchProProperties.getInstance();
        int i = 0;
        // "--" must be present, otherwise the loop runs past the end of args. Each argument is
        // split at its first '=', so a value may itself hold '='. An argument without '=' throws.
        for (; !args[i].equals("--"); i++) {
            int eq = args[i].indexOf('=');
            properties.setProperty(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        // Everything after "--" goes to smpatch unchanged.
        SMPatchServices.main(Arrays.copyOfRange(args, i + 1, args.length));
    }

    /** Runs the main class with its arguments on the Solaris host starter. */
    static SMPatchRun java(String... mainAndArgs) throws Exception {
        // The child uses the test's own JVM and class path. solaris.SolarisHost gets the real main
        // class as its first argument.
        List<String> cmd = new ArrayList<>(Arrays.asList(
            System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
            "solaris.SolarisHost"));
        cmd.addAll(Arrays.asList(mainAndArgs));
        return run(cmd, 600);
    }

    /** smpatch with its arguments. */
    static SMPatchRun smpatch(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList(SMPatchServices.class.getName()));
        cmd.addAll(Arrays.asList(args));
        return java(cmd.toArray(new String[0]));
    }

    /** smpatch with the given "key=value" properties set in memory. */
    static SMPatchRun smpatch(String[] properties, String... args) throws Exception {
        // This class's main is the entry point: the properties come first, then "--", then
        // smpatch's arguments.
        List<String> cmd = new ArrayList<>(Arrays.asList(SMPatchRun.class.getName()));
        cmd.addAll(Arrays.asList(properties));
        cmd.add("--");
        cmd.addAll(Arrays.asList(args));
        return java(cmd.toArray(new String[0]));
    }

    /** The patches applied to the host, as showrev -p lists them. */
    static String showrev() throws Exception {
        return run(Arrays.asList("/usr/bin/showrev", "-p"), 60).out;
    }

    /** A new directory holding the named patch jars of the sample repository. */
    static Path patchDirectory(String... ids) throws IOException {
        Path dir = Files.createTempDirectory("smpatch");
        for (String id : ids) {
            Files.copy(REPOSITORY.resolve(id + ".jar"), dir.resolve(id + ".jar"));
        }
        return dir;
    }

    /** Lays the sample host out afresh: installed packages and patches, configuration, devices. */
    static void resetHost() throws Exception {
        SMPatchRun r = run(Arrays.asList("bash", "stubs/solaris/install.sh", "--reset"), 120);
        assertTrue(r.out, r.code == 0);
    }

    static void delete(Path path) throws IOException {
        if (path != null && Files.exists(path)) {
            try (Stream<Path> files = Files.walk(path)) {
                // Reverse order deletes each file before its directory, so every directory is
                // empty by the time it is deleted.
                files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
    }

    static void copy(Path from, Path to) throws IOException {
        Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
    }

    private static SMPatchRun run(List<String> cmd, int seconds) throws Exception {
        File out = File.createTempFile("smpatch", ".out");
        // Output goes to a file rather than a pipe, so a child that writes a lot is never blocked
        // on a full pipe.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start();
        boolean ended = p.waitFor(seconds, TimeUnit.SECONDS);
        // The process is killed before the assertion, so a timed-out child is not left running.
        if (!ended) {
            p.destroyForcibly();
        }
        assertTrue(cmd + " did not end within " + seconds + " s", ended);
        // Read only after the process has ended, because exitValue throws on a running process.
        SMPatchRun r = new SMPatchRun(new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8), p.exitValue());
        out.delete();
        return r;
    }
}
