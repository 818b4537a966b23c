package com.sun.patchpro.analysis;

import com.sun.patchpro.host.Host;
import com.sun.patchpro.host.NoSuchRealizationException;
import com.sun.patchpro.host.Realization;
import com.sun.patchpro.log.PatchProLog;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Reads a saved hardware configuration back into a host. The file is the one that
 * ConfirmationPageInteractiveDetector saves from the user's hardware selection: comment lines
 * starting with "#" (it begins with "#VERSION 1.0"), then one realization string per line,
 * such as "DiskArray.SunT300-1.0". Each listed realization is marked installed on the host.
 */
public class ConfigurationReader {

    private String fileName;
    private PatchProLog log = PatchProLog.getInstance();

    /**
     * @param fileName the saved configuration file
     */
    public ConfigurationReader(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Adds the realizations listed in the file to the host as installed. Lines that are not
     * realization strings are logged and skipped; a file that cannot be read leaves the host
     * unchanged from that point on.
     */
    public void readConfig(Host host) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(fileName));
            String line;
            while ((line = reader.readLine()) != null) {
                // Trimmed first, so indented comment lines and lines of only spaces are skipped
                // too.
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#")) {
                    continue;
                }
                // A line that is not a realization is logged and skipped, and the following lines
                // are still read.
                try {
                    // true marks the realization installed.
                    host.addRealization(new Realization(line), true);
                    log.println(this, 7, "ConfigurationReader: " + line + " read from " + fileName + ".");
                } catch (NoSuchRealizationException e) {
                    log.println(this, 4, "ConfigurationReader: \"" + line + "\" in " + fileName
                                + " is not a realization: " + e.getMessage());
                }
            }
        } catch (IOException e) {
            // A read error stops at the failing line; realizations added before it stay on the
            // host.
            log.println(this, 3, "ConfigurationReader: cannot read " + fileName + ": " + e.getMessage());
        } finally {
            // reader is null when the file could not be opened, so there is nothing to close.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // nothing more to read
                }
            }
        }
    }
}
