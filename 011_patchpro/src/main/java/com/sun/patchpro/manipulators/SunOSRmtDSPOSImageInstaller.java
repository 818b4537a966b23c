/*
 * Applies a firmware patch to a remote DSP chassis and follows each step through SNMP traps and
 * telnet command-line output. install drives the whole run. It registers this object as a trap
 * listener and extracts the patch. It then sorts the chassis cards into MIC, SRC and SFC lists,
 * checks free space on the DSP and waits for a local "get_startup" process to exit. Next it
 * brackets the upload and the card-by-card updates between "upgrade start" and "upgrade stop". The
 * card lists, the shared hostname and telnet session, and the ignore-status flag on each SFC carry
 * state between steps, so the order of calls in install and applyPSX1000FirmwareImages matters.
 * The trap callbacks convert each variable binding and pass it to processSnmpTrap.
 */
package com.sun.patchpro.manipulators;

import com.sun.patchpro.host.DspHardwareComponent;
import com.sun.patchpro.host.HardwareComponent;
import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.patch.PatchID;
import com.sun.patchpro.util.InteractiveSessionException;
import com.sun.patchpro.util.LineParser;
import com.sun.patchpro.util.SnmpEventReportDispatcherPool;
import com.sun.patchpro.util.SnmpTrapThread;
import com.sun.patchpro.util.SnmpUtilities;
import com.sun.patchpro.util.Spinner;
import com.sun.patchpro.util.TelnetSession;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.management.snmp.SnmpPduRequest;
import javax.management.snmp.SnmpPduTrap;
import javax.management.snmp.SnmpVarBind;
import javax.management.snmp.manager.SnmpEventReportDispatcher;
import javax.management.snmp.manager.SnmpTrapListener;

/**
 * Installs DSP firmware images on a remote DSP, following the progress of the
 * update through the SNMP traps the DSP sends.
 */
public class SunOSRmtDSPOSImageInstaller extends SunOSRmtDSPInstallerPrtl implements SnmpTrapListener {
    /**
     * 162 is the well-known UDP port for SNMP traps.
     */
    private static final int DEFAULT_SNMP_PORT = 162;

    private static final boolean DEBUG_COMPONENT = false;
    /**
     * Read once from isDebug() in the constructor; every System.out trace in this class is gated
     * on it.
     */
    boolean session_debug;
    /**
     * Resolved in install from the configured package name and the firmware version, then recorded
     * with the updated components by setAuditRecordData.
     */
    PatchID patchID = null;

    SnmpEventReportDispatcher reportDispatcher = null;
    SnmpTrapThread trapThread = null;
    /**
     * Converts each SNMP variable binding into the ArrayList form that processSnmpTrap takes.
     */
    SnmpUtilities util = new SnmpUtilities();

    /**
     * Reassigned by both setup and configureSnmpServer; each opens its own session and disconnects
     * it in a finally block, so no session stays open between those calls.
     */
    TelnetSession telnetSession = null;
    /**
     * Used by spaceAvailable to pick tokens from the "dir" output; updateNewSFCStatus uses its own
     * local parser instead.
     */
    LineParser lp = new LineParser();

    /**
     * Filled by prepareChassisCards before any card is touched; applyPSX1000FirmwareImages reads
     * the SRC and SFC lists to decide which cards to cycle.
     */
    ArrayList managementCards  = new ArrayList();
    /**
     * Kept sorted by ascending slot number by createStorageResourceCards, so SRCs are shut down
     * and reloaded lowest slot first.
     */
    ArrayList storageResourceCards = new ArrayList();
    /**
     * Holds every accepted SFC in discovery order; the per-card ignore status, not list position,
     * decides which pass updates a card.
     */
    ArrayList switchFabricCards = new ArrayList();

    /**
     * Set by setup to the trimmed first login line that contains "# "; it is the response the
     * "dir" command must end with.
     */
    String sessionPrompt = null;
    String sessionMessages = null;
    /**
     * Assigned at the start of install's try block and passed as the target of every DSP command,
     * the upload and the telnet login in setup.
     */
    String hostname = null;
    /**
     * Overwritten from the "patchpro.userid" property (default "root") by setup and by
     * configureSnmpServer before each login.
     */
    String username = null;
    String password = null;

    int snmpPort = 0;

    /**
     * Prefix of the output line that autoFailbackDisabled searches for.
     */
    static final String PREFIX_AUTO_FAILBACK    = "Auto-Failback";
    static final String PREFIX_AUTO_SAVE        = "Auto-Save";
    /**
     * Matched against lower-cased output lines, so "Disabled" and "DISABLED" also count.
     */
    static final String DISABLED                = "disabled";
    /**
     * The CLI commands below are run through executeInConfig by the auto-failback and auto-save
     * checks.
     */
    static final String SHOW_AUTO_FAILBACK      = "show auto-failback";
    static final String SHOW_AUTO_SAVE      = "show auto-save";
    static final String AUTO_SAVE      = "auto-save";
    /**
     * Sending this command also turns auto-save off, which is why autoSaveDisabled sends AUTO_SAVE
     * afterwards when the setting had been enabled.
     */
    static final String NO_AUTO_SAVE      = "no auto-save";	

    /**
     * @param manipulator  The manipulator making use of this installer
     * @param properties   The Patch Pro properties in use
     */
    public SunOSRmtDSPOSImageInstaller(Manipulator manipulator, PatchProProperties properties) throws InstallFailedException {
        super(manipulator,properties);
 
        // Captured once here, so a debug setting changed after construction does not affect this
        // installer.
        session_debug = this.isDebug();
    }


