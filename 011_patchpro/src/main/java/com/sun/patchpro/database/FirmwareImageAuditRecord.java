/*
 * Audit record for a firmware patch install, holding the hardware components the patch touched and
 * the patch ID it replaced. A record is built either from a host and a patch, or by parsing one
 * '|'-separated audit line. In that line the seventh field is the old patch ID and the eighth
 * holds the ';'-separated components, each with five ','-separated fields. recordInstall writes
 * the same layout back as one appended line, so the string constructor can parse a written record,
 * with empty values stored as the literal "null" and restored to empty on reading. A subclass can
 * ask the parser to skip the components and read them in its own wider format.
 */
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
 * A class that represents an audit record for a firmware installation.
 * 
 */
public class FirmwareImageAuditRecord extends AuditRecord {
	static final long serialVersionUID = 123;
    
	/**
	 * This is null when no prior patch is known or when the parsed ID is malformed, and
	 * recordInstall writes it as "unknown" in that case.
	 */
	protected PatchID oldPatchID;
	/**
	 * It may be null when the record is built from a host; recordInstall then writes an empty
	 * components field. After parsing with components enabled it is non-null but may have zero
	 * length.
	 */
	protected HardwareComponent[] hardwareComponents;
	boolean debug = false;
	
	/**
     * Constructs a new firmware installation audit record.
     * @param host the host that the patch was installed on.
     * @param patch the patch installed.
     * 
     */
    public FirmwareImageAuditRecord(Host host, Patch patch, HardwareComponent[] hardwareComponents, PatchID oldPatchID) {
        super(host, patch);
        this.oldPatchID = oldPatchID;
        // The array is stored as passed, so later changes the caller makes to it show in this
        // record.
        this.hardwareComponents = hardwareComponents;
        try {
        	debug = PatchProProperties.getInstance().getProperty("patchpro.debug").equals("true");
        } catch (Exception e) {}
    }
    
    public FirmwareImageAuditRecord(String s) throws AuditRecordParsingException {
    	// Parses components in the five-field format.
    	this(s, true);
    	
    }
    
    public FirmwareImageAuditRecord(String s, boolean parseHardwareComponents) throws AuditRecordParsingException {
        // super(s) reads the shared host and patch fields; this constructor reads only the old
        // patch ID and the components.
        super(s);
        try {
			debug = PatchProProperties.getInstance().getProperty("patchpro.debug").equals("true");
		} catch (Exception e) {}
        // The six skipped tokens are the record type, address, host details, patch ID, patch types
        // and patch type.
        StringTokenizer stk = new StringTokenizer(s, "|");
        stk.nextToken();
        stk.nextToken();
        stk.nextToken();
        stk.nextToken();
        stk.nextToken();
        stk.nextToken();
        String p = stk.nextToken();  // oldPatchID
        // A line with no eighth token gives empty components. Example: in "firmware|h|t,a,o,r|P1|T
        // |type|old||done" the empty field is skipped, so componentsStr becomes "done" and is then
        // cleared because it has no ','.
        String componentsStr = stk.hasMoreTokens() ? stk.nextToken() : "";
        // An empty components field is dropped by the tokenizer, so a following state field
        // may take its place; every written component holds ',' separators.
        if (componentsStr.indexOf(',') < 0)
            componentsStr = "";
        String componentStr = null;

        String vendor;
        String product;
        String revision;
        String serialNumber;
        String locator;
        StringTokenizer componentsStk = null;
        StringTokenizer componentStk = null;
        Vector components = new Vector(0);
        
        
        try {
        	// A malformed ID sets oldPatchID to null instead of failing the parse.
        	this.oldPatchID = new PatchID(p);
        } catch (MalformedPatchException e) {
            // Is this right?  Setting oldPatchID to null if there is an
            // exception.
        	this.oldPatchID = null;
        }
        
        // When false, hardwareComponents keeps its field default so that a subclass can fill it.
        if (parseHardwareComponents) {
            componentsStk = null;
            components = new Vector(0);

            if (componentsStr.compareTo("") != 0) {
                componentsStk = new StringTokenizer(componentsStr, ";");

                while (componentsStk.hasMoreTokens()) 
                {
                    // Components are separated by ';', and each one holds
                    // vendor,product,revision,serial,locator; fewer than five fields make the
                    // record unparsable.
                    componentStr = componentsStk.nextToken();
                    componentStk = new StringTokenizer(componentStr, ",");
                    // Fields beyond five are ignored, so a seven-field DSP component would parse
                    // here with its class and state dropped.
                    if (componentStk.countTokens() < 5)
                        throw new AuditRecordParsingException("This audit record is not parsable: " + s,
                                AuditRecordParsingException.NOT_ENOUGH_TOKENS);
                    vendor = componentStk.nextToken();
                    if (vendor.compareTo("null") == 0)
                        vendor = "";
                    product = componentStk.nextToken();
                    if (product.compareTo("null") == 0)
                        product = "";
                    revision = componentStk.nextToken();
                    if (revision.compareTo("null") == 0)
                        revision = "";
                    serialNumber = componentStk.nextToken();
                    if (serialNumber.compareTo("null") == 0)
                        serialNumber = "";
                    locator = componentStk.nextToken();
                    if (locator.compareTo("null") == 0)
                        locator = "";

                    // This check reads the property again for each component, with a default of
                    // "false", instead of using the debug field.
                    if (PatchProProperties.getInstance().getProperty("patchpro.debug", "false").compareTo("true") == 0) {
                        System.out.println("FWIAR - " + vendor + " " + product
                                + " " + revision + " " + serialNumber + " " + locator);
                    }
                    
                    components.addElement(new HardwareComponent(vendor,
                            product, revision, serialNumber, locator));
                }
            }
            // Copies the Vector into a typed array; an empty components field yields length zero.
            Object[] objs = components.toArray();
            hardwareComponents = new HardwareComponent[objs.length];
            for (int i = 0; i < objs.length; i++) {
                hardwareComponents[i] = (HardwareComponent) objs[i];
            }
        }
    }
    
