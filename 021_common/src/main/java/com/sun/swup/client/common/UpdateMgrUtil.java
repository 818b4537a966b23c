/*
 * Works out where the update-manager client keeps its analysis results and whether a new analysis
 * is needed. getEncodedFileName runs smpatch to get the patch source, joins it with a collection
 * name, URL-encodes the result and caches it in UMData. getStoredDataFile places that name under
 * the configured analysis directory, and newAnalysisRequired compares its modification time with
 * the contents file. The class also toggles auto analysis through the authenticator, opens a
 * configured web client on a background thread behind an information dialog, and offers
 * text-wrapping, hostname, window-centering and output-checking helpers used by the UI.
 */
package com.sun.swup.client.common;

import com.sun.cns.authentication.CMDExecutionException;
import com.sun.cns.authentication.CSMAuthenticator;
import com.sun.cns.authentication.NotAuthenticatedException;

import java.awt.Toolkit;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * UpdateMgr's utility class.
 */

public class UpdateMgrUtil {

    /**
     * Built during class initialization; classForName turns a missing class into
     * NoClassDefFoundError, so that failure shows up as a class-loading error rather than a
     * checked exception.
     */
    public static I18NHelper I18N = new I18NHelper(classForName("com.sun.swup.client.common.UpdateMgrUtil"), "resources/strings/application");
    /**
     * Stays null if UpdateMgrProperties.getInstance threw IOException in the constructor;
     * getStoredDataLocation and getStoredDataFile then return null.
     */
    private static UpdateMgrProperties properties = null;
    private static UpdateMgrUtil updateUtil = null;
    /**
     * Shared by every caller and overwritten both by getStoredDataFile and by getEncodedFileName.
     */
    private static String encodedFileName;
    /**
     * Read as a java.util.Properties file by getStagedUpdatesProps.
     */
    private static String stagedUpdatesData = "/var/sadm/spool/disallowed_patch_list";

    private UpdateMgrUtil() {
        try {
            properties = UpdateMgrProperties.getInstance();
        } catch (IOException ie) {
        }
    }

    /**
     * The first call creates the instance, and the constructor loads the properties once; later
     * calls return the same object.
     */
    public static UpdateMgrUtil getInstance() {
        if (updateUtil == null) {
            updateUtil = new UpdateMgrUtil();
        }
        return updateUtil;
    }

    public String getStoredDataLocation() {
        String location = null;
        if (properties != null) {
            location = properties.getProperty("analysis-data-directory");
        }
        return location;
    }

    /**
     * Get a File instance for a location where the UpdateManager client will
     * store all of the update analysis data for a given collection of device
     * data.
     */
    public File getStoredDataFile(String name) {
        // Null when properties failed to load or the analysis-data-directory key is absent.
        String directory = getStoredDataLocation();
        if (directory == null) {
            return null;
        }
        // Encode the file name
        encodedFileName = getEncodedFileName(name);
        // Null when getEncodedFileName could not get a patch source.
        if (encodedFileName == null) {
            return null;
        }
        return new File(directory, encodedFileName);
    }

    /**
     * With no cached name, joins the patch source and name with File.separator and URL-encodes the
     * result. For example, source "S" and name "c" give "S/c", encoded as "S%2Fc". Once UMData
     * holds a value, that value is returned for any name, so a later call with a different name
     * still gets the first result.
     */
    public synchronized String getEncodedFileName(String name) {
        encodedFileName = null;
        String source = "";
        int result = -1;
        String cmd_string = "/usr/sbin/smpatch get patchpro.patch.source";
        if (UMData.getDebug()) {
            System.out.println("UpdateMgrUtils.getEncodedFileName(): " + cmd_string);
        }

        // reuse the encoded file name cached in UMData, if any
        encodedFileName = UMData.getEncodedFileName();
        if (encodedFileName != null) {
            return encodedFileName;
        }

        // Runs smpatch to read the patch source setting; the command's trimmed output is not
        // required here, only a non-empty string.
        ExecuteCommand cmd = new ExecuteCommand(cmd_string);
        cmd.setCollectOutput(true);
        cmd.setOutputType(1);
        try {
            cmd.execute();
            source = cmd.getOutput();
            result = cmd.getResult();
        } catch (InterruptedException ie) {
        }

        // Only a zero exit status with non-empty output counts; an interrupted run leaves result
        // at -1, so null is returned.
        if (result == 0 && source != null && source.length() > 0) {
            if (UMData.getDebug()) {
                System.out.println("UpdateMgrUtils- patch source: " + source);
            }
            // The raw patch source is recorded in UMData apart from the encoded name.
            UMData.setCurrentPatchSource(source);
            String rawFileName = new String(source + File.separator + name);
            try {
                encodedFileName = java.net.URLEncoder.encode(rawFileName, "UTF-8");
            } catch (java.io.UnsupportedEncodingException ue) {
                // UTF-8 is a charset every Java platform must support, so this unencoded fallback
                // is not reached in practice.
                encodedFileName = rawFileName;
            }
            UMData.setEncodedFileName(encodedFileName);
            return encodedFileName;
        } else {
            if (UMData.getDebug()) {
                System.out.println("UpdateMgrUtils- patch source: returning null");
            }
            return null;
        }
    }

