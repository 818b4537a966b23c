package com.sun.patchpro.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The patch server for the tests: jetty-runner (on the test class path) in a child process on a
 * free port, serving at /solaris a web application made of the shipped web.xml
 * (src/main/webapp/WEB-INF/web.xml, whose patch source is the sample repository) with the
 * program's classes from this JVM's class path (the servlet API comes from Jetty).
 */
class JettyPatchServer {

    static final Path SHIPPED_WEB_XML = Paths.get("src/main/webapp/WEB-INF/web.xml");

    final int port;
    final File log;
    private final Process process;
    private final Path webapp;

    JettyPatchServer() throws Exception {
        webapp = Files.createTempDirectory("patchsvr");
        Files.createDirectories(webapp.resolve("WEB-INF"));
        Files.copy(SHIPPED_WEB_XML, webapp.resolve("WEB-INF/web.xml"), StandardCopyOption.REPLACE_EXISTING);
        // Port 0 makes the system pick a free port; the socket is closed so jetty-runner can bind
        // it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        log = File.createTempFile("jetty", ".log");
        List<String> cmd = new ArrayList<>();
        cmd.add(System.getProperty("java.home") + "/bin/java");
        // Logs go to stderr, which is merged into the log file below.
        cmd.add("-Dorg.eclipse.jetty.util.log.class=org.eclipse.jetty.util.log.StdErrLog");
        cmd.add("-jar");
        cmd.add(jettyRunnerJar());
        cmd.add("--port");
        cmd.add(String.valueOf(port));
        cmd.add("--path");
        cmd.add("/solaris");
        // Class directories and dependency jars are passed to the web application. Servlet API,
        // Jetty and test-runner jars are left out, since jetty-runner brings its own servlet API.
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            String name = new File(entry).getName();
            if (new File(entry).isDirectory()) {
                cmd.add("--classes");
                cmd.add(entry);
            } else if (name.endsWith(".jar") && !name.startsWith("servlet-api") && !name.startsWith("jetty")
                       && !name.startsWith("junit") && !name.startsWith("hamcrest") && !name.startsWith("surefire")) {
                cmd.add("--jar");
                cmd.add(entry);
            }
        }
        cmd.add(webapp.toString());
        // Output is kept in the log so a failed start can report it.
        process = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
        // Waits up to 60 s, polling every 200 ms, and fails early if the child exits.
        long end = System.currentTimeMillis() + 60000;
        while (!listening()) {
            if (!process.isAlive() || System.currentTimeMillis() > end) {
                // Stopped before throwing so no child process or temporary files remain.
                stop();
                throw new IllegalStateException("jetty-runner did not start: " + new String(Files.readAllBytes(log.toPath())));
            }
            Thread.sleep(200);
        }
    }

    /** The patch source URL of this server, as smpatch is given it. */
    String url() {
        return "http://127.0.0.1:" + port + "/solaris/";
    }

    /** The jar that holds jetty-runner's main class. */
    static String jettyRunnerJar() throws Exception {
        // The URL looks like jar:file:/dir/runner.jar!/org/eclipse/jetty/runner/Runner.class. Its
        // path is cut at "!/" and turned into a file path through a URI.
        URL url = JettyPatchServer.class.getClassLoader().getResource("org/eclipse/jetty/runner/Runner.class");
        if (url == null || !url.getProtocol().equals("jar")) {
            throw new IllegalStateException("jetty-runner is not on the test class path");
        }
        String path = url.getPath();
        return new File(new URL(path.substring(0, path.indexOf("!/"))).toURI()).getPath();
    }

    private boolean listening() {
        try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** One GET of the servlet with the given query: status, headers and body. */
    Reply get(String query) throws IOException {
        // The query is appended as given, so callers must pass it already encoded.
        HttpURLConnection c = (HttpURLConnection) new URL(url() + "?" + query).openConnection();
        Reply r = new Reply();
        r.status = c.getResponseCode();
        r.completionCode = c.getHeaderField("PatchProServletCompletionCode");
        r.connection = c;
        // For status 400 and above the body is on the error stream, because getInputStream throws
        // there.
        InputStream in = r.status < 400 ? c.getInputStream() : c.getErrorStream();
        // The error stream can be null, and then the body is empty.
        r.body = in == null ? new byte[0] : in.readAllBytes();
        if (in != null) {
            in.close();
        }
        return r;
    }

    /** Status, completion code header and body of one reply. */
    static class Reply {
        int status;
        String completionCode;
        byte[] body;
        HttpURLConnection connection;

        String header(String name) {
            // Reads from the kept connection, whose response has already been received.
            return connection.getHeaderField(name);
        }
    }

    void stop() throws Exception {
        // Asks the child to end, and kills it if it has not ended after 20 s.
        process.destroy();
        if (!process.waitFor(20, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
        try (java.util.stream.Stream<Path> files = Files.walk(webapp)) {
            // Reverse order deletes files before the directories that hold them.
            files.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
        log.delete();
    }
}