    /**
     * Extracts the DSP firmware patch and applies the firmware images to the DSP cards,
     * wrapping the update between the DSP "upgrade start" and "upgrade stop" commands.
     */
    public void install() {

        // Progress spans 0 to 5. A full run adds 1.0 five times, after registration, extraction,
        // image lookup, upload and the final step. The early-failure helpers add the rest, so each
        // path ends at 5.
        initializeProgress(0.0,5.0);
         // The returns here and below happen before the try block, so a failed registration or
         // extraction never sends "upgrade stop".
         if(!setGlobalSnmpTrapListener()) {  // failure has already been reported
            return;
        }
        incrementProgress(1.0);
        if (!extractDSPPatch()){
            return; //already handled exception
        }
        incrementProgress(1.0);
        try {
            // Taken from the manipulator's host before anything else in the try, because setup,
            // upgradeStart, the upload and every card command address the DSP by this value.
            hostname = manipulator.getHost().getAddress();
  
            // In install-debug mode no command reaches the DSP; stubInstallation only resolves the
            // patch and records the audit data. The finally block below still runs.
            if(isInstallDebug()) {
                stubInstallation();
           } else {
               patchID = this.getPatchIDByFWVersion(properties.getProperty("patchpro.DSP.package", "SUNWdspf1"), getFirmwareVersion());
               message(this,"Preparing DSP firmware update.");
               // Must run before applyPSX1000FirmwareImages, which reads the card lists it fills.
               // It throws when an SRC is not "Normal" or an SFC is neither "Normal" nor "Standing
               // By", which halts the run before "upgrade start" is sent.
               prepareChassisCards();
               // Only validates: it logs in, checks free space and disconnects. A shortfall ends
               // the run here.
               setup();
               System.gc();
               // Blocks until no local "get_startup" process is listed, for up to ten checks 150
               // seconds apart, and throws if one is still running after that.
               get_startup_status();
               System.gc();
               // Must come before applyPSX1000FirmwareImages, which does nothing at all when
               // getPSX1000Image1 returns null.
               getPSX1000FirmwareImages();
               incrementProgress(1.0);
               message(this,"Start DSP firmware update.", 5);
               System.gc();
               // Puts the DSP into upgrade mode. If the expected traps do not arrive, the run goes
               // on only when the CLI reports both Auto-Failback and Auto-Save disabled.
               upgradeStart();
               message("Uploading the firmware to DSP.");
               System.gc();
               uploadFirmwareImages(hostname);
               incrementProgress(1.0);
               System.gc();
               applyPSX1000FirmwareImages();
               // Reached only when every earlier step returned normally, so a halted update writes
               // no audit record.
               setAuditRecordData(patchID,getHardwareComponentsToUpdate());
           }
        } catch (InteractiveSessionException e) {
            System.gc();
            String message = e.getMessage();
            printStackTrace(this, 2, e);
            String completeMessage = "DSP firmware update halted:\n" + message;
            issueFail(new PatchInstallFailedException(completeMessage));
        } finally {
            try {
                message(this,"Stop DSP firmware update.", 5);
                upgradeStop();
            } catch (InteractiveSessionException e) {
                // A failed stop is reported as a message only and does not mark the install as
                // failed.
                message("DSP firmware update stop failed:\n" + e.getMessage());
            }
        }

        // The fifth and last increment; on the exception path the earlier increments may have been
        // skipped, so progress can end below 5.
        incrementProgress(1.0);
    }

    // Installing the PSX1000 firmware images on the DSP.
    private void applyPSX1000FirmwareImages() throws InteractiveSessionException {
        // With no first image name there is nothing to install, and no card is touched.
        if(getPSX1000Image1() != null) {
            try {
                // The spinner interval rises from 5 to 10 to 15 as the phases get longer. It goes
                // back to the default only on success, because an exception skips the reset.
                Spinner spinner = Spinner.getInstance();
                message(this,"Updating MICs.");
                spinner.setInterval(5);
                updateMICs(); 
                message(this,"Rebooting MICs.");
                spinner.setInterval(10);
                rebootMICs();
                // Must follow the MIC reboot; it throws unless the DSP's reply line reports
                // auto-save disabled.
                disableAutoSave(); 

                spinner.setInterval(15);
                // Every listed SRC was "Normal" when classified, so all of them are cycled in one
                // pass.
                if (storageResourceCards.size() > 0){
                    shutdownAndReload_SRCs();    
                }
                // Two passes with a flip between them. Example: slot 3 is "Normal" (ignored) and
                // slot 4 is "Standing By". The first pass cycles slot 4, the flip swaps the flags,
                // and the second pass cycles slot 3. Without the flip the second pass would cycle
                // slot 4 again.
                if (switchFabricCards.size() > 0){
                    // Update SFCs that have an OS status of "Standing By"
                    shutdownAndReload_SFCs();
                    enableNormalSFCs();
                    // Update SFC that have an OS status of "Normal"
                    shutdownAndReload_SFCs();
                }
                spinner.setDefaultInterval(); 
            } catch(InteractiveSessionException ife) {
                throw ife;
            } catch(Exception e) {
                throw new InteractiveSessionException("A failure was encountered while updating DSP firmware.",e);
            }
        }    	
    }

    // Open connection to the DSP and gather data needed for applying the image to the DSP.
    private void setup() throws InteractiveSessionException {

        // Every failure in the try, including the null-session case, is rethrown by the catch
        // below as one validation failure that wraps the cause.
        String completeMessage = "";
        try {
            // The account defaults to "root" when the property is not set.
            username = properties.getProperty("patchpro.userid","root");
            password = getPassword(hostname);              
            telnetSession = getInstanceOfTelnetSession(hostname, username,password);
            // A null session means the login could not be established.
            if (telnetSession == null) {
                completeMessage = "Unable to establish a telnet session with host " + hostname;
                throw new InteractiveSessionException(completeMessage);
            }
            // The prompt is the first line of the login output containing "# ", trimmed. It must
            // be captured before "dir" is sent, because it marks the end of that command's output.
            sessionPrompt = getLine("# ",telnetSession.getAllSessionMessages());
            sessionPrompt = sessionPrompt.trim();
            if (session_debug) System.out.println("DSP Manipulator.setup(): DSP Session prompt is \""+sessionPrompt+"\"");

            // Change back to the root directory before listing it with the "dir" command.
            telnetSession.send("cd /" + "\r", 1000);
            // Waits up to 30 seconds for the prompt to reappear after "dir". The listing is then
            // part of the accumulated session messages.
            if(!telnetSession.expectedResponse("dir\r", sessionPrompt, 30000)) {
                completeMessage = "The \"dir\" command did not complete within the expected amount of time.";
                log.println(this,2,completeMessage);
                throw new Exception(completeMessage);
            }

            // spaceAvailable scans everything the session has received so far, so the login text
            // and the "dir" listing are searched together.
            if(!spaceAvailable(telnetSession.getAllSessionMessages())) {
                completeMessage = "The required amount of space to upgrade the DSP is not available.";
                log.println(this,2,completeMessage); 
                throw new Exception(completeMessage);
            }

        } catch(Exception e) {
            // Make sure the full image file is not left around on the DSP
            if(telnetSession != null) {
                // The delete uses the upper-cased image name. Its own failure is swallowed, so the
                // original cause is the one reported.
                try {
                    String command = "delete " + getPSX1000Image1().toUpperCase() + "\r";
                    telnetSession.send(command, 5000);
                } catch(Exception me) {
                     //Ignore cleanup failure
                }
            }
            throw new InteractiveSessionException("Validity checking for DSP firmware upgrade failed.",e);
        } finally {
            // Disconnecting in finally closes the session on both the success and the failure
            // path.
            if(telnetSession != null) { 
                telnetSession.disconnect();
            }
        }
    }

    /*
     * Checks from the output of the "dir" command whether the DSP has enough free space
     * for the upgrade.  It returns true if enough space is available, false if enough
     * space is NOT available, and throws an Exception if it cannot make its
     * determination.
     */