    /**
     * Returns null when the file is missing or cannot be opened; a read error after opening
     * returns the Properties object as filled so far.
     */
    public Properties getStagedUpdatesProps() {
        Properties stagedUpdatesProps = null;

        try {
            FileInputStream in = new FileInputStream(stagedUpdatesData);
            stagedUpdatesProps = new Properties();
            stagedUpdatesProps.load(in);
            in.close();
        } catch (FileNotFoundException fnotex) {

        } catch (IOException ioex) {
        }

        return stagedUpdatesProps;
    }

    /**
     * CMDExecutionException reaches the caller, but NotAuthenticatedException is only printed, so
     * the method then returns normally without running the command.
     */
    public static void enableAutoAnalysis() throws CMDExecutionException {
        Vector<String> args = new Vector<String>();
        args.add("changeAutoAnalysis");
        args.add("enable");
        try {
            CSMAuthenticator.getInstance().runCMD("/usr/lib/patch/changeAutoAnalysis", args);
        } catch (NotAuthenticatedException nae) {
            nae.printStackTrace();
        }
    }

    /**
     * Same flow as enableAutoAnalysis, passing disable instead of enable.
     */
    public static void disableAutoAnalysis() throws CMDExecutionException {
        Vector<String> args = new Vector<String>();
        args.add("changeAutoAnalysis");
        args.add("disable");
        try {
            CSMAuthenticator.getInstance().runCMD("/usr/lib/patch/changeAutoAnalysis", args);
        } catch (NotAuthenticatedException nae) {
            nae.printStackTrace();
        }
    }

    /**
     * Shows an information dialog with the URL, then runs the web client; any WebClientException
     * is shown to the user as a warning dialog instead of escaping the thread.
     */
    static class WebClientThread extends Thread {
        String url;
        InformationDialog id;
        JFrame frame;
        private final UpdateMgrUtil owner;

        public WebClientThread(UpdateMgrUtil owner, String name, JFrame frame, String url) {
            super(name);
            this.owner = owner;
            this.url = url;
            this.id = id;
            this.frame = frame;
        }

        public void run() {
            try {
                String title = UpdateMgrUtil.I18N.getString("web-client-info-title");
                String message = UpdateMgrUtil.I18N.getString("web-client-info-message");
                id = new InformationDialog(frame, title, url, message);
                // With no parent frame the dialog is centered on the screen.
                if (frame == null) {
                    centerOverScreen(id);
                } else {
                    centerOverFrame(id, frame);
                }
                id.setVisible(true);
                launchWebClient();
            } catch (WebClientException wcex) {
                String title = UpdateMgrUtil.I18N.getString("webclient-error-title");
                String msg = wcex.getLocalizedMessage();
                JOptionPane.showMessageDialog(null, msg, title, JOptionPane.WARNING_MESSAGE);
            }
        }