    public FirmwareImageAuditRecord(String address, String type,
            String architecture, String OSName, String OSRelease,
            Patch patch, HardwareComponent[] hardwareComponents, PatchID oldPatchID) {
        super(address, type, architecture, OSName, OSRelease, patch);
        this.oldPatchID = oldPatchID;
        this.hardwareComponents = hardwareComponents;
        try {
			debug = PatchProProperties.getInstance().getProperty("patchpro.debug").equals("true");
		} catch (Exception e) {}
	}
    
    public HardwareComponent[] getHardwareComponents() {
        return hardwareComponents;
    }
    
    public PatchID getOldPatchID() {
        return oldPatchID;
    }
    
    /**
     * Writes firmware|address|type,arch,OS,release|patchID|types|patchType|oldPatchID|components,
     * followed by "|" and newState when newState is non-null.
     */
    public void recordInstall(File file, String newState) {
		Vector types = patch.getPatchInfo().getProperties().getAllTypes();
		String typeString = ""; //$NON-NLS-1$
		for (int i=0; i<types.size(); i++) {
			// Each type is followed by a space, so types A and B give "A B ".
			typeString += (String)types.elementAt(i) + " "; //$NON-NLS-1$
		}
		String patchSubType = "";
		String patchType = patch.getPatchInfo().getType();
		String state = "";
		if (newState != null) {
			state = "|" + newState; //$NON-NLS-1$
		}
		try {
			// Opened in append mode, so earlier records in the file are kept.
			FileWriter writer = new FileWriter(file.getPath(), true);
			
			String componentsString = "";
			
			// Example: vendor "", product "X", revision "2", serial "", locator "L" becomes
			// "null,X,2,null,L;". Each component ends with ';', and a null array leaves the field
			// empty.
			for (int i=0; hardwareComponents != null && i < hardwareComponents.length; i++) {
				String vendor = hardwareComponents[i].getVendor();
				// "null" keeps the field non-empty, so the parser's StringTokenizer keeps it in
				// position and turns it back into "".
				if (vendor.compareTo("") == 0) vendor = "null";
				String product = hardwareComponents[i].getProduct();
				if (product.compareTo("") == 0) product = "null";
				String revision = hardwareComponents[i].getRevision();
				if (revision.compareTo("") == 0) revision = "null";
				String serialNumber = hardwareComponents[i].getSerialNo();
				if (serialNumber.compareTo("") == 0) serialNumber = "null";
				String locator = hardwareComponents[i].getLocator();
				if (locator.compareTo("") == 0) locator = "null";
		        componentsString += vendor + "," + product + "," + revision + "," + serialNumber + "," + locator + ";"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			}
		
			String architecture = getTargetHostArchitecture();
			// Only the architecture is mapped from empty to "null"; the other host fields are
			// written as returned.
			if (architecture.compareTo("") == 0) architecture = "null";
		
			debug("Audit trailing HW components: " + componentsString);
			String oldPatchId = null;
			if (oldPatchID == null) {
				// "unknown" marks a missing old patch ID in the written line.
				oldPatchId = "unknown";
			} else {
				oldPatchId = oldPatchID.getPatchID();
			}
			// Can we trust that this 'write' call is atomic?  Or should
			// we place a lockfile around it?
			writer.write("firmware" + //$NON-NLS-1$
					"|" + getTargetHostAddress() + //$NON-NLS-1$
					"|" + getTargetHostType() + //$NON-NLS-1$
					"," + architecture + //$NON-NLS-1$
					"," + getTargetHostOS() + //$NON-NLS-1$
					"," + getTargetHostOSRelease() + //$NON-NLS-1$
					"|" + patch.getPatchID().getPatchID() + //$NON-NLS-1$
					"|" + typeString + //$NON-NLS-1$
					"|" + patchType + //$NON-NLS-1$
					"|" + oldPatchId + // oldPatchID //$NON-NLS-1$
					"|" + componentsString + state); //$NON-NLS-1$
			
			// The newline ends the record, so each install takes one line of the file.
			writer.write("\n"); //$NON-NLS-1$
			writer.flush();
			writer.close();
		} catch (IOException e) {
			// IO failures are only printed, and the caller gets no error.
			e.printStackTrace();
		}	
	}
    /**
     * Records a patch backout as an install record marked "done".
     * @param file the audit file to append to.
     */
    public void recordBackout(File file) {
    	// Passing "done" makes the line end in "|done".
    	recordInstall(file, "done");
    }
    
    /**
     * Prints to standard output only when debug is true.
     */
    private void debug(String s) {
    	if (debug)
    		System.out.println(s);
    }
}
