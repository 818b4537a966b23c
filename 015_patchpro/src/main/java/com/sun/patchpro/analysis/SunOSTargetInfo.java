package com.sun.patchpro.analysis;

import com.sun.patchpro.host.Host;
import com.sun.patchpro.log.PatchProLog;
import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.parser.StoradeXmlTranslator;
import com.sun.patchpro.util.LocalizedMessages;
import com.sun.patchpro.util.Percentage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.Locale;

/**
 * <P>Find out the basic SunOS host configuration: operating system, release,
 * architecture, platform (from uname -i), address and host name, plus the
 * StorAde inventory when a StorAde command is configured.</P>
 *
 * @see LocalizedMessages
 * @see PatchProLog
 * @see Host
 *
 */
 
public class SunOSTargetInfo implements BaseDataDetector {

    private PatchProProperties properties;	
    private Host targetHost;
    private PatchProLog log;
    private Locale locale;
    private StoradeXmlTranslator storadeXmlTranslator;
    private LocalizedMessages catalog; 
    private InetAddress iNetAddr = null; // the host's ip address (obtained through)
	// a call to InetAddress.getLocalHost();

    public SunOSTargetInfo(){
        log = PatchProLog.getInstance();	    
        properties = PatchProProperties.getInstance();        
        catalog = new LocalizedMessages(Locale.ENGLISH);
    }
    
    /**
     * Each value comes from a "test.patchpro.*" property when that is set, and otherwise from the
     * running system.
     */
    public void run(){
        String osName = null;
        if((osName = properties.getProperty("test.patchpro.operatingSystem")) == null) targetHost.setOperatingSystem("SunOS");
        else targetHost.setOperatingSystem(osName);
        
        String osRelease = null;
        if((osRelease = properties.getProperty("test.patchpro.OSRelease")) == null) targetHost.setOSRelease(System.getProperty("os.version"));
        else targetHost.setOSRelease(osRelease);
        
        String arch = null;
        if((arch = properties.getProperty("test.patchpro.arch")) == null) targetHost.setArchitecture(Host.getOSArchitectureName());
        else targetHost.setArchitecture(arch);
        
        
        String xmlLocation = properties.getProperty("patchpro.hdw.read.path");
		File xmlFile = (xmlLocation == null) ? null : new File(xmlLocation);
		if(xmlFile != null && xmlFile.exists() && xmlFile.canRead()){
			new ConfigurationReader(xmlLocation).readConfig(targetHost);
		}
		
		try {
		String platform = null;
		if((platform = properties.getProperty("test.patchpro.platform")) == null) targetHost.setPlatform(getPlatform());
		else targetHost.setPlatform(platform);
		} catch (DetectorFailedException e) {/* On Solu+ we're ok */ ; }
    
		// Any exception in this block silently ends it. For example, if getLocalHost fails, the
		// address, host name and StorAde data are all left unset.
		try {
			iNetAddr = InetAddress.getLocalHost();
			String hostip = null;
			if((hostip = properties.getProperty("test.patchpro.hostip")) == null) targetHost.setAddress(iNetAddr.getHostAddress());
			else targetHost.setAddress(hostip);
			
			String hostname = null;
			if((hostname = properties.getProperty("test.patchpro.hostname")) == null) targetHost.setHostName(iNetAddr.getHostName());
			else targetHost.setHostName(hostname);

			Runtime runtime = Runtime.getRuntime();


			String storadeCommand;
			if((storadeCommand = properties.getProperty("patchpro.storade.command.get.inventory")) != null){
				log.println(this, 7, "The storade command is: " + storadeCommand);
				String xmlPath = properties.getProperty("patchpro.default.storade.xml.inventory", "/var/opt/SUNWstade/DATA/inventory.xml");
				log.println(this, 7, "The storade xml file is at: " + xmlPath);
				
				try {
					Process process;
					InputStream  inputStream = null;
					InputStream  errorStream = null;
					int result = -1;
					
					// Run the storade command with the XML option.
					process = runtime.exec(storadeCommand);
					inputStream = process.getInputStream();
					errorStream = process.getErrorStream();
					// The output is read and dropped, so the command cannot block on a full pipe;
					// on exit code 0 the inventory is taken from the XML file at xmlPath.
					while (inputStream.read() != -1);
					result = process.waitFor();

					if(result == 0){
						storadeXmlTranslator = new StoradeXmlTranslator(xmlPath, targetHost);
					}
					if (inputStream != null){ inputStream.close(); }
					if (errorStream != null){ errorStream.close(); }
				} catch(IOException e){
					log.println(this, 7, "Cannot find StorAde.");
					// do nothing, we are okay without storade info
				} catch(SecurityException e) {
					log.println(this, 7, "Not permitted to execute StorAde inventory.");
					// do nothing, we are okay without storade info
				} catch (InterruptedException e){
					// The wait ended early, so no translator is built.
					log.println(this, 7, "Interrupted while executing StorAde inventory.");
					// waiting on the storade process was interrupted, we probably will go and read the xml data.
				}
			}
			
		} catch (Exception e){;}
    }

    public void setHost(Host host){
        targetHost = host;
    }
 

    // Read the platform name from the output of uname -i.
    private String getPlatform() throws DetectorFailedException {
        Process process;
        String platform;
        InputStream  is = null;
    InputStream  errorStream = null;
     byte[] barr = new byte[100];
    int result;
    try {
        process = Runtime.getRuntime().exec("/usr/bin/uname -i");
        is = process.getInputStream();
        
        // Now gather information from the InputStream
        errorStream = process.getErrorStream();
        // A single read of at most 100 bytes. No output (-1) fails. A full 100-byte read is
        // treated as invalid, since the name might be cut short.
        result = is.read(barr, 0, 100);
        
        if (errorStream != null){ errorStream.close(); }
        if (is != null){ is.close(); }
        
        if(result == -1 ){
            log.println(this, 4,
                "SunOSBaseData.getPlatform(): No platform data found.");
            throw new DetectorFailedException("No platform data found.");
        } else if(result == 100){
            log.println(this, 4,
                "SunOSBaseData.getPlatform(): Platform data makes no sense.");
            throw new DetectorFailedException("Platform data makes no sense.");
        }
        
        // trim() removes the trailing newline and the zero bytes left in the unused part of the
        // buffer.
        platform = (new String(barr)).trim();
        // A Sun OS platform has this structure: SUNW,Ultra-5_10
		return platform;
	} catch(IOException e){
		throw new DetectorFailedException(e.getMessage());
	}
    }
    
    public String getMessage(){
        return catalog.getMessage("SunOSTargetInfoMessage", "Looking for Basic target information ...");
    }

    /**
     * The detection runs in one go, so no partial progress is reported.
     */
    public Percentage percentComplete() {
        return new Percentage(100); // This is accurate enough.
    }

    /**
     * This detector sends no events, so registered listeners are never called.
     */
    public void addListener(DetectorListener aL){;}

    public void removeListener(DetectorListener aL){;}
}
