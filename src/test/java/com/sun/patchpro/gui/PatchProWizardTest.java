/*
 * Drives three paths through the GUI end to end. Each test calls wizard, which runs this class's
 * main in a child JVM, then inspects the printed output, the configuration file, the crontab and
 * the applied patches. main opens PatchProMain and finds the PatchProWizard as a button's first
 * action listener. It steps through the panels by pressing nextButton and polling curPanelLabel,
 * with every Swing access made through onEdt. save records the host state before each test;
 * restore puts it back and tries to remove patches, packages and files that appeared meanwhile.
 * Every process is started by exec, which collects output in a temporary file.
 */
package com.sun.patchpro.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.patchpro.model.PatchProProperties;

import devices.DeviceServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import javax.help.JHelpContentViewer;
import javax.help.JHelpNavigator;
import javax.help.TOCItem;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

/**
 * Drives the GUI (gui.PatchProMain and its wizard) on the installed sample host and repository:
 * each test starts a Java process through the Solaris host starter that opens the wizard and
 * presses its buttons, then checks what the wizard did to the host (the host's storage devices are
 * played by the device stand-in, devices.DeviceServer). Needs a display (skipped when headless);
 * the configuration file, the crontab, the installed patches and the devices are restored.
 */
public class PatchProWizardTest {

    /**
     * The installed product's live configuration file; tests edit it in place and rely on restore
     * to put it back.
     */
    static final Path CONF = Paths.get("/etc/opt/SUNWppro/etc/patchpro.conf");
    /**
     * DeviceServer's state file at its default location; the services test starts a server on it
     * only if the file exists.
     */
    private static final File DEVICES = new File(DeviceServer.DEFAULT_STATE);
    /** Where installs leave packages, images and audit records; the device stand-in its files. */
    private static final File[] TOUCHED = { new File("/var/sadm/pkg"), new File("/var/sadm/swimages"),
            new File("/var/sadm/spool/patchpro/history"), DEVICES.getParentFile() };

    private byte[] savedConf;
    private String savedCrontab;
    /**
     * Patch IDs from showrev -p before the test, so restore can tell which patches the test added.
     */
    private Set<String> savedPatches;
    /**
     * One entry per TOUCHED directory, in the same order: its listing before the test, or null if
     * it was not a directory then. A null entry makes restore delete the whole directory.
     */
    private final List<Set<String>> savedEntries = new ArrayList<>();
    /**
     * Paths that restore deletes recursively; tests add their own temporary files here.
     */
    private final List<File> scratch = new ArrayList<>();
    private DeviceServer devices;
    /**
     * The device state file as it was before the DeviceServer started.
     */
    private byte[] savedDevices;

    /** Output (stdout and stderr) and exit code of one run. */
    static class Run {
        String out;
        int code;
    }