        /**
         * The WebClient property is a MessageFormat pattern whose {0} is replaced by the URL. A
         * pattern "browser {0}" with URL "U" runs "browser U". Error codes are 1 when the property
         * is unset, 3 when properties cannot be read, 4 when interrupted and 2 when the client is
         * not found.
         */
        public void launchWebClient() throws WebClientException {

            String webClientPropVal = null;
            try {
                webClientPropVal = UpdateMgrProperties.getInstance().getProperty("WebClient");
            } catch (IOException ioex) {
                String msg = UpdateMgrUtil.I18N.getString("web-client-read-error");
                throw new WebClientException(msg, ioex, 3);
            }
            if (webClientPropVal == null) {
                String msg = UpdateMgrUtil.I18N.getString("web-client-not-set");
                throw new WebClientException(msg, 1);
            }
            Object[] args = { url };
            MessageFormat mf = new MessageFormat(webClientPropVal);
            String webClient = mf.format(webClientPropVal, args);
            ExecuteCommand ec = new ExecuteCommand(webClient);
            ec.setCollectOutput(false);
            try {
                ec.execute();
            } catch (InterruptedException ie) {
                String msg = UpdateMgrUtil.I18N.getString("web-client-exec-error");
                throw new WebClientException(msg, ie, 4);
            }
            // The dialog is hidden only once the command has returned and only if no earlier
            // exception was thrown.
            id.setVisible(false);
            int retStatus = ec.getResult();
            // 2 means the web client was not found
            if (retStatus == 2) {
                String msg = UpdateMgrUtil.I18N.getString("web-client-not-found");
                throw new WebClientException(msg, 2);
            }
        }
    }

    /**
     * Runs on its own named thread, so the caller, such as the Swing event thread, is not blocked
     * while the client runs.
     */
    public void launchWebClient(JFrame frame, String url) {
        Thread t = new WebClientThread(this, "sdtwebclient", frame, url);
        t.start();
    }

    /**
     * Breaks the message into lines of about lineLength characters, at the
     * first space after each lineLength characters.
     * 
     * @param message
     *            String to insert newlines into
     * @return String message with newlines inserted
     */
    static public String insertNewlines(String message, int lineLength) {
        // Example: insertNewlines("aaa bbb ccc", 4) finds the first space at or after index 4,
        // which is index 7. That space becomes a newline, giving "aaa bbb\nccc", and the next
        // search starts at 11, which ends the loop.
        if (message == null) {
            return null;
        }

        // first let's strip out any newlines
        String theMessage = message.replace('\n', ' ');

        int index = lineLength;

        // Each pass moves index past the last break by lineLength, so with a positive lineLength
        // the loop ends; it also stops when no space is left.
        while (index < theMessage.length()) {
            index = theMessage.indexOf(' ', index);
            if (index == -1) {
                break;
            }

            String temp = theMessage.substring(index, theMessage.length());
            theMessage = theMessage.substring(0, index);
            // Replaces only the space at index, since temp starts with it.
            theMessage += (temp.replaceFirst(" ", "\n"));
            index += lineLength;

        }

        return theMessage;
    }

    /**
     * Get the current hostname
     * 
     * @return String current hostname
     */
    static public String getHostName() {
        String hostname;

        try {
            hostname = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException uhe) {
            // An unresolvable local host yields an empty string, not null.
            hostname = "";
        }
        return hostname;
    }

    /**
     * Center the display of the passed in dialog over the passed in frame.
     */
    public static void centerOverFrame(JDialog dialog, JFrame parentFrame) {
        // Centers horizontally and puts the dialog one sixth of the leftover height below the
        // frame top. The halves are integer divisions. Example: a frame at (100,50) sized 800x600
        // with a 400x300 dialog gives (300,100).
        double iX = parentFrame.getLocation().getX() + (parentFrame.getSize().width - dialog.getSize().width) / 2;
        double iY = parentFrame.getLocation().getY() + (parentFrame.getSize().height - dialog.getSize().height) / 6;
        dialog.setLocation((int) iX, (int) iY);
    }

    /**
     * Center the display of the passed in window over the passed in screen.
     */
    public static void centerOverScreen(Window window) {
        java.awt.Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
        // Same placement as centerOverFrame, measured against the whole screen starting at (0,0).
        double iX = (d.width - window.getSize().width) / 2;
        double iY = (d.height - window.getSize().height) / 6;
        window.setLocation((int) iX, (int) iY);
    }

