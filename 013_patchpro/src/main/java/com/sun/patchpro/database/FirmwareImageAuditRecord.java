package com.sun.patchpro.database;

import com.sun.patchpro.host.HardwareComponent;
import com.sun.patchpro.host.Host;
import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.patch.MalformedPatchException;
import com.sun.patchpro.patch.Patch;
import com.sun.patchpro.patch.PatchID;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The FirmwareImageAuditRecord encapsulates information about the installation/
 * backout of a firmware image patch.
 */
public class FirmwareImageAuditRecord extends AuditRecord {
    // for serializable class
    static final long serialVersionUID = 123l;

    // patch ID of the firmware prior to patching
    protected PatchID oldPatchID;
    protected HardwareComponent[] hardwareComponents;

    /**
     * @param host  target host that patch was run on
     * @param patch patch installed or backed out
     * @param hardwareComponents an array of HardwareComponent objects
     * @param oldPatchId the firmware version of the firmware prior to patching
     */
    public FirmwareImageAuditRecord(Host host, Patch  patch, HardwareComponent[] hardwareComponents, PatchID oldPatchId) {
        super(host,patch);
        oldPatchID = oldPatchId;
        this.hardwareComponents = hardwareComponents;
    }

    /**
     * The constructor for creating a FirmwareImageAuditRecord object from a string.
     * This constructor may generate a AuditRecordParsingException.
     */
    public FirmwareImageAuditRecord(String auditString)
        throws AuditRecordParsingException {
        
        this(auditString, true);
    }


    /**
     * For internal use only.
     * This constructor creates HardwareComponent objects based on the contents
     * of auditString if containsHCs is true.
     */
    public FirmwareImageAuditRecord(String auditString, boolean containsHCs)
        throws AuditRecordParsingException {

        super(auditString);


        String vendor;
        String product;
        String revision;
        String serialno;
        String locator;
            
        // parse the audit record to initialize fields
        StringTokenizer tok = new StringTokenizer(auditString, "|");

        // The parse skips address, host description, patch ID, types and patch type, in the same
        // order recordInstall writes them.
        tok.nextToken(); // token 0 is the type
        tok.nextToken(); // token 1 is the timestamp
        tok.nextToken();
        tok.nextToken();
        tok.nextToken();
        tok.nextToken();


        // Field 6 holds the pre-patch firmware ID and field 7 the component list. A line with
        // fewer than 7 '|' fields throws NoSuchElementException, which is not an
        // AuditRecordParsingException.
        String oldPatchIDString = tok.nextToken();
        // Field 7 may be empty, which StringTokenizer would skip, so it is taken from the rest
        // of the line up to the next '|'.
        String hardwareComponentsStr = tok.hasMoreTokens() ? tok.nextToken("").substring(1) : "";
        if (hardwareComponentsStr.indexOf('|') >= 0)
            hardwareComponentsStr = hardwareComponentsStr.substring(0, hardwareComponentsStr.indexOf('|'));



        // finish parsing oldPatchID string

        try {
            // An unparseable old ID, including the "unknown" written for a null ID, comes back as
            // null.
            this.oldPatchID = new PatchID(oldPatchIDString);
        } catch (MalformedPatchException e) {
            this.oldPatchID = null;
        }
        
        // if needed finish parsing hardwareComponents string
        if (containsHCs) {
            StringTokenizer tok2 = null;
            Vector HCs = new Vector(0);
            // StringTokenizer never returns empty tokens, so an empty list and the empty field of
            // a record with no components both give a zero-length array.
            if (hardwareComponentsStr.compareTo("") == 0)
                tok2 = null;
            else 
                tok2 = new StringTokenizer(hardwareComponentsStr, ";");
        
            
            String hardwareComponent = null;
    
            while(tok2 != null && tok2.hasMoreTokens()) {
                hardwareComponent = tok2.nextToken();
                StringTokenizer tok3 = new StringTokenizer(hardwareComponent, ",");
                // Each component needs exactly five ',' fields. The literal "null" stands for an
                // empty value because StringTokenizer would otherwise drop an empty field and
                // shift the rest.
                vendor = tok3.nextToken();
                if (vendor.compareTo("null") == 0)
                    vendor = "";
                product = tok3.nextToken();
                if (product.compareTo("null") == 0)
                    product = "";
                revision = tok3.nextToken();
                if (revision.compareTo("null") == 0)
                    revision = "";
                serialno = tok3.nextToken();
                if (serialno.compareTo("null") == 0)
                    serialno = "";                
                locator = tok3.nextToken();
                if (locator.compareTo("null") == 0)
                    locator = "";
                
                if (PatchProProperties.getInstance()
                    .getProperty("patchpro.debug", "false").compareTo("true") == 0) {
                    System.out.println("FWIAR - " + vendor + " " + product + " " +
                                       revision + " " + serialno + " " +
                                       locator);
                }

                HCs.addElement(new HardwareComponent(vendor, product, 
                                                        revision, serialno,
                                                        locator));
            }
        
            // With containsHCs false, hardwareComponents is left null.
            Object[] objects = HCs.toArray();
            this.hardwareComponents = new HardwareComponent[objects.length];
            for(int i = 0; i < objects.length; i++) {
                this.hardwareComponents[i] = (HardwareComponent)objects[i];
            }
        }

    }
                                      