    @Before
    public void save() throws Exception {
        // This is checked before anything is saved, so a skipped test leaves savedConf null and
        // restore returns at once without touching the host.
        Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless());
        savedConf = Files.readAllBytes(CONF);
        Run r = exec(null, "crontab", "-l");
        savedCrontab = r.code == 0 ? r.out : null;
        savedPatches = patches();
        for (File dir : TOUCHED) {
            savedEntries.add(dir.isDirectory() ? new LinkedHashSet<>(Arrays.asList(dir.list())) : null);
        }
    }

    @After
    public void restore() throws Exception {
        if (savedConf == null) {
            return;
        }
        Files.write(CONF, savedConf);
        if (devices != null) {
            devices.stop();
            // The server is stopped first, then the file it served is set back to the saved bytes.
            Files.write(DEVICES.toPath(), savedDevices);
        }
        if (savedCrontab == null) {
            exec(null, "crontab", "-r");
        } else {
            exec(savedCrontab, "crontab", "-");
        }
        // back out what the test installed; a patch that another one requires goes after it
        Set<String> added = patches();
        added.removeAll(savedPatches);
        // Passes repeat until no ID is left or a whole pass removes none. If B requires A, the
        // first pass fails on A but removes B, and the second pass removes A. IDs that never back
        // out stay installed.
        for (boolean progress = true; !added.isEmpty() && progress; ) {
            progress = false;
            for (String id : new ArrayList<>(added)) {
                if (exec(null, "/usr/sbin/patchrm", id).code == 0) {
                    added.remove(id);
                    progress = true;
                }
            }
        }
        // then what else the installs and the devices left
        for (int i = 0; i < TOUCHED.length; i++) {
            if (savedEntries.get(i) == null) {
                scratch.add(TOUCHED[i]);
                continue;
            }
            for (String name : TOUCHED[i].list()) {
                if (!savedEntries.get(i).contains(name)) {
                    // New entries under /var/sadm/pkg are packages, so each is removed with pkgrm
                    // -n (no prompts) before its directory is queued for deletion.
                    if (i == 0) {
                        exec(null, "/usr/sbin/pkgrm", "-n", name);
                    }
                    scratch.add(new File(TOUCHED[i], name));
                }
            }
        }
        for (File f : scratch) {
            if (f.exists()) {
                try (Stream<Path> tree = Files.walk(f.toPath())) {
                    // Files.walk lists a directory before its contents; sorting in reverse order
                    // deletes the children first, so each directory is empty when its own delete
                    // runs. Failed deletes are ignored.
                    tree.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
                }
            }
        }
    }

    @Test
    public void setupPathWritesTheConfigurationThatPprosetupShows() throws Exception {
        // createTempFile followed by delete yields a fresh path that does not exist, so any file
        // found there later was written by the wizard.
        File hardware = File.createTempFile("hardware", ".txt");
        hardware.delete();
        scratch.add(hardware);
        setConf("patchpro.hdw.save.path", hardware.getPath());

        Run r = wizard("setup");
        assertEquals(r.out, 0, r.code);
        // The first detector page's prompt, as main prints it from the first JLabel next to the
        // page's list.
        assertTrue(r.out, r.out.contains("panel Interactive_detector: Please select the attached storage server"));
        assertTrue(r.out, r.out.contains("panel Select_config"));
        // The summary fields joined with |, in the order main reads them; the patch server field
        // is expected to be empty, between the email address and the user.
        assertTrue(r.out, r.out.contains("summary: Weekly on Wednesday at 04:05|/var/tmp/gui-test-dl|"
                + "/var/tmp/gui-test-seq|standard|proxy.example|3128|admin@example.com||alice"));
        assertTrue(r.out, r.out.contains("panel Main_setup"));

        // the hardware answers, saved where the configuration says
        assertEquals("#VERSION 1.0\nDiskArray.SunT300-1.0\nFirmware.DDRS39130-1.0\n",
                new String(Files.readAllBytes(hardware.toPath()), StandardCharsets.UTF_8));
        // what Finish wrote, as pprosetup shows it; the malformed server was not taken
        Run list = java(null, "com.sun.patchpro.cli.PatchProSetup", "-L");
        assertTrue(list.out, list.out.contains("Download directory:\t/var/tmp/gui-test-dl"));
        assertTrue(list.out, list.out.contains("Sequester directory:\t/var/tmp/gui-test-seq"));
        assertTrue(list.out, list.out.contains("Proxy server name:\tproxy.example"));
        assertTrue(list.out, list.out.contains("Proxy server port:\t3128"));
        assertTrue(list.out, list.out.contains("Server URL:\t\tfile:/var/patchrepo"));
        assertEquals("alice", conf("patchpro.sun.user"));
        assertEquals("admin@example.com", conf("patchpro.error.email"));
        assertEquals("admin@example.com", conf("patchpro.install.email"));
        String crontab = exec(null, "crontab", "-l").out;
        // Weekly on Wednesday at 04:05 is minute 5, hour 4, any day of the month, any month,
        // weekday 3.
        assertTrue(crontab, crontab.contains("5 4 * * 3 /usr/sbin/pprosvc -n -i"));
    }

    @Test
    public void servicesPathListsDownloadsAndInstallsTheNeededPatches() throws Exception {
        // A fresh directory under /var/tmp, so the printed listing holds only this run's
        // downloads.
        File dir = Files.createTempDirectory(Paths.get("/var/tmp"), "gui-dl").toFile();
        scratch.add(dir);
        setConf("patchpro.download.directory", dir.getPath());
        // the storage devices of the sample host, played by the device stand-in, take theirs
        if (DEVICES.isFile()) {
            savedDevices = Files.readAllBytes(DEVICES.toPath());
            devices = new DeviceServer(DEVICES);
            devices.start();
        }

        Run r = wizard("services");
        assertEquals(r.out, 0, r.code);
        // the needed patches, ID and synopsis, as smpatch analyze lists them
        String[] listed = r.out.replaceFirst("(?s).*?Download All: \\[([^\n]*)\\]\n.*", "$1").split(", ");
        List<String> ids = new ArrayList<>();
        for (String row : listed) {
            ids.add(row.split(" ")[0]);
        }
        List<String> rows = Arrays.asList(listed);
        assertTrue(r.out, rows.contains("900101-01 SunOS 5.10: Java Web Console 2.2 core patch"));
        assertTrue(r.out, rows.contains("900102-03 SunOS 5.10: Java Web Console 2.2 tag library patch"));
        assertTrue(r.out, rows.contains("900201-02 PatchPro 2.3.1: analysis and download patch"));
        assertFalse(r.out, ids.contains("900150-04"));
        // The install list must hold the same rows as the download list, in the same order.
        assertTrue(r.out, r.out.contains("Install All: [" + String.join(", ", listed) + "]"));
        // No message dialog appeared; await prints any dialog it closes as "dialog <title>:
        // <message>".
        assertFalse(r.out, r.out.contains("dialog "));
        assertTrue(r.out, r.out.contains("panel Main_setup"));

        // Download All put them in the download directory, Install All installed them
        String files = r.out.replaceFirst("(?s).*?downloaded: \\[([^\n]*)\\]\n.*", "$1");
        Set<String> applied = patches();
        for (String id : ids) {
            // Each ID needs a <id>.jar in the download directory and an entry in showrev -p
            // afterwards.
            assertTrue(r.out, Arrays.asList(files.split(", ")).contains(id + ".jar"));
            assertTrue(id + " not applied: " + applied, applied.contains(id));
        }
    }

    @Test
    public void helpShowsTheHelpSetPages() throws Exception {
        Run r = wizard("help");
        assertEquals(r.out, 0, r.code);
        assertTrue(r.out, r.out.contains("help set: PatchPro Help"));
        assertTrue(r.out, r.out.contains("contents: PatchPro, Setup, Patch Services"));
        // The help page URL must lie under lib/locale/C, and its collapsed text must contain the
        // expected word.
        assertTrue(r.out, r.out.matches("(?s).*page setup: file:/.*/lib/locale/C/setup\\.html .*Setup.*"));
        assertTrue(r.out, r.out.matches("(?s).*page services: file:/.*/lib/locale/C/services\\.html .*Download All.*"));
    }

    // ---- the wizard process ----

    /**
     * Run through solaris.SolarisHost: opens the GUI as PatchProMain does and walks one path,
     * printing what the panels show; "setup", "services" or "help".
     */
    public static void main(String[] args) throws Exception {
        // PatchProMain.main builds mainFrame and returns, and the wizard is then looked up among
        // the frame's components.
        PatchProMain.main(new String[0]);
        PatchProWizard wiz = null;
        // The wizard is a button's first action listener; if several buttons match, the last one
        // found is kept.
        for (Component c : all(PatchProMain.mainFrame)) {
            if (c instanceof JButton && ((JButton) c).getActionListeners().length > 0
                    && ((JButton) c).getActionListeners()[0] instanceof PatchProWizard) {
                wiz = (PatchProWizard) ((JButton) c).getActionListeners()[0];
            }
        }
        // Waits for the first panel before a path presses any button.
        awaitPanel(wiz, "Main_setup");
        if (args[0].equals("setup")) {
            setupPath(wiz);
        } else if (args[0].equals("services")) {
            servicesPath(wiz);
        } else {
            help(wiz);
        }
        // Output is flushed before System.exit, so the parent reads all of it from the temp file.
        System.out.flush();
        System.exit(0);
    }

    private static void setupPath(PatchProWizard wiz) throws Exception {
        next(wiz);
        // the hardware questions: a T3 array, a DDRS39130 drive, no tape; then save them
        int[] choices = { 0, 1, -1 };
        // Loops while a hardware page is shown and answers it by page number. A choice of -1, or a
        // page past the array, leaves the list unchanged, and every true/false question is set
        // true. The loop ends when Select_config appears, or throws on the eleventh page.
        for (int page = 0; awaitPanel(wiz, "Interactive_detector", "Select_config").equals("Interactive_detector"); page++) {
            final int choice = page < choices.length ? choices[page] : -1;
            onEdt(() -> {
                for (Component c : all(wiz.currentPane.getContentPane())) {
                    if (c instanceof JList) {
                        JList list = (JList) c;
                        if (choice >= 0) {
                            list.setSelectedIndex(choice);
                        }
                        System.out.println("panel Interactive_detector: " + label(c.getParent()));
                    } else if (c instanceof JFCQuestionTrueFalseView) {
                        ((JFCQuestionTrueFalseView) c).setSelected(true);
                    }
                }
                return null;
            });
            if (page >= 10) {
                throw new AssertionError("too many hardware pages");
            }
            next(wiz);
        }
        System.out.println("panel Select_config");
        // panelSet maps panel labels to panel objects; the text fields are reached by reflection
        // through text.
        SelectConfigSetup config = (SelectConfigSetup) wiz.panelSet.get("Select_config");
        onEdt(() -> {
            text(config, "downloadDirText").setText("/var/tmp/gui-test-dl");
            text(config, "sequesterDirectoryText").setText("/var/tmp/gui-test-seq");
            text(config, "proxyServerNameText").setText("proxy.example");
            text(config, "proxyServerPortNoText").setText("3128");
            text(config, "adminEmailAddressText").setText("admin@example.com");
            // repo:abc has a port that is not a number, which the rules test shows addHostToUrl
            // rejects.
            text(config, "patchServerText").setText("repo:abc");
            text(config, "sunsolveUserIdText").setText("alice");
            return null;
        });
        next(wiz);
        awaitPanel(wiz, "Schedule_setup");
        ScheduleSetup schedule = (ScheduleSetup) wiz.panelSet.get("Schedule_setup");
        onEdt(() -> {
            ((JComboBox) field(schedule, "frequency")).setSelectedItem(ConstantsBase.scheduleWeeklyLabel);
            ((JComboBox) field(schedule, "day")).setSelectedItem("Wednesday");
            ((JComboBox) field(schedule, "hour")).setSelectedItem("04");
            ((JComboBox) field(schedule, "minute")).setSelectedItem("05");
            return null;
        });
        next(wiz);
        awaitPanel(wiz, "Config_summary");
        ConfigurationSummary summary = (ConfigurationSummary) wiz.panelSet.get("Config_summary");
        // Reads the summary fields in a fixed order, joined with |, and appends the Next button's
        // label at this point.
        System.out.println("summary: " + onEdt(() -> {
            StringBuilder b = new StringBuilder();
            for (String f : new String[] { "schedule", "downloadDirectory", "sequesterDirectory", "patchType",
                    "proxyServerName", "proxyServerPortNo", "adminEmailAddress", "patchServer", "sunsolveUserId" }) {
                b.append(b.length() > 0 ? "|" : "").append(text(summary, f).getText());
            }
            return b + " button " + wiz.getNextButtonLabel();
        }));
        next(wiz);
        System.out.println("panel " + awaitPanel(wiz, "Main_setup"));
    }

    private static void servicesPath(PatchProWizard wiz) throws Exception {
        // Selects the services path by clicking the radio button whose text is
        // mainsetupServiceLabel.
        onEdt(() -> {
            for (Component c : all(wiz.currentPane.getContentPane())) {
                if (c instanceof JRadioButton && ((JRadioButton) c).getText().equals(ConstantsBase.mainsetupServiceLabel)) {
                    ((JRadioButton) c).doClick();
                }
            }
            return null;
        });
        next(wiz);
        awaitPanel(wiz, "PatchList_display");
        // Prints the button label, which the test expects to be Download All, followed by the
        // listed rows.
        System.out.println(onEdt(() -> wiz.getNextButtonLabel()) + ": " + rows(wiz));
        next(wiz);
        // the download ends on the same list, now to install
        await(wiz, () -> wiz.curPanelLabel.equals("Main_setup") || (wiz.curPanelLabel.equals("PatchList_display")
                && wiz.getNextButtonLabel().equals(ConstantsBase.installButtonLabel)), "the install list");
        System.out.println(onEdt(() -> wiz.getNextButtonLabel()) + ": " + rows(wiz));
        // The directory is read from PatchProProperties in this process, and names are sorted so
        // the printed list has a stable order.
        String[] files = new File(PatchProProperties.getInstance().getProperty("patchpro.download.directory")).list();
        Arrays.sort(files);
        System.out.println("downloaded: " + Arrays.toString(files));
        next(wiz);
        System.out.println("panel " + awaitPanel(wiz, "Main_setup"));
    }

    private static void help(PatchProWizard wiz) throws Exception {
        // The info pane is cast to VOptionPaneInfo to reach its help set hs and its content viewer
        // jhcv.
        VOptionPaneInfo info = (VOptionPaneInfo) wiz.getInfoPane();
        System.out.println("help set: " + info.hs.getTitle());
        onEdt(() -> {
            List<String> items = new ArrayList<>();
            for (Component c : all(info)) {
                if (c instanceof JHelpNavigator) {
                    // The navigator's tree is searched among its descendants; the last JTree found
                    // wins.
                    JTree tree = null;
                    for (Component t : all((Container) c)) {
                        if (t instanceof JTree) {
                            tree = (JTree) t;
                        }
                    }
                    // getRowCount is checked again on every pass, so rows added by expanding are
                    // reached and expanded too. Each row's TOCItem name is then collected in
                    // display order.
                    for (int i = 0; i < tree.getRowCount(); i++) {
                        tree.expandRow(i);
                    }
                    for (int i = 0; i < tree.getRowCount(); i++) {
                        Object node = tree.getPathForRow(i).getLastPathComponent();
                        items.add(((TOCItem) ((DefaultMutableTreeNode) node).getUserObject()).getName());
                    }
                }
            }
            System.out.println("contents: " + String.join(", ", items));
            return null;
        });
        for (String id : new String[] { "setup", "services" }) {
            JHelpContentViewer viewer = info.jhcv;
            onEdt(() -> {
                viewer.setCurrentID(id);
                return null;
            });
            String text = "";
            // Page loading runs on its own, so this polls the editor pane every 100 ms, up to 50
            // times (about five seconds), until its HTML has an h2. Whatever text it holds by then
            // is printed.
            for (int i = 0; i < 50 && !text.contains("<h2>"); i++) {
                Thread.sleep(100);
                text = onEdt(() -> {
                    for (Component c : all(viewer)) {
                        if (c instanceof JEditorPane) {
                            return ((JEditorPane) c).getText();
                        }
                    }
                    return "";
                });
            }
            URL url = viewer.getCurrentURL();
            // Whitespace is collapsed so the page fits on one output line for the test's regex.
            System.out.println("page " + id + ": " + url + " " + text.replaceAll("\\s+", " "));
        }
    }

    /** Presses the wizard's Next (or Finish, Download All, Install All) button. */
    private static void next(PatchProWizard wiz) throws Exception {
        onEdt(() -> {
            // doClick runs the button's listeners on the event thread before it returns.
            wiz.nextButton.doClick();
            return null;
        });
    }

    /** Waits until the wizard shows one of the panels and returns its label. */
    private static String awaitPanel(PatchProWizard wiz, String... labels) throws Exception {
        // The label is read on the event thread, so the result matches the panel the condition
        // accepted.
        await(wiz, () -> Arrays.asList(labels).contains(wiz.curPanelLabel), Arrays.toString(labels));
        return onEdt(() -> wiz.curPanelLabel);
    }

    /**
     * Waits up to ten minutes until the condition holds on the event thread; a message dialog of
     * the wizard on the way is printed and closed.
     */
    private static void await(PatchProWizard wiz, Callable<Boolean> condition, String what) throws Exception {
        // 600000 ms is the ten-minute limit.
        long end = System.currentTimeMillis() + 600000;
        while (!onEdt(condition)) {
            // Every showing JDialog is disposed; any JOptionPane message inside it is printed
            // first, so it shows up in the output.
            onEdt(() -> {
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog && w.isShowing()) {
                        for (Component c : all(((JDialog) w).getContentPane())) {
                            if (c instanceof JOptionPane) {
                                System.out.println("dialog " + ((JDialog) w).getTitle() + ": "
                                        + ((JOptionPane) c).getMessage());
                            }
                        }
                        w.dispose();
                    }
                }
                return null;
            });
            if (System.currentTimeMillis() > end) {
                System.out.println("still on " + wiz.curPanelLabel + ", not " + what);
                // Exit code 2 makes the parent's exit-code assertion fail, with this line in its
                // message.
                System.exit(2);
            }
            Thread.sleep(200);
        }
    }

    /** The patch list panel's rows, "ID synopsis" each. */
    private static List<String> rows(PatchProWizard wiz) throws Exception {
        return onEdt(() -> {
            List<String> rows = new ArrayList<>();
            for (Component c : all(wiz.currentPane.getContentPane())) {
                if (c instanceof JTable) {
                    JTable t = (JTable) c;
                    for (int i = 0; i < t.getRowCount(); i++) {
                        // Columns 0 and 1 are taken as the patch ID and the synopsis.
                        rows.add(t.getValueAt(i, 0) + " " + t.getValueAt(i, 1));
                    }
                }
            }
            return rows;
        });
    }

    /**
     * Returns the text of the first direct JLabel child, or an empty string if there is none.
     */
    private static String label(Container panel) {
        for (Component c : panel.getComponents()) {
            if (c instanceof JLabel) {
                return ((JLabel) c).getText();
            }
        }
        return "";
    }

    /**
     * Collects components depth first, each parent before its children; the root itself is not
     * included.
     */
    private static List<Component> all(Container root) {
        List<Component> found = new ArrayList<>();
        for (Component c : root.getComponents()) {
            found.add(c);
            if (c instanceof Container) {
                found.addAll(all((Container) c));
            }
        }
        return found;
    }

    private static JTextField text(Object pane, String name) throws Exception {
        return (JTextField) field(pane, name);
    }

    /**
     * getDeclaredField finds only fields declared by the object's own class, not inherited ones;
     * setAccessible allows reading private fields.
     */
    static Object field(Object pane, String name) throws Exception {
        Field f = pane.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(pane);
    }

    /**
     * Runs work with invokeAndWait, waits for it, and returns its value. An Exception thrown
     * inside is carried back and rethrown on the calling thread. It must not be called on the
     * event thread, where invokeAndWait throws an Error.
     */
    static <T> T onEdt(Callable<T> work) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(work.call());
            } catch (Exception e) {
                failure.set(e);
            }
        });
        if (failure.get() != null) {
            throw failure.get();
        }
        return result.get();
    }

    // ---- helpers of the test side ----

    /** Runs this class's main through the Solaris host starter, from the install directory. */
    static Run wizard(String path) throws Exception {
        return java(null, PatchProWizardTest.class.getName(), path);
    }

    static Run java(String input, String... mainAndArgs) throws Exception {
        // Prefers the class path that Surefire passes to forked tests and falls back to this JVM's
        // own, so the child sees the test classes.
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        List<String> cmd = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "-cp", cp, "solaris.SolarisHost"));
        cmd.addAll(Arrays.asList(mainAndArgs));
        return exec(input, cmd.toArray(new String[0]));
    }

    static Run exec(String input, String... cmd) throws Exception {
        File out = File.createTempFile("gui", ".out");
        try {
            // stderr is merged into stdout and both go to a temp file, so the child never blocks
            // on a full pipe.
            ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out);
            // the GUI opens its images by paths relative to the install directory
            if (new File("/opt/SUNWppro/images").isDirectory()) {
                pb.directory(new File("/opt/SUNWppro"));
            }
            Process p = pb.start();
            // stdin is closed right after the optional input, so a command such as crontab -
            // reaches end of input.
            try (OutputStream in = p.getOutputStream()) {
                if (input != null) {
                    in.write(input.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Allows 900 seconds; on timeout the child is killed and its output so far goes into
            // the error.
            if (!p.waitFor(900, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                throw new AssertionError("timed out: " + String.join(" ", cmd) + "\n"
                        + new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
            }
            Run r = new Run();
            r.code = p.exitValue();
            r.out = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
            return r;
        } finally {
            // The temp file is deleted on every exit path, including the timeout.
            out.delete();
        }
    }

    /** IDs of the applied patches, as showrev -p lists them. */
    static Set<String> patches() throws Exception {
        Set<String> ids = new LinkedHashSet<>();
        for (String line : exec(null, "/usr/bin/showrev", "-p").out.split("\n")) {
            if (line.startsWith("Patch: ")) {
                // Takes the second space-separated word of each "Patch: " line: "Patch: 900101-01
                // ..." gives 900101-01.
                ids.add(line.split(" ")[1]);
            }
        }
        return ids;
    }

    /** Value of a key in the configuration file, or null. */
    static String conf(String key) throws Exception {
        // Returns the value from the first line that starts with the key followed by =, matched as
        // a literal prefix.
        for (String line : Files.readAllLines(CONF)) {
            if (line.startsWith(key + "=")) {
                return line.substring(key.length() + 1);
            }
        }
        return null;
    }

    /** Sets a key of the configuration file, or removes it when value is null. */
    static void setConf(String key, String value) throws Exception {
        List<String> lines = new ArrayList<>(Files.readAllLines(CONF));
        // Every line for the key is dropped and the new line is appended at the end; the other
        // lines keep their order.
        lines.removeIf(line -> line.startsWith(key + "="));
        if (value != null) {
            lines.add(key + "=" + value);
        }
        Files.write(CONF, lines);
    }
}
