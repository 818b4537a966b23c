/*
 * Fills the target Host with basic facts: OS name, release, architecture, platform, IP address and
 * host name, plus hardware data from a configuration file and a StorAde inventory when available.
 * Each fact can be overridden by a test.patchpro property. Otherwise it comes from JVM system
 * properties, uname -i, Host.getOSArchitectureName or InetAddress.getLocalHost. setHost must be
 * called before run, which writes straight into that Host. No events are sent, and percentComplete
 * reports 100 regardless.
 */
package com.sun.patchpro.analysis;

import com.sun.patchpro.host.Host;
import com.sun.patchpro.log.PatchProLog;
import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.parser.StoradeXmlTranslator;
import com.sun.patchpro.util.LocalizedMessages;
import com.sun.patchpro.util.Percentage;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Locale;

public class SunOSTargetInfo implements BaseDataDetector {
    
    private PatchProProperties properties;
    private Host targetHost;
    private PatchProLog log;
    private Locale locale;
    private StoradeXmlTranslator storadeXmlTranslator;
    private LocalizedMessages catalog;
    private InetAddress iNetAddr = null;
    
    public SunOSTargetInfo() {
        log = PatchProLog.getInstance();
        properties = PatchProProperties.getInstance();
        catalog = new LocalizedMessages(Locale.ENGLISH);
    }

    public void run() {
    
        String operatingSystem;
        // Any value in the test property replaces the detected one; unset means the default SunOS.
        if((operatingSystem = properties.getProperty("test.patchpro.operatingSystem")) == null)
            this.targetHost.setOperatingSystem("SunOS"); 
        else
            this.targetHost.setOperatingSystem(operatingSystem);

        String OSRelease;
        if ((OSRelease = properties.getProperty("test.patchpro.OSRelease")) == null)
            this.targetHost.setOSRelease(System.getProperty("os.version"));
        else
            this.targetHost.setOSRelease(OSRelease);

        String arch;
        if ((arch = properties.getProperty("test.patchpro.arch")) == null)
           this.targetHost.setArchitecture(Host.getOSArchitectureName());
        else
            this.targetHost.setArchitecture(arch);


        // The configuration file is read only when the property names a file that exists and is
        // readable; otherwise it is skipped.
        String hardwareReadPath = properties.getProperty("patchpro.hdw.read.path");

        File fl = (hardwareReadPath == null) ? null : new File(hardwareReadPath);
        
        if (fl != null && fl.exists() && fl.canRead()) {
           ConfigurationReader reader = new ConfigurationReader(hardwareReadPath);
           reader.readConfig(targetHost);
        }
        
        // get the platform name into the host if available 
        String platform;
        // If getPlatform fails, the platform is left unset and run continues.
        try {
           if ((platform = properties.getProperty("test.patchpro.platform")) == null)
               this.targetHost.setPlatform(getPlatform());
           else
               this.targetHost.setPlatform(platform);
            } 
        catch (DetectorFailedException e) { } // no platform, no worries...

        try {
            // getLocalHost can throw; the outer catch then skips the address, host name and
            // StorAde steps together.
            iNetAddr = InetAddress.getLocalHost();

            // get the host ip address into the host
            String hostIp;
            if ((hostIp = properties.getProperty("test.patchpro.hostip")) == null)
                targetHost.setAddress(iNetAddr.getHostAddress());
            else
                targetHost.setAddress(hostIp);


            // get the host name into the host
            String hostName;
            if ((hostName = properties.getProperty("test.patchpro.hostname")) == null)
                targetHost.setHostName(iNetAddr.getHostName());
            else
                targetHost.setHostName(hostName);

            // get StorAde hardware info
            Runtime r = Runtime.getRuntime();
            String storadeCommand = properties.getProperty(
                                             "patchpro.storade.command.get.inventory",
                                             "/opt/SUNWstade/bin/inventory");
            log.println(this, 7, "The storade command is: " + storadeCommand);
            String storadeXMLFileName = properties.getProperty(
                                             "patchpro.default.storade.xml.inventory",
                                             "/var/opt/SUNWstade/DATA/inventory.xml");
            log.println(this, 7, "The storade xml file is at: " + storadeXMLFileName);
            try {
                 // get process
                 Process p = r.exec(storadeCommand);
                 int executionResult = -1;
                 // The output is read and dropped, so the command cannot block on a full pipe.
                 // The XML file is read only after a zero exit status.
                 while (p.getInputStream().read() != -1);
                 // The inventory file is handed to StoradeXmlTranslator, along with the Host, only
                 // after a zero exit status.
                 if ((executionResult = p.waitFor()) == 0) {
                    storadeXmlTranslator = new StoradeXmlTranslator(
                                                    storadeXMLFileName, targetHost);
                 }
            } catch (IOException ioExc) {
                 log.println(this, 7, "Cannot find StorAde.");
            } catch (SecurityException secExc) {
                 log.println(this, 7, "Not permitted to execute StorAde inventory.");
            } catch (InterruptedException intExc) {
                 log.println(this, 7, "Interrupted while executing StorAde inventory.");
            }
        } catch (Exception e) { }
    }
    
    public void setHost(Host host) {
        this.targetHost = host;
    }

    /**
     * Reads up to 100 bytes of `uname -i` output in a single read. -1 means no output and exactly
     * 100 is treated as nonsense; otherwise the whole buffer is decoded and trimmed. For example,
     * "i86pc\n" gives 6 bytes, and trim drops the newline and the zero padding.
     */
    private String getPlatform() throws DetectorFailedException {
        String uname = "/usr/bin/uname -i";
        byte[] storage = new byte[100];
        try {
            Runtime runtime = Runtime.getRuntime();
            int NumOfBytes = runtime.exec(uname).getInputStream().read(storage,0,100);
            if(NumOfBytes == -1) {
                log.println(this, 4, "SunOSBaseData.getPlatform(): No platform data found.");
                throw new DetectorFailedException("No platform data found.");
            }
            else if (NumOfBytes == 100) {
                log.println(this, 4, "SunOSBaseData.getPlatform(): Platform data makes no sense.");
                throw new DetectorFailedException("Platform data makes no sense.");
            }
            else { // got good data
                return new String(storage).trim();  
            }
        }    
        catch (IOException e) {
            // I/O errors are turned into DetectorFailedException, which run catches and ignores.
            throw new DetectorFailedException(e.getMessage());
        }
    }
    
    public String getMessage() {
        return catalog.getMessage(
                "SunOSTargetInfoMessage",
                "Looking for Basic target information ...");
    }
    
    public Percentage percentComplete() {
        return new Percentage(100);
    }
    /**
     * Registration is ignored, so callers waiting for a done or failure event from this detector
     * receive none.
     */
    public void addListener(DetectorListener detectorlistener) {
    }
    public void removeListener(DetectorListener detectorlistener) {
    }
}