    private boolean spaceAvailable(String results)  throws Exception {
        String completeMessage = null;
        String line           = null;
        String token          = null;
        int bytesfree         = 0;
        int oneit             = 0;
        int fourit            = 0;
        if (session_debug) System.out.println("DSP Manipulator.spaceAvailable(): Check if enough space " +
                                   "is available for upgrade process.");
        int sizeToBeInstalled = 0;
        try {
            // Fixed estimate of the image size
            sizeToBeInstalled   = 10000000;
            // The estimate is fixed, so the space check below always needs the same 25,000,000
            // bytes.
            if (session_debug) System.out.println("DSP Manipulator.spaceAvailable():  ... Size of image is " + 
                                       sizeToBeInstalled);
        } catch(NumberFormatException nfe) {
            completeMessage = "Unable to derive the size of the \"" + 
                               getPSX1000Image1().toUpperCase() + "\" image.";
            log.println(this,2,completeMessage);
            throw new Exception(completeMessage);
        }

        // extract bytes free from dir output
        if((line = getLine("Bytes free",results)) == null) {
            completeMessage = "Unable to determine if enough space is available to upgrade the DSP " +
                              "since the \"dir\" command did not provide amount of free bytes " +
                              "that were available.";
            if (session_debug) System.out.println(completeMessage);
            log.println(this,2,completeMessage);
            throw new Exception(completeMessage);
        }
        // A listing with no "Bytes free" line at all has already failed above, so this step only
        // has to turn the number into an int.
        try {
            // The free-byte count is the third token (LineParser counts from 0) of the "Bytes free"
            // line, "  0 Dir(s)  536870912 Bytes free", and must fit in an int; a non-numeric token
            // is turned into a failure to decide.
            bytesfree = (new Integer(lp.getTokenNumberFromLeft(line,2))).intValue();
            if (session_debug) System.out.println("DSP Manipulator.spaceAvailable():  ... Number of free bytes is "+bytesfree);
        } catch(NumberFormatException nfe) {
            completeMessage = "Unable to derive the amount of available space using the \"dir\" " +
                              "command since the \"Bytes free\" information cannot be found.";
            log.println(this,2,completeMessage);
            throw new Exception(completeMessage);
        }

        // Require 2.5 times the image size to be free.
        if(sizeToBeInstalled*(2.5) > bytesfree)  {
            if (session_debug) System.out.println("Required amount of space for upgrade "+
                sizeToBeInstalled*(2.5) +
                " is greater than the amount of space that "+
                " is available "+
                bytesfree);
            return false;
        } else {
            if (session_debug) System.out.println("Required amount of space for upgrade "+
                sizeToBeInstalled*(2.5)+
                " is less than or equal to the amount of space that "+
                " is available "+
                bytesfree);
            return true;
        }
    }

    /*
     * populates the appropriate DSP package (chassis card) arrays.
    */
    private void prepareChassisCards()  throws InteractiveSessionException {
        DspHardwareComponent component;
        String dspClass = null;
        // constructNewHWComponents also runs "show chassis" to fill in each SFC state before it is
        // classified here.
        Enumeration components = constructNewHWComponents();

        while (components != null && components.hasMoreElements()) {

            Object o = components.nextElement();
            // Only DSP components can be classified; anything else is left out of all three lists
            // and is never updated.
            if (!(o instanceof DspHardwareComponent)) {
                continue;
            } else {
                component = (DspHardwareComponent)o;
            }
            // Classes are matched by substring, and the SRC test comes first, so a class naming
            // more than one card type is treated as an SRC.
            dspClass = component.getDSPClass();
            if (dspClass.indexOf("Storage Resource Card") != -1) {
                // An SRC in a bad state throws and stops classification of the remaining
                // components.
                createStorageResourceCards(component);
            } else if (dspClass.indexOf("Switch Fabric Card") != -1) {
                createSwitchFabricCards(component);
            } else if (dspClass.indexOf("Management Card") != -1 ||
                       dspClass.indexOf("Managment Card") != -1) { // also match the misspelled class name
                // A management card needs no state check; it is only counted and stays in the list
                // for reporting.
                managementCards.add(component);
            } else {
                // Components of any other class are not added to any list, so the update leaves
                // them alone.
                continue;
            }
        }
        String smsg;
        if (components == null){
            smsg = "No DSP components are identified for firmware update.";
        } else {
            // Reports the three list sizes, for example "2 MICs", "3 SRCs" and "2 SFCs", before
            // any change is made.
            int mgmtSize = managementCards.size();
            smsg = mgmtSize + " MICs are identified for firmware update.";
            int strSize = storageResourceCards.size();
            smsg += "\n" + strSize + " SRCs are identified for firmware update.";
            int swfcSize = switchFabricCards.size();
            smsg += "\n" + swfcSize + " SFCs are identified for firmware update.";
        }
        message(this,smsg);
    }

    /*
     * Adds a storage resource card in the "Normal" state to the list of storage resource cards,
     * keeping the list ordered by slot number.  A card in any other state is an error.
     */
    private void createStorageResourceCards(DspHardwareComponent component)  throws InteractiveSessionException {
        String completeMessage = null;
        boolean cardAdded=false;
        int newIndex=0;
        // The state must be exactly "Normal", case-sensitive. Setting the ignore flag to false
        // keeps the SRC eligible for update.
        if (component.getDSPState().compareTo("Normal") == 0){
            component.setIgnoreStatus(false);
            // Throws if the locator has no numeric slot after "Front" or "Rear", before the list
            // is changed.
            newIndex = getSRCIndex(component);
            if (storageResourceCards.size() == 0){
                storageResourceCards.add(component);
            } else {
                // Looping over a snapshot array keeps the indexes fixed while the live list is
                // modified. Example: slots [2, 5] with a new slot 3 gives 5 > 3 at i = 1, so the
                // list becomes [2, 3, 5].
                DspHardwareComponent[] src = 
                      (DspHardwareComponent[]) 
                      storageResourceCards.toArray(new DspHardwareComponent[0]);
                for (int i=0; i<src.length; i++){
                    // The test is strict, so a card with a slot already in the list goes after the
                    // existing one.
                    if (getSRCIndex(src[i]) > newIndex) {
                        // This card comes before the current one in
                        // the list so add to this location and fix up
                        // the list
                        storageResourceCards.add(i,component);
                        cardAdded = true;
                        break;
                    }
                }
                // No card with a higher slot was found, so the new card goes last.
                if (!cardAdded){
                    // no larger index found, add to the end of list
                    storageResourceCards.add(src.length,component);
                }
            }
        } else {
            // The message reports the raw locator and the state exactly as read.
            completeMessage = "Source Storage Card at slot " + component.getLocator() + " is " + 
                              "in an invalid state : " + component.getDSPState();
            throw new InteractiveSessionException(completeMessage);
        }
    }

    /*
     * Adds a switch fabric card to the list of switch fabric cards.  Cards in the "Normal" state
     * are skipped in the first update pass, cards "Standing By" are updated in it.  A card in any
     * other state is an error.
     */
    private void createSwitchFabricCards(DspHardwareComponent component)  throws InteractiveSessionException {
        String completeMessage = null;
        // The state comes from updateNewSFCStatus. An empty string, returned when the chassis line
        // cannot be parsed, lands in the error branch below.
        if (component.getDSPState().compareTo("Normal") == 0){
            component.setIgnoreStatus(true);
        } else if (component.getDSPState().compareTo("Standing By") == 0){
            component.setIgnoreStatus(false);
        } else {
            completeMessage = "Switch Fabric Card at slot " + component.getLocator() + 
                              " is in an invalid state : " + component.getDSPState();
            throw new InteractiveSessionException(completeMessage);
        }
        // Every accepted SFC is appended. The first-pass selection rests only on the ignore flag
        // set above.
        switchFabricCards.add(component);
    }

