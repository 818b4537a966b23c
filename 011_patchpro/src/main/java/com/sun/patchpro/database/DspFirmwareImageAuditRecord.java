/*
 * Audit record for a firmware install that may include DSP components, each stored with two extra
 * fields, a device class and a state. It builds on the firmware record. The parsing constructor
 * lets the base read the shared '|' fields and the old patch ID but not the components. It then
 * reads the components field itself as seven-field entries and fills hardwareComponents with
 * DspHardwareComponent objects. recordInstall appends one line in the same layout: seven fields
 * per component and type "dsp" when any component is a DspHardwareComponent, otherwise five fields
 * under "firmware", with empty values written as the literal "null".
 */
package com.sun.patchpro.database;

import com.sun.patchpro.host.DspHardwareComponent;
import com.sun.patchpro.host.HardwareComponent;
import com.sun.patchpro.host.Host;
import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.patch.Patch;
import com.sun.patchpro.patch.PatchID;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

public class DspFirmwareImageAuditRecord extends FirmwareImageAuditRecord {
	static final long serialVersionUID = 123;
	/**
	 * This class keeps its own debug flag, separate from the one in FirmwareImageAuditRecord, and
	 * sets it from the patchpro.debug property in each constructor.
	 */
	boolean debug = false;

	public DspFirmwareImageAuditRecord(Host host, Patch patch,
			HardwareComponent[] hardwareComponents, PatchID oldPatchID) {
		super(host, patch, hardwareComponents, oldPatchID);
			// Any exception while reading patchpro.debug leaves debug false instead of failing
			// construction.
			try {
				debug = PatchProProperties.getInstance().getProperty("patchpro.debug").equals("true");
			} catch (Exception e) {}
	}
	
	public DspFirmwareImageAuditRecord(String record) throws AuditRecordParsingException {
		// Passing false stops the base from reading components as five-field entries, which would
		// lose the class and state that this constructor parses below.
		super(record, false);
		try {
			debug = PatchProProperties.getInstance().getProperty("patchpro.debug").equals("true");
		} catch (Exception e) {}
		// Components are separated by ';', and the fields of each component by ','
		// (vendor,product,revision,serial,locator,class,state).

		// Skips the six leading '|' fields and the oldPatchID; split keeps empty fields in place.
		String[] fields = record.split("\\|", -1);
		// Throws ArrayIndexOutOfBoundsException when the record has no components field.
		String componentsStr = fields[7];
		StringTokenizer componentsStk = null;
		Vector components = new Vector(0);
		
		// An empty components field, as in "...|old||done", skips the loop and yields a
		// zero-length array rather than null.
		if (componentsStr.compareTo("") != 0) {
			debug("DspFirmwareImageAuditRecord - componentsStr:  " + componentsStr);
			// Example: "a,b,1,s1,L1,c,ok;null,b,2,null,L2,c,null;" gives two tokens; the trailing
			// ';' adds no empty token because StringTokenizer skips empty tokens.
			StringTokenizer tokensThisPhysicalDevice  = new StringTokenizer(componentsStr, ";");
			while (tokensThisPhysicalDevice.hasMoreTokens()) {
				String thisPhysicalDeviceString = tokensThisPhysicalDevice.nextToken();
				
				
				debug("DspFirmwareImageAuditRecord - componentStr: " + thisPhysicalDeviceString);
				// A token with more than seven fields is accepted, and only its first seven are
				// read.
				StringTokenizer tokensThisHWComponent = new StringTokenizer(thisPhysicalDeviceString, ",");
				// Each component needs all seven fields; a shorter one makes the record
				// unparsable. The literal "null" stands for an empty string, mirroring
				// recordInstall.
				if (tokensThisHWComponent.countTokens() < 7)
					throw new AuditRecordParsingException("This audit record is not parsable: " + record,
							AuditRecordParsingException.NOT_ENOUGH_TOKENS);
				String vendor = tokensThisHWComponent.nextToken();
				if (vendor.compareTo("null") == 0)
					vendor = "";
				String product = tokensThisHWComponent.nextToken();
				if (product.compareTo("null") == 0)
					product = "";
				String revision = tokensThisHWComponent.nextToken();
				if (revision.compareTo("null") == 0)
					revision = "";
				String serialNumber = tokensThisHWComponent.nextToken();
				if (serialNumber.compareTo("null") == 0)
					serialNumber = "";
				String locator = tokensThisHWComponent.nextToken();
				if (locator.compareTo("null") == 0)
					locator = "";
				String deviceClass = tokensThisHWComponent.nextToken();
				if (deviceClass.compareTo("null") == 0)
					deviceClass = "";
				
				String deviceState = tokensThisHWComponent.nextToken();
				if (deviceState.compareTo("null") == 0)
					deviceState = "";
				
				// opIdNum is used only in the debug line below.
				String opIdNum = oldPatchID == null ? "" : oldPatchID.getPatchID();
				debug("DSPFWIAR - " + vendor + " *** " + product + " *** " + revision + " *** " + serialNumber + " *** " + locator + " *** " + opIdNum + " *** " + deviceClass + " ***" + deviceState);
				// The constructor takes its arguments in a different order from the stored fields:
				// class comes second and locator last.
				components.addElement(new DspHardwareComponent(vendor, deviceClass, product, revision, serialNumber, deviceState, locator));
			}
		}
		
		// This replaces the null that the base constructor leaves in hardwareComponents when told
		// not to parse components.
		Object[] objs = components.toArray();
		hardwareComponents = new HardwareComponent[objs.length];
		for (int i=0; i<objs.length; i++) {
			hardwareComponents[i] = (DspHardwareComponent)objs[i];
		}
		
	}

