/*
 * Builds the target host's list of installed software packages by running a query command and
 * parsing its output. The command comes from the property SunOS.command.get.pkg.data, with
 * /usr/bin/pkginfo -l as the default. run() starts the process and hands its output to
 * buildDatabase, which pairs each PKGINST line with the VERSION line that follows it and adds a
 * SoftwarePackage to the host. setHost, called directly or through the two-argument constructor,
 * must come before run, since buildDatabase writes to targetHost. Listeners added with addListener
 * get the error, progress and done events on the thread that calls run.
 */
package com.sun.patchpro.analysis;

import com.sun.patchpro.host.Host;
import com.sun.patchpro.host.SoftwarePackage;
import com.sun.patchpro.log.PatchProLog;
import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.util.LocalizedMessages;
import com.sun.patchpro.util.Percentage;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Runs the configured package query command (pkginfo -l) and adds each installed package
 * instance, with its version, to the target host; reports progress, error and done events to
 * the listeners.
 */
public class SolarisPackageScanner implements BaseDataDetector {

    /**
     * These prefixes are matched against trimmed lines; the trimmed text after a prefix becomes
     * the package instance or its version.
     */
    static final String PKGINSTSTRING = "PKGINST:";
    static final String VERSIONSTRING = "VERSION:";

    private PatchProProperties properties;
    private PatchProLog log;
    private Vector listeners = new Vector();
    private LocalizedMessages catalog;
    private Host targetHost;
    /**
     * Stays 0 until run ends, whether it succeeded or not, and is then set to 100.
     */
    private int progress;

    /**
     * Construct a default instance that uses the English message catalog.
     */
    public SolarisPackageScanner(){
        log = PatchProLog.getInstance();
        properties = PatchProProperties.getInstance();
        catalog = new LocalizedMessages(Locale.ENGLISH);
        progress = 0;
    }

    public SolarisPackageScanner(Host host, Locale locale){
        this();
        setHost(host);
        setLocale(locale);
    }

    public void setHost(Host host){
        this.targetHost = host;
    }

    public void setLocale(Locale locale) {
        // A null locale keeps the current catalog, which is English unless a locale was set
        // before.
        if (locale != null){
            this.catalog = new LocalizedMessages(locale);
        }
    }

    public String getMessage(){
        return catalog.getMessage("SolarisPackageScannerMessage", "Looking for Sun Packages ...");
    }

    /**
     * Reads the "PKGINST:" and "VERSION:" lines of each package block; a done event is always
     * sent, after an error event when the command could not be run.
     */
    public void run() {
        try {
            // The command string is split on whitespace into an argument array, so
            // "/usr/bin/pkginfo -l" becomes {"/usr/bin/pkginfo", "-l"}; a single argument cannot
            // contain spaces.
            StringTokenizer st = new StringTokenizer(
                properties.getProperty("SunOS.command.get.pkg.data", "/usr/bin/pkginfo -l"));
            String[] command = new String[st.countTokens()];
            for (int i = 0; i < command.length; i++) {
                command[i] = st.nextToken();
            }
            Process process = Runtime.getRuntime().exec(command);
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            buildDatabase(reader);
            reader.close();
            process.getErrorStream().close();
        } catch (Exception e) {
            // Any exception lands here, whether the command is missing or a read fails partway,
            // and it is logged at level 3. Packages added before the failure stay on the host.
            log.println(this, 3, "SolarisPackageScanner.run: " + e
                        + " thrown trying to run the package query command.");
            dispatchErrorEvent(new DetectorEvent(this, "SolarisPackageScanner: Could not find utility."));
        }
        // This runs both after success and after an error, so listeners always receive progress
        // 100 followed by a done event.
        progress = 100;
        dispatchProgressEvent(new DetectorEvent(this));
        dispatchDoneEvent(new DetectorEvent(this));
    }

    private void buildDatabase(BufferedReader reader) throws java.io.IOException {
        String line;
        String instance = null;
        // Example: the line "PKGINST:  SUNWabc" followed later by "VERSION: 1.0" adds
        // SoftwarePackage("SUNWabc", "1.0"). If a second PKGINST line comes before any VERSION
        // line, it replaces the first, and the first is never added.
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.startsWith(PKGINSTSTRING)) {
                instance = line.substring(PKGINSTSTRING.length()).trim();
            } else if (line.startsWith(VERSIONSTRING) && instance != null) {
                targetHost.addSoftwarePackage(
                    new SoftwarePackage(instance, line.substring(VERSIONSTRING.length()).trim()));
                log.println(this, 7, "SolarisPackageScanner.buildDatabase(): added " + instance);
                // The instance is cleared so that a VERSION line with no new PKGINST line above it
                // adds nothing.
                instance = null;
            }
        }
    }

    /**
     * Returns a new Percentage on each call: 0 before run ends and 100 after.
     */
    public Percentage percentComplete() {
        return new Percentage(progress);
    }

    public void addListener(DetectorListener l) {
        synchronized(listeners){
            // Adding the same listener twice makes it receive every event twice; removeElement
            // drops only the first copy.
            listeners.addElement(l);
        }
    }

    public void removeListener(DetectorListener l) {
        synchronized(listeners){
            listeners.removeElement(l);
        }
    }

    private void dispatchProgressEvent(DetectorEvent event){
        Enumeration en = listeners.elements();
        while(en.hasMoreElements()){
            ((DetectorListener)en.nextElement()).detectorProgress(event);
        }
    }

    private void dispatchDoneEvent(DetectorEvent event){
        Enumeration en = listeners.elements();
        while(en.hasMoreElements()){
            ((DetectorListener)en.nextElement()).detectorDone(event);
        }
    }

    private void dispatchErrorEvent(DetectorEvent event){
        Enumeration en = listeners.elements();
        while(en.hasMoreElements()){
            ((DetectorListener)en.nextElement()).detectorFailed(event);
        }
    }
}