    /**
     * Issues the "upgrade -u" command to the DSP to update the MICs.
     */
    private void updateMICs() throws InteractiveSessionException {
        int timeout = 0;
        int maxCardTimeout = 0;

        if (session_debug) System.out.println("DSP Manipulator.updateMICs(): ");
            // The per-command limit comes from a property, 1800 by default, and is passed through
            // convertToMilliseconds before use.
            maxCardTimeout =  convertStringToInteger(properties.getProperty(
                                        "patchpro.upgrade.mics.limit",
                                        "1800"));
            timeout = convertToMilliseconds(maxCardTimeout);
        String command      = "upgrade -u\r";
        // Trap lists for success and failure come from shared helpers; the command is judged by
        // which of them arrives within the timeout.
        Vector expectedMsgs = expectedUpgradeTraps();
        Vector errorMsgs    = errorUpgradeTraps();
        Vector sendPrompts  = new Vector();
        Vector replies      = new Vector();

        // Prompts and replies are paired by index, so each prompt must be added together with its
        // reply.
        sendPrompts.addElement("Are you sure(y/n)?");
        replies.addElement("y"+"\r");

        // Sends "upgrade -u" to the DSP at hostname and answers its confirmation prompt with "y".
        retryDspCommand(hostname,
                        command, 
                        expectedMsgs,
                        errorMsgs,
                        sendPrompts,
                        replies,
                        timeout,
                        1);


    }

    /**
     * Issues a warm reboot to the MICs so that they run the newly installed image.
     */
    private void rebootMICs() throws InteractiveSessionException  { 
        int timeout = 0;
        int maxCardTimeout = 0;
        if (session_debug) System.out.println("DSP Manipulator.rebootMICs(): ");
            maxCardTimeout =  convertStringToInteger(properties.getProperty(
                                        "patchpro.warmreboot.mics.limit",
                                        "1800"));
            timeout = convertToMilliseconds(maxCardTimeout);

        // The warm reboot makes the MICs run the image that updateMICs installed.
        String command = "reboot warm\r";
        Vector expectedMsgs = expectedRebootTraps();
        Vector errorMsgs    = errorRebootTraps();
        Vector sendPrompts  = new Vector();
        Vector replies      = new Vector();

        // Answer the confirmation prompts of the reboot command.
        sendPrompts.addElement("Are you sure you want to reboot the MIC[N]?");
        // The reply for the MIC reboot prompt; the order of the two pairs must match the order of
        // their prompts.
        replies.addElement("y" + "\r");

        // The second prompt asks before a configuration file is overwritten; it is also answered
        // "y".
        sendPrompts.addElement("OK to overwrite configuration file[Y]?");
        replies.addElement("y" + "\r");

        retryDspCommand(hostname,
                        command,
                        expectedMsgs,
                        errorMsgs,
                        sendPrompts,
                        replies,
                        timeout);

    }

    /**
     * Shuts down and reloads each storage resource card so that it comes back up with the
     * new image.
     */

    private void shutdownAndReload_SRCs() throws InteractiveSessionException  {
        Vector expectedMsgs = new Vector();
        Vector errorMsgs    = new Vector();
        Vector sendPrompts  = new Vector();
        Vector replies      = new Vector();
        String command = null;
        String cardSlotNumber = "";
        String completeMessage = "";
        String startNodeRange = "";
        int timeout = 0;
        int sleepTime = 0;
        int startingTimeout = 0;
        int maxReloadTimeout = 0;
        if (session_debug) System.out.println("DSP Manipulator.shutdownAndReload_SRCs(): ");
            // Shutdown uses "patchpro.shutdown.card.limit" (1800 by default) and reload uses
            // "patchpro.reload.card.limit" (3600 by default), each passed through
            // convertToMilliseconds.
            startingTimeout =  convertStringToInteger(properties.getProperty(
                                        "patchpro.shutdown.card.limit",
                                        "1800"));
            timeout = convertToMilliseconds(startingTimeout);
            maxReloadTimeout =  convertStringToInteger(properties.getProperty(
                                        "patchpro.reload.card.limit",
                                        "3600"));
            maxReloadTimeout = convertToMilliseconds(maxReloadTimeout);

        try {
            // Runs in list order, which createStorageResourceCards keeps sorted by slot, so the
            // lowest slot is cycled first.
            for (int i=0; i<storageResourceCards.size(); i++){
                DspHardwareComponent component = (DspHardwareComponent)storageResourceCards.get(i);
                // The slot is what follows the "Front" or "Rear" prefix, for example "Front7"
                // gives "7". Any other prefix throws, leaving the cards already cycled on the new
                // image and the rest untouched.
                if (component.getLocator().startsWith("Front")){
                    cardSlotNumber = component.getLocator().substring(5);
                } else if (component.getLocator().startsWith("Rear")){
                    cardSlotNumber = component.getLocator().substring(4);
                } else {
                    throw new Exception("Unexpected card slot locator detected: \"" + 
                                              component.getLocator() + "\"");
                }
                message(this,"Updating the SRC in slot " + cardSlotNumber + ".");
                expectedMsgs = expectedShutdownCardTraps(cardSlotNumber);
                errorMsgs = errorShutdownCardTraps(cardSlotNumber);
                // The prompt and reply vectors stay empty, so no confirmation is answered for
                // shutdown or reload.
                command = "shutdown card "+cardSlotNumber+"\r";
                retryDspCommand(hostname,
                                command, 
                                expectedMsgs,
                                errorMsgs,
                                sendPrompts,
                                replies,
                                timeout);
                // A fixed two-minute wait lets the card finish shutting down before it is
                // reloaded.
                Thread.sleep(120000);
                command = "reload card "+cardSlotNumber+"\r";
                expectedMsgs        = expectdReloadSRCCardTraps(cardSlotNumber);
                errorMsgs           = errorReloadSRCCardTraps(cardSlotNumber);
                // After each reload a fixed six-minute wait runs before the next card, so each SRC
                // adds at least eight minutes to the run.
                sleepTime = 360000; // 6 minutes to allow for reloads of SRCs
                retryDspCommand(hostname,
                                command, 
                                expectedMsgs,
                                errorMsgs,
                                sendPrompts,
                                replies,
                                maxReloadTimeout);
                Thread.sleep(sleepTime);
            }
            return;
        } catch(Exception e){
            // Any failure, including an interrupted sleep, is wrapped. Cards cycled before it keep
            // the new image.
            throw new InteractiveSessionException("Firmware update for SRCs failed.",e);
        }
    }

    /**
     * Shuts down and reloads each switch fabric card whose ignore status is false so that it
     * comes back up with the new image.
     */

