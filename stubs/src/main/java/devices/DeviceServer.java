/* Stand-in for the storage devices that PatchPro patches (Sun StorEdge T3 and 6120 (T4) arrays,
 * the 6920 DSP, the Netgear RP114 firewall and the Lantronix SCS400 terminal concentrator): a
 * small server on loopback addresses that speaks telnet and FTP as those devices do, and keeps
 * each device's firmware revisions. */
package devices;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Serves the devices named in a state file (Java properties, written back after each change):
 * <pre>
 * devices=t4a dsp1              ids of the devices
 * t4a.type=t4                   t3, t4, dsp, rp114 or scs400
 * t4a.name=t4array1             host name (shell prompt)
 * t4a.ip=127.0.0.2              loopback address; telnet on port 23, FTP on port 21
 * t4a.user=root                 login; t4a.password=... its password
 * t4a.sysRevision=030103        system firmware (T3/T4 controller level 3, DSP system level,
 *                               firewall and concentrator firmware)
 * t4a.frus=u1ctr u1d01          field-replaceable units, each with
 * t4a.fru.u1d01.model=...       model, revision, vendor, serial, and where they apply class,
 *                               state, ctlrVersion (controller level 2), loopVersion
 * dsp1.trap=127.0.0.1:8162      (DSP) where its SNMP traps go, set with "snmp-server host"
 *                               (default 127.0.0.1:162); dsp1.autoSave, dsp1.autoFailback: "disabled"
 *                               between "upgrade start" and "upgrade stop"
 * </pre>
 * Files put by FTP go to &lt;state dir&gt;/&lt;id&gt;/ (the device's "/"). Firmware images are
 * "KEY=value" text: IMAGE (disk, controller, level1, level2, loopcard, dsp, rp114, scs400),
 * MODEL (the FRU model a disk image is for) and REVISION. Telnet answers the array shell
 * (prompt "name:/:&lt;n&gt;", n counting commands) and the DSP command line (prompt "name# ");
 * the firewall and the concentrator take their firmware by FTP (put, then reboot).
 * <p>
 * Usage: java devices.DeviceServer [statefile] (default /var/opt/SUNWstade/DATA/devices.properties).
 */
public class DeviceServer {
    public static final String DEFAULT_STATE = "/var/opt/SUNWstade/DATA/devices.properties";

    private final File stateFile;
    private final Properties state = new Properties();
    private final List sockets = new ArrayList();
    private int telnetPort = 23;
    private int ftpPort = 21;
    private volatile boolean running;

    public DeviceServer(File stateFile) throws IOException {
        this.stateFile = stateFile;
        try (InputStream in = new FileInputStream(stateFile)) {
            state.load(in);
        }
    }

    public static void main(String[] args) throws Exception {
        DeviceServer server = new DeviceServer(new File(args.length > 0 ? args[0] : DEFAULT_STATE));
        server.start();
        System.out.println("Device stand-in serving " + server.get("devices"));
        Thread.currentThread().join();
    }

    /** Binds telnet and FTP on each device address; connections are served on daemon threads. */
    public synchronized void start() throws IOException {
        running = true;
        for (String id : ids()) {
            InetAddress address = InetAddress.getByName(get(id + ".ip"));
            listen(new InetSocketAddress(address, telnetPort), id, true);
            listen(new InetSocketAddress(address, ftpPort), id, false);
        }
    }

    public synchronized void stop() {
        running = false;
        for (Object s : sockets) {
            try {
                ((ServerSocket) s).close();
            } catch (IOException e) {
                // already closed
            }
        }
        sockets.clear();
    }

    private void listen(InetSocketAddress address, final String id, final boolean telnet) throws IOException {
        final ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(address);
        sockets.add(ss);
        daemon(new Runnable() {
            public void run() {
                while (running) {
                    try {
                        final Socket s = ss.accept();
                        daemon(new Runnable() {
                            public void run() {
                                try {
                                    if (telnet)
                                        new TelnetSession(id, s).run();
                                    else
                                        new FtpSession(id, s).run();
                                } catch (IOException e) {
                                    // connection dropped
                                } finally {
                                    try {
                                        s.close();
                                    } catch (IOException e) {
                                    }
                                }
                            }
                        });
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        });
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    /* ---------------- state ---------------- */

    public synchronized String get(String key) {
        return state.getProperty(key, "");
    }

    public synchronized void set(String key, String value) {
        state.setProperty(key, value);
        try (OutputStream out = new FileOutputStream(stateFile)) {
            state.store(out, "Device stand-in state");
        } catch (IOException e) {
            System.err.println("DeviceServer: cannot save " + stateFile + ": " + e.getMessage());
        }
    }

    private String[] ids() {
        return words(get("devices"));
    }

    private static String[] words(String s) {
        StringTokenizer t = new StringTokenizer(s);
        String[] w = new String[t.countTokens()];
        for (int i = 0; i < w.length; i++)
            w[i] = t.nextToken();
        return w;
    }

    /** The directory that holds a device's files. */
    File files(String id) {
        File dir = new File(stateFile.getAbsoluteFile().getParentFile(), id);
        dir.mkdirs();
        return dir;
    }

    /** The KEY=value lines of a firmware image on the device, or null when it has no such file. */
    Properties image(String id, String name) {
        File f = new File(files(id), name);
        if (name.indexOf('/') != -1 || !f.isFile())
            return null;
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(f)) {
            p.load(in);
        } catch (IOException e) {
            return null;
        }
        return p;
    }

    /* ---------------- telnet ---------------- */

    /** One telnet connection: login, then the device's command line. */
    class TelnetSession {
        final String id;
        final Socket socket;
        final InputStream in;
        final OutputStream out;
        int count = 1;

        TelnetSession(String id, Socket socket) throws IOException {
            this.id = id;
            this.socket = socket;
            in = socket.getInputStream();
            out = socket.getOutputStream();
        }

        void run() throws IOException {
            String type = get(id + ".type");
            for (int tries = 0; tries < 3; tries++) {
                print("\r\n" + get(id + ".name") + " console\r\nLogin: ");
                String user = readLine();
                print("Password: ");
                String password = readLine();
                if (user == null || password == null)
                    return;
                if (user.equals(get(id + ".user")) && password.equals(get(id + ".password"))) {
                    if ("dsp".equals(type))
                        new DspShell(this).run();
                    else
                        new ArrayShell(this).run();
                    return;
                }
                print("\r\nLogin incorrect\r\n");
            }
        }

        void print(String s) throws IOException {
            out.write(s.getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
        }

        /** A line the client typed: telnet commands are dropped, CR, LF or NUL end it. */
        String readLine() throws IOException {
            StringBuilder line = new StringBuilder();
            while (true) {
                int c = in.read();
                if (c == -1)
                    return line.length() > 0 ? line.toString() : null;
                if (c == 255) {                  // IAC
                    int cmd = in.read();
                    if (cmd == 250) {            // SB ... IAC SE
                        int prev = 0;
                        while ((c = in.read()) != -1 && !(prev == 255 && c == 240))
                            prev = c;
                    } else if (cmd >= 251 && cmd <= 254) {
                        in.read();               // WILL, WONT, DO, DONT option
                    }
                    continue;
                }
                if (c == '\r' || c == '\n') {
                    if (line.length() > 0)
                        return line.toString();
                    continue;
                }
                if (c == 0)
                    continue;
                line.append((char) c);
            }
        }
    }

    /** The command line of a T3 or 6120 (T4) array. */
    class ArrayShell {
        final TelnetSession t;
        final String id;

        ArrayShell(TelnetSession t) {
            this.t = t;
            this.id = t.id;
        }

        String prompt() {
            return get(id + ".name") + ":/:<" + t.count + ">";
        }

        void run() throws IOException {
            t.print("\r\n" + ("t3".equals(get(id + ".type")) ? "T3B" : "6120") + " Release "
                    + get(id + ".sysRevision") + "\r\n\r\n" + prompt());
            String line;
            while ((line = t.readLine()) != null) {
                String[] w = words(line);
                if (w.length == 0)
                    continue;
                if (w[0].equals("exit") || w[0].equals("logout"))
                    return;
                String reply = command(w);
                t.count++;
                // After reset this stub only prints the reply and ends the session, and the device
                // state is unchanged, so a new login works at once; a real array restarts its
                // controllers and cannot be reached until they are back.
                if (w[0].equals("reset")) {
                    t.print("\r\n" + reply);
                    return;
                }
                t.print((reply.length() > 0 ? "\r\n" + reply : "") + "\r\n" + prompt());
            }
        }

        String command(String[] w) {
            String c = w[0];
            if (c.equals("cd") || c.equals("set") && w.length > 1 && w[1].equals("bootmode"))
                return "";
            if (c.equals("ls")) {
                String[] names = files(id).list();
                Arrays.sort(names);
                StringBuilder b = new StringBuilder();
                for (String n : names)
                    b.append(n).append("\r\n");
                return b.toString();
            }
            if (c.equals("disk") && w.length == 3 && w[1].equals("version"))
                return w[2] + "  " + get(id + ".fru." + w[2] + ".model") + "  "
                        + get(id + ".fru." + w[2] + ".revision");
            if (c.equals("disk") && w.length == 4 && w[1].equals("download")) {
                Properties p = image(id, w[3]);
                if (!hasFru(w[2]) || p == null || !"disk".equals(p.getProperty("IMAGE"))
                        || !get(id + ".fru." + w[2] + ".model").equals(p.getProperty("MODEL")))
                    return w[2] + ": download of " + w[3] + " fail";
                set(id + ".fru." + w[2] + ".revision", p.getProperty("REVISION"));
                return w[2] + ": download of " + w[3] + " pass";
            }
            if (c.equals("ep") && w.length == 3 && w[1].equals("download")
                    || c.equals("boot") && w.length == 3 && w[1].equals("-i")) {
                Properties p = image(id, w[2]);
                if (p == null)
                    return w[2] + ": ep download failed";
                String kind = p.getProperty("IMAGE", "");
                for (String fru : words(get(id + ".frus"))) {
                    if (!fru.endsWith("ctr"))
                        continue;
                    if (kind.equals("controller")) {
                        set(id + ".fru." + fru + ".revision", p.getProperty("REVISION"));
                        set(id + ".sysRevision", p.getProperty("LEVEL3", p.getProperty("REVISION")));
                    } else if (kind.equals("level2")) {
                        set(id + ".fru." + fru + ".ctlrVersion", p.getProperty("REVISION"));
                    } else if (!kind.equals("level1")) {
                        return w[2] + ": not a controller image, ep download failed";
                    }
                }
                return "ep download of " + w[2] + " complete";
            }
            if (c.equals("lpc") && w.length > 1 && w[1].equals("version")) {
                StringBuilder b = new StringBuilder("                LOOP A         LOOP B\r\n");
                for (String fru : words(get(id + ".frus")))
                    if (!get(id + ".fru." + fru + ".loopVersion").equals(""))
                        b.append(fru).append("           ").append(get(id + ".fru." + fru + ".loopVersion"))
                         .append("\r\n");
                return b.toString();
            }
            if (c.equals("lpc") && w.length == 4 && w[1].equals("download")) {
                Properties p = image(id, w[3]);
                if (!hasFru(w[2]) || p == null || !"loopcard".equals(p.getProperty("IMAGE")))
                    return w[2] + " failed";
                set(id + ".fru." + w[2] + ".loopVersion", p.getProperty("REVISION"));
                return w[2] + " download complete";
            }
            // In this stub lpc reboot only checks that the unit is listed and changes nothing; on
            // a real array the loop card restarts.
            if (c.equals("lpc") && w.length == 3 && w[1].equals("reboot"))
                return hasFru(w[2]) ? w[2] + " rebooted" : w[2] + " failed";
            if (c.equals("reset"))
                return "Resetting the controllers...\r\n";
            // This stub always answers with the same single online port, whatever the device has,
            // while a real array lists its own ports and their status.
            if (c.equals("port") && w.length > 1 && w[1].equals("list"))
                return "port   targetid   addr_type   status   host   wwn\r\n"
                        + "u1p1   1          hard        online   sun    20020f2300008a1d";
            // Each unit whose FRU name ends in "ctr" is shown as ONLINE and Master, with no
            // partner, whatever its state; a real array reports each controller's actual state and
            // role.
            if (c.equals("sys") && w.length > 1 && w[1].equals("stat")) {
                StringBuilder b = new StringBuilder("Unit   State      Role    Partner\r\n");
                for (String fru : words(get(id + ".frus")))
                    if (fru.endsWith("ctr"))
                        b.append(fru.substring(0, 2)).append("     ONLINE     Master\r\n");
                return b.toString();
            }
            // Enable and disable commands are accepted here and change nothing, whatever their
            // arguments.
            if (c.equals("enable") || c.equals("disable"))
                return "";
            return c + ": command not found";
        }

        boolean hasFru(String fru) {
            return Arrays.asList(words(get(id + ".frus"))).contains(fru);
        }
    }

    /** The command line of a 6920 DSP (see DspShell's commands). */
    class DspShell {
        final TelnetSession t;
        final String id;
        boolean config;

        DspShell(TelnetSession t) {
            this.t = t;
            this.id = t.id;
        }

        String prompt() {
            return get(id + ".name") + (config ? "(config)# " : "# ");
        }

        void run() throws IOException {
            t.print("\r\nPSX1000 System Software " + get(id + ".sysRevision") + "\r\n\r\n" + prompt());
            String line;
            while ((line = t.readLine()) != null) {
                String[] w = words(line);
                if (w.length == 0)
                    continue;
                if (w[0].equals("exit") && !config || w[0].equals("logout"))
                    return;
                String reply = command(line.trim(), w);
                t.print((reply.length() > 0 ? "\r\n" + reply : "") + "\r\n" + prompt());
            }
        }

        String command(String line, String[] w) {
            String c = w[0];
            if (c.equals("cd") || line.equals("no page-mode"))
                return "";
            if (c.equals("configure")) {
                config = true;
                return "";
            }
            if (c.equals("exit") || c.equals("end")) {
                config = false;
                return "";
            }
            if (c.equals("dir")) {
                String[] names = files(id).list();
                Arrays.sort(names);
                StringBuilder b = new StringBuilder("\r\n Directory of /\r\n\r\n");
                long used = 0;
                for (String n : names) {
                    long size = new File(files(id), n).length();
                    used += size;
                    b.append(String.format("%10d  %s\r\n", size, n.toUpperCase()));
                }
                b.append(String.format("%10d File(s) %14d Bytes\r\n", names.length, used));
                b.append(String.format("%10d Dir(s)  %14d Bytes free", 0, 536870912L - used));
                return b.toString();
            }
            if (c.equals("delete") && w.length == 2) {
                for (String n : files(id).list())
                    if (n.equalsIgnoreCase(w[1]))
                        new File(files(id), n).delete();
                return "";
            }
            if (line.equals("show chassis")) {
                StringBuilder b = new StringBuilder("Slot  Description              Model          State\r\n");
                for (String fru : words(get(id + ".frus")))
                    b.append(String.format("%-5s %-24s %-14s %s\r\n", fru.replaceAll("\\D", ""),
                            get(id + ".fru." + fru + ".class"), get(id + ".fru." + fru + ".model"),
                            get(id + ".fru." + fru + ".state")));
                return b.toString();
            }
            if (line.equals("show auto-failback"))
                return "Auto-Failback: " + (get(id + ".autoFailback").equals("disabled") ? "disabled" : "enabled");
            if (line.equals("show auto-save"))
                return "Auto-Save: " + (get(id + ".autoSave").equals("disabled") ? "disabled" : "enabled");
            if (config && line.equals("no auto-save")) {
                boolean already = get(id + ".autoSave").equals("disabled");
                set(id + ".autoSave", "disabled");
                return already ? "Auto-Save is already disabled" : "Auto-Save disabled";
            }
            if (config && line.equals("auto-save")) {
                set(id + ".autoSave", "enabled");
                return "Auto-Save enabled";
            }
            if (config && c.equals("logging") || config && line.equalsIgnoreCase("snmp-server trap verbose"))
                return "";
            // snmp-server host <address> version 2c <community> udp-port <port>
            if (config && c.equals("snmp-server") && w.length == 8 && w[1].equals("host") && w[6].equals("udp-port")) {
                set(id + ".trap", w[2] + ":" + w[7]);
                return "";
            }
            if (line.equals("upgrade start") || line.equals("upgrade stop")) {
                boolean start = w[1].equals("start");
                set(id + ".autoFailback", start ? "disabled" : "enabled");
                set(id + ".autoSave", start ? "disabled" : "enabled");
                trap("LOG_INFO     (HOT_SWAP: 0-0)  Upgrade " + w[1] + " completed successfully");
                return "Upgrade " + w[1] + " in progress";
            }
            if (line.equals("upgrade -u"))
                return confirm("Are you sure(y/n)? ") ? upgrade() : "Upgrade cancelled";
            // After the two confirmations this stub only sends a trap, and the session keeps
            // running with its state unchanged; a real device reboots and drops the connection.
            if (line.equals("reboot warm")) {
                if (!confirm("Are you sure you want to reboot the MIC[N]? ")
                        || !confirm("OK to overwrite configuration file[Y]? "))
                    return "Reboot cancelled";
                trap("LOG_INFO     (MIC_Failover: 0-0)  MIC redund - file sync: MIC master/slave FILES ARE IN SYNC!");
                return "MICs rebooted";
            }
            return c + ": unknown command";
        }

        /** Asks a question; true when the answer is y. */
        boolean confirm(String question) {
            try {
                t.print("\r\n" + question);
                String answer = t.readLine();
                return answer != null && answer.trim().equalsIgnoreCase("y");
            } catch (IOException e) {
                return false;
            }
        }

        /** "upgrade -u": the MICs take the system image put on the DSP by FTP. */
        String upgrade() {
            for (String n : files(id).list()) {
                Properties p = image(id, n);
                if (p != null && "dsp".equals(p.getProperty("IMAGE"))) {
                    set(id + ".sysRevision", p.getProperty("REVISION"));
                    trap("LOG_INFO     (UPGRADE: 0-0)  Upgrade phase 1 + 2 completed");
                    return "Upgrade of the MICs to " + p.getProperty("REVISION") + " done";
                }
            }
            trap("LOG_ERR      (UPGRADE: 0-0)  Upgrade phase 1 failed: no system image");
            return "No system image found";
        }

        /**
         * Sends a log message as an SNMP v2c trap (community public) to the address set with
         * "snmp-server host" (key &lt;id&gt;.trap, default 127.0.0.1:162): sysUpTime, snmpTrapOID,
         * then the message as an octet string.
         */
        void trap(String message) {
            String to = get(id + ".trap");
            if (to.equals(""))
                to = "127.0.0.1:162";
            int colon = to.lastIndexOf(':');
            try (org.snmp4j.Snmp snmp = new org.snmp4j.Snmp(new org.snmp4j.transport.DefaultUdpTransportMapping(
                    new org.snmp4j.smi.UdpAddress(InetAddress.getByName(get(id + ".ip")), 0)))) {
                org.snmp4j.CommunityTarget target = new org.snmp4j.CommunityTarget(
                        new org.snmp4j.smi.UdpAddress(InetAddress.getByName(to.substring(0, colon)),
                                                      Integer.parseInt(to.substring(colon + 1))),
                        new org.snmp4j.smi.OctetString("public"));
                target.setVersion(org.snmp4j.mp.SnmpConstants.version2c);
                org.snmp4j.PDU pdu = new org.snmp4j.PDU();
                pdu.setType(org.snmp4j.PDU.TRAP);
                pdu.add(new org.snmp4j.smi.VariableBinding(org.snmp4j.mp.SnmpConstants.sysUpTime,
                        new org.snmp4j.smi.TimeTicks((System.currentTimeMillis() - STARTED) / 10)));
                pdu.add(new org.snmp4j.smi.VariableBinding(org.snmp4j.mp.SnmpConstants.snmpTrapOID, TRAP_OID));
                pdu.add(new org.snmp4j.smi.VariableBinding(TRAP_MESSAGE, new org.snmp4j.smi.OctetString(message)));
                snmp.send(pdu, target);
            } catch (IOException | RuntimeException e) {
                System.err.println("DeviceServer: trap to " + to + " not sent: " + e);
            }
        }
    }

    private static final long STARTED = System.currentTimeMillis();
    /** The stand-in's own trap and message OIDs, under the Sun enterprise number (42). */
    private static final org.snmp4j.smi.OID TRAP_OID = new org.snmp4j.smi.OID("1.3.6.1.4.1.42.2.6920.0.1");
    private static final org.snmp4j.smi.OID TRAP_MESSAGE = new org.snmp4j.smi.OID("1.3.6.1.4.1.42.2.6920.1.1");

    /* ---------------- FTP ---------------- */

    /** One FTP control connection: login, then put and get of the device's files. */
    class FtpSession {
        final String id;
        final Socket socket;
        final InputStream in;
        final OutputStream out;
        ServerSocket passive;
        String user;
        boolean loggedIn;

        FtpSession(String id, Socket socket) throws IOException {
            this.id = id;
            this.socket = socket;
            in = socket.getInputStream();
            out = socket.getOutputStream();
        }

        void reply(String s) throws IOException {
            out.write((s + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
        }

        String readLine() throws IOException {
            StringBuilder b = new StringBuilder();
            int c;
            while ((c = in.read()) != -1 && c != '\n')
                if (c != '\r')
                    b.append((char) c);
            return c == -1 && b.length() == 0 ? null : b.toString();
        }

        void run() throws IOException {
            reply("220 " + get(id + ".name") + " FTP server ready.");
            String line;
            try {
                while ((line = readLine()) != null) {
                    int sp = line.indexOf(' ');
                    String cmd = (sp == -1 ? line : line.substring(0, sp)).toUpperCase();
                    String arg = sp == -1 ? "" : line.substring(sp + 1).trim();
                    if (cmd.equals("QUIT")) {
                        reply("221 Goodbye.");
                        return;
                    } else if (cmd.equals("USER")) {
                        user = arg;
                        loggedIn = false;
                        reply("331 Password required for " + arg + ".");
                    } else if (cmd.equals("PASS")) {
                        loggedIn = get(id + ".user").equals(user) && get(id + ".password").equals(arg);
                        reply(loggedIn ? "230 User " + user + " logged in." : "530 Login incorrect.");
                    } else if (!loggedIn) {
                        reply("530 Please login with USER and PASS.");
                    } else if (cmd.equals("SYST")) {
                        reply("215 UNIX Type: L8");
                    } else if (cmd.equals("PWD")) {
                        reply("257 \"/\" is current directory.");
                    } else if (cmd.equals("CWD")) {
                        // CWD succeeds for any argument, and the directory stays "/" in this stub,
                        // while a standard FTP server answers 550 when the directory does not
                        // exist.
                        reply("250 CWD command successful.");
                    } else if (cmd.equals("TYPE") || cmd.equals("MODE") || cmd.equals("STRU")) {
                        // The argument is accepted and ignored in this stub, so every transfer
                        // copies bytes unchanged; a standard FTP server converts line ends in
                        // ASCII type and rejects types it does not support.
                        reply("200 " + cmd + " set to " + arg + ".");
                    } else if (cmd.equals("EPSV") || cmd.equals("PASV")) {
                        if (passive != null)
                            passive.close();
                        passive = new ServerSocket(0, 1, socket.getLocalAddress());
                        int p = passive.getLocalPort();
                        if (cmd.equals("EPSV"))
                            reply("229 Entering Extended Passive Mode (|||" + p + "|)");
                        else
                            reply("227 Entering Passive Mode ("
                                  + socket.getLocalAddress().getHostAddress().replace('.', ',') + ","
                                  + (p / 256) + "," + (p % 256) + ")");
                    } else if (cmd.equals("STOR") || cmd.equals("RETR") || cmd.equals("NLST") || cmd.equals("LIST")) {
                        transfer(cmd, base(arg));
                    } else if (cmd.equals("SIZE")) {
                        File f = new File(files(id), base(arg));
                        reply(f.isFile() ? "213 " + f.length() : "550 " + arg + ": No such file.");
                    } else if (cmd.equals("DELE")) {
                        reply(new File(files(id), base(arg)).delete() ? "250 DELE command successful."
                                                                      : "550 " + arg + ": No such file.");
                    } else {
                        // Any other command gets 502 in this stub, PORT and NOOP included, so
                        // clients must use passive mode; a standard FTP server has to accept both.
                        reply("502 " + cmd + " not implemented.");
                    }
                }
            } finally {
                if (passive != null)
                    passive.close();
            }
        }

        String base(String path) {
            return new File(path).getName();
        }

        void transfer(String cmd, String name) throws IOException {
            if (passive == null) {
                reply("425 Use PASV or EPSV first.");
                return;
            }
            File f = new File(files(id), name);
            if (cmd.equals("RETR") && !f.isFile()) {
                reply("550 " + name + ": No such file.");
                return;
            }
            reply("150 Opening BINARY mode data connection for " + name + ".");
            passive.setSoTimeout(30000);
            try (Socket data = passive.accept()) {
                if (cmd.equals("STOR")) {
                    Files.copy(data.getInputStream(), f.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                } else if (cmd.equals("RETR")) {
                    Files.copy(f.toPath(), data.getOutputStream());
                } else {
                    String[] names = files(id).list();
                    Arrays.sort(names);
                    StringBuilder b = new StringBuilder();
                    for (String n : names)
                        b.append(n).append("\r\n");
                    data.getOutputStream().write(b.toString().getBytes(StandardCharsets.ISO_8859_1));
                }
            } finally {
                passive.close();
                passive = null;
            }
            if (cmd.equals("STOR") && !stored(name)) {
                reply("451 " + name + ": not a firmware image for this device.");
                return;
            }
            reply("226 Transfer complete.");
        }

        /**
         * The firewall and the concentrator take a firmware image put to them at once, write it
         * to flash and reboot; false when the image is not one for this device.
         */
        boolean stored(String name) {
            String type = get(id + ".type");
            if (!type.equals("rp114") && !type.equals("scs400"))
                return true;
            Properties p = image(id, name);
            new File(files(id), name).delete();
            if (p == null || !type.equals(p.getProperty("IMAGE")))
                return false;
            set(id + ".sysRevision", p.getProperty("REVISION"));
            for (String fru : words(get(id + ".frus")))
                set(id + ".fru." + fru + ".revision", p.getProperty("REVISION"));
            return true;
        }
    }

    /** For tests: the telnet and FTP ports (23 and 21 unless set before start). */
    public void setPorts(int telnet, int ftp) {
        telnetPort = telnet;
        ftpPort = ftp;
    }
}