    /**
     * Checks if the output from analyze is a list of patches or empty, if so,
     * return true, else false.
     * 
     * @param output
     * @return True is a list of patches or is empty, otherwise false.
     */
    public static boolean isAnalyzeOutputValid(String output) {

        boolean result = false;
        Pattern p;
        Matcher m;

        // check for empty results
        if (!output.equals("")) {
            // Pattern used to match patch names
            // 6digits-2digits.id=6digits-2digits
            p = Pattern.compile("[0-9][0-9][0-9][0-9][0-9][0-9]-" + "[0-9][0-9].id=[0-9][0-9][0-9][0-9][0-9][0-9]" + "-[0-9][0-9]");

            // Returns true as soon as any one whole line matches the pattern, where the unescaped
            // '.' matches any character; output must not be null, and empty output counts as
            // valid.
            StringTokenizer st = new StringTokenizer(output, "\n");

            // tokenize output and compare each line with pattern
            while (st.hasMoreTokens()) {
                m = p.matcher(st.nextToken());
                if (m.matches()) {
                    result = true;
                    break;
                }
            }

        } else {
            result = true;
        }

        return result;
    }

    public static boolean isRunningInGlobalZone() {
        // Without the zonename binary the system is treated as the global zone; an interrupted
        // zonename run returns false.
        File zoneNameFile = new File("/usr/bin/zonename");
        if (!zoneNameFile.exists()) {
            // zonename doesn't exist
            return true;
        }
        String zoneName;
        ExecuteCommand cmd = new ExecuteCommand("/usr/bin/zonename");
        cmd.setCollectOutput(true);
        cmd.setOutputType(1);

        try {
            cmd.execute();
            zoneName = cmd.getOutput();
        } catch (InterruptedException ie) {
            ie.printStackTrace();
            return false;
        }

        // Only output that trims to exactly "global" counts.
        if (zoneName != null && zoneName.trim().equals("global")) {
            return true;
        }

        return false;
    }

    /**
     * Returns the trimmed smpatch output for the patchset setting, or null when the run is
     * interrupted or exits non-zero.
     */
    public static String getCollectionName() {
        int result = -1;

        if (UMData.getDebug()) {
            System.out.println("entering getCollectionName()");
        }

        // create an execute Command
        ExecuteCommand ec = new ExecuteCommand("/usr/sbin/smpatch get patchpro.patchset");
        ec.setCollectOutput(true);
        try {
            ec.execute();
            result = ec.getResult();
        } catch (InterruptedException ie) {
            ie.printStackTrace();
            return null;
        }
        // Output is read before the exit status is checked, but it is used only when the status is
        // zero.
        String cmdOutput = ec.getAllOutput();

        if (result != 0) {
            return null;
        }

        String colName = cmdOutput.trim();

        if (UMData.getDebug()) {
            System.out.println("getCollectionName(): smpatch returns colName=" + colName + "|");
        }
        return colName;
    }

    /**
     * The patchset comes from UMData, or is fetched and cached there on first use, even when null.
     * Analysis is needed when no stored result exists or when the contents file is missing or not
     * older. For example, an analysis at 1000 and contents at 900 means no analysis; equal times
     * mean analysis.
     */
    public static boolean newAnalysisRequired() {
        boolean needAnalysis = true;
        String patchSet = UMData.getCurrentPatchset();
        if (patchSet == null) {
            patchSet = getCollectionName();
            UMData.setCurrentPatchset(patchSet);
        }
        File analysisFile = getInstance().getStoredDataFile(patchSet);
        if ((analysisFile == null) || (!analysisFile.exists())) {
            return needAnalysis;
        }

        File contentsFile = new File("/var/sadm/install/contents");
        if (contentsFile.exists()) {
            long lastAnalysisModified = analysisFile.lastModified();
            long lastContentsModified = contentsFile.lastModified();
            // Strict comparison: equal modification times still force a new analysis.
            if (lastContentsModified < lastAnalysisModified) {
                needAnalysis = false;
            }
        }
        if (UMData.getDebug()) {
            System.out.println("Do we need a new analysis: " + needAnalysis);
        }
        return needAnalysis;
    }

    /**
     * Just like Class.forName but throws NoClassDefFoundError instead of
     * ClassNotFoundException
     */
    static Class classForName(String className) {
        // Used for the I18N initializer so the class needs no checked exception handling at that
        // point.
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