    private void shutdownAndReload_SFCs() throws InteractiveSessionException{
        Vector expectedMsgs = new Vector();
        Vector errorMsgs    = new Vector();
        Vector sendPrompts  = new Vector();
        Vector replies      = new Vector();
        String command = null;
        String cardSlotNumber = "";
        String completeMessage = "";
        String startNodeRange = "";
        int timeout = 0;
        int sleepTime = 0;
        int startingTimeout = 0;
        int maxReloadTimeout = 0;
        if (session_debug) System.out.println("DSP Manipulator.shutdownAndReload_SFCs(): ");
            startingTimeout =  convertStringToInteger(properties.getProperty(
                                        "patchpro.shutdown.card.limit",
                                        "1800"));
            timeout = convertToMilliseconds(startingTimeout);

            maxReloadTimeout =  convertStringToInteger(properties.getProperty(
                                        "patchpro.reload.card.limit",
                                        "3600"));
            maxReloadTimeout = convertToMilliseconds(maxReloadTimeout);

        try {
            // Only cards whose ignore status is false are updated in this pass.
            for (int i=0; i<switchFabricCards.size(); i++){
                DspHardwareComponent component = (DspHardwareComponent)switchFabricCards.get(i);
                // A flagged card is skipped in this pass; enableNormalSFCs flips the flags so the
                // next call handles exactly the cards skipped here.
                if (component.getIgnoreStatus()) {
                    continue;
                }
                // The prefix is stripped the same way as for SRCs; an unknown locator throws and
                // aborts the rest of the pass.
                if (component.getLocator().startsWith("Front")){
                    cardSlotNumber = component.getLocator().substring(5);
                } else if (component.getLocator().startsWith("Rear")){
                    cardSlotNumber = component.getLocator().substring(4);
                } else {
                    throw new Exception("Unexpected card slot locator detected: \"" +
                                              component.getLocator() + "\"");
                }
                message(this,"Updating the SFC in slot "+cardSlotNumber+".");
                expectedMsgs = expectedShutdownCardTraps(cardSlotNumber);
                errorMsgs = errorShutdownCardTraps(cardSlotNumber);
                command = "shutdown card "+cardSlotNumber+"\r";
                retryDspCommand(hostname,
                                command, 
                                expectedMsgs,
                                errorMsgs,
                                sendPrompts,
                                replies,
                                timeout);
                // The reload trap lists are built before the two-minute wait, so only the reload
                // command is sent after it.
                expectedMsgs        = expectdReloadSFCCardTraps(cardSlotNumber);
                errorMsgs           = errorReloadSFCCardTraps(cardSlotNumber);
                Thread.sleep(120000);   // 2 minutes to allow for shutdowns of SFCs
                command = "reload card "+cardSlotNumber+"\r";
                retryDspCommand(hostname,
                                                command, 
                                                expectedMsgs,
                                                errorMsgs,
                                                sendPrompts,
                                                replies,
                                                maxReloadTimeout);
                // The fixed waits add at least eight minutes for each SFC cycled in this pass.
                Thread.sleep(360000); // 6 minutes to allow for reloads of SFCs
            }
            return;
        } catch(Exception e){
            throw new InteractiveSessionException("Firmware update for SFCs failed",e);
        }
    }

    /**
     * Toggles the ignore status of every SFC so that the next pass updates the cards skipped
     * in the previous one.
     */
    private void enableNormalSFCs() throws InteractiveSessionException {

        String completeMessage = "";

        if (session_debug) System.out.println("DSP Manipulator.enableNormalSFCs(): ");

        try {
            // Flipping every flag turns the SFCs skipped in the first pass into the only ones
            // handled by the second.
            for (int i=0; i<switchFabricCards.size(); i++){
                DspHardwareComponent component = (DspHardwareComponent)switchFabricCards.get(i);
                
                if (component.getIgnoreStatus()) {
                    component.setIgnoreStatus(false);
                } else {
                    component.setIgnoreStatus(true);
                }
            }//end of for loop

            return;
        } catch(Exception e){
            // The loop only reads and sets flags; any unexpected runtime failure is wrapped so the
            // caller sees a session failure.
            throw new InteractiveSessionException(e);
        }
    }

    /*
     * Collects the DSP hardware components to update, setting the state of each switch fabric
     * card from the "show chassis" output, and returns them as an Enumeration.
     */
    private Enumeration constructNewHWComponents() throws InteractiveSessionException { 
        DspHardwareComponent newComponent = null;
        InfoPair pair                 = null;
        Vector components = new Vector(0);
        String  chassisStatus = "";
        String completeMessage = "";


        // With no components to update, no chassis query is made and an empty enumeration is
        // returned.
        Enumeration e = getHardwareComponentsToUpdate();
        if(e != null) {
            // Get hardware status from chassis
            chassisStatus = getChassisStatus();
            // A single "show chassis" output, fetched once above, is reused to set the state of
            // every SFC.
            while(e.hasMoreElements()) {
                HardwareComponent hardwareComponent = (HardwareComponent)e.nextElement();
                if(hardwareComponent instanceof DspHardwareComponent) {
		    DspHardwareComponent component = (DspHardwareComponent)hardwareComponent;
		    // This test needs the class to equal "Switch Fabric Card" exactly, unlike the
		    // substring tests in prepareChassisCards, so only SFCs get a refreshed state.
		    if((component).getDSPClass().equals("Switch Fabric Card")) {
		    // Update the DSP Status in the Dsp Hardware Component object
		        (component).setDSPState(updateNewSFCStatus(component, chassisStatus));
		    }
                    // Every DSP component is returned, whatever its class; prepareChassisCards
                    // decides which ones are kept.
                    components.addElement(component);
                }
            }
        }
        return components.elements();
    }

    // Update new Switch Fabric Card Status 
    private String updateNewSFCStatus(DspHardwareComponent _dspHardwareComponent, String chassisInfo) { 

        String dspClass     = null;
        String strippedDSP  = null;
        String slotInfo     = null;
        String line         = null;
        LineParser lp       = new LineParser();
        String partialMsg   = "";
        String locator      = "";
        String slot         = "";
        String description  = "";
        String state        = "";

        try {
            dspClass = _dspHardwareComponent.getDSPClass();
            // Components of other classes fall through and get an empty state.
            if(dspClass.indexOf("Switch Fabric Card") != -1) {
                locator = new String();
                // The slot is what follows "Front" or "Rear". With neither prefix it stays empty
                // and the search key becomes " Switch Fabric Card".
                if(_dspHardwareComponent.getLocator().startsWith("Front")) {
                    locator = _dspHardwareComponent.getLocator().substring(5);
                } else if(_dspHardwareComponent.getLocator().startsWith("Rear")) {
                    locator = _dspHardwareComponent.getLocator().substring(4);
                }
                slot = locator.trim();
                // The search key, for example "3 Switch Fabric Card", finds that slot's row in the
                // chassis listing.
                description = slot + " " + "Switch Fabric Card";
                // An empty result means no row matched; the state then stays empty and the card is
                // rejected when classified.
                if(!(line = getLine(description,chassisInfo)).equals("")) {
                    // Take the text after "Card"
                    try {
                        // Parsing works on the text after "Card" so that the slot and class words
                        // do not count as tokens.
                        line = lp.getTokenBetween(line,"Card",""); 

                        // skip the first token
                        partialMsg = line;
                        // The token at position 1 is located, and only the text after it is kept
                        // as the state.
                        String nextToken = lp.getTokenNumberFromLeft(partialMsg,1);
                        line = partialMsg;
                        partialMsg = lp.getTokenBetween(line,nextToken,"");
                        partialMsg = partialMsg.trim();

                        // current state
                        line = partialMsg;
                        // The trimmed remainder is compared by exact match with "Normal" and
                        // "Standing By" in createSwitchFabricCards.
                        state = line.trim();
                    } catch(StringIndexOutOfBoundsException sioobe) {
                        // A row too short to split is logged and leaves the state empty instead of
                        // failing the run.
                        log.println(this,1,sioobe.getMessage());
                        log.printStackTrace(this, 7, sioobe);
                    }
                } else {
                    log.println(this,2,"Cannot determine the state of the Switch Fabric Card.");
                }
            }
        } catch(Exception e){
            // Any other error is logged too, and the empty state is returned.
            log.printStackTrace(this,2,e);
        }
        return state;
    }