    public FirmwareImageAuditRecord(String targetHostAddress, 
                                    String targetHostType, String targetHostArch, 
                                    String targetHostOS, String targetHostOSRelease, 
                                    Patch patch, HardwareComponent[] hardwareComponents,
                                    PatchID oldPatchID) {
        super(targetHostAddress, targetHostType, targetHostArch, 
              targetHostOS, targetHostOSRelease, patch);
        this.oldPatchID = oldPatchID;
        this.hardwareComponents = hardwareComponents;
    }

    /**
     * @return the HardwareComponent objects associated with the FirmwareImageAuditRecord.
     */
    public HardwareComponent[] getHardwareComponents() {
        return hardwareComponents;
    }


    /**
     * @return the patch ID representing the firmware image before installation
     */
    public PatchID getOldPatchID() {
        return oldPatchID;
    }


    /**
     * Called when writing a new record for a patch that was installed.
     *
     * @param auditFile The file in which to record this entry
     * @param patchStatus Part of a kludged interface.  <code>patchStatus</code> contains
     * the return status of the HWP operation. If <code>patchStatus</code> is null, no success/failure
     * flag will be written to the PPT line in the audit log.
     */
    public void recordInstall(File auditFile, String patchStatus) {
        // get classes vector
        Vector v = patch.getPatchInfo().getProperties().getAllTypes();
        String types = "";
        String cachedPath = "";
        for (int i = 0; i < v.size(); i++) {
            types = types + (String)v.elementAt(i) + " ";
        }
        String patchType = patch.getPatchInfo().getType();
        String patchStatusStr = "";

        // patchStatus is null if the HWP operation has not executed yet.
        if (patchStatus != null) {
            patchStatusStr = "|" + patchStatus;
        }
        
        FileWriter fw = null;
        try {
            fw = new FileWriter(auditFile.getPath(), true); // Append to file.
            String vendor;
            String product;
            String revision;
            String serialno;
            String locator;
            String hardwareComponentStr = "";
            // Every component entry ends with ';', for example "v,p,r,s,l;". hardwareComponents
            // must not be null, and no getter may return null, or this loop throws
            // NullPointerException.
            for (int i = 0; i < hardwareComponents.length; i++) {
                vendor = hardwareComponents[i].getVendor();
                // Empty values are written as "null" so the parser still sees five fields. A value
                // that is itself "null", or that contains '|', ';' or ',', will not read back as
                // written.
                if (vendor.compareTo("") == 0)
                    vendor = "null";
                product = hardwareComponents[i].getProduct();
                if (product.compareTo("") == 0)
                    product = "null";
                revision = hardwareComponents[i].getRevision();
                if (revision.compareTo("") == 0)
                    revision = "null";
                serialno = hardwareComponents[i].getSerialNo();
                if (serialno.compareTo("") == 0)
                    serialno = "null";
                locator = hardwareComponents[i].getLocator();
                if (locator.compareTo("") == 0)
                    locator = "null";
                hardwareComponentStr += vendor + "," + product + "," + 
                    revision + "," + serialno + "," + locator + ";";
            }

            String arch = getTargetHostArchitecture();
            if (arch.compareTo("") == 0)
                arch = "null";

            System.out.println("hardwareComponentStr: " + hardwareComponentStr);

            String oldPatchIDStr = null;

            // "unknown" is written for a missing old ID and fails PatchID parsing, so it reads
            // back as null.
            if (this.oldPatchID == null)
                oldPatchIDStr = "unknown";
            else
                oldPatchIDStr = this.oldPatchID.getPatchID();

            // The field order here must match the token order in the parsing constructor. The
            // status is appended as an extra '|' field only when it is non-null.
            fw.write("firmware|" + getTargetHostAddress() + 
                     "|" + getTargetHostType() + "," + arch + 
                     "," + getTargetHostOS() + "," + getTargetHostOSRelease() +
                     "|" + patch.getPatchID().getPatchID() +
                     "|" + types + "|" + patchType  + "|" + oldPatchIDStr + 
                     "|" + hardwareComponentStr + patchStatusStr);
            fw.write("\n");
            fw.flush();
            // If write throws, close is skipped and the writer stays open. The error is only
            // printed, never rethrown.
            fw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
        
    /**
     * Called when writing a new record for patch that was backed out.
     *
     * @param auditFile The file in which to record this entry.
     */
    public void recordBackout(File auditFile) {
        // just call the install method.
        recordInstall(auditFile, "done");
    }
    
}