	public DspFirmwareImageAuditRecord(String address, String type,
			String architecture, String OSName, String OSRelease,
			Patch patch, HardwareComponent[] hardwareComponents, PatchID oldPatchID) {
		super(address, type, architecture, OSName, OSRelease, patch, hardwareComponents, oldPatchID);
		try {
			debug = PatchProProperties.getInstance().getProperty("patchpro.debug").equals("true");
		} catch (Exception e) {}
	}
	
	/**
	 * Appends one audit line in the layout the string constructor reads; a non-null newState
	 * becomes a trailing '|' field after the components.
	 */
	public void recordInstall(File file, String newState) {
		// Each type is followed by a space, so types A and B give "A B ".
		Vector types = patch.getPatchInfo().getProperties().getAllTypes();
		String typeString = "";
		for (int i=0; i<types.size(); i++) {
			typeString += (String)types.elementAt(i) + " ";
		}
		String patchSubType = "";
		String patchType = patch.getPatchInfo().getType();
		String state = "";
		if (newState != null) {
			state = "|" + newState;
		}
		try {
			// Opened in append mode, so earlier records in the file are kept.
			FileWriter writer = new FileWriter(file.getPath(), true);
			boolean includesDspComponents = false;
			String componentsString = "";
			
			// The flag is set if any component is a DSP one, so every component is then written
			// with seven fields.
			for (int i=0; hardwareComponents != null && i < hardwareComponents.length; i++) {
				if (hardwareComponents[i] instanceof DspHardwareComponent) includesDspComponents = true;
			}
			for (int i=0; hardwareComponents != null && i < hardwareComponents.length; i++) {
				if (hardwareComponents[i] instanceof DspHardwareComponent){
					includesDspComponents = true;
				}
				String vendor = hardwareComponents[i].getVendor();
				// Empty values become "null" so that no field is empty; the parsers'
				// StringTokenizer would otherwise drop the field and shift the ones after it.
				if (vendor.compareTo("") == 0) vendor = "null";
				String product = hardwareComponents[i].getProduct();
				if (product.compareTo("") == 0) product = "null";
				String revision = hardwareComponents[i].getRevision();
				if (revision.compareTo("") == 0) revision = "null";
				String serialNumber = hardwareComponents[i].getSerialNo();
				if (serialNumber.compareTo("") == 0) serialNumber = "null";
				String locator = hardwareComponents[i].getLocator();
				if (locator.compareTo("") == 0) locator = "null";
		        if (includesDspComponents)
		        {
		        	// Example: a DSP component followed by a plain one gives
		        	// "v,p,r,s,l,c,st;v2,p2,r2,s2,l2,null,null;", because a plain component has no
		        	// class or state.
		        	String deviceClass = (hardwareComponents[i] instanceof DspHardwareComponent) ? ((DspHardwareComponent)hardwareComponents[i]).getDSPClass() : "";
		        	if (deviceClass.compareTo("") == 0) deviceClass = "null";
		        	String deviceState = (hardwareComponents[i] instanceof DspHardwareComponent) ? ((DspHardwareComponent)hardwareComponents[i]).getDSPState() : "";
					if (deviceState.compareTo("") == 0) deviceState = "null";

					componentsString += vendor + "," + product + "," + revision + "," + serialNumber + "," + locator + "," + deviceClass + "," + deviceState + ";";
		        } else {
		        	componentsString += vendor + "," + product + "," + revision + "," + serialNumber + "," + locator + ";";
		        }
			}
		
			String recordTypeString = "";
			// The record type tells readers which component layout follows: "dsp" for seven
			// fields, "firmware" for five.
			if (includesDspComponents)
				  recordTypeString = "dsp";
				  else
			          recordTypeString = "firmware";
			
			String architecture = getTargetHostArchitecture();
			// Only the architecture is mapped from empty to "null"; the other host fields are
			// written as returned.
			if (architecture.compareTo("") == 0) architecture = "null";
		
			debug("Audit trailing HW components: " + componentsString);
			String oldPatchId = null;
			if (oldPatchID == null) {
				// When there is no old patch ID, "unknown" is written; on reading, the base
				// constructor leaves oldPatchID null if PatchID rejects it.
				oldPatchId = "unknown";
			} else {
				oldPatchId = oldPatchID.getPatchID();
			}

			// Can we trust that this 'write' call is atomic?  Or should
			// we place a lockfile around it?
			writer.write(recordTypeString +
					"|" + getTargetHostAddress() +
					"|" + getTargetHostType() +
					"," + architecture +
					"," + getTargetHostOS() +
					"," + getTargetHostOSRelease() +
					"|" + patch.getPatchID().getPatchID() +
					"|" + typeString +
					"|" + patchType +
					"|" + oldPatchId +
					"|" + componentsString + state);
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