    /**
     * Telnets into the Dsp and configures it to send upgrade, MIC failover and hot swap traps
     * to the primary host on the given port, with verbose trap data.
     * @param snmpPort snmp port the traps are sent to.
     */
    private void configureSnmpServer(int snmpPort) throws InteractiveSessionException {
        String completeMessage = "";

        try {
            // Commands are sent to the DSP's own address, while the traps are pointed at the
            // primary host's address read below.
            String address = manipulator.getHost().getAddress();

            String primaryAddr = manipulator.getHost().getPrimaryHost().getAddress();
            username = properties.getProperty("patchpro.userid","root");
            password = getPassword(address);    
            telnetSession = getInstanceOfTelnetSession(address, username, password);

            if (telnetSession == null) {
                completeMessage = "Unable to establish a telnet session with host "+address;
                throw new InteractiveSessionException(completeMessage);
            }

            // Configuration mode must be entered first. Each later command must return the
            // "(config)#" prompt within 5 seconds, and the first one that does not stops the
            // sequence.
            String command = "configure\r";
            String expectedOutput = "(config)#";

            if(telnetSession.expectedResponse(command, expectedOutput, 5000)) {
                if (session_debug) System.out.println("DSP \"configure\" command completed successfully");
            } else {
                completeMessage = "DSP \"configure\" command completed unsuccessfully";
                if (session_debug) System.out.println(completeMessage);
                throw new Exception(completeMessage);
            }

            // Upgrade, MIC failover and hot-swap events are turned into traps, the kinds the
            // install steps wait on.
            String upgradeTraps = "logging action trap all UPGRADE\r";
            if(telnetSession.expectedResponse(upgradeTraps,expectedOutput,5000))  {
                if (session_debug) System.out.println("DSP \"logging action trap all UPGRADE\" " +
                                           "command completed successfully");
            } else {
                completeMessage = "DSP \"logging action trap all UPGRADE\" command completed unsuccessfully";
                if (session_debug) System.out.println(completeMessage);
                throw new Exception(completeMessage);
            }

            String micTraps = "logging action trap all MIC_Failover\r";
            if(telnetSession.expectedResponse(micTraps,expectedOutput,5000))  {
                if (session_debug) System.out.println("DSP \"logging action trap all MIC_Failover\"" +
                                                " command completed successfully");
            } else {
                completeMessage = "DSP \"logging action trap all MIC_Failover\" command completed unsuccessfully";
                if (session_debug) System.out.println(completeMessage);
                throw new Exception(completeMessage);
            }

            String hotSwapTraps = "logging action trap all HOT_SWAP\r";
            if(telnetSession.expectedResponse(hotSwapTraps,expectedOutput,5000))  {
                if (session_debug) System.out.println("DSP \"logging action trap all HOT_SWAP\" " +
                                           "command completed successfully");
            } else {
                completeMessage = "DSP \"logging action trap all HOT_SWAP\" command completed unsuccessfully";
                if (session_debug) System.out.println(completeMessage);
                throw new Exception(completeMessage);
            }

            // Registers the primary host as an SNMP v2c trap receiver with community "public" on
            // the given UDP port.
            String fullSnmpCommand = "snmp-server host " + primaryAddr +
                                     " version 2c public udp-port " + snmpPort;
            if(telnetSession.expectedResponse(fullSnmpCommand + "\r",expectedOutput,5000)) {
                if (session_debug) System.out.println("DSP \"" + fullSnmpCommand + "\"" + " command completed successfully");
            } else {
                completeMessage = "DSP \"" + fullSnmpCommand + "\"" + " command completed unsuccessfully";
                if (session_debug) System.out.println(completeMessage);
                throw new Exception(completeMessage);
            }

            // Verbose traps carry the event details that the trap handlers read.
            String v2cMessagesCmd = "Snmp-server trap verbose\r";
            if(telnetSession.expectedResponse(v2cMessagesCmd, expectedOutput, 5000)) {
                if (session_debug) System.out.println("DSP \"Snmp-server trap verbose\" " +
                                           "command completed successfully");
            } else {
                completeMessage = "DSP \"Snmp-server trap verbose\" command completed unsuccessfully";
                if (session_debug) System.out.println(completeMessage);
                throw new Exception(completeMessage);
            }
        } catch(Exception e) {
            // The step that failed is kept as the cause; the finally block below still disconnects
            // the session.
            throw new InteractiveSessionException("DSP SNMP server configuration failed.",e);
        } finally {
            if(telnetSession != null) {
                telnetSession.disconnect();
            }
        }
    }


    /**
     * Required implementation for an SnmpTrapListener.  This method is invoked where the trap PDU is Version 1.
     * @param trap Should never be null
     */
    public void processSnmpTrapV1(SnmpPduTrap trap) {
        // The callback runs on the dispatcher's thread and sees only the variable bindings, which
        // are handled one by one in order.
        SnmpVarBind [] varBindList = trap.varBindList;
        try {
            for (int i=0 ; i <varBindList.length; i++) {
                processSnmpTrap((ArrayList)util.svarToProperty(varBindList[i]));
            }
        } catch (Exception e) {
            // An exception in one binding skips the rest of that trap. It is only logged in debug
            // output and never reaches the dispatcher.
            debugging("processSnmpTrapV1: " + e.getMessage());
        }
    }

    /**
     * Required implementation for an SnmpTrapListener.  This method is invoked where the trap PDU is Version 2.
     * @param request Should never be null
     */
    public void processSnmpTrapV2(SnmpPduRequest request) {
        // Same handling as processSnmpTrapV1, applied to the bindings of a v2 notification.
        SnmpVarBind [] varBindList = request.varBindList;
        try {
            for (int i=0 ; i <varBindList.length; i++) {
                processSnmpTrap((ArrayList)util.svarToProperty(varBindList[i]));
            }
        } catch (Exception e) {
            debugging("processSnmpTrapV2: " + e.getMessage());
        }
    }

    // Gets the index of the srcs slot integer
    private static int getSRCIndex(DspHardwareComponent src) throws InteractiveSessionException {
        String locator = "", comp = "";
        comp = "x"+src.getLocator(); // non-numeric unless a known prefix is stripped below
        int srcIndex = 0;
        locator = src.getLocator();
        // Example: "Rear12" gives "12" and then 12. "Slot3" keeps the unparseable "xSlot3" and
        // throws.
        if(locator.startsWith("Front")) {
            comp = locator.substring(5);
        } else if(locator.startsWith("Rear")) {
            comp = locator.substring(4);
        }
        try {
            // Leading zeros are accepted, so "Front05" sorts as slot 5.
            srcIndex = Integer.parseInt(comp);
        } catch (NumberFormatException nfe){ 
            throw new InteractiveSessionException( "Unexpected card slot locator detected: \"" +
                                                    locator + "\"");
        }
        return srcIndex;
    }


