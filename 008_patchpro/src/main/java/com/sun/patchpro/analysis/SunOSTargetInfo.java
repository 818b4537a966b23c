/*
 * Fills the shared Host with operating system name, release, architecture, optional hardware
 * configuration and platform. Each value comes from a test.patchpro.* property when one is set,
 * and otherwise from the JVM, the Host class or the uname command. All the work happens in a
 * single pass of run, percentComplete reports 100 at all times, and no events are raised because
 * listeners are ignored. setHost must be called before run.
 */
package com.sun.patchpro.analysis;

import com.sun.patchpro.host.Host;
import com.sun.patchpro.log.PatchProLog;
import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.util.LocalizedMessages;
import com.sun.patchpro.util.Percentage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class SunOSTargetInfo implements BaseDataDetector
{
    private PatchProLog log;
    private PatchProProperties properties;

    private Host targetHost;

    private Locale locale;
    private LocalizedMessages catalog;

    //------------//
    // Constructors //
    //------------//

    /**
     * Constructor for the SunOSTargetInfo object
     */
    public SunOSTargetInfo()
    {
        log = PatchProLog.getInstance();
        properties = PatchProProperties.getInstance();
        catalog = new LocalizedMessages(Locale.ENGLISH);
    }

    //----------------//
    // Public methods //
    //----------------//

    public void run()
    {
        // Let's set our configuration info first
        String os;

        // When the override is unset the name falls back to the fixed value SunOS, while the
        // release below comes from the JVM's os.version property.
        if ((os = properties.getProperty("test.patchpro.operatingSystem")) == null)
            targetHost.setOperatingSystem("SunOS");
        else
            targetHost.setOperatingSystem(os);

        String osrelease;

        if((osrelease = properties.getProperty("test.patchpro.OSRelease")) == null)
            targetHost.setOSRelease(System.getProperty("os.version"));
        else
            targetHost.setOSRelease(osrelease);

        String arch;

        if ((arch = properties.getProperty("test.patchpro.arch")) == null)
            targetHost.setArchitecture(Host.getOSArchitectureName());
        else
            targetHost.setArchitecture(arch);

        // If the property is unset, filename is null and no configuration file is
        // read.
        String filename = properties.getProperty("patchpro.hdw.read.path");
        File configFile = (filename == null) ? null : new File(filename);
        // The file is read only when it exists and is readable; otherwise the host keeps whatever
        // hardware data it already had.
        if(configFile != null && configFile.exists() && configFile.canRead())
        {
            ConfigurationReader confreader = new ConfigurationReader(filename);
            confreader.readConfig(targetHost);
        }

        String platform;

        // If uname fails, the exception is swallowed and the host's platform is left unchanged.
        try
        {
            if((platform = properties.getProperty("test.patchpro.platform")) == null)
            {
                targetHost.setPlatform(getPlatform());
            }
            else
            {
                targetHost.setPlatform(platform);
            }
        }
        catch(DetectorFailedException e) {}
    }

    public void setHost(Host targetHost)
    {
        this.targetHost = targetHost;
    }

    /**
     * Returns the platform name reported by uname -i.
     */
    private String getPlatform() throws DetectorFailedException
    {
        final int bufferSize = 100;
        final byte[] buffer = new byte[bufferSize];

        try
        {
            InputStream is = Runtime.getRuntime().exec("/usr/bin/uname -i").getInputStream();
            // Takes only what one read returns, at most 100 bytes.
            int length = is.read(buffer , 0, bufferSize);

            // A value of -1 means uname's output ended before any byte arrived.
            if(length == -1)
            {
                log.println(this,4,"SunOSBaseData.getPlatform(): No platform data found.");
                throw new DetectorFailedException("No platform data found.");
            }
            else if(length == bufferSize)
            {
                // A full buffer is taken to be too long for a platform name, so a reply of 100 or
                // more bytes fails.
                log.println(this,4,"SunOSBaseData.getPlatform(): Platform data makes no sense.");
                throw new DetectorFailedException("Platform data makes no sense.");
            }
            // The whole buffer is converted, unused zero bytes included. trim removes characters
            // up to space from both ends, so a 7-byte reply made of a 6-character name plus a
            // newline leaves just the 6 characters.
            return new String(buffer).trim();
        }
        catch(IOException e)
        {
            throw new DetectorFailedException(e.getMessage());
        }
    }


    public String getMessage()
    {
        return catalog.getMessage("SunOSTargetInfoMessage", "Looking for Basic target information ...");
    }

    public Percentage percentComplete()
    {
        // Fixed at 100 because run has no partial steps to report.
        return new Percentage(100);
    }

    public void addListener(DetectorListener listener) {}

    public void removeListener(DetectorListener listener) {}
}