    // Command utility to issue the start of upgrade
    private void upgradeStart() throws InteractiveSessionException {
        try {
            int timeout = 0;
            if (session_debug) System.out.println("DSP Manipulator.upgradeStart(): ");
            // Both upgrade bracket commands wait at most 60 seconds for their traps.
            timeout = 60000;
            String command              = "upgrade start\r";
            Vector expectedMsgs         = expectedUpgradeStartTraps();
            Vector errorMsgs            = errorUpgradeStartTraps();
            Vector sendPrompts          = new Vector();
            Vector replies              = new Vector();

            issueDspCommand(hostname,
                            command, 
                            expectedMsgs,
                            errorMsgs, 
                            sendPrompts,
                            replies,
                            timeout,
                            true);

        } catch(InteractiveSessionException e) {
            try {

                // Missing or failure traps are not fatal by themselves; the CLI settings decide
                // the outcome.
                debugging("SNMP traps for upgrade start command not received or failure traps got caught.\n"+
                          "Verify Auto-Failback/Auto-Save via CLI.");
 
                // Auto-Failback is checked first. The start succeeds only when both settings are
                // disabled; otherwise the exception names the first setting found enabled.
                if(autoFailbackDisabled())  {
                    if(autoSaveDisabled())  
                        return; 
                    else 
                        throw new InteractiveSessionException("upgrade start failed: Auto-Save is not " +
                                                              DISABLED.toUpperCase()+
                                                              ".");
                } else {
                    throw new InteractiveSessionException("upgrade start failed: Auto-Failback is not " +
                                                          DISABLED.toUpperCase()+".");
                }
            } catch(InteractiveSessionException innerI) {
                throw innerI;
            }
        }

    }

    // Command utility to issue the stop of upgrade
    private void upgradeStop() throws InteractiveSessionException {
        try {
            int timeout = 0;
            if (session_debug) System.out.println("DSP Manipulator.upgradeStop(): ");
            // Uses the same 60-second limit as "upgrade start".
            timeout = 60000;
            String command              = "upgrade stop\r";
            Vector expectedMsgs         = expectedUpgradeStopTraps();
            Vector errorMsgs            = errorUpgradeStopTraps();
            Vector sendPrompts          = new Vector();
            Vector replies              = new Vector();
            issueDspCommand(hostname,
                            command, 
                            expectedMsgs,
                            errorMsgs, 
                            sendPrompts,
                            replies,
                            timeout,
                            true);
        } catch(InteractiveSessionException e) {
 
            try {

                debugging("SNMP traps for upgrade stop command not received or failure traps got caught.\n"+
                          "Verify Auto-Failback/Auto-Save via CLI.");

                // The reverse of the start check: the stop is accepted without traps only when
                // both settings are enabled again, and Auto-Failback is checked first.
                if(autoFailbackDisabled())  {
                    throw new InteractiveSessionException("upgrade stop failed: Auto-Failback is not " +
                                                          "ENABLED" +
                                                          ".");
                } else {
                    // autoSaveDisabled may itself send "no auto-save" and then "auto-save" while
                    // checking, so the setting can change briefly here.
                    if(autoSaveDisabled())  { 
                        throw new InteractiveSessionException("upgrade stop failed: Auto-Save is not " +
                                                              "ENABLED" +
                                                              "."); 
                    } else 
                        return;
                }
            } catch(InteractiveSessionException innerI) {
                throw innerI;
            }
       }
    }

    // Checks via the CLI whether Auto-Failback is disabled.
    private boolean  autoFailbackDisabled() throws InteractiveSessionException  {

        boolean isAutoFailbackDisabled  = false;

        String command      = SHOW_AUTO_FAILBACK;

        // The query runs in configuration mode through executeInConfig, with 30 seconds to answer.
        String results  = executeInConfig(command,30000);
        results = results.trim();
        entry("autoFailbackDisabled");
        debugging(results);

        // Only the first line containing "Auto-Failback" is examined.
        String line = getLine(PREFIX_AUTO_FAILBACK,results);

        // If no such line is found, the result stays false and the setting counts as enabled.
        if(line != null && line.toLowerCase().indexOf(DISABLED) != -1) isAutoFailbackDisabled = true;      

        debugging(isAutoFailbackDisabled ? "Verified: Auto-Failback DISABLED" : "Verified: Auto-Failback ENABLED");
        return isAutoFailbackDisabled;

    }


    // Checks via the CLI whether Auto-Save is disabled.
    public boolean autoSaveDisabled() throws InteractiveSessionException {

        boolean isAutoSaveDisabled      = false;

        String command = SHOW_AUTO_SAVE;
        String results  = executeInConfig(command,30000);
        results = results.trim();
        entry("autoSaveDisabled");
        debugging(results);

        String line = null;

        // When "show auto-save" is answered without an "Error:" line, the setting is read directly
        // from its output.
        if( getLine("Error:", results) == null ) {

            line = getLine(PREFIX_AUTO_SAVE,results);

            if(line != null && line.toLowerCase().indexOf(DISABLED) != -1) isAutoSaveDisabled = true;
        } else {
            // "show auto-save" failed; check with "no auto-save" instead
            String command2 = NO_AUTO_SAVE;
            // The fallback probes by disabling. A reply containing "already" means auto-save was
            // off before; any other reply means this call has just turned it off.
            String results2  = executeInConfig(command2,30000);
            results2 = results2.trim();
            debugging(results2);

            // The reply line is matched under both spellings, "AutoSave" and "Auto-Save".
            line = getLine("AutoSave",results2);
            if(line == null) line = getLine("Auto-Save",results2);

            if(line != null && line.toLowerCase().indexOf("already") != -1) {
                isAutoSaveDisabled = true;
            } else {
                debugging("Verified via " + NO_AUTO_SAVE + ": Auto-Save ENABLED");
                debugging("ENABLE back Auto-Save since Auto-Save was disabled during status verification.");
                // Re-enabling restores the setting the probe changed, so checking the state leaves
                // auto-save as it was. The reply is only logged.
                String command3 = AUTO_SAVE;
                String results3  = executeInConfig(command3,30000);
                debugging(results3);
                isAutoSaveDisabled = false;
            }
        }

        debugging(isAutoSaveDisabled ? "Verified: Auto-Save DISABLED" : "Verified: Auto-Save ENABLED");

        return isAutoSaveDisabled;

    }

    // Disables Auto-Save on the DSP.
    public void disableAutoSave() throws InteractiveSessionException  {

        String command      = NO_AUTO_SAVE;

        // The reply is trimmed before the lines are searched.
        String results  = executeInConfig(command,30000);
        results = results.trim();

        debugging("DSPOSImageInstaller.disableAutoSave()");
        debugging(results);

        // Both spellings are accepted because the DSP's reply may use either.
        String line = getLine("AutoSave",results);

        if(line == null) line = getLine("Auto-Save",results);

        // A missing line, or one without "disabled", throws and halts the firmware update after
        // the MIC reboot.
        if(line != null && line.toLowerCase().indexOf(DISABLED) != -1) {

            debugging("Auto-Save has been "+ DISABLED.toUpperCase()+".");

        }  else {

            throw new InteractiveSessionException("no auto-save failed: Auto-Save has not been "  +
                                                   DISABLED.toUpperCase()+
                                                   ".");
        }

    }

    // Issue a show chassis command, trying up to three times with a growing timeout
    private String getChassisStatus()  throws InteractiveSessionException {

        String completeMessage = "";
        String command = "show chassis";
        String chassisOutput = null;
        boolean returnStatusValue = false;
        int attempt = 0;

        entry("getChassisStatus");
        debugging("\n\"show chassis\" command  issued \n");

        // Each failure adds 10 seconds. Example: the attempts wait 50, 60 and 70 seconds, and the
        // third failure is rethrown to the caller.
        int timeout = 50000;
        while(true) {

            try {
                chassisOutput = execute(command,timeout);
                // Reached only when execute returned, so the loop below ends after the first
                // success.
                returnStatusValue = true;
            } catch(InteractiveSessionException e)  {
                printStackTrace(this,4,e);
                timeout += 10000;
                attempt += 1;
                // Only the third failure propagates; the first two are logged and retried.
                if(attempt == 3) throw e;
            }
            if(returnStatusValue || attempt == 3) break;
        }
        exit("getChassisStatus");
        return chassisOutput;

    }

    /*
     * Determines whether the "get_startup" script is still running on the Service Processor;
     * the firmware update of the DSP only proceeds once it has finished.
     */
    private void get_startup_status() throws InteractiveSessionException { 
    	String cmd = "ps -ef"; 
    	StringBuffer sb = null; 
    	String search_token = "get_startup";
	int check_times = 10;
    	// 15 × 10000 ms is 150,000 ms, so with ten checks the wait can reach 1,500 seconds plus
    	// the time for ps itself.
    	int waiting_time = 15 * 10000;
    	Process pr = null;
	boolean isScriptRunning = true;
    	try { 
   	    // check up to 10 times, 150 seconds apart
   	    for (int i =0; i < check_times; i++) { 
   	        // A fresh buffer for each check keeps output from the previous listing out of the
   	        // search.
   	        sb = new StringBuffer(""); pr = null; 
   	        // issue the command to list the processes
   	        pr = Runtime.getRuntime().exec(cmd); 
   	        
   	        // The command runs on the local machine through Runtime.exec, not over the DSP
   	        // session.
   	        InputStream in = pr.getInputStream(); 
   	        // The reader thread drains the output while waitFor blocks, so a long listing cannot
   	        // fill the pipe and stall the process.
   	        StreamReader sr = new StreamReader(in, sb); 
   	        sr.start(); pr.waitFor(); 
	        // Bounded at 5 seconds so that a stuck reader cannot hold the check forever.
	        sr.join(5000);
	        
	        // Any occurrence of "get_startup" anywhere in the listing counts as the process still
	        // running.
	        if (sb.toString().indexOf(search_token) == -1) {
			isScriptRunning = false; break; // script is no longer running
		}
		sb = null; 
		// The sleep follows every check that still found the process, including the tenth.
		Thread.sleep(waiting_time); // wait before checking again
	    }
	    
        } catch (Exception e) {
            throw new InteractiveSessionException(
                "Unexpected exception while determining whether the \"get_startup script\" is still " +
                "running on the Service Processor.",e);
	} 
	// True only when all ten checks found the process.
	if (isScriptRunning) {
	    String completeMessage = "Unable to proceed with upgrading the DSP since the \"get_startup script\" " + 
				     "is still running on the Service Processor."; 
	    throw new InteractiveSessionException(completeMessage);
        } 
    }

    /**
     * Registers this installer as listener for SNMP traps on the SNMP trap port.
     * @return error boolean completion whether successful or not
     */
    private boolean setGlobalSnmpTrapListener() {
        // The flag stays true on success and becomes false when registration fails, despite its
        // name.
        boolean error = true;
        try  {
            // Registers this listener with a shared dispatcher pool for the configured trap port;
            // a socket failure there is the only failure handled below.
            SnmpEventReportDispatcherPool.addTrapListener(getSnmpTrapPort(),this);
        } catch(SocketException se) {

            error = false;

            String errorText = "Failed to establish SNMP event report dispatcher.";
            critical(this,errorText);
            printStackTrace(this,2,se);
            String msg = "\n" + errorText;
            message(msg);
            issueFail(new PatchInstallFailedException(errorText));
            // Adding 5.0 fills the whole progress range, since install returns before any other
            // increment.
            incrementProgress(5.0);
        }
        return error;
    }

    /**
     * Extracts the DSP firmware patch, reporting a failure if it cannot be extracted.
     * @return error boolean completion whether successful or not
     */

    private boolean extractDSPPatch() {
        String errorText = null;
        boolean error = true;
        try {
            System.gc(); 
            // Sets the inherited patch directory used by the later image steps; any exception is
            // turned into a reported failure below.
            patchDirectoryFile = extractPatch();
        } catch  (Exception e) {
            error = false;

            errorText = "Failed to extract DSP firmware patch.";
            critical(this,errorText);
            printStackTrace(this,2,e);
            issueFail(new PatchInstallFailedException(57));
            // Together with the 1.0 already added after registration this fills the 5-unit range.
            incrementProgress(4.0);
        }
        return error;
    }

    // For debugging purposes at a high level flow of expected results independent of DSP.
    private void stubInstallation()  { 
        message("\nStubbing firmware update for DSP " + getDSPIPAddr() );
        
        try {
            // Resolves the patch ID the same way as a real run, so stub runs exercise the same
            // property and version lookup.
            PatchID stubPatchID = this.getPatchIDByFWVersion(getPatchProProperties().getProperty("patchpro.DSP.package", "SUNWdspf1"), getFirmwareVersion());
            reportHardwares();
            // Collecting the components still runs "show chassis" against the DSP to set SFC
            // states for the audit record.
            setAuditRecordData(stubPatchID,constructNewHWComponents());

        }catch(InteractiveSessionException ise) {
            // A failure is only printed; the stub run is not marked as failed.
            ise.printStackTrace();
        }
        // Adds 2.0, matching the two increments of a real run, so progress still reaches 5.
        incrementProgress(2.0);
    }

    /**
     * Prints each component with its ignore flag, which shows the SFC pass order; a null list
     * prints only the header.
     */
    private void reportDSPComponent(List components)  {
        DspHardwareComponent hc = null;
        System.out.println("DSP hardware components: ");
        for(int i=0; components != null && i < components.size(); i++) {
	    hc = (DspHardwareComponent)components.get(i);
            System.out.println("comp["+i+"]: "+hc.toString()+" *ignoreStatus: "+hc.getIgnoreStatus());
        }
    }

    /**
     * This class is a thread that reads the output from the system call. This thread is necessary
     * to avoid deadlock. When commands are run that produce lots of output, this output needs
     * to be read in or deadlock may occur.
     */
    static class StreamReader extends Thread {
        BufferedReader reader;
        StringBuffer output;
        public StreamReader(InputStream is, StringBuffer b) {
            reader = new BufferedReader(new InputStreamReader(is));
            output = b;
        }
        public void run() {
            try {
                String line;
                // Lines are appended with no separator, so the buffer holds one concatenated
                // string; the substring search in get_startup_status still works on it.
                while ((line = reader.readLine()) != null)
                    output.append(line);
            } catch ( Throwable e) {
		// Read errors end the thread after printing the message. Whatever was read before the
		// error stays in the buffer.
		System.out.println(e.getMessage());
            }
        }
    }


}
